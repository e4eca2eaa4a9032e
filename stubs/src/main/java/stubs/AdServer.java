/*
 * Stand-in for the ad server, which cannot be had here: a plain HTTP server on 127.0.0.1 that
 * answers NendAdView's ad requests (GET /ad?apikey=..&spot=..&uid=..) with the URL-encoded JSON of
 * the spot's ad in ads.properties, and serves the files that those ads name from www/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class AdServer {

	/** The port that the apps' meta-data NendAdAuthority names. */
	public static final int PORT = 8931;

	private static final String[] PARAMETERS = { "apikey", "spot", "uid", "os", "version", "model",
			"device", "localize", "sdkver" };

	private final HttpServer mServer;
	private final String mBase;
	private final Properties mAds = new Properties();

	private AdServer(int port) throws IOException {
		try (InputStream in = AdServer.class.getResourceAsStream("ads.properties")) {
			mAds.load(in);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static AdServer start(int port) throws IOException {
		return new AdServer(port);
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		AdServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("ad server stand-in at " + server.mBase + "/ad");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = "application/octet-stream";
		byte[] body;
		int status = 200;
		if (path.equals("/ad")) {
			type = "text/plain";
			body = URLEncoder.encode(answer(exchange.getRequestURI().getRawQuery()), "UTF-8")
					.getBytes(StandardCharsets.UTF_8);
		} else {
			try (InputStream in = AdServer.class.getResourceAsStream("www" + path)) {
				body = in == null ? new byte[0] : in.readAllBytes();
				status = in == null ? 404 : 200;
			}
			if (path.endsWith(".html")) {
				type = "text/html";
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The JSON for an ad request: statuscode 300 when a parameter that the view sends is missing,
	 * 400 for a spot without an ad.
	 */
	private String answer(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		for (String name : PARAMETERS) {
			if (query.getOrDefault(name, "").isEmpty()) {
				return "{\"statuscode\":300}";
			}
		}
		String ad = mAds.getProperty(query.get("spot"));
		return ad == null ? "{\"statuscode\":400}" : ad.replace("{base}", mBase);
	}
}
