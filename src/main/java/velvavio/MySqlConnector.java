/*
 * Opens one JDBC connection, keeps it in a static field that every instance shares, and writes
 * request rows through it. insert uses whatever connection mysqlconn last opened, so mysqlconn
 * must have returned true first.
 */
package velvavio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class MySqlConnector {
	static Connection connection;

	public boolean mysqlconn() {
		try {
			connection = DriverManager.getConnection(
					System.getProperty("mysql.url", "jdbc:mysql://localhost:3306/haven"), "haven_user",
					System.getProperty("mysql.password", "CHANGE_ME_MYSQL_PASSWORD"));
			return true;
		} catch (Exception e) {
			System.out.println(" Error while creating MySQL connection: " + e);
			return false;
		}
	}

	public static void insert(String RequestNumber, String message, int RMQcount) throws Exception {
		// Each call prepares a new statement on the shared connection and closes it after the
		// single insert.
		PreparedStatement ps = connection
				.prepareStatement("INSERT INTO vlp_request (request_number, message, rmq_count) VALUES (?, ?, ?)");
		ps.setString(1, RequestNumber);
		ps.setString(2, message);
		ps.setInt(3, RMQcount);
		ps.executeUpdate();
		ps.close();
	}
}
