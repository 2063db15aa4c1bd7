/*
 * STAND-IN for the BlazeMC website (its Node server.js is not in this repository). It keeps the
 * accounts given on its command line in memory and serves what LocalAuth asks for:
 *   POST /api/login    {"username","password"} -> 200 {"username","token"} | 401
 *   GET  /api/session  Authorization: Bearer T -> 200 {"username","token"} | 401
 *   POST /api/logout   Authorization: Bearer T -> 200, the token is revoked
 *   GET  /center.html  a small BlazeCenter page
 * Run: java stubs/BlazeSite.java PORT NAME:PASSWORD...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BlazeSite {
  private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
  private static final SecureRandom RANDOM = new SecureRandom();

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
    System.out.println("BlazeSite stand-in on http://localhost:" + args[0]);
  }

  static HttpServer start(int port, String... accounts) throws IOException {
    Map<String, String> passwords = new ConcurrentHashMap<>(); // lower-case name -> "Name:password"
    for (String account : accounts) passwords.put(account.substring(0, account.indexOf(':')).toLowerCase(), account);
    Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> name
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/login", exchange -> {
      Map<String, String> body = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String name = body.getOrDefault("username", "");
      String account = passwords.get(name.toLowerCase());
      if (account == null || !account.substring(account.indexOf(':') + 1).equals(body.get("password"))) {
        answer(exchange, 401, "{\"error\":\"wrong name or password\"}", "login refused: " + name);
        return;
      }
      String token = HexFormat.of().formatHex(bytes());
      String granted = account.substring(0, account.indexOf(':'));
      tokens.put(token, granted);
      answer(exchange, 200, session(granted, token), "login granted: " + granted);
    });
    server.createContext("/api/session", exchange -> {
      String token = bearer(exchange), name = tokens.get(token);
      if (name == null) answer(exchange, 401, "{\"error\":\"unknown token\"}", "session refused");
      else answer(exchange, 200, session(name, token), "session live: " + name);
    });
    server.createContext("/api/logout", exchange -> {
      String name = tokens.remove(bearer(exchange));
      answer(exchange, 200, "{\"ok\":true}", "logout: " + (name == null ? "unknown token" : name + ", token revoked"));
    });
    server.createContext("/center.html", exchange -> answer(exchange, 200,
        "<!doctype html><meta charset=utf-8><title>BlazeCenter</title><h1>BlazeCenter</h1>"
            + "<p>A BlazeMC weboldal helyettese. Bejelentkezett játékosok: " + tokens.size() + "</p>",
        "center page"));
    server.start();
    return server;
  }

  private static byte[] bytes() {
    byte[] value = new byte[24];
    RANDOM.nextBytes(value);
    return value;
  }

  private static String session(String name, String token) {
    return "{\"username\":\"" + name + "\",\"token\":\"" + token + "\"}";
  }

  private static String bearer(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
  }

  // Reads the string fields of a flat JSON object, undoing the escapes that Json.quote writes.
  private static Map<String, String> fields(String json) {
    Map<String, String> fields = new ConcurrentHashMap<>();
    Matcher matcher = FIELD.matcher(json);
    while (matcher.find()) {
      Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(matcher.group(2));
      StringBuilder value = new StringBuilder();
      while (escape.find()) {
        String code = escape.group(1);
        String plain = switch (code.charAt(0)) {
          case 'n' -> "\n";
          case 'r' -> "\r";
          case 't' -> "\t";
          case 'u' -> code.length() == 5 ? String.valueOf((char) Integer.parseInt(code.substring(1), 16)) : code;
          default -> code;
        };
        escape.appendReplacement(value, Matcher.quoteReplacement(plain));
      }
      fields.put(matcher.group(1), escape.appendTail(value).toString());
    }
    return fields;
  }

  private static void answer(HttpExchange exchange, int status, String body, String outcome) throws IOException {
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status + " " + outcome);
    byte[] data = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/html; charset=utf-8");
    exchange.sendResponseHeaders(status, data.length);
    exchange.getResponseBody().write(data);
    exchange.close();
  }
}
