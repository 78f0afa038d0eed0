/*
 * Stand-in for the price site: a small web server on 127.0.0.1 that serves the files of a folder
 * for GET and POST alike, and 404 for a path that names no file.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PriceSite implements HttpHandler {

	private final File root;
	private final HttpServer server;

	/** Starts serving root on the port, or on a free one when port is 0. */
	public PriceSite(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".gif") ? "image/gif" : "text/html; charset=utf-8";
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
