package kd.bos.msgjet.websocket.tomcat;

import org.apache.tomcat.websocket.server.WsContextListener;

/**
 * Sets up the container's WebSocket server for a context whose container filters out the
 * WebSocket ServletContainerInitializer.
 */
public class TomcatWsContextListener extends WsContextListener {
}
