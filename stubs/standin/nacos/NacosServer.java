/*
 * Stand-in for a Nacos server, which no registry serves: a small HTTP server that keeps in memory
 * what the calls write. It answers the console's namespace list and create, the login of the one
 * user it is started with, and config get and publish by namespace, group and data id.
 */
package standin.nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Usage: NacosServer port username password. Its one dispatcher thread handles the calls in turn.
 */
public class NacosServer {
	private final Set<String> namespaces = new LinkedHashSet<>();
	private final Map<String, String> configs = new HashMap<>();
	private final Set<String> accessTokens = new HashSet<>();
	private final String username;
	private final String password;
	private final HttpServer server;

	public NacosServer(int port, String username, String password) throws IOException {
		this.username = username;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/nacos/v1/console/namespaces", this::namespaces);
		server.createContext("/nacos/v1/auth/users/login", this::login);
		server.createContext("/nacos/v1/cs/configs", this::configs);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new NacosServer(Integer.parseInt(args[0]), args[1], args[2]);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void namespaces(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		if ("POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 200, String.valueOf(namespaces.add(params.get("customNamespaceId"))));
			return;
		}
		// The list holds only namespaces created by POST, with the id as show name. Nacos always
		// lists its default public namespace and shows the namespaceName given at creation.
		StringJoiner data = new StringJoiner(",", "{\"code\":200,\"data\":[", "]}");
		for (String namespace : namespaces) {
			data.add("{\"namespace\":\"" + namespace + "\",\"namespaceShowName\":\"" + namespace + "\"}");
		}
		reply(exchange, 200, data.toString());
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		if (!username.equals(params.get("username")) || !password.equals(params.get("password"))) {
			reply(exchange, 403, "unknown user!");
			return;
		}
		String accessToken = UUID.randomUUID().toString();
		// Tokens never expire here despite the tokenTtl in the reply. Nacos refuses a token once
		// its TTL has passed.
		accessTokens.add(accessToken);
		reply(exchange, 200, "{\"accessToken\":\"" + accessToken + "\",\"tokenTtl\":18000,\"globalAdmin\":true}");
	}

	private void configs(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		if (!accessTokens.contains(params.get("accessToken"))) {
			reply(exchange, 403, "invalid access token");
			return;
		}
		String key = params.get("tenant") + "\n" + params.get("group") + "\n" + params.get("dataId");
		if ("POST".equals(exchange.getRequestMethod())) {
			configs.put(key, params.get("content"));
			reply(exchange, 200, "true");
		} else if (configs.containsKey(key)) {
			reply(exchange, 200, configs.get(key));
		} else {
			reply(exchange, 404, "config data not exist");
		}
	}

	/**
	 * The parameters of the query and of the form-encoded body.
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<>();
		for (String pair : (query + "&" + body).split("&")) {
			int idx = pair.indexOf('=');
			if (idx > 0) {
				params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
