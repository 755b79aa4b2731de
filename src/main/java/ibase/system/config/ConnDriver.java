package ibase.system.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class ConnDriver {
	private static Properties settings = null;

	/**
	 * Returns a connection to the database of that name: "Driver" (the system database) or a
	 * user's transaction database, at the JDBC URL prefix of utility.properties.
	 */
	public Connection getConnectDB(String dbName) throws Exception {
		return DriverManager.getConnection(getSetting("db.url.prefix") + dbName, getSetting("db.user"), getSetting("db.password"));
	}

	/**
	 * Returns the value of utility.properties on the classpath, "" when the key is not there.
	 */
	public static synchronized String getSetting(String key) {
		if (settings == null) {
			Properties properties = new Properties();
			InputStream inputStream = null;
			try {
				inputStream = ConnDriver.class.getResourceAsStream("/utility.properties");
				properties.load(inputStream);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
				}
			}
			settings = properties;
		}
		return settings.getProperty(key, "");
	}
}
