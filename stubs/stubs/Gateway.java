/*
 * Stand-in for the operator's WAP gateway (10.0.0.172:80) and for the servers behind it that the
 * browser names: its own hosts under .example (module pages, backup and restore, a plain forum sign-in)
 * and the three page transcoders a typed WWW address goes through. Requests arrive as the browser
 * sends them to a gateway: the path on the gateway's address, the real host in X-Online-Host.
 * Other hosts are forwarded to as they are (method, body, headers and cookies both ways).
 * Run: java -cp target/stubs stubs.Gateway [port] (default 8080, on 127.0.0.1); module pages are
 * read from stubs/pages/<name>.html under the working folder. Never packed into the MIDlet jar.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class Gateway implements HttpHandler {
	/** The two keys of StringUtil.xorDecode: the stored bodies are gzipped, then XORed with both. */
	static final byte[] K1 = {83, 115, 67, 49, 57};
	static final byte[] K2 = {109, 48, 100, 117, 108, 101, 33};

	private final File pages = new File("stubs/pages");
	private volatile byte[] lastBackup;
	private final Random random = new Random();

	public static void main(String[] args) throws IOException {
		HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Gateway on 127.0.0.1:" + s.getAddress().getPort());
	}

	/** Starts a gateway on 127.0.0.1 (port 0: any free port, see getAddress()). */
	public static HttpServer start(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", new Gateway());
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		return s;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("X-Online-Host");
			String uri = ex.getRequestURI().getRawPath()
					+ (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
			String name = host == null ? "" : host.replaceFirst(":.*", "").toLowerCase();
			byte[] body = read(ex.getRequestBody());
			System.out.println(ex.getRequestMethod() + " " + host + uri);
			if (host == null)
				page(ex, 400, "Gateway", "No X-Online-Host.");
			else if (name.endsWith(".example"))
				own(ex, name, ex.getRequestURI().getPath(), uri, body);
			else if (name.equals("gate.baidu.com") && uri.startsWith("/tc?"))
				forward(ex, query(ex.getRequestURI().getRawQuery()).get("src"), body);
			else if (name.equals("www.google.cn") && uri.startsWith("/gwt/n?"))
				forward(ex, query(ex.getRequestURI().getRawQuery()).get("u"), body);
			else if (name.equals("a.139.com"))
				forward(ex, "http://" + uri.substring(1), body);
			else
				forward(ex, "http://" + host + uri, body);
		} catch (Exception e) {
			if (ex.getResponseCode() == -1)
				page(ex, 502, "Gateway", "No answer: " + e);
		} finally {
			ex.close();
		}
	}

	/** The browser's own hosts. */
	private void own(HttpExchange ex, String host, String path, String uri, byte[] body) throws IOException {
		if (host.equals("ssl.pt-cn.example") && path.startsWith("/ssllq/") && path.endsWith(".jsp")) {
			// a module is asked for (v=<version>&w=<width>): it is handed out from the store
			ex.getResponseHeaders().set("Location", "http://backup.example/store/" + path.substring(7));
			ex.sendResponseHeaders(302, -1);
		} else if (host.equals("backup.example") && path.startsWith("/store/") && path.endsWith(".jsp")) {
			String name = path.substring(7, path.length() - 4);
			File f = new File(pages, name + ".html");
			byte[] data = name.equals("restor") ? lastBackup : f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			if (data == null) {
				page(ex, 404, "Store", "Nothing stored as " + name + ".");
				return;
			}
			send(ex, 200, "text/html; charset=utf-8", encode(data));
		} else if (host.equals("ssl.browser.example") && path.equals("/o/backup.jsp")) {
			page(ex, 200, "Backup", "Keeps your bookmarks, saved pages and notes on the server.<br/>"
					+ "<a href=\"ss://do/backup\">Back up now</a><br/>"
					+ (lastBackup == null ? "No backup yet." : "Last backup: " + lastBackup.length + " bytes. "
							+ "<a href=\"http://backup.example/store/restor.jsp\">Restore it</a>"));
		} else if (host.equals("ssl.pt-cn.example") && path.equals("/o/backupok.jsp")) {
			lastBackup = body;
			page(ex, 200, "Backup", "Backed up: " + body.length + " bytes.<br/>"
					+ "<a href=\"http://backup.example/store/restor.jsp\">Restore it</a>");
		} else if (host.equals("pt.example") && path.equals("/waploginchk.asp")) {
			// the sign-in stand-in: any non-empty name and password get a new session id
			Map<String, String> form = query(new String(body, "UTF-8"));
			form.putAll(query(ex.getRequestURI().getRawQuery()));
			String user = form.get("u"), pass = form.get("p");
			if (user != null && user.length() > 0 && pass != null && pass.length() > 0) {
				String next = "http://pt.example/bbs/index.asp?u=" + URLEncoder.encode(user, "UTF-8") + "&sid="
						+ Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				page(ex, 200, "Forum", "<meta http-equiv=\"refresh\" content=\"1;url=" + next + "\"/>"
						+ "<a href=\"" + next + "\">Into the forum</a>");
			} else {
				page(ex, 200, "Forum", "Name and password, please.");
			}
		} else if (host.equals("pt.example")) {
			// forum pages: the session id may come as &sid= even where the path has no '?'
			if (uri.matches(".*[?&]sid=.+"))
				page(ex, 200, "Forum", "Signed in.<br/>"
						+ "<a href=\"ss://do/bbs/bbs/index.asp?b=1\">Board 1</a><br/><a href=\"ss://rms/history105\">Home</a>");
			else
				page(ex, 200, "Forum", "<form action=\"http://pt.example/waploginchk.asp\" method=\"post\">"
						+ "Name: <input type=\"text\" name=\"u\"/><br/>Password: <input type=\"password\" name=\"p\"/><br/>"
						+ "<input type=\"submit\" value=\"Log in\"/></form>");
		} else {
			page(ex, 404, "Not found", "No page " + esc(host + path) + ".");
		}
	}

	/** Forwards the request to the address, passing method, body, headers and cookies both ways. */
	private void forward(HttpExchange ex, String address, byte[] body) throws IOException {
		if (address == null) {
			page(ex, 400, "Gateway", "No page address given.");
			return;
		}
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(ex.getRequestMethod());
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
			if (!hop(h.getKey()) && !h.getKey().equalsIgnoreCase("X-Online-Host"))
				for (String v : h.getValue())
					c.addRequestProperty(h.getKey(), v);
		c.addRequestProperty("X-Forwarded-For", ex.getRemoteAddress().getAddress().getHostAddress());
		if (body.length > 0) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		int code = c.getResponseCode();
		InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
		byte[] data = in == null ? new byte[0] : read(in);
		Headers out = ex.getResponseHeaders();
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
			if (h.getKey() != null && !hop(h.getKey()))
				out.put(h.getKey(), h.getValue());
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		c.disconnect();
	}

	private static boolean hop(String header) {
		String h = header.toLowerCase();
		return h.equals("host") || h.equals("connection") || h.equals("keep-alive") || h.equals("content-length")
				|| h.equals("transfer-encoding") || h.startsWith("proxy-");
	}

	/** gzip, then XOR with the two keys in turn, as StringUtil.xorDecode undoes it. */
	static byte[] encode(byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		GZIPOutputStream z = new GZIPOutputStream(b);
		z.write(data);
		z.close();
		byte[] out = b.toByteArray();
		for (int i = 0; i < out.length; i++)
			out[i] ^= K1[i % K1.length] ^ K2[i % K2.length];
		return out;
	}

	private static void page(HttpExchange ex, int code, String title, String html) throws IOException {
		send(ex, code, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><p>" + html
				+ "</p></body></html>").getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
	}

	private static Map<String, String> query(String q) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (q != null)
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}
}
