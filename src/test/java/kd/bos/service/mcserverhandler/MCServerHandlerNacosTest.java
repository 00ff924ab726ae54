/*
 * Starts the in-memory Nacos server with user nacos, publishes tenant data for cluster c1, and
 * logs in twice through configUrl.type=nacos. The checks then read back what the handler wrote:
 * namespace ns1 made through the console API, the common prop.properties, and the prop, service
 * and datasource entries of the mservice and web groups.
 */
package kd.bos.service.mcserverhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;

import kd.bos.util.HttpClientUtils;

import org.junit.jupiter.api.Test;

import standin.nacos.NacosServer;

public class MCServerHandlerNacosTest {
	@Test
	void seedsNacos() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back.
		NacosServer server = new NacosServer(0, "nacos", "nacos");
		String serverAddr = "127.0.0.1:" + server.getPort();
		// The form is host:port/namespace?user=..&password=... NacosUtilsTest shows how
		// getProperties splits it.
		String configUrl = serverAddr + "/ns1?user=nacos&password=nacos";
		ConfigService config = NacosFactory.createConfigService(NacosUtils.getProperties(configUrl));
		config.publishConfig("prop.properties", "common", "mc.tenant.c1.data=[{\"id\":1}]");
		System.setProperty("isMC", "true");
		System.setProperty("clusterName", "c1");
		System.setProperty("configUrl.type", "nacos");
		System.setProperty("configUrl", configUrl);

		assertTrue(MCTests.handleMCLogin().contains("Check tenant data result = true"));
		// The values read below follow both logins, and each holds one complex.dataids line, so a
		// repeated login adds no duplicates.
		MCTests.handleMCLogin();
		assertEquals("{\"code\":200,\"data\":[{\"namespace\":\"ns1\",\"namespaceShowName\":\"ns1\"}]}",
				HttpClientUtils.get("http://" + serverAddr + "/nacos/v1/console/namespaces"));
		// The published line stays first and the handler's lines follow it. complex.dataids names
		// log.config, which is stored under its own data id.
		assertEquals("mc.tenant.c1.data=[{\"id\":1}]\nSystemPropertiesNotShow=mcdburl_ksql,mcdbdriver_ksql,\n"
				+ "mc.tenant.ids=[{\"tenantnumber\":\"c1\",\"tenantid\":\"15321599999999999\",\"tenantname\":\"MC租户\"}]\n"
				+ "tenant.code.type=config\nmc.tenant.code=c1\ncomplex.dataids=log.config", config.getConfig("prop.properties", "common", 1000));
		assertTrue(config.getConfig("log.config", "common", 1000).startsWith("<?xml"));
		assertEquals("complex.dataids=datasource.properties", config.getConfig("prop.properties", "mservice", 1000));
		assertEquals("maxIdle=2\ndatasource.type=dbcp\nmaxTotal=123", config.getConfig("datasource.properties", "mservice", 1000));
		assertEquals("DispatchService.consumer=interface=kd.bos.service.DispatchService\ncomplex.dataids=dispatch.service",
				config.getConfig("service.properties", "mservice", 1000));
		assertTrue(config.getConfig("dispatch.service", "mservice", 1000).startsWith("interface="));
		assertEquals("DispatchService.consumer=interface=kd.bos.service.DispatchService", config.getConfig("service.properties", "web", 1000));
		assertEquals("complex.dataids=actionfiles.config", config.getConfig("prop.properties", "web", 1000));
		assertTrue(config.getConfig("actionfiles.config", "web", 1000).startsWith("kd.eas.file.a.xml"));
		server.stop();
	}
}
