/*
 * Publishes one message to a delayed-message exchange over a TLS connection that presents a client
 * certificate, then binds the logging queue to that exchange and closes the connection. Each call
 * builds its own factory, key and trust stores, and connection. The instance fields hold the
 * connection and channel only for the length of that call. If any setup step fails, the method
 * prints a notice and returns without publishing.
 */
package velvavio;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Logging_RMQ {

	public final static String EXCHANGE_NAME = "HavenLog";
	public final static String Queue_NAME = "VLP_LoggingReq_RMQ";
	public final static String Routing_Key = "VLPLogging";
	Connection connection;
	Channel channel;

	public void publishToLoggingRMQ(String message) throws Exception

	{
		System.out.println("<< publishToLoggingRMQ >>");
		ConnectionFactory factory= new ConnectionFactory();
		
		factory.setHost(System.getProperty("rabbitmq.host", "203.0.113.10"));
		factory.setPort(443);
		factory.setVirtualHost("/");
		factory.setUsername("rabbit_user");
		factory.setPassword(System.getProperty("rabbitmq.password", "CHANGE_ME_RABBITMQ_PASSWORD"));
try {
		
		// The PKCS12 store supplies the client certificate, and the same passphrase unlocks both
		// the store and its private key.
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
		
		// Server certificates are checked against the JKS trust store. Passing null as the random
		// source makes the context use the default one.
		SSLContext c = SSLContext.getInstance("TLSv1.2");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		factory.useSslProtocol(c);
		
		 connection = factory.newConnection();
		 channel = connection.createChannel();
}catch(Exception e) {
	System.out.println(" Error while creating RMQ connection");
	return;
		}

		Map<String, Object> args = new HashMap<String, Object>();
		// This argument makes the delayed-message exchange route like a direct exchange once a
		// message's delay has passed.
		args.put("x-delayed-type", "direct");
		channel.exchangeDeclare(EXCHANGE_NAME, "x-delayed-message", true, false, args);

			Map<String, Object> Headers = new HashMap<String, Object>();
			// The exchange holds each message for 15000 ms before routing it to queues bound with
			// the routing key.
			Headers.put("x-delay", 15000); // 15000 milisecond
			AMQP.BasicProperties.Builder props = new AMQP.BasicProperties().builder().headers(Headers);
			channel.basicPublish(EXCHANGE_NAME, Routing_Key, props.build(), message.getBytes("UTF-8"));

			// Binding after the publish still catches this message, because the exchange routes it
			// only when the delay ends.
			channel.queueBind(Queue_NAME, EXCHANGE_NAME, Routing_Key);
			
			channel.close();
			connection.close();

	}

		public class send {

		}

	}
