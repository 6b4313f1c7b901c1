/*
 * Exercises the service end to end against a local RabbitMQ and MySQL, with embedded ActiveMQ
 * brokers as the JMS nodes. Setup purges the queues, notes the log file's length, starts node 1
 * and the service, then publishes two requests tagged with a run-unique ID. The tests share that
 * state and run in name order. The later ones stop node 1, kill the service and restart it with no
 * node up. Each one counts on what the earlier tests left running.
 */
package velvavio;

import static org.junit.Assert.*;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Runs VelvaVio.main in a child JVM against the hosts of stubs/start-hosts.sh and two JMS nodes of its own.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VelvaVioTest {
	static final File LOG = new File("/app01/haven/rabbitprojects/HAVENESBSERVICES/REQUEST/logs/VLP_RequestQueue_RMQ.log");
	/**
	 * The timestamp prefix lets the checks pick out this run's rows, copies and messages from
	 * those left by earlier runs.
	 */
	static final String ID = "T" + System.currentTimeMillis();
	static final File OUT = new File("target/service.out");
	static BrokerService node1, node2;
	static Process service;
	static Channel rabbit;
	/**
	 * logStart lets log() read only text written during this run. published is the send time used
	 * for the 15 s delay check.
	 */
	static long logStart, published;

	@BeforeClass
	public static void start() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		factory.setUsername("rabbit_user");
		factory.setPassword("CHANGE_ME_RABBITMQ_PASSWORD");
		rabbit = factory.newConnection().createChannel();
		// Declared first so the purge below cannot fail on a missing alert queue; the other two
		// queues must already exist.
		rabbit.queueDeclare(PublishRMQ.Queue_NAME, true, false, false, null);
		for (String q : new String[] { VelvaVio.QUEUE_NAME, Logging_RMQ.Queue_NAME, PublishRMQ.Queue_NAME }) {
			rabbit.queuePurge(q);
		}
		logStart = LOG.length();
		// Node 2 stays down until test5, so the first two requests can only reach node 1.
		node1 = node(62616);
		startService();
		published = System.currentTimeMillis();
		publish(ID + "a");
		publish(ID + "b");
	}

	@AfterClass
	public static void stop() throws Exception {
		service.destroy();
	}

	static BrokerService node(int port) throws Exception {
		BrokerService broker = new BrokerService();
		// Non-persistent, so each broker starts with no messages kept from earlier runs.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:" + port);
		broker.start();
		return broker;
	}

	static void startService() throws Exception {
		// The child reuses the test classpath and gets the local host and both node ports through
		// the system properties the service classes read.
		service = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Drabbitmq.host=localhost",
				"-Djms.node1.url=tcp://localhost:62616", "-Djms.node2.url=tcp://localhost:62617", "velvavio.VelvaVio")
				.redirectErrorStream(true).redirectOutput(OUT).start();
	}

	static void publish(String number) throws Exception {
		rabbit.basicPublish("", VelvaVio.QUEUE_NAME, null,
				("<Request><RequestNumber>" + number + "</RequestNumber></Request>").getBytes("UTF-8"));
	}

	static String receive(int port) throws Exception {
		Connection connection = new ActiveMQConnectionFactory("tcp://localhost:" + port).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Waits up to 30 s; m is null if nothing arrived.
		TextMessage m = (TextMessage) session.createConsumer(session.createQueue("VLP_RequestQueue_JMS")).receive(30000);
		connection.close();
		return m == null ? null : m.getText();
	}

	static void await(Callable<Boolean> check) throws Exception {
		// Polls every 200 ms and fails the test once 30 s pass without the check returning true.
		for (long end = System.currentTimeMillis() + 30000; !check.call(); Thread.sleep(200)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static String output() throws Exception {
		return new String(Files.readAllBytes(OUT.toPath()), "UTF-8");
	}

	static String log() throws Exception {
		// Drops the text the log held before start.
		return new String(Files.readAllBytes(LOG.toPath()), "UTF-8").substring((int) logStart);
	}

	@Test
	public void test1Forward() throws Exception {
		assertTrue(receive(62616).contains(ID + "a"));
		assertTrue(receive(62616).contains(ID + "b"));
		// Passes once the service has taken both requests off the inbound queue.
		await(() -> rabbit.queueDeclarePassive(VelvaVio.QUEUE_NAME).getMessageCount() == 0);
	}

	@Test
	public void test2Record() throws Exception {
		PreparedStatement ps = DriverManager.getConnection("jdbc:mysql://localhost:3306/haven", "haven_user",
				"CHANGE_ME_MYSQL_PASSWORD").prepareStatement("SELECT request_number, message FROM vlp_request WHERE request_number LIKE ? ORDER BY id");
		ps.setString(1, ID + "%");
		ResultSet rs = ps.executeQuery();
		for (String n : new String[] { ID + "a", ID + "b" }) {
			assertTrue(rs.next());
			assertEquals(n, rs.getString(1));
			assertEquals("<Request><RequestNumber>" + n + "</RequestNumber></Request>", rs.getString(2));
		}
	}

	@Test
	public void test3LoggingCopy() throws Exception {
		for (String n : new String[] { ID + "a", ID + "b" }) {
			// Skips copies that earlier runs left on their way.
			await(() -> {
				// With auto-ack each copy read is removed, so older copies are used up until this
				// run's one appears.
				GetResponse copy = rabbit.basicGet(Logging_RMQ.Queue_NAME, true);
				return copy != null && new String(copy.getBody(), "UTF-8").contains(n);
			});
			// Each copy must arrive at least 15 s after the requests were published.
			assertTrue(System.currentTimeMillis() - published >= 15000);
		}
	}

	@Test
	public void test4LogFile() throws Exception {
		assertTrue(log().contains("message has beeen sucessfully sent to JMS Node1 queue: \"jms/VLP_RequestQueue_JMS\""));
	}

	@Test
	public void test5SendFails() throws Exception {
		// With node 1 down, the send of the next request fails and must raise an alert.
		node1.stop();
		publish(ID + "c");
		GetResponse[] alert = new GetResponse[1];
		// The one-element array carries the fetched message out of the lambda.
		await(() -> (alert[0] = rabbit.basicGet(PublishRMQ.Queue_NAME, true)) != null);
		assertTrue(new String(alert[0].getBody(), "UTF-8").contains("JMS Node1 CONNECTION IS NOT ACTIVE"));
		assertTrue(log().contains("JMS Node1 CONNECTION IS NOT ACTIVE"));
		// The request goes back to the queue and reaches Node2 when the nodes are checked again.
		node2 = node(62617);
		assertTrue(receive(62617).contains(ID + "c"));
		node2.stop();
		service.destroy();
		// Waiting for the exit ensures the old service is gone before test6 starts a new one.
		service.waitFor();
	}

	@Test
	public void test6WaitsThenFallsBack() throws Exception {
		// Clears anything left so that only d can reach node 2.
		rabbit.queuePurge(VelvaVio.QUEUE_NAME);
		startService();
		// Both nodes are stopped now, so the new service must report the connection as down.
		await(() -> output().contains("MYSQL or JMS CONNECTION IS NOT ACTIVE"));
		publish(ID + "d");
		Thread.sleep(1000);
		// The service must not have picked up d while no node is reachable.
		assertFalse(output().contains(ID + "d"));
		node2 = node(62617);
		assertTrue(receive(62617).contains(ID + "d"));
	}
}
