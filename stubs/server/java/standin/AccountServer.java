// Stand-in for the account server (https://www.cardwallet.example/apiloyalty/...) and the logo host
// (https://tagwallet.example/companylogos/...), which can't be had here. It keeps accounts and
// their keytags in memory, serves the company catalogue in stubs/server/companies.json and the
// logos in stubs/server/logos/, over HTTPS on 127.0.0.1:443. The test run starts it once, through
// its JUnit listener Starter, in a JVM of its own (Robolectric puts Android's TLS provider first in the
// tests' JVM, which the JDK's server can't work with); the tests' JVM reaches it through the
// code's own URLs by its hosts file and trust store (see pom.xml).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class AccountServer {

	static final Path HOME = Paths.get("stubs", "server");

	static class Account {
		String password;
		String uid;
		// one keytag per creation date, in the order first sent
		final Map<String, JSONObject> tags = new LinkedHashMap<String, JSONObject>();
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final JSONArray catalogue;
	private int lastUid = 1000;
	private int lastServerId = 0;

	AccountServer() throws IOException, JSONException {
		catalogue = new JSONObject(new String(Files.readAllBytes(HOME.resolve("companies.json")), StandardCharsets.UTF_8))
				.getJSONArray("companies");
	}

	/** Starts the server once for the test run, in a JVM of its own. */
	public static class Starter extends RunListener {
		private Process server;

		@Override
		public void testRunStarted(Description description) throws Exception {
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
					"-Dstandin.keystore=" + System.getProperty("standin.keystore"),
					"-Dstandin.keystorePassword=" + System.getProperty("standin.keystorePassword"),
					AccountServer.class.getName()).inheritIO().start();
			for (int tries = 0; ; tries++) {
				try (Socket probe = new Socket("127.0.0.1", 443)) {
					return;
				} catch (IOException notYet) {
					if (tries == 200 || !server.isAlive()) throw new IOException("the account server stand-in did not start", notYet);
					Thread.sleep(100);
				}
			}
		}

		@Override
		public void testRunFinished(Result result) {
			server.destroy();
		}
	}

	public static void main(String[] args) throws Exception {
		char[] password = System.getProperty("standin.keystorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		final AccountServer server = new AccountServer();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", exchange -> server.handle(exchange));
		https.start();
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/companylogos/")) {
				Path logo = HOME.resolve("logos").resolve(Paths.get(path).getFileName());
				if (Files.isRegularFile(logo)) send(exchange, 200, "application/octet-stream", Files.readAllBytes(logo));
				else send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			JSONObject answer;
			if (path.equals("/apiloyalty/companies")) {
				answer = new JSONObject().put("companies", catalogue);
			} else {
				JSONObject data = new JSONObject(formField(exchange, "data"));
				if (path.equals("/apiloyalty/account/add")) answer = addAccount(data);
				else if (path.equals("/apiloyalty/device/register")) answer = signIn(data);
				else if (path.equals("/apiloyalty/device/account")) answer = new JSONObject().put("authenticated", account(data) != null);
				else if (path.equals("/apiloyalty/sync/all")) answer = sync(data);
				else {
					send(exchange, 404, "text/plain", new byte[0]);
					return;
				}
			}
			send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String formField(HttpExchange exchange, String name) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		for (String pair : body.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), "UTF-8").equals(name))
				return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
		}
		return "{}";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject addAccount(JSONObject data) throws JSONException {
		String email = data.optString("email").trim();
		String password = data.optString("password");
		if (email.length() == 0) return new JSONObject().put("msg", "Please enter your email address.");
		if (accounts.containsKey(email)) return new JSONObject().put("msg", "An account with this email already exists.");
		if (password.length() == 0) return new JSONObject().put("msg", "Please enter a password.");
		if (!password.equals(data.optString("password_verify"))) return new JSONObject().put("msg", "The passwords do not match.");

		Account account = new Account();
		account.password = password;
		account.uid = String.valueOf(++lastUid);
		accounts.put(email, account);
		return credentials(account, email, data).put("success", true);
	}

	private synchronized JSONObject signIn(JSONObject data) throws JSONException {
		Account account = account(data);
		if (account == null) return new JSONObject().put("authenticated", false).put("msg", "Wrong email or password.");
		return credentials(account, data.optString("user"), data).put("authenticated", true);
	}

	private static JSONObject credentials(Account account, String email, JSONObject data) throws JSONException {
		return new JSONObject().put("uid", account.uid).put("user", email).put("password", account.password)
				.put("phone_id", data.optString("phone_id"));
	}

	private synchronized Account account(JSONObject data) {
		Account account = accounts.get(data.optString("user"));
		return account != null && account.password.equals(data.optString("password")) ? account : null;
	}

	private synchronized JSONObject sync(JSONObject data) throws JSONException, IOException {
		Account account = account(data);
		if (account == null) return new JSONObject().put("success", false).put("msg", "Wrong email or password.");

		JSONArray sent = data.optJSONArray("tags");
		for (int i = 0; sent != null && i < sent.length(); i++) {
			JSONObject tag = sent.getJSONObject(i);
			String created = tag.optString("date_created");
			JSONObject earlier = account.tags.get(created);
			JSONObject company = company(tag.optInt("id"));
			JSONObject stored = new JSONObject()
					.put("company", String.valueOf(tag.optInt("id")))
					.put("name", tag.opt("name"))
					.put("local_name", tag.opt("info"))
					.put("server_id", earlier != null ? earlier.getString("server_id") : String.valueOf(++lastServerId))
					.put("last_mod", tag.opt("last_mod"))
					.put("date_created", created)
					.put("barcode", tag.opt("barcode"))
					.put("code_type", tag.opt("code_type"))
					.put("local_phone", URLDecoder.decode(tag.optString("local_phone"), "UTF-8"))
					.put("photo", company != null ? company.opt("photo") : tag.opt("photo"))
					.put("is_loyalty", company != null && "loyalty".equals(company.optString("type")) ? 1 : 0);
			account.tags.put(created, stored);
		}
		return new JSONObject().put("success", true).put("uid", account.uid).put("tags", new JSONArray(account.tags.values()));
	}

	private JSONObject company(int id) throws JSONException {
		for (int i = 0; i < catalogue.length(); i++)
			if (catalogue.getJSONObject(i).getInt("id") == id) return catalogue.getJSONObject(i);
		return null;
	}
}
