// Stand-in for the app's data hosts (bus-data.example, downloads.example, busdata.example) and the
// public transit services it calls (real-time arrivals, bus positions, bikes, trains, places,
// directions). The JVM's http.proxyHost/http.proxyPort point here, so every http:// request comes
// to this server whatever host it names, and is answered from files under a reply tree.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Request http://HOST/PATH?QUERY is answered by the file ROOT/HOST/PATH?QUERY (ROOT/HOST/PATH
 * without a query, .../index for a path ending in /). The file name may match the request as sent
 * or percent-decoded (UTF-8). A '*' in a file name matches any run of characters; the name with the
 * most characters besides '*' wins. A folder named *.zip is sent as a zip of its files, a '*' in
 * an entry name replaced by what the request's first '*' matched. Anything else is a 404.
 * busdata.example/bus/lookline2017.php?c=&k= searches ROOT/lookline/lines-c.txt.
 */
public class StandInServer {
	private final File root;
	private final HttpServer server;
	private final ExecutorService pool;

	private StandInServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
	}

	/** Serves the tree root and sends every http:// request of this JVM to it. */
	public static StandInServer start(File root) throws IOException {
		StandInServer s = new StandInServer(root);
		s.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(s.port()));
		System.setProperty("http.nonProxyHosts", "");
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * Stops serving. The proxy properties keep pointing at this machine's now closed port, so a
	 * request still made after the stop (a task the test left running) is refused at once and never
	 * goes to the host it names.
	 */
	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String path = uri.getRawPath().endsWith("/") ? uri.getRawPath() + "index" : uri.getRawPath();
			String raw = host + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			String decoded = host + decode(path) + (uri.getRawQuery() == null ? "" : "?" + decode(uri.getRawQuery()));
			if (host.equals("busdata.example") && path.equals("/bus/lookline2017.php")) {
				lookline(ex, uri.getRawQuery());
				return;
			}
			Path best = null;
			String star = "";
			int score = -1;
			try (Stream<Path> files = Files.walk(root.toPath().resolve(host))) {
				for (Path p : files.collect(Collectors.toList())) {
					if (!Files.isRegularFile(p) && !(Files.isDirectory(p) && p.toString().endsWith(".zip"))) continue;
					String name = root.toPath().relativize(p).toString().replace(File.separatorChar, '/');
					Matcher m = glob(name).matcher(raw);
					if (!m.matches()) m = glob(name).matcher(decoded);
					int literal = name.replace("*", "").length();
					if (m.matches() && literal > score) {
						best = p;
						score = literal;
						star = m.groupCount() > 0 ? m.group(1) : "";
					}
				}
			} catch (IOException e) {
				best = null; // no folder for this host
			}
			if (best == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else if (Files.isDirectory(best)) send(ex, 200, "application/zip", zip(best, star));
			else send(ex, 200, best.toString().endsWith(".zip") ? "application/zip" : "text/html; charset=UTF-8", Files.readAllBytes(best));
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The product's own line lookup: lines of city c whose name holds k, as a JSON array. */
	private void lookline(HttpExchange ex, String query) throws IOException {
		String c = "", k = "";
		for (String kv : query == null ? new String[0] : query.split("&")) {
			String[] a = kv.split("=", 2);
			if (a[0].equals("c") && a.length > 1) c = URLDecoder.decode(a[1], StandardCharsets.UTF_8);
			if (a[0].equals("k") && a.length > 1) k = URLDecoder.decode(a[1], StandardCharsets.UTF_8);
		}
		File list = new File(root, "lookline/lines-" + c + ".txt");
		if (c.isEmpty() || c.contains("/") || !list.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder sb = new StringBuilder("[");
		for (String row : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
			String[] f = row.split("\t", -1);
			if (row.startsWith("#") || f.length < 7 || !f[2].contains(k)) continue;
			if (sb.length() > 1) sb.append(",");
			sb.append("{\"lineid\":").append(q(f[1])).append(",\"linename\":").append(q(f[2]))
				.append(",\"linefrom\":").append(q(f[3])).append(",\"lineto\":").append(q(f[4]))
				.append(",\"city\":").append(q(f[0])).append(",\"dir\":\"\",\"dirid\":\"0\"")
				.append(",\"otherlinefrom\":").append(q(f[5])).append(",\"otherlineto\":").append(q(f[6]))
				.append(",\"otherdir\":\"\",\"otherdirid\":\"1\",\"st\":\"\",\"otherst\":\"\"}");
		}
		send(ex, 200, "application/json; charset=UTF-8", sb.append("]").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** A file name with '*' wildcards as a pattern; the first '*' is group 1. */
	private static Pattern glob(String name) {
		StringBuilder re = new StringBuilder();
		String[] parts = name.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) re.append("(.*)");
			re.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	/** The files of a folder as a zip of stored (uncompressed) entries. */
	private static byte[] zip(Path dir, String star) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream zo = new ZipOutputStream(bo); Stream<Path> s = Files.list(dir)) {
			List<Path> files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path f : files) {
				byte[] b = Files.readAllBytes(f);
				CRC32 crc = new CRC32();
				crc.update(b);
				ZipEntry e = new ZipEntry(f.getFileName().toString().replace("*", star));
				e.setMethod(ZipEntry.STORED);
				e.setSize(b.length);
				e.setCompressedSize(b.length);
				e.setCrc(crc.getValue());
				zo.putNextEntry(e);
				zo.write(b);
				zo.closeEntry();
			}
		}
		return bo.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
		ex.close();
	}
}
