package com.valtavik.belote.utils.ads.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ad server on the loopback address for the tests: it answers every ad request with one ad
 * page, and keeps the query of each request and the body of each POST (the analytics reports).
 */
public final class LocalAdServer implements HttpHandler {
	static final String PAGE = "<html><body>house test ad</body></html>";

	final List<String> queries = new CopyOnWriteArrayList<String>();
	public final List<String> bodies = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public LocalAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ads";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		queries.add(exchange.getRequestURI().getQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			bodies.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
		}
		byte[] page = PAGE.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, page.length);
		OutputStream out = exchange.getResponseBody();
		out.write(page);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}
}
