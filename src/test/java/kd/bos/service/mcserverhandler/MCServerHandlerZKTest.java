/*
 * Starts an embedded ZooKeeper server in a temp directory and drives handleMCLogin through its
 * branches. Without isMC it prints nothing and sets no mc.is.mcserver. With isMC but no
 * clusterName it throws. With cluster c1 and a ZooKeeper configUrl, it sets the tenant and login
 * properties and creates config nodes under /kd/c1/config. With domain.tenantCode t2, data
 * [{"id":1}] passes the check and makes t2 the tenant code, while [1] fails it and leaves
 * mc.tenant.t2.data unset.
 */
package kd.bos.service.mcserverhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;

public class MCServerHandlerZKTest {
	/**
	 * Prefix of c1's common prop nodes, under the /kd root that configUrl names.
	 */
	private static final String PROP = "/kd/c1/config/common/prop/";

	@Test
	void seedsZooKeeper() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 picks a free port, and 60 is the most client connections the factory takes.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(0, 60);
		// The one temp directory holds both snapshots and transaction logs, with a 2000 ms tick.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		String hosts = "127.0.0.1:" + factory.getLocalPort();
		// The test's own client, with an empty watcher, prepares nodes and reads what the handler
		// wrote.
		ZooKeeper zk = new ZooKeeper(hosts, 10000, event -> {
		});

		assertEquals("", MCTests.handleMCLogin());
		assertNull(System.getProperty("mc.is.mcserver"));
		System.setProperty("isMC", "true");
		assertEquals("没有配置clusterName,启动终止", assertThrows(Exception.class, MCServerHandler::handleMCLogin).getMessage());

		System.setProperty("clusterName", "c1");
		// The /kd suffix makes /kd the root, to match the node paths checked below.
		System.setProperty("configUrl", hosts + "/kd");
		MCTests.handleMCLogin();
		assertEquals("", System.getProperty("mc.tenant.c1.data"));
		assertEquals("c1 c1 config c1 ZK YUNZHIJIA true", String.join(" ", System.getProperty("domain.tenantCode"),
				System.getProperty("mc.tenant.code"), System.getProperty("tenant.code.type"), System.getProperty("clusterName"),
				System.getProperty("mc.type"), System.getProperty("login.type"), System.getProperty("mc.is.mcserver")));
		for (String node : new String[] {PROP + "SystemPropertiesNotShow", PROP + "log.config", PROP + "tenant.code.type",
				"/kd/c1/config/mservice/prop/datasource.properties", "/kd/c1/config/mservice/service/dispatch.service",
				"/kd/c1/config/mservice/service/DispatchService.consumer", "/kd/c1/config/web/service/DispatchService.consumer",
				"/kd/c1/config/web/prop/actionfiles.config"}) {
			// getData throws if the node is missing, so each path must exist and also hold data.
			assertTrue(zk.getData(node, false, null).length > 0, node);
		}
		assertTrue(data(zk, PROP + "mc.tenant.ids").contains("\"tenantnumber\":\"c1\""));

		System.setProperty("domain.tenantCode", "t2");
		zk.create(PROP + "mc.tenant.t2.data", "[{\"id\":1}]".getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		assertTrue(MCTests.handleMCLogin().contains("Check tenant data result = true"));
		assertEquals("t2", data(zk, PROP + "mc.tenant.code"));
		// Version -1 overwrites the node whatever its current version is.
		zk.setData(PROP + "mc.tenant.t2.data", "[1]".getBytes(StandardCharsets.UTF_8), -1);
		assertTrue(MCTests.handleMCLogin().contains("Check tenant data result = false"));
		assertNull(System.getProperty("mc.tenant.t2.data"));
	}

	/**
	 * Reads a node as UTF-8 text without setting a watch.
	 */
	private static String data(ZooKeeper zk, String path) throws Exception {
		return new String(zk.getData(path, false, null), StandardCharsets.UTF_8);
	}
}
