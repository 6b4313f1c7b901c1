/*
 * Sends text to the JMS request queue on one of two nodes, whose provider URLs come from system
 * properties. All four public methods go through send: the Test methods pass null to only open and
 * close a connection as a reachability check, and the readFromRabbit methods also send the
 * message. The result is reported as a boolean, never thrown.
 */
package velvavio;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class QueueSendToJMS {
	public final static String JMS_FACTORY = "jms/VLP_ConnectionFactory";
	public final static String QUEUE = "jms/VLP_RequestQueue_JMS";

	public boolean TestJMSNode1Connection() {
		return send(System.getProperty("jms.node1.url", "tcp://localhost:61616"), null);
	}

	public boolean TestJMSNode2Connection() {
		return send(System.getProperty("jms.node2.url", "tcp://localhost:61617"), null);
	}

	public boolean readFromRabbitAndSendNode1(String message) {
		return send(System.getProperty("jms.node1.url", "tcp://localhost:61616"), message);
	}

	public boolean readFromRabbitAndSendNode2(String message) {
		return send(System.getProperty("jms.node2.url", "tcp://localhost:61617"), message);
	}

	// Opens a connection to the node and, when message is not null, sends it as a TextMessage.
	private boolean send(String url, String message) {
		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			// Only the provider URL is set, so the initial context factory must be configured
			// elsewhere, for example in jndi.properties.
			env.put(Context.PROVIDER_URL, url);
			InitialContext ctx = new InitialContext(env);
			// The factory and queue are found by JNDI name, so both must be bound in that
			// provider's context.
			Connection connection = ((ConnectionFactory) ctx.lookup(JMS_FACTORY)).createConnection();
			try {
				if (message != null) {
					// Non-transacted with auto acknowledge, so the send takes effect without a
					// commit.
					Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					session.createProducer((Queue) ctx.lookup(QUEUE)).send(session.createTextMessage(message));
				}
			} finally {
				connection.close();
				ctx.close();
			}
			return true;
		} catch (Exception e) {
			System.out.println(" Error on JMS node " + url + ": " + e);
			return false;
		}
	}
}
