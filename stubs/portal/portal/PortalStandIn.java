package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the airport portal, which no machine here reaches: it serves the form token, the
 * anonymous login and the flight search that CharleroiAirportAPI makes, on 127.0.0.1 and a free
 * port. Each token is tied to the session cookie that the token request sets. The flights are
 * read from a JSON array of raw flights on every search.
 */
public class PortalStandIn {

    /** The default data file, from the project's root. */
    public static final Path DEFAULT_DATA = Paths.get("stubs/portal/flights.json");

    private static final String TOKEN_NAME = "__RequestVerificationToken";
    private static final String SESSION_COOKIE = "ASPSESSIONID=";

    private final HttpServer server;
    private final Path data;
    /** The token each session got from the token request, then from the login. */
    private final Map<String, String> configTokens = new ConcurrentHashMap<>();
    private final Map<String, String> loginTokens = new ConcurrentHashMap<>();

    public PortalStandIn(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/MobilityConfig.asp", this::config);
        server.createContext("/MobilityAuthentication.asp", this::login);
        server.createContext("/Portal/Render/TemplateRequest", this::search);
        server.start();
    }

    /** The base address that the app's airport.portal setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        String session = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        configTokens.put(session, token);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + session + "; Path=/");
        answer(exchange, 200, "<configuration><appSettings>"
                + "<add key=\"FormTokenName\" value=\"" + TOKEN_NAME + "\"/>"
                + "<add key=\"FormTokenValue\" value=\"" + token + "\"/>"
                + "</appSettings></configuration>");
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : read(exchange).split("&")) {
            String[] nameAndValue = field.split("=", 2);
            form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        String session = session(exchange);
        String token = session == null ? null : configTokens.remove(session);
        if (token == null || !token.equals(form.get(TOKEN_NAME)) || !"anonymous".equals(form.get("userName"))) {
            answer(exchange, 403, "Forbidden");
            return;
        }
        token = UUID.randomUUID().toString();
        loginTokens.put(session, token);
        answer(exchange, 200, "<MobilityController><FormTokenName>" + TOKEN_NAME + "</FormTokenName>"
                + "<FormTokenValue>" + token + "</FormTokenValue></MobilityController>");
    }

    private void search(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(read(exchange)).getAsJsonObject();
        String session = session(exchange);
        String token = session == null ? null : loginTokens.get(session);
        if (token == null || !request.has(TOKEN_NAME) || !token.equals(request.get(TOKEN_NAME).getAsString())) {
            answer(exchange, 403, "Forbidden");
            return;
        }
        String direction = request.get("SearchMode").getAsInt() == 1 ? "D" : "A";
        String day = LocalDate.parse(request.get("FlightDate").getAsString().substring(0, 10))
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        JsonArray flights = new JsonArray();
        for (JsonElement element : JsonParser.parseString(Files.readString(data)).getAsJsonArray()) {
            JsonObject flight = element.getAsJsonObject();
            if (flight.get("sens").getAsString().equals(direction)) {
                flight.addProperty("flightdate", day);
                flights.add(flight);
            }
        }
        JsonObject response = new JsonObject();
        response.add("Object", flights);
        response.addProperty("Success", true);
        answer(exchange, 200, response.toString());
    }

    private static String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            if (cookie.trim().startsWith(SESSION_COOKIE)) return cookie.trim().substring(SESSION_COOKIE.length());
        }
        return null;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
