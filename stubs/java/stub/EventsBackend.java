// Stand-in for the InLoop events backend (the real server can't be had): serves /rss/*.php and the placeholder flyer and banner images on 127.0.0.1.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Start it in-process with {@link #start(int)} (or {@link #start()}), reseed it between tests with
 * {@link #reset()}, or run {@link #main} alone. The /rss/ endpoints need basic auth
 * {@value #LOGIN} / {@value #PASSWORD}; images and ticket pages are open.
 */
public final class EventsBackend {
	public static final int DEFAULT_PORT = 18089;
	public static final String LOGIN = "droid";
	public static final String PASSWORD = "loop-stub-7";
	/** The seed data: this system property if set, else stubs/backend-data.txt under the working directory, else /backend-data.txt on the classpath. */
	public static final String DATA_PROPERTY = "inloop.stub.data";

	private static final Pattern RSS = Pattern.compile(".*/rss/(\\w+)\\.php");
	private static final Pattern IMAGE = Pattern.compile(".*/images/(flyers|banners)/([\\w.-]+)");
	private static final String EXPECTED_AUTH = "Basic " + Base64.getEncoder().encodeToString((LOGIN + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
	private static EventsBackend running;

	private final Store store = new Store();
	private final HttpServer server;
	private volatile boolean verbose;

	private EventsBackend(int port) throws IOException {
		store.load(readData());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "events-backend");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** Starts the backend on 127.0.0.1:port unless this JVM already runs one, and returns the running one. */
	public static synchronized EventsBackend start(int port) {
		if (running == null) {
			System.setProperty("java.awt.headless", "true");
			try {
				running = new EventsBackend(port);
			} catch (IOException e) {
				throw new UncheckedIOException("events backend cannot listen on 127.0.0.1:" + port, e);
			}
		}
		return running;
	}

	/** {@link #start(int)} on {@value #DEFAULT_PORT}. */
	public static EventsBackend start() {
		return start(DEFAULT_PORT);
	}

	/** Reseeds the running backend from the data file (guests, registrations, ranks, counters and edits are dropped). No-op when not started. */
	public static synchronized void reset() {
		if (running != null)
			running.store.load(readData());
	}

	/** http://127.0.0.1:port, the value for the app's site_inloop. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void main(String[] args) {
		EventsBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		backend.verbose = true;
		System.out.println("InLoop events backend stub listening on " + backend.getBaseUrl() + " (login " + LOGIN + " / " + PASSWORD + ")");
	}

	private static List<String> readData() {
		try {
			String file = System.getProperty(DATA_PROPERTY, "stubs/backend-data.txt");
			if (Files.exists(Path.of(file)))
				return Files.readAllLines(Path.of(file), StandardCharsets.UTF_8);
			try (InputStream in = EventsBackend.class.getResourceAsStream("/backend-data.txt")) {
				if (in == null)
					throw new IllegalStateException("events backend data not found: " + Path.of(file).toAbsolutePath() + " (run from the repository root)");
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			byte[] body = ex.getRequestBody().readAllBytes();
			// The raw request target: URI would read a doubled "//rss/..." (SiteURL ending in /) as a host
			String target = ex.getRequestURI().toString();
			int query = target.indexOf('?');
			String path = (query < 0 ? target : target.substring(0, query)).replaceAll("/{2,}", "/");
			Map<String, String> params = new LinkedHashMap<>();
			parse(query < 0 ? null : target.substring(query + 1), params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded")))
				parse(new String(body, StandardCharsets.UTF_8), params);
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host != null && host.matches("[\\w.\\-\\[\\]:]+") ? "http://" + host : getBaseUrl();
			Matcher rss = RSS.matcher(path), image = IMAGE.matcher(path);
			if (rss.matches()) {
				if (!EXPECTED_AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"events\"");
					send(ex, 401, "text/xml; charset=UTF-8", Store.result(3, "Authentication failed", null, null));
					return;
				}
				String answer;
				try {
					answer = store.answer(rss.group(1), params, base);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(ex, 500, "text/xml; charset=UTF-8", Store.result(4, "Server error", e.toString(), null));
					return;
				}
				if (verbose)
					System.out.println(ex.getRequestMethod() + " " + path + " " + params);
				if (answer == null)
					send(ex, 404, "text/xml; charset=UTF-8", Store.result(1, "Unknown endpoint", rss.group(1), null));
				else
					send(ex, 200, rss.group(1).equals("EmailGuestlists") ? "application/json" : "text/xml; charset=UTF-8", answer);
			} else if (image.matches()) {
				sendImage(ex, image.group(1).equals("flyers") ? 320 : 480, image.group(1).equals("flyers") ? 480 : 80, image.group(2));
			} else {
				String page = store.page(path, params);
				send(ex, page == null ? 404 : 200, "text/html; charset=UTF-8", page == null ? "<!DOCTYPE html><html><body>Not found</body></html>" : page);
			}
		}
	}

	/** A solid-colour PNG: the colour is the name's -rrggbb suffix (the seeded names carry one), else one derived from the name. */
	private static void sendImage(HttpExchange ex, int width, int height, String name) throws IOException {
		Matcher m = Pattern.compile(".*-([0-9a-fA-F]{6})\\.\\w+").matcher(name);
		Color colour = m.matches() ? new Color(Integer.parseInt(m.group(1), 16)) : Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f);
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		var g = img.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		ex.getResponseBody().write(png.toByteArray());
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** Adds name=value pairs; empty and leading-& segments are skipped, a name without = gets "". */
	private static void parse(String raw, Map<String, String> into) {
		if (raw == null)
			return;
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			String name = decode(eq < 0 ? part : part.substring(0, eq));
			if (!name.isEmpty())
				into.put(name, eq < 0 ? "" : decode(part.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
