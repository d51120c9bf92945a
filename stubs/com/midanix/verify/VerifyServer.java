// Stand-in for the game's verify server, on 127.0.0.1: answers "OK" only when a test sets confirm.
package com.midanix.verify;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.InetSocketAddress;

public class VerifyServer {
	public volatile boolean confirm;

	public VerifyServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] answer = (confirm ? "OK" : "NO").getBytes();
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
		System.setProperty("iab.verifyServer", "http://127.0.0.1:" + server.getAddress().getPort());
	}
}
