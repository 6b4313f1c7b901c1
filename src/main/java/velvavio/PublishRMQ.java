/*
 * Publishes one text message to a durable RabbitMQ queue over mutual TLS, opening and closing a
 * new connection on each call. The client key comes from a PKCS12 keystore and the trusted
 * certificates from a JKS truststore, both read from fixed paths. They are joined in a TLSv1.2
 * SSLContext, which the connection factory uses before the queue is declared and the message
 * published.
 */
package velvavio;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PublishRMQ {

	public final static String Queue_NAME = "VLP_AlertQueue_RMQ";

	public void publishToRabbitQ(String message) throws Exception {
		System.out.println("<< publishToRabbitQ >>");
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(System.getProperty("rabbitmq.host", "203.0.113.10"));
		// The port is fixed, unlike the host and password, which come from system properties.
		factory.setPort(443);
		factory.setVirtualHost("/");
		factory.setUsername("rabbit_user");
		factory.setPassword(System.getProperty("rabbitmq.password", "CHANGE_ME_RABBITMQ_PASSWORD"));

		char[] keyPassphrase = System.getProperty("keystore.password", "CHANGE_ME_KEYSTORE_PASSWORD").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream ksFile = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12")) {
			ks.load(ksFile, keyPassphrase);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		// The same passphrase opens the keystore and unlocks its private key, so the key entry
		// must use the store's password.
		kmf.init(ks, keyPassphrase);

		KeyStore tks = KeyStore.getInstance("JKS");
		try (FileInputStream tksFile = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks")) {
			tks.load(tksFile, System.getProperty("truststore.password", "changeit").toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(tks);

		SSLContext c = SSLContext.getInstance("TLSv1.2");
		// A null SecureRandom lets the provider choose its default source.
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		factory.useSslProtocol(c);

		Connection connection = factory.newConnection();
		Channel channel = connection.createChannel();
		// Durable, non-exclusive, not auto-deleted, no arguments; these must match any existing
		// declaration of the queue, or the broker refuses the call.
		channel.queueDeclare(Queue_NAME, true, false, false, null);
		// The empty exchange name is the default exchange, which routes by queue name. No
		// properties are passed, so the message is not marked persistent.
		channel.basicPublish("", Queue_NAME, null, message.getBytes("UTF-8"));
		channel.close();
		connection.close();
	}
}
