/*
 * Stand-in for the site's servers, for the tests and the README's start. HTTP on 127.0.0.1:80
 * (<siteName>.sportsite.example) and HTTPS on 127.0.0.1:443 (<siteName>.forums.melvono.com,
 * n.melvono.com); stubs/hosts points those names here, and the keystore given to the JVM as its
 * trust store (stubs/site.p12) is also the server's. A request is answered with the file
 * <folder>/<host>/<path>[?<query>] ("index.html" for a path ending in "/"), or 404; a file whose
 * text starts with "307 <location>" answers as that redirect.
 * The forums host is for subscribers: its pages go only to a request with the session cookie that
 * POST /login/login sets for a subscriber; any other gets a page whose <html> class is LoggedOut.
 * It knows no subscriber until a test's own call adds one (addSubscriber).
 * One server runs per JVM, as Robolectric loads classes once per sandbox: its state is a map kept
 * in the system properties.
 */
package com.melvono.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SiteServer implements HttpHandler {

	static final String STATE = "com.melvono.stub.SiteServer";

	static final String LOGGED_OUT = "<!DOCTYPE html><html class=\"Public LoggedOut\"><head><title>Log in</title></head>"
			+ "<body><p>Log in or sign up to read this page.</p></body></html>";

	// "folder" -> the pages' folder, "login:<name>" -> password, "session:<token>" -> name
	private final Map<String, String> state;

	SiteServer(Map<String, String> state) {
		this.state = state;
	}

	/** Starts the server once per JVM; from now on it serves the pages in folder. */
	@SuppressWarnings("unchecked")
	public static synchronized void start(File folder) throws Exception {
		Map<String, String> state = (Map<String, String>) System.getProperties().get(STATE);
		if (state == null) {
			state = new ConcurrentHashMap<String, String>();
			SiteServer site = new SiteServer(state);
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", site);
			http.start();

			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.createContext("/", site);
			https.start();
			System.getProperties().put(STATE, state);
		}
		state.put("folder", folder.getAbsolutePath());
	}

	/** Adds a subscriber who may log in. */
	@SuppressWarnings("unchecked")
	public static void addSubscriber(String login, String password) {
		((Map<String, String>) System.getProperties().get(STATE)).put("login:" + login, password);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (host.endsWith(".forums.melvono.com")) {
			if (path.equals("/login/login")) {
				login(exchange);
				return;
			}
			if (!state.containsKey("session:" + session(exchange))) {
				answer(exchange, 200, LOGGED_OUT);
				return;
			}
		}
		File page = new File(state.get("folder"), host + path + (path.endsWith("/") ? "index.html" : "")
				+ (query == null ? "" : "?" + query));
		if (!page.isFile()) {
			answer(exchange, 404, "Not found");
			return;
		}
		String text = new String(Files.readAllBytes(page.toPath()), UTF_8);
		if (text.startsWith("307 ")) {
			exchange.getResponseHeaders().set("Location", text.substring(4).trim());
			answer(exchange, 307, "");
		} else {
			answer(exchange, 200, text);
		}
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		String password = state.get("login:" + form.get("login"));
		if (password == null || !password.equals(form.get("password"))) {
			answer(exchange, 200, LOGGED_OUT);
			return;
		}
		String token = UUID.randomUUID().toString();
		state.put("session:" + token, form.get("login"));
		exchange.getResponseHeaders().add("Set-Cookie", "xf_session=" + token + "; path=/");
		answer(exchange, 200, "<!DOCTYPE html><html class=\"Public LoggedIn\"><head><title>Welcome</title></head>"
				+ "<body><p>Welcome back, " + form.get("login") + ".</p></body></html>");
	}

	private static String session(HttpExchange exchange) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null)
			for (String header : headers)
				for (String cookie : header.split(";\\s*"))
					if (cookie.startsWith("xf_session="))
						return cookie.substring("xf_session=".length());
		return "";
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
