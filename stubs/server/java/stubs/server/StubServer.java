/*
 * Stand-in for the app's content and sign-in server: the HTTPS server behind backend_server
 * (https://localhost:18443/). It serves the country and the form layout (the app's own res/raw files),
 * the recipes, products and menus of stubs/server/data (paged, filtered by since), the weekly planning
 * file, placeholder images, records the profile report POST, and keeps the sign-in (CID) accounts in
 * memory. Test code only; it never goes into the app. Run it from the project root.
 */
package stubs.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	public static final int DEFAULT_PORT = 18443;
	/** The app's planning_path and report_path resources name these paths. */
	public static final String PLANNING_PATH = "/api/planning.txt";
	public static final String REPORT_PATH = "/api/report/profile";

	private static final int PAGE_SIZE = 5;
	private static final int IMAGE_SIZE = 96;
	private static final String RAW_DIR = "src/main/res/raw/";
	private static final String DATA_DIR = "stubs/server/data/";
	private static final String JSON = "application/json; charset=UTF-8";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpsServer server;
	private final byte[] country;
	private final byte[] formLayout;
	private final JsonNode countryTree;
	/** The country's meals in the order the app keeps them (by min_hour): recipes name them by 1-based position. */
	private final List<JsonNode> meals = new ArrayList<>();
	private final List<ObjectNode> recipes;
	private final List<ObjectNode> products;
	private final List<ObjectNode> menus = new ArrayList<>();
	private final Set<String> images = new HashSet<>();
	private final String adImage;
	/** Sign-in accounts by cid_id; only the server's dispatcher thread touches them. */
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();

	private static final class Account {
		final String password;
		ObjectNode consumer;
		Date changed = new Date();

		Account(String password, ObjectNode consumer) {
			this.password = password;
			this.consumer = consumer;
		}
	}

	public static StubServer start(int port) throws Exception {
		StubServer stub = new StubServer(port);
		stub.server.start();
		log("listening on https://localhost:" + port + "/");
		return stub;
	}

	private static StubServer shared;

	/** One server on the port for the whole JVM: Robolectric runs test classes in several sandboxes. */
	public static synchronized StubServer shared(int port) throws Exception {
		if (shared == null) {
			shared = start(port);
		}
		return shared;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
	}

	public void stop() {
		server.stop(0);
		log("stopped");
	}

	/** The profile reports received at REPORT_PATH, oldest first, each as its decoded form fields. */
	public List<Map<String, String>> getReports() {
		return new ArrayList<>(reports);
	}

	/** Every request received, oldest first, as "METHOD /path?query" (what the log prints). */
	public List<String> getRequests() {
		return new ArrayList<>(requests);
	}

	private StubServer(int port) throws Exception {
		country = Files.readAllBytes(Paths.get(RAW_DIR + "country.json"));
		formLayout = Files.readAllBytes(Paths.get(RAW_DIR + "dynamic_form.json"));
		countryTree = mapper.readTree(country);
		countryTree.get("meals").forEach(meals::add);
		meals.sort(Comparator.comparingInt(meal -> meal.get("min_hour").asInt()));
		recipes = readList("recipes");
		products = readList("products");
		for (ObjectNode header : readList("menus")) {
			menus.add(fillMenu(header));
		}
		for (ObjectNode item : recipes) {
			images.add(item.path("url_image").asText());
		}
		for (ObjectNode item : products) {
			images.add(item.path("url_image").asText());
		}
		adImage = URI.create(countryTree.path("ad").path("image_url").asText()).getPath();
		images.add(adImage);
		for (ObjectNode account : readList("accounts")) {
			accounts.put(account.get("cid_id").asText(),
					new Account(account.get("password").asText(), (ObjectNode) account.get("consumer")));
		}

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.createContext("/", this::handle);
	}

	private List<ObjectNode> readList(String name) throws IOException {
		List<ObjectNode> list = new ArrayList<>();
		mapper.readTree(new File(DATA_DIR + name + ".json")).get(name).forEach(item -> list.add((ObjectNode) item));
		return list;
	}

	/**
	 * Inside the Robolectric JVM the JDK's TLS provider does not start, so Conscrypt serves there.
	 */
	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.jks"))) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext context = Security.getProvider("Conscrypt") != null
				? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		requests.add(method + " " + exchange.getRequestURI());
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		int status = 200;
		try {
			switch (method + " " + path) {
			case "GET /api/country":
				send(exchange, status, JSON, country);
				break;
			case "GET /api/form_layout":
				send(exchange, status, JSON, formLayout);
				break;
			case "GET /api/recipes":
				sendJson(exchange, page("recipes", recipes, query));
				break;
			case "GET /api/products":
				sendJson(exchange, page("products", products, query));
				break;
			case "GET /api/menus":
				sendJson(exchange, page("menus", menus, query));
				break;
			case "GET " + PLANNING_PATH:
				String planning = planning(query.get("stage"), query.get("week"));
				status = planning == null ? 404 : 200;
				send(exchange, status, "text/plain; charset=UTF-8",
						(planning == null ? "no menu for this stage and week" : planning).getBytes(StandardCharsets.UTF_8));
				break;
			case "POST " + REPORT_PATH:
				Map<String, String> report = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				reports.add(report);
				log("report " + report);
				sendJson(exchange, mapper.createObjectNode().put("status", "ok"));
				break;
			case "POST /api/cid/authenticate":
				sendJson(exchange, authenticate(mapper.readTree(exchange.getRequestBody())));
				break;
			case "POST /api/cid/update_else_create":
				sendJson(exchange, updateElseCreate(mapper.readTree(exchange.getRequestBody())));
				break;
			case "GET /api/cid/get_profile":
				sendJson(exchange, getProfile(query.get("cid_id")));
				break;
			case "GET /api/cid/get_last_update_time":
				sendJson(exchange, getLastUpdateTime(query.get("cid_id")));
				break;
			default:
				if ("GET".equals(method) && images.contains(path)) {
					send(exchange, status, "image/png", png(path, path.equals(adImage) ? IMAGE_SIZE / 6 : IMAGE_SIZE));
				} else {
					status = 404;
					send(exchange, status, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
				break;
			}
		} catch (JsonProcessingException | RuntimeException e) {
			status = 400;
			log("bad request " + e);
			send(exchange, status, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
			log(method + " " + exchange.getRequestURI() + " -> " + status);
		}
	}

	/**
	 * Items whose updated_at day is on or after since (yyyy-MM-dd), PAGE_SIZE a page from page 1; a page
	 * after the last is empty. total counts every item the since filter keeps.
	 */
	private ObjectNode page(String name, List<ObjectNode> items, Map<String, String> query) {
		String since = query.get("since");
		List<ObjectNode> selected = new ArrayList<>();
		for (ObjectNode item : items) {
			if (since == null || item.get("updated_at").asText().substring(0, 10).compareTo(since) >= 0) {
				selected.add(item);
			}
		}
		int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
		int from = Math.min(Math.max(page - 1, 0) * PAGE_SIZE, selected.size());
		ObjectNode result = mapper.createObjectNode();
		result.putArray(name).addAll(selected.subList(from, Math.min(from + PAGE_SIZE, selected.size())));
		result.put("total", selected.size());
		return result;
	}

	/**
	 * Fills the 7 days of a menu: each meal of the country gets the recipes of its type and of this
	 * stage or an earlier one, taken in turn by week and day, two courses when there are two.
	 */
	private ObjectNode fillMenu(ObjectNode menu) {
		long id = menu.get("id").asLong();
		int stage = Integer.parseInt(menu.get("stage_name").asText());
		int week = menu.get("week").asInt();
		ArrayNode days = menu.putArray("daily_menus");
		for (int day = 0; day < 7; day++) {
			long dayId = id * 10 + day + 1;
			ObjectNode daily = days.addObject().put("id", dayId);
			ArrayNode dayMeals = daily.putArray("meals");
			for (int position = 1; position <= meals.size(); position++) {
				List<ObjectNode> candidates = recipesFor(stage, position);
				if (candidates.isEmpty()) {
					continue;
				}
				int type = meals.get(position - 1).get("id").asInt();
				long mealId = dayId * 10 + type;
				ObjectNode meal = dayMeals.addObject().put("id", mealId).put("type", type)
						.put("updated_at", menu.get("updated_at").asText());
				ArrayNode courses = meal.putArray("meal_courses");
				int turn = (week - 1) * 7 + day;
				for (int course = 0; course < Math.min(2, candidates.size()); course++) {
					ObjectNode recipe = candidates.get((turn + course) % candidates.size());
					courses.addObject().put("id", mealId * 10 + course + 1).put("id_meal", mealId)
							.put("id_recipe", recipe.get("id").asLong()).put("quantity", 1.0f).put("value", "1 portion");
				}
			}
		}
		return menu;
	}

	private List<ObjectNode> recipesFor(int stage, int mealPosition) {
		List<ObjectNode> result = new ArrayList<>();
		for (ObjectNode recipe : recipes) {
			if (Integer.parseInt(recipe.get("first_stage").asText()) <= stage) {
				for (JsonNode index : recipe.path("config_meals_indexes")) {
					if (index.asInt() == mealPosition) {
						result.add(recipe);
					}
				}
			}
		}
		return result;
	}

	/** The week's menu of the stage with that id, as text: a line per day and meal with its recipes. */
	private String planning(String stageId, String week) {
		JsonNode stage = null;
		for (JsonNode candidate : countryTree.get("stages")) {
			if (candidate.get("id").asText().equals(stageId)) {
				stage = candidate;
			}
		}
		ObjectNode menu = null;
		for (ObjectNode candidate : menus) {
			if (stage != null && candidate.get("stage_name").asText().equals(stage.get("name").asText())
					&& candidate.get("week").asText().equals(week)) {
				menu = candidate;
			}
		}
		if (menu == null) {
			return null;
		}
		Map<Long, String> recipeNames = new HashMap<>();
		for (ObjectNode recipe : recipes) {
			recipeNames.put(recipe.get("id").asLong(), recipe.get("name").asText());
		}
		Map<Integer, String> mealNames = new HashMap<>();
		for (JsonNode meal : meals) {
			mealNames.put(meal.get("id").asInt(), meal.get("name").asText());
		}
		StringBuilder text = new StringBuilder("Weekly planning: ").append(stage.path("display_name").asText())
				.append(", week ").append(week).append('\n');
		int day = 0;
		for (JsonNode daily : menu.get("daily_menus")) {
			text.append("\nDay ").append(++day).append('\n');
			for (JsonNode meal : daily.get("meals")) {
				List<String> names = new ArrayList<>();
				for (JsonNode course : meal.get("meal_courses")) {
					names.add(recipeNames.get(course.get("id_recipe").asLong()));
				}
				text.append("  ").append(mealNames.get(meal.get("type").asInt())).append(": ")
						.append(String.join(", ", names)).append('\n');
			}
		}
		return text.toString();
	}

	private ObjectNode cidResult(String error, String field, JsonNode value) {
		ObjectNode result = mapper.createObjectNode().put("error", error);
		result.set(field, value);
		return result;
	}

	/** Error text whose first digits are the code the app reads: 201 unknown, 303 deleted. */
	private String gone(String cidId) {
		Account account = cidId == null ? null : accounts.get(cidId);
		if (account == null) {
			return "201 Unknown consumer " + cidId;
		}
		return account.consumer.path("is_deleted").asBoolean() ? "303 Consumer deleted" : null;
	}

	private ObjectNode authenticate(JsonNode request) {
		String email = request.path("email").asText("");
		String password = request.path("password").asText("");
		for (Map.Entry<String, Account> entry : accounts.entrySet()) {
			Account account = entry.getValue();
			if (email.equalsIgnoreCase(account.consumer.path("email_address").asText()) && password.equals(account.password)
					&& gone(entry.getKey()) == null) {
				return cidResult(null, "cid_id", mapper.getNodeFactory().textNode(entry.getKey()));
			}
		}
		return cidResult("101 Wrong email or password", "cid_id", null);
	}

	/**
	 * Without cid_id: a new account for the consumer, or 302 when its email has one. With cid_id: the
	 * consumer replaces that account's. The app writes the consumer with upper-case keys and reads it
	 * back with lower-case ones, so it is kept in the form it is read.
	 */
	private ObjectNode updateElseCreate(JsonNode request) {
		ObjectNode consumer = (ObjectNode) lowerCaseKeys(request.path("consumer"));
		// A baby's birth date is kept as its day (the app sends it 12 hours into that day).
		for (JsonNode baby : consumer.path("babies")) {
			if (baby.hasNonNull("birthdate")) {
				((ObjectNode) baby).put("birthdate", day(baby.get("birthdate").asText()));
			}
		}
		String cidId = request.path("cid_id").asText("");
		if (cidId.isEmpty()) {
			String email = consumer.path("email_address").asText();
			for (Account account : accounts.values()) {
				if (email.equalsIgnoreCase(account.consumer.path("email_address").asText())) {
					return cidResult("302 An account already exists for " + email, "cid_id", null);
				}
			}
			cidId = UUID.randomUUID().toString();
			accounts.put(cidId, new Account(null, consumer));
			log("account created " + cidId + " for " + email);
		} else {
			String error = gone(cidId);
			if (error != null) {
				return cidResult(error, "cid_id", null);
			}
			Account account = accounts.get(cidId);
			account.consumer = consumer;
			account.changed = new Date();
			log("account updated " + cidId);
		}
		return cidResult(null, "cid_id", mapper.getNodeFactory().textNode(cidId));
	}

	/** The UTC day of an ISO 8601 time, at 00:00 UTC; an unreadable time stays as it is. */
	private String day(String time) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return day.format(new StdDateFormat().parse(time));
		} catch (ParseException e) {
			log("unreadable birthdate " + time);
			return time;
		}
	}

	private ObjectNode getProfile(String cidId) {
		String error = gone(cidId);
		return cidResult(error, "consumer", error == null ? accounts.get(cidId).consumer : null);
	}

	/** The consumer's own last_update when it has a readable one, else when the server last stored it. */
	private ObjectNode getLastUpdateTime(String cidId) {
		String error = gone(cidId);
		if (error != null) {
			return cidResult(error, "last_update_time", null);
		}
		Account account = accounts.get(cidId);
		Date time = account.changed;
		try {
			if (account.consumer.hasNonNull("last_update")) {
				time = new StdDateFormat().parse(account.consumer.get("last_update").asText());
			}
		} catch (ParseException e) {
			log("unreadable last_update " + account.consumer.get("last_update"));
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		return cidResult(null, "last_update_time", mapper.getNodeFactory().textNode(iso.format(time)));
	}

	/** "FIRSTNAME" becomes "firstname", "ConsumerServices" becomes "consumer_services", all levels down. */
	private JsonNode lowerCaseKeys(JsonNode node) {
		if (node.isObject()) {
			ObjectNode result = mapper.createObjectNode();
			node.fields().forEachRemaining(field -> result.set(
					field.getKey().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT), lowerCaseKeys(field.getValue())));
			return result;
		}
		if (node.isArray()) {
			ArrayNode result = mapper.createArrayNode();
			node.forEach(item -> result.add(lowerCaseKeys(item)));
			return result;
		}
		return node;
	}

	/** A solid rectangle (a banner for the ad) whose colour follows the image's name, so different images look different. */
	private static byte[] png(String path, int height) throws IOException {
		BufferedImage image = new BufferedImage(IMAGE_SIZE, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 256f, 0.4f, 0.9f);
		for (int x = 0; x < IMAGE_SIZE; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parseForm(String encoded) {
		Map<String, String> result = new LinkedHashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				if (!pair.isEmpty()) {
					int equals = pair.indexOf('=');
					String name = equals < 0 ? pair : pair.substring(0, equals);
					String value = equals < 0 ? "" : pair.substring(equals + 1);
					result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	private void sendJson(HttpExchange exchange, JsonNode body) throws IOException {
		send(exchange, 200, JSON, mapper.writeValueAsBytes(body));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	private static void log(String message) {
		System.out.println("stub-server: " + message);
	}
}
