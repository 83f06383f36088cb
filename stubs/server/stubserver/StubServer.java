package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Backend stand-in: the app's server on 127.0.0.1. Port 8080 serves the HTTP cmds (/posp/webapp, /posp/shop,
 * /posp/t0, /posp/onlinepay, /posp/weixin, /posp/quickpay); port 8089 serves the ISO 8583 host (/epay-app-v1).
 * main starts it as its own process; tests call start() and stop() in-process.
 */
public class StubServer {

	public static final String[] WEB_PATHS = { "/posp/webapp", "/posp/shop", "/posp/t0", "/posp/onlinepay",
			"/posp/weixin", "/posp/quickpay" };

	/** A reply that is not JSON (images, HTML pages). */
	public static class Raw {
		final String type;
		final byte[] body;

		public Raw(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	public final Store store = new Store();
	private final HttpServer web;
	private final HttpServer posp;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private StubServer() throws IOException {
		System.setProperty("java.awt.headless", "true");
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		posp = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		for (String p : WEB_PATHS) web.createContext(p, this::serveWeb);
		posp.createContext("/epay-app-v1", this::servePosp);
		web.setExecutor(pool);
		posp.setExecutor(pool);
		web.start();
		posp.start();
	}

	public static StubServer start() {
		try {
			return new StubServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		web.stop(0);
		posp.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server on 127.0.0.1:8080 and 127.0.0.1:8089");
		Thread.currentThread().join();
	}

	private void serveWeb(HttpExchange ex) throws IOException {
		Object out;
		try {
			Req r = Req.read(ex);
			out = dispatch(r);
			if (out == null) out = Json.fail("unknown cmd " + r.get("cmd"));
		} catch (Exception e) {
			e.printStackTrace();
			out = Json.fail(String.valueOf(e));
		}
		reply(ex, out);
	}

	private void servePosp(HttpExchange ex) throws IOException {
		Object out;
		try {
			out = PospHost.handle(store, Req.read(ex).params);
		} catch (Exception e) {
			e.printStackTrace();
			out = Json.write(Json.map("respCode", "96", "respMsg", String.valueOf(e)));
		}
		reply(ex, out);
	}

	/** The cmd's answer from the area that owns it, or null for an unknown cmd. */
	Object dispatch(Req r) throws IOException {
		String cmd = r.get("cmd");
		Object out = Payments.handle(store, r, cmd);
		if (out == null && r.path.equals("/posp/shop")) out = Shop.handle(store, r, cmd);
		if (out == null) out = Account.handle(store, r, cmd);
		if (out == null) out = Merchant.handle(store, r, cmd);
		if (out == null) out = Money.handle(store, r, cmd);
		return out;
	}

	private static void reply(HttpExchange ex, Object out) throws IOException {
		byte[] body;
		String type;
		if (out instanceof Raw) {
			body = ((Raw) out).body;
			type = ((Raw) out).type;
		} else {
			body = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
			type = "application/json;charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
