/*
 * A web server that Booter picks and starts with main's arguments.
 */
package kd.bos.service.bootstrap;

public interface BootServer {
	void start(String[] args) throws Exception;
}
