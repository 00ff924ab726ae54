package kd.bos.service.bootstrap;

import kd.bos.service.bootstrap.embedbes.EmbedBesServer;
import kd.bos.service.bootstrap.embedjetty.EmbedJettyServer;
import kd.bos.service.mcserverhandler.MCServerHandler;

/**
 * Starts the program: the MC handling, then the web server that webserver.type names.
 */
public class Booter {
	public static void main(String[] args) throws Exception {
		MCServerHandler.handleMCLogin();
		BootServer server = "bes".equals(System.getProperty("webserver.type", "jetty")) ? new EmbedBesServer() : new EmbedJettyServer();
		server.start(args);
	}
}
