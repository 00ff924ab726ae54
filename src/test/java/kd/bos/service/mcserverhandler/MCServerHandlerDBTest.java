/*
 * Runs MCServerHandler.handleMCLogin against an in-memory H2 config store built from the classpath
 * SQL script, and checks the rows it seeds. Before the logins, the test inserts a tenant code for
 * cluster c2 and tenant data for c1. The first login must report a passing tenant data check. The
 * second login, with domain.tenantCode set to t2, must leave mc.tenant.t2.data empty and set c1's
 * tenant code to t2, while c2's row stays 'other'. At the end, a URL with no usable driver must
 * make the login throw SQLException.
 */
package kd.bos.service.mcserverhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class MCServerHandlerDBTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
	 * handler's connections see the test's rows. INIT runs the script each time a connection
	 * opens.
	 */
	private static final String JDBC_URL = "jdbc:h2:mem:config;DB_CLOSE_DELAY=-1;"
			+ "INIT=RUNSCRIPT FROM 'classpath:kd/bos/config/client/configcenter/config_center.sql'";

	@Test
	void seedsTheDatabase() throws Exception {
		try (Connection conn = DriverManager.getConnection(JDBC_URL); Statement statement = conn.createStatement()) {
			statement.execute("INSERT INTO t_config_center VALUES ('c2', 'common', 'prop', 'mc.tenant.code', 'other')");
			statement.execute("INSERT INTO t_config_center VALUES ('c1', 'common', 'prop', 'mc.tenant.c1.data', '[{\"id\":1}]')");
			System.setProperty("isMC", "true");
			System.setProperty("clusterName", "c1");
			// The value is db@ followed by the test's own JDBC URL, so the handler reaches the
			// same database.
			System.setProperty("configUrl", "db@" + JDBC_URL);
			assertTrue(MCTests.handleMCLogin().contains("Check tenant data result = true"));
			System.setProperty("domain.tenantCode", "t2");
			MCTests.handleMCLogin();
			assertEquals("", System.getProperty("mc.tenant.t2.data"));

			List<String> rows = new ArrayList<>();
			try (ResultSet rs = statement.executeQuery("SELECT fcluster, fapp, ftype, fkey, fvalue FROM t_config_center ORDER BY 1, 2, 3, 4")) {
				while (rs.next()) {
					rows.add(String.join(" ", rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
				}
			}
			// Ordering by the four key columns makes the list stable. Only c2's row lies outside
			// c1, so every seeded row went to c1.
			assertEquals(Arrays.asList("c1 common prop SystemPropertiesNotShow", "c1 common prop log.config", "c1 common prop mc.tenant.c1.data",
					"c1 common prop mc.tenant.code", "c1 common prop mc.tenant.ids", "c1 common prop tenant.code.type",
					"c1 mservice prop datasource.properties", "c1 mservice service DispatchService.consumer", "c1 mservice service dispatch.service",
					"c1 web prop actionfiles.config", "c1 web service DispatchService.consumer", "c2 common prop mc.tenant.code"), rows);
			try (ResultSet rs = statement.executeQuery("SELECT fcluster, fvalue FROM t_config_center WHERE fkey = 'mc.tenant.code' ORDER BY 1")) {
				rs.next();
				assertEquals("t2", rs.getString(2));
				rs.next();
				assertEquals("other", rs.getString(2));
			}
		}
		System.setProperty("configUrl", "db@jdbc:none:config");
		assertThrows(SQLException.class, MCServerHandler::handleMCLogin);
	}
}
