/*
 * Consumes request messages from a RabbitMQ queue one at a time and forwards each to a JMS node,
 * recording it first in a logging exchange and a MySQL table. Each pass of the outer loop checks
 * MySQL and both JMS nodes, then drains the queue through the first healthy node. A message is
 * acknowledged only after its JMS send succeeds. On failure the message is rejected with requeue,
 * a notice is written to a file and published, and the loop waits before checking again.
 */
package velvavio;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.impl.DefaultExceptionHandler;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class VelvaVio {
	public final static String QUEUE_NAME = "VLP_RequestQueue_RMQ";
	/**
	 * Holds the result of the most recent MySQL check, overwritten at the start of each outer-loop
	 * pass.
	 */
	public static boolean mysqlconnactive;

	public static void main(String[] argv) throws Exception {
		QueueSendToJMS queueSend = new QueueSendToJMS();
		PublishRMQ publishRMQ = new PublishRMQ();
		Logging_RMQ LoggingQueue = new Logging_RMQ();
		MySqlConnector dbinsert = new MySqlConnector();
		AppendToFile msgwrite = new AppendToFile();
		GrepElementTag greptag = new GrepElementTag();

		boolean isJMSConnectionActive = true;
		boolean TestJMSNode1ConnectionActive = true;
		boolean TestJMSNode2ConnectionActive = true;

		// Client key material for TLS is read from a PKCS12 file. Passphrases come from system
		// properties when those are set.
		char[] keyPassphrase = System.getProperty("keystore.password", "CHANGE_ME_KEYSTORE_PASSWORD").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream ksFile = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12")) {
			ks.load(ksFile, keyPassphrase);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, keyPassphrase);

		char[] trustPassphrase = System.getProperty("truststore.password", "changeit").toCharArray();
		KeyStore tks = KeyStore.getInstance("JKS");
		try (FileInputStream tksFile = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks")) {
			tks.load(tksFile, trustPassphrase);
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(tks);
		SSLContext c = SSLContext.getInstance("TLSv1.2");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		ConnectionFactory factory = new ConnectionFactory();

		factory.setHost(System.getProperty("rabbitmq.host", "203.0.113.10"));
		factory.setPort(443);
		factory.setVirtualHost("/");
		factory.setUsername("rabbit_user");
		factory.setPassword(System.getProperty("rabbitmq.password", "CHANGE_ME_RABBITMQ_PASSWORD"));
		factory.useSslProtocol(c);
		// With recovery enabled, the client reconnects after network loss, retrying every 1000 ms
		// and redeclaring its topology and consumer. The 60 s heartbeat lets a dead connection be
		// detected.
		factory.setAutomaticRecoveryEnabled(true);
		factory.setTopologyRecoveryEnabled(true);
		factory.setNetworkRecoveryInterval(1000);
		factory.setExceptionHandler(new DefaultExceptionHandler());
		factory.setRequestedHeartbeat(60);

		Connection connection = factory.newConnection();

		Channel channel = connection.createChannel();

		System.out.println(" [*] Waiting for messages. To exit press CTRL+C");

		// With a prefetch of 1 and manual acks, the broker sends no further delivery until the
		// current one is acked or rejected, so at most one message is in flight.
		channel.basicQos(1);

		QueueingConsumer Consumer = new QueueingConsumer(channel);
		// autoAck is false, so each delivery stays unacknowledged until the basicAck or
		// basicReject below.
		channel.basicConsume(QUEUE_NAME, false, Consumer);
		channel.confirmSelect();

		// Node1 is tried first and Node2 is the fallback. An inner loop is left only when a send
		// fails, after the message is rejected back to the queue; the 10 s sleep then runs before
		// MySQL and the JMS nodes are checked again.
		while (true) {
			mysqlconnactive = dbinsert.mysqlconn();
			TestJMSNode1ConnectionActive = queueSend.TestJMSNode1Connection();
			TestJMSNode2ConnectionActive = queueSend.TestJMSNode2Connection();

			// If MySQL is down, neither branch runs and no message is taken from the queue during
			// this pass.
			if (mysqlconnactive && TestJMSNode1ConnectionActive) {

				while (true) {

					// Blocks until the next delivery arrives. The body is decoded with the
					// platform default charset.
					QueueingConsumer.Delivery delivery = Consumer.nextDelivery();
					final String message = new String(delivery.getBody());

					// The timestamp is only used in the failure notice.
					final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dateobj = new Date();
					final String Timestamp = df.format(dateobj);

					// Logging and the MySQL insert both happen before the JMS send, so a message
					// that is rejected and redelivered is logged and inserted again on every
					// attempt.
					LoggingQueue.publishToLoggingRMQ(message);
					// Redeclaring with the queue's existing durable, non-exclusive,
					// non-auto-delete settings returns the number of ready messages. The unacked
					// message being handled is not included, so three messages still waiting give
					// a count of 3.
					int RMQcount = channel.queueDeclare(QUEUE_NAME, true, false, false, null).getMessageCount();
					System.out.println("MSG COUNT is  :" + RMQcount);

					String RequestNumber = greptag.gettagvalue(message, "RequestNumber", 0);

					MySqlConnector.insert(RequestNumber, message, RMQcount);
					try {
						// An exception from the send is treated like a false result and takes the
						// reject path.
						isJMSConnectionActive = queueSend.readFromRabbitAndSendNode1(message);
						System.out.println(" [x] RequestReceived '" + message + "'");

					} catch (Exception e) {
						isJMSConnectionActive = false;
					}

					if (isJMSConnectionActive) {
						doWork(message);
						System.out.println(" [x] Done");
						msgwrite.WritetoFile("\n\n\nmessage has beeen sucessfully sent to JMS Node1 queue: " + "\""
								+ "jms/VLP_RequestQueue_JMS" + "\" \n\n\n");
						// Passing false for multiple acknowledges only this delivery tag, removing
						// just this message from the queue.
						channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
						System.out.println(" [x] ACKDone '" + delivery.getEnvelope().getDeliveryTag() + "'");
					} else {
						System.out.println("isJMSConnectionActive test: " + isJMSConnectionActive);
						System.out.println("JMS Node1 IS Down");
						String Messg = Timestamp + ":\n\n" + "JMS Node1 CONNECTION IS NOT ACTIVE\n\n"
								+ "CAN'T READ MESSAGE FROM MQ: " + "\"" + QUEUE_NAME + "\" UNTILL JMS IS BACKUP ";
						msgwrite.WritetoFile(Messg);
						publishRMQ.publishToRabbitQ(Messg);
						// Requeue set to true puts the message back on the queue, so it is
						// delivered again after the next successful health check.
						channel.basicReject(delivery.getEnvelope().getDeliveryTag(), true);
						break;

					}

				}
			} else if (mysqlconnactive && TestJMSNode2ConnectionActive) {

				// These are the same steps as the Node1 branch, except the send goes through the
				// Node2 method.
				while (true) {

					QueueingConsumer.Delivery delivery = Consumer.nextDelivery();
					final String message = new String(delivery.getBody());

					final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dateobj = new Date();
					final String Timestamp = df.format(dateobj);

					LoggingQueue.publishToLoggingRMQ(message);
					int RMQcount = channel.queueDeclare(QUEUE_NAME, true, false, false, null).getMessageCount();
					System.out.println("MSG COUNT is  :" + RMQcount);
					String RequestNumber = greptag.gettagvalue(message, "RequestNumber", 0);

					MySqlConnector.insert(RequestNumber, message, RMQcount);
					try {
						isJMSConnectionActive = queueSend.readFromRabbitAndSendNode2(message);
						System.out.println(" [x] RequestReceived '" + message + "'");

					} catch (Exception e) {
						isJMSConnectionActive = false;
					}

					if (isJMSConnectionActive) {
						doWork(message);
						System.out.println(" [x] Done");
						msgwrite.WritetoFile("\n\n\nmessage has beeen sucessfully sent to JMS Node2 queue: " + "\""
								+ "jms/VLP_RequestQueue_JMS" + "\" \n\n\n");
						channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
						System.out.println(" [x] ACKDone '" + delivery.getEnvelope().getDeliveryTag() + "'");
					} else {
						System.out.println("isJMSConnectionActive test: " + isJMSConnectionActive);
						System.out.println("JMS Node2 IS Down");
						String Messg = Timestamp + ":\n\n" + "JMS Node2 CONNECTION IS NOT ACTIVE\n\n"
								+ "CAN'T READ MESSAGE FROM MQ: " + "\"" + QUEUE_NAME + "\" UNTILL JMS IS BACKUP ";
						msgwrite.WritetoFile(Messg);
						publishRMQ.publishToRabbitQ(Messg);
						channel.basicReject(delivery.getEnvelope().getDeliveryTag(), true);
						break;

					}
				}
			}else {

				System.out.println("MYSQL or JMS CONNECTION IS NOT ACTIVE");
			}

			
			 Thread.sleep(10000);
		}
	}

	private static void doWork(String task) throws InterruptedException {
		for (char ch : task.toCharArray()) {

		}
	}
}
