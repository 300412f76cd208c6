package cargoapi;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in cargo server. Region names by id, read from the app's region file (an
 * SQLite file, table regions) through the sqlite-jdbc driver.
 */
final class Regions {
	/** id → short_name of every row of table regions. */
	static Map<Integer, String> read(Path file) throws IOException {
		Map<Integer, String> names = new HashMap<>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
				ResultSet rs = c.createStatement().executeQuery("SELECT id, short_name FROM regions")) {
			while (rs.next()) {
				names.put(rs.getInt(1), rs.getString(2));
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
		return names;
	}
}
