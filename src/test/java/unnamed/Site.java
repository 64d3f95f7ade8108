package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/** Test helper: an HTTP server on loopback serving fixed pages; it records each request it gets. */
final class Site {
	/** One request received: method, path with query, headers and body. */
	static final class Hit {
		String method, uri;
		Headers headers;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	final List<Hit> hits = new CopyOnWriteArrayList<Hit>();
	private final Map<String, Page> pages = new ConcurrentHashMap<String, Page>();

	/** A page: its type and body, status, extra response header name and value pairs, and a latch it waits for. */
	private static final class Page {
		String type;
		byte[] body;
		int code = 200;
		String[] headers = {};
		CountDownLatch gate;
	}
	private final HttpServer server;

	Site() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			Hit h = new Hit();
			h.method = ex.getRequestMethod();
			h.uri = ex.getRequestURI().toString();
			h.headers = ex.getRequestHeaders();
			h.body = read(ex.getRequestBody());
			hits.add(h);
			Page p = pages.get(ex.getRequestURI().getPath());
			if (p == null) {
				p = new Page();
				p.type = "text/html";
				p.body = "<p>missing</p>".getBytes();
				p.code = 404;
			}
			if (p.gate != null) try { p.gate.await(); } catch (InterruptedException e) { }
			byte[] out = p.body;
			ex.getResponseHeaders().set("Content-Type", p.type);
			for (int i = 0; i < p.headers.length; i += 2)
				ex.getResponseHeaders().add(p.headers[i], p.headers[i + 1]);
			ex.sendResponseHeaders(p.code, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	Site page(String path, String html) {
		return page(path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	Site page(String path, String type, byte[] body) {
		Page p = new Page();
		p.type = type;
		p.body = body;
		pages.put(path, p);
		return this;
	}

	/** Answers the path with this status and these extra header name, value pairs. */
	Site reply(String path, int code, String... headers) {
		pages.get(path).code = code;
		pages.get(path).headers = headers;
		return this;
	}

	/** Holds the path's answer until the latch opens. */
	Site hold(String path, CountDownLatch gate) {
		pages.get(path).gate = gate;
		return this;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The last request whose path with query starts with the given text. */
	Hit last(String uriStart) {
		for (int i = hits.size() - 1; i >= 0; i--)
			if (hits.get(i).uri.startsWith(uriStart)) return hits.get(i);
		return null;
	}

	int count(String uriStart) {
		int n = 0;
		for (Hit h : hits)
			if (h.uri.startsWith(uriStart)) n++;
		return n;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}
}
