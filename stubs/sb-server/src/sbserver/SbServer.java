/*
 * Stand-in for the ERP ("SB") back-end server, which cannot be had, so that the app can be run and
 * tested. It serves the HTTP/JSON calls the app makes, from in-memory state loaded from a seed
 * file, on 127.0.0.1 only. This file holds start-up, routing and the admin boarding call, the app
 * update feed and file, and a receiver for the app's crash reports (PostHog's ingestion).
 */
package sbserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import sbserver.Data.Tenant;

public final class SbServer {
	public static final int DEFAULT_PORT = 8080;
	public static final String DEFAULT_SEED = "stubs/sb-server/seed.json";
	/** Access token lifetime; well above the client's 60 s refresh margin. */
	public static final long DEFAULT_TOKEN_SECONDS = 3600L;

	private final HttpServer http;
	private final ExecutorService executor;
	/** Every call runs under this lock, so the state needs no other care. */
	private final Object lock = new Object();
	private final Map<String, Tenant> tenants = new LinkedHashMap<String, Tenant>();
	private final DeviceAuth auth;
	private final Picking picking;
	private final Counting counting;
	private final Lookup lookup;
	private final Placement placement;
	private final Rfid rfid;
	private volatile int outage;
	/** The published app update: its feed entry and the file it names. */
	private Map<String, Object> updateFeed;
	private byte[] updateFile;
	/** The batches that the crash report receiver got, as JSON. */
	private final List<String> crashReports = new ArrayList<String>();

	private SbServer(int port, Path seedPath, long tokenSeconds) throws IOException {
		Data.Seed seed = Data.load(seedPath, System.currentTimeMillis());
		for (Tenant t : seed.tenants)
			tenants.put(t.id, t);
		auth = new DeviceAuth(tenants, seed.boardings, tokenSeconds * 1000L);
		picking = new Picking();
		counting = new Counting();
		lookup = new Lookup();
		placement = new Placement();
		rfid = new Rfid();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(4);
		http.setExecutor(executor);
		http.start();
	}

	/**
	 * Starts a server on 127.0.0.1; port 0 takes a free port. An app update given as -Dsbserver.appUpdate
	 * or SB_SERVER_APP_UPDATE (the JSON of POST /admin/app_updates) is published at once.
	 */
	public static SbServer start(int port, Path seed) throws IOException {
		SbServer server = new SbServer(port, seed, Long.getLong("sbserver.tokenSeconds", DEFAULT_TOKEN_SECONDS));
		String update = System.getProperty("sbserver.appUpdate", System.getenv("SB_SERVER_APP_UPDATE"));
		if (update != null && !update.isBlank()) {
			synchronized (server.lock) {
				server.publishUpdate(Wire.parseBody(update));
			}
		}
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The value for the app's server_rest_url setting: no trailing slash, no base path. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Boards the pending device that shows this passphrase, as an ERP user would (the same as POST
	 * /admin/boardings). A null tenantId takes the tenant the seed presets for the passphrase.
	 */
	public void board(String passphrase, String tenantId) {
		synchronized (lock) {
			auth.board(passphrase, tenantId, null, null);
		}
	}

	/**
	 * Makes every call but the admin ones answer with this HTTP status, as a server that is down would (the same as
	 * POST /admin/outages {"status": 503}); 0 ends the outage.
	 */
	public void outage(int status) {
		outage = status;
	}

	/**
	 * Publishes an app update (the same as POST /admin/app_updates): the feed /app-updates/feed.json
	 * offers this version, with the bytes of file as app-VERSIONCODE.apk beside it.
	 */
	public void publishUpdate(long versionCode, String versionName, boolean required, Path file) throws IOException {
		byte[] bytes = Files.readAllBytes(file);
		synchronized (lock) {
			updateFile = bytes;
			updateFeed = Wire.obj("versionCode", versionCode, "versionName", versionName, "url",
					"app-" + versionCode + ".apk", "sizeBytes", bytes.length, "required", required);
		}
	}

	/** The batches of events that the crash report receiver got, as JSON. */
	public List<String> crashReports() {
		synchronized (lock) {
			return new ArrayList<String>(crashReports);
		}
	}

	/** Args: [port] [seed path]. The port also comes from -Dsbserver.port or SB_SERVER_PORT. */
	public static void main(String[] args) throws IOException {
		String portSetting = args.length > 0 ? args[0]
				: System.getProperty("sbserver.port", System.getenv("SB_SERVER_PORT"));
		int port = portSetting == null || portSetting.isEmpty() ? DEFAULT_PORT : Integer.parseInt(portSetting);
		Path seed = Paths.get(args.length > 1 ? args[1] : DEFAULT_SEED);
		SbServer server = start(port, seed);
		System.out.println("SB stand-in server on " + server.baseUrl() + " (seed " + seed + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object result;
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			byte[] file;
			synchronized (lock) {
				file = updateFeed != null && "GET".equals(method) && path.equals("/app-updates/" + updateFeed.get("url"))
						? updateFile : null;
			}
			if (file != null) {
				ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				ex.sendResponseHeaders(200, file.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(file);
				}
				return;
			}
			// The crash reports come gzipped.
			InputStream in = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
					? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
			JsonObject body = "GET".equals(method) ? new JsonObject() : Wire.parseBody(readAll(in));
			String authorization = ex.getRequestHeaders().getFirst("Authorization");
			if (outage != 0 && !path.startsWith("/admin/"))
				throw new Wire.Failure(outage, "UNAVAILABLE", "The server is unavailable");
			synchronized (lock) {
				result = route(method, path, body, authorization);
			}
		} catch (Wire.Failure f) {
			status = f.status;
			result = f.body();
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			result = new Wire.Failure(500, "INTERNAL", String.valueOf(e)).body();
		}
		byte[] bytes = Wire.GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private Object publishUpdate(JsonObject body) {
		try {
			publishUpdate(Long.parseLong(Wire.requiredStr(body, "versionCode")), Wire.requiredStr(body, "versionName"),
					Boolean.parseBoolean(Wire.str(body, "required")), Paths.get(Wire.requiredStr(body, "file")));
		} catch (IOException | NumberFormatException e) {
			throw new Wire.Failure(400, "BAD_REQUEST", String.valueOf(e));
		}
		return updateFeed;
	}

	private Object route(String method, String path, JsonObject body, String authorization) {
		String[] p;
		if ("POST".equals(method)) {
			if (path.equals("/public/device_registrations"))
				return auth.register(body);
			if (path.equals("/public/device_registration_status"))
				return auth.registrationStatus(body);
			if (path.equals("/public/device_tokens"))
				return auth.challenge(body);
			if (path.equals("/public/device_token_verifications"))
				return auth.verify(body);
			if (path.equals("/admin/boardings"))
				return auth.board(Wire.requiredStr(body, "passphrase"), Wire.str(body, "tenantId"),
						Wire.str(body, "userCode"), Wire.str(body, "warehouseId"));
			if (path.equals("/admin/outages")) {
				outage(body.has("status") ? body.get("status").getAsInt() : 0);
				return Wire.obj("status", outage);
			}
			if (path.equals("/admin/app_updates"))
				return publishUpdate(body);
			if (path.equals("/posthog/batch")) {
				crashReports.add(body.toString());
				System.out.println("Crash report received: " + body);
				return Wire.obj("status", "Ok");
			}
		}
		if ("GET".equals(method) && path.equals("/app-updates/feed.json")) {
			if (updateFeed == null)
				throw Wire.notFound("No app update is published");
			return updateFeed;
		}
		if (!path.startsWith("/v1/device/") && !path.startsWith("/tenants/"))
			throw Wire.notFound("Path " + path);

		DeviceAuth.Device device = auth.authenticate(authorization);
		Tenant t = tenants.get(device.tenantId);
		Caller c = new Caller(device.id, device.userCode, t);

		if ((p = match(path, "/v1/device/rfid_scan_sessions/*/*")) != null) {
			c.requireScope("RETAIL");
			if ("POST".equals(method) && p[1].equals("join"))
				return rfid.join(c, p[0]);
			if ("GET".equals(method) && p[1].equals("lines"))
				return rfid.lines(c, p[0]);
			if ("POST".equals(method) && p[1].equals("epc_batches"))
				return rfid.epcBatch(c, p[0], body);
			throw Wire.notFound("Path " + path);
		}
		c.requireScope("WAREHOUSE");
		if (path.startsWith("/v1/device/picking/"))
			return routePicking(c, method, path.substring("/v1/device/picking/".length()), body);

		p = match(path, "/tenants/*/**");
		if (p == null)
			throw Wire.notFound("Path " + path);
		if (!p[0].equals(t.id))
			throw new Wire.Failure(403, "TENANT_MISMATCH", "Token is for tenant " + t.id);
		String rest = "/" + p[1];
		if ("GET".equals(method)) {
			if (rest.equals("/normal_warehouses"))
				return lookup.warehouses(c);
			if ((p = match(rest, "/inventory_count_tasks/*/for_counting")) != null)
				return counting.forCounting(c, p[0]);
			if ((p = match(rest, "/placement_orders/*/lines")) != null)
				return placement.lines(c, p[0]);
		} else if ("POST".equals(method)) {
			switch (rest) {
			case "/validate_staff_pin_code":
				return lookup.staffPin(c, body);
			case "/generic_warehouse_sku_queries":
				return lookup.skuQuery(c, body);
			case "/inventory_count_task_queries":
				return counting.query(c, body);
			case "/inventory_count_lines/save":
				return counting.save(c, body);
			case "/inventory_count_tasks/scan":
				return counting.scan(c, body);
			case "/inventory_count_lines/add":
				return counting.add(c, body);
			case "/inventory_count_task_bins/complete":
				return counting.completeBin(c, body);
			case "/inventory_count_tasks/confirm":
				return counting.confirm(c, body);
			case "/confirm_placement_order_queries":
				return placement.query(c, body);
			case "/placement_orders":
				return placement.save(c, body);
			default:
				break;
			}
			if ((p = match(rest, "/warehouses/*/skus/*/inventory_insight_queries")) != null)
				return lookup.insight(c, p[0], p[1], body);
			if ((p = match(rest, "/placement_orders/*/confirm")) != null)
				return placement.confirm(c, p[0], body);
		}
		throw Wire.notFound("Path " + path);
	}

	private Object routePicking(Caller c, String method, String rest, JsonObject body) {
		String[] p;
		if ("GET".equals(method)) {
			if (rest.equals("filter_options"))
				return picking.filterOptions(c);
			if (rest.equals("assigned_lines"))
				return picking.assignedLines(c);
		} else if ("POST".equals(method)) {
			switch (rest) {
			case "list_and_batch_queries":
				return picking.query(c, body, false);
			case "production_list_and_batch_queries":
				return picking.query(c, body, true);
			case "customer_queries":
				return picking.customers(c, body);
			case "lines":
				return picking.pick(c, body);
			case "unassign":
				return picking.unassign(c);
			case "confirm":
				return picking.confirm(c, body);
			default:
				break;
			}
		} else if ("PUT".equals(method)) {
			if ((p = match(rest, "lists/*/zones/*/assign")) != null)
				return picking.assign(c, p[0], null, p[1]);
			if ((p = match(rest, "batches/*/zones/*/assign")) != null)
				return picking.assign(c, null, p[0], p[1]);
		}
		throw Wire.notFound("Path /v1/device/picking/" + rest);
	}

	/**
	 * Matches a path against a pattern in which "*" stands for one segment and a final "**" for the
	 * rest; answers the stood-for values, or null.
	 */
	static String[] match(String path, String pattern) {
		String[] ps = path.split("/", -1), qs = pattern.split("/", -1);
		String[] out = new String[qs.length];
		int n = 0;
		for (int i = 0; i < qs.length; i++) {
			if (qs[i].equals("**") && i == qs.length - 1 && ps.length > i) {
				out[n++] = String.join("/", Arrays.copyOfRange(ps, i, ps.length));
				return Arrays.copyOf(out, n);
			}
			if (i >= ps.length)
				return null;
			if (qs[i].equals("*")) {
				if (ps[i].isEmpty())
					return null;
				out[n++] = ps[i];
			} else if (!qs[i].equals(ps[i])) {
				return null;
			}
		}
		return ps.length == qs.length ? Arrays.copyOf(out, n) : null;
	}

	/** Who is calling: the device (by its key thumbprint) and its tenant. */
	static final class Caller {
		final String deviceId, userCode;
		final Tenant tenant;

		Caller(String deviceId, String userCode, Tenant tenant) {
			this.deviceId = deviceId;
			this.userCode = userCode;
			this.tenant = tenant;
		}

		void requireScope(String scope) {
			if (!scope.equals(tenant.appScope))
				throw new Wire.Failure(403, "DEVICE_APP_SCOPE", "Device app scope is " + tenant.appScope);
		}
	}
}
