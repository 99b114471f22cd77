// A stand-in for the web server that the billing code talks to, which can't be had here.
// Run: java stubs/EchoServer.java [port] (on 127.0.0.1, port 8080 unless one is given).
// Under /echo it answers 200 with "METHOD URI BODY" from the request and sends its X- headers back;
// other paths get the server's own 404.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public class EchoServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("EchoServer on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/echo", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write((exchange.getRequestMethod() + " " + exchange.getRequestURI() + " ").getBytes("UTF-8"));
				InputStream in = exchange.getRequestBody();
				for (int b = in.read(); b != -1; b = in.read()) {
					out.write(b);
				}
				for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
					if (h.getKey().startsWith("X-")) {
						exchange.getResponseHeaders().put(h.getKey(), h.getValue());
					}
				}
				exchange.sendResponseHeaders(200, out.size());
				exchange.getResponseBody().write(out.toByteArray());
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
