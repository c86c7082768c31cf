/*
 * Stand-in for the app's servers (login/cell-view server, online parameters, hot-patch server,
 * APK and zip downloads): one small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver).
 * Files under stubs/data/www are served as they are; the dynamic pages are registered below.
 * Run alone: java -cp target/classes:$HOME/.m2/repository/com/googlecode/json-simple/json-simple/1.1.1/json-simple-1.1.1.jar com.weltaria.stubserver.StubServer [dataDir]
 */
package com.weltaria.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {
	/** The port R.array.servers_list and the manifest's meta-data name. */
	public static final int PORT = 18080;
	public static final String ADDR = "127.0.0.1:" + PORT;
	public static File dataDir = new File(System.getProperty("stubserver.data", "stubs/data"));
	private static HttpServer server;

	/** Starts the server once; when another process already serves the port, that one is used. */
	public static synchronized void ensureStarted() throws IOException {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", StubServer::serveFile);
		CtStubHandler.register(server);
		HotPatchStubHandler.register(server);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0) dataDir = new File(args[0]);
		ensureStarted();
		System.out.println("stub server on http://" + ADDR + "/ data " + dataDir.getAbsolutePath());
	}

	static void serveFile(HttpExchange ex) throws IOException {
		File f = new File(new File(dataDir, "www"), ex.getRequestURI().getPath());
		if (!f.isFile() || !f.getCanonicalPath().startsWith(new File(dataDir, "www").getCanonicalPath())) {
			send(ex, 404, "not found");
			return;
		}
		send(ex, 200, Files.readAllBytes(f.toPath()));
	}

	/** Query string and form body parameters of a request. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> res = new LinkedHashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) res.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return res;
	}

	public static void send(HttpExchange ex, int code, String text) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		send(ex, code, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
