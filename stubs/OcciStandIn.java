/*
 * Stand-in for a cloud's OCCI endpoint, for the examples and the tests; it starts no machines.
 * It serves the model in occi-model.txt beside this file, keeps the compute resources it is asked
 * to create in memory and reports one member's quota. Run from the project root:
 *     java stubs/OcciStandIn.java PORT TOKEN_FILE MEMBER_ID
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OcciStandIn {

	public static final String MODEL_FILE = "stubs/occi-model.txt";
	public static final String COMPUTE_KIND = "http://schemas.ogf.org/occi/infrastructure#compute";
	// Capacity of the member, and the cores of each flavor size; a core comes with 1024 MB.
	public static final int CAPACITY_CORES = 8;
	public static final int CAPACITY_MEMORY = 8192;
	public static final int CAPACITY_INSTANCES = 4;
	public static final int MEMORY_PER_CORE = 1024;
	public static final Map<String, Integer> FLAVOR_CORES = Map.of("small", 1, "medium", 2, "large", 4);

	private static final Pattern MODEL_LINE = Pattern.compile(
			"Category: ([^;]+); scheme=\"([^\"]+)\"; class=\"(\\w+)\".*?(?:rel=\"[^\"]*#(\\w+)\".*)?");
	private static final Pattern SCHEME = Pattern.compile("scheme=\"([^\"]*)\"");
	// A comma that stands outside double quotes.
	private static final String LIST_SEPARATOR = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

	private final String model;
	// Identifier (scheme and term) of each category of the model, and the term of the category it
	// relates to ("resource_tpl" for a flavor, "os_tpl" for an image), or else its class.
	private final Map<String, String> roles = new HashMap<>();
	private final Map<String, Compute> computes = new HashMap<>();
	private final String token;
	private final String memberId;
	private final HttpServer server;
	private int lastId = 0;

	private static class Compute {
		final List<String> categories = new ArrayList<>();
		final Map<String, String> attributes = new TreeMap<>();
		int cores;
		int describes;
	}

	public static void main(String[] args) throws IOException {
		OcciStandIn standIn = new OcciStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("OCCI stand-in listening on http://127.0.0.1:" + standIn.getPort());
	}

	/**
	 * Listens on the loopback address only; port 0 takes a free one. The token file is read as
	 * the client reads it: its lines joined without line breaks, then trimmed.
	 */
	public OcciStandIn(int port, String tokenFile, String memberId) throws IOException {
		this.token = String.join("", Files.readAllLines(Paths.get(tokenFile))).trim();
		this.memberId = memberId;
		this.model = new String(Files.readAllBytes(Paths.get(MODEL_FILE)), StandardCharsets.UTF_8);
		for (String line : model.split("\n")) {
			Matcher matcher = MODEL_LINE.matcher(line);
			if (matcher.matches()) {
				String role = matcher.group(4) != null ? matcher.group(4) : matcher.group(3);
				roles.put(matcher.group(2) + matcher.group(1), role);
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String id = path.startsWith("/compute/") ? path.substring("/compute/".length()) : null;
		Compute compute = id != null ? computes.get(id) : null;
		if (!token.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
			reply(exchange, 401, "text/plain", "Unauthorized");
		} else if (path.equals("/-/")) {
			reply(exchange, 200, "text/plain", method.equals("HEAD") ? null : model);
		} else if (path.equals("/compute/") && method.equals("POST")) {
			create(exchange);
		} else if (compute != null && method.equals("DELETE")) {
			computes.remove(id);
			reply(exchange, 200, "text/plain", "OK");
		} else if (compute != null && method.equals("GET")) {
			reply(exchange, 200, "text/plain", describe(compute, id));
		} else if (path.equals("/member/" + memberId + "/quota") && method.equals("GET")) {
			reply(exchange, 200, "text/plain", quota());
		} else {
			reply(exchange, 404, "text/plain", "Not found");
		}
	}

	/**
	 * Takes the request's Category and X-OCCI-Attribute headers; it must name the compute kind and
	 * one flavor and one image of the model.
	 */
	private void create(HttpExchange exchange) throws IOException {
		Compute compute = new Compute();
		int kinds = 0, flavors = 0, images = 0;
		String flavor = null;
		for (String category : values(exchange, "Category")) {
			String identifier = category.substring(0, category.indexOf(';')).trim();
			Matcher scheme = SCHEME.matcher(category);
			identifier = (scheme.find() ? scheme.group(1) : "") + identifier;
			String role = roles.getOrDefault(identifier, "");
			if (identifier.equals(COMPUTE_KIND)) {
				kinds++;
				compute.categories.add(0, category);
			} else {
				compute.categories.add(category);
			}
			if (role.equals("resource_tpl")) {
				flavors++;
				flavor = identifier;
			}
			images += role.equals("os_tpl") ? 1 : 0;
		}
		if (kinds != 1 || !roles.containsKey(COMPUTE_KIND) || flavors != 1 || images != 1) {
			reply(exchange, 400, "text/plain", "A compute kind, one flavor and one image are needed");
			return;
		}
		for (String attribute : values(exchange, "X-OCCI-Attribute")) {
			String[] parts = attribute.split("=", 2);
			compute.attributes.put(parts[0].trim(), parts.length > 1 ? parts[1].trim().replaceAll("^\"|\"$", "") : "");
		}
		compute.cores = FLAVOR_CORES.get(flavor.substring(Math.max(flavor.lastIndexOf('-'), flavor.lastIndexOf('_')) + 1));
		String id = String.valueOf(++lastId);
		computes.put(id, compute);
		String host = exchange.getRequestHeaders().getFirst("Host");
		exchange.getResponseHeaders().add("Location", "http://" + host + "/compute/" + id);
		reply(exchange, 201, "text/occi", "OK");
	}

	/**
	 * A new resource is inactive on its first describe and active from the next one on, when it
	 * also has its SSH address.
	 */
	private String describe(Compute compute, String id) {
		Map<String, String> attributes = new TreeMap<>(compute.attributes);
		attributes.put("occi.core.id", id);
		attributes.put("occi.compute.architecture", "x64");
		attributes.put("occi.compute.cores", String.valueOf(compute.cores));
		attributes.put("occi.compute.memory", String.valueOf(compute.cores * MEMORY_PER_CORE));
		attributes.put("occi.compute.speed", "2.0");
		attributes.put("occi.compute.hostname", "instance-" + id);
		boolean active = compute.describes++ > 0;
		attributes.put("occi.compute.state", active ? "active" : "inactive");
		if (active) {
			attributes.put("org.fogbowcloud.request.ssh-public-address", "127.0.0.1:" + (40000 + Integer.parseInt(id)));
			attributes.put("org.fogbowcloud.request.ssh-username", "fogbow");
			attributes.put("org.fogbowcloud.request.extra-ports", "{}");
		}
		StringBuilder text = new StringBuilder();
		for (String category : compute.categories) {
			text.append("Category: ").append(category).append("\n");
		}
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			text.append("X-OCCI-Attribute: ").append(attribute.getKey()).append("=\"").append(attribute.getValue()).append("\"\n");
		}
		return text.toString();
	}

	private String quota() {
		int cores = 0;
		for (Compute compute : computes.values()) {
			cores += compute.cores;
		}
		return "cpuIdle=" + (CAPACITY_CORES - cores) + "\ncpuInUse=" + cores
				+ "\nmemIdle=" + (CAPACITY_MEMORY - cores * MEMORY_PER_CORE) + "\nmemInUse=" + cores * MEMORY_PER_CORE
				+ "\ninstancesIdle=" + (CAPACITY_INSTANCES - computes.size()) + "\ninstancesInUse=" + computes.size() + "\n";
	}

	// Every value of a header that may repeat and may hold comma-separated values.
	private static List<String> values(HttpExchange exchange, String header) {
		List<String> values = new ArrayList<>();
		for (String value : exchange.getRequestHeaders().getOrDefault(header, new ArrayList<>())) {
			for (String part : value.split(LIST_SEPARATOR)) {
				if (!part.trim().isEmpty()) {
					values.add(part.trim());
				}
			}
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
