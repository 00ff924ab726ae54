/*
 * Reads and writes config entries in the t_config_center table over plain JDBC, each call opening
 * its own connection from the JDBC URL and closing it when done. Every statement is scoped by the
 * cluster name fixed at construction plus the app name and type each call passes, which setScope
 * binds as the first three parameters. save replaces each key by a delete and then an insert, and
 * getData lists the key and value of every row in a scope.
 */
package kd.bos.config.client.configcenter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The DB config center: rows of t_config_center keyed by cluster, app, type and key. Its schema is
 * kd/bos/config/client/configcenter/config_center.sql.
 */
public class KConfigCenterSourceSave {
	private final String jdbcUrl;
	private final String clusterName;

	KConfigCenterSourceSave(String jdbcUrl, String clusterName) {
		this.jdbcUrl = jdbcUrl;
		this.clusterName = clusterName;
	}

	/**
	 * Writes each entry of the map; a new value replaces the old one.
	 */
	public void save(String appName, String type, Map<String, Object> props) throws SQLException {
		try (Connection conn = DriverManager.getConnection(jdbcUrl);
				PreparedStatement delete = conn.prepareStatement(
						"DELETE FROM t_config_center WHERE fcluster = ? AND fapp = ? AND ftype = ? AND fkey = ?");
				PreparedStatement insert = conn.prepareStatement(
						"INSERT INTO t_config_center (fcluster, fapp, ftype, fkey, fvalue) VALUES (?, ?, ?, ?, ?)")) {
			// Auto-commit is off so the deletes and inserts of all keys take effect together with
			// the single commit after the loop.
			conn.setAutoCommit(false);
			for (Map.Entry<String, Object> prop : props.entrySet()) {
				setScope(delete, appName, type);
				delete.setString(4, prop.getKey());
				delete.executeUpdate();
				setScope(insert, appName, type);
				insert.setString(4, prop.getKey());
				// Values are stored as text, so a null value becomes the string "null" and a
				// number its decimal form.
				insert.setString(5, String.valueOf(prop.getValue()));
				insert.executeUpdate();
			}
			conn.commit();
		}
	}

	public List<ConfigDTO> getData(String appName, String type) throws SQLException {
		List<ConfigDTO> data = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection(jdbcUrl);
				PreparedStatement select = conn.prepareStatement(
						"SELECT fkey, fvalue FROM t_config_center WHERE fcluster = ? AND fapp = ? AND ftype = ?")) {
			setScope(select, appName, type);
			try (ResultSet rs = select.executeQuery()) {
				while (rs.next()) {
					data.add(new ConfigDTO(rs.getString(1), rs.getString(2)));
				}
			}
		}
		return data;
	}

	private void setScope(PreparedStatement statement, String appName, String type) throws SQLException {
		statement.setString(1, clusterName);
		statement.setString(2, appName);
		statement.setString(3, type);
	}
}
