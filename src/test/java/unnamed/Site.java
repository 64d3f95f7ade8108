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

import com.sun.net.httpserver.HttpServer;

/** Test helper: an HTTP server on loopback serving fixed pages; it records each request it gets. */
final class Site {
	/** One request received: method, path with query, Content-Type and body. */
	static final class Hit {
		String method, uri, type;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	final List<Hit> hits = new CopyOnWriteArrayList<Hit>();
	private final Map<String, Object[]> pages = new ConcurrentHashMap<String, Object[]>();
	private final HttpServer server;

	Site() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			Hit h = new Hit();
			h.method = ex.getRequestMethod();
			h.uri = ex.getRequestURI().toString();
			h.type = ex.getRequestHeaders().getFirst("Content-Type");
			h.body = read(ex.getRequestBody());
			hits.add(h);
			Object[] p = pages.get(ex.getRequestURI().getPath());
			byte[] out = p == null ? "<p>missing</p>".getBytes() : (byte[]) p[1];
			ex.getResponseHeaders().set("Content-Type", p == null ? "text/html" : (String) p[0]);
			ex.sendResponseHeaders(p == null ? 404 : 200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
	}

	Site page(String path, String html) {
		return page(path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	Site page(String path, String type, byte[] body) {
		pages.put(path, new Object[] {type, body});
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
