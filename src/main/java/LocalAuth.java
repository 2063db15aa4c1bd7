/*
 * Signs in against the BlazeMC website and remembers the granted token for this user. The site
 * answers JSON: POST /api/login takes {"username","password"} and grants {"username","token"};
 * GET /api/session and POST /api/logout take the token as a Bearer header. A refused sign-in or
 * token is 401. The token is kept in %APPDATA%/.blazeclient/session.
 */
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

final class LocalAuth {
  /**
   * username is the spelling the site returns, which need not match what was typed: the tests sign
   * in as steve and get Steve back.
   */
  record Session(String username, String token) {}

  /**
   * One client serves every call. Its 8-second limit covers only connecting, while request() gives
   * each request a 15-second limit for the whole answer.
   */
  private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

  private LocalAuth() {}

  static String origin() {
    String url = System.getenv("BLAZEMC_URL");
    if (url == null || url.isBlank()) url = "http://localhost:3000";
    return url.strip().replaceAll("/+$", "");
  }

  static boolean usesLocalServer() {
    String host = URI.create(origin()).getHost();
    return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host);
  }

  static Session login(String name, char[] password) throws Exception {
    HttpRequest.Builder request = request("/api/login", null).header("Content-Type", "application/json");
    // The password lives in this String only until the request body is built.
    String body = "{\"username\":" + Json.quote(name) + ",\"password\":" + Json.quote(new String(password)) + "}";
    HttpResponse<String> response = send(request.POST(HttpRequest.BodyPublishers.ofString(body)));
    // A 401 becomes the sign-in message here. Every other status goes on to session(), which
    // throws its generic message for anything but 200.
    if (response.statusCode() == 401) throw new IOException("Hibás játékosnév vagy jelszó.");
    return session(response);
  }

  static void save(String token) throws IOException {
    // The folder is created first so that the first save works. A later save replaces the earlier
    // token.
    Files.createDirectories(file().getParent());
    Files.writeString(file(), token, StandardCharsets.UTF_8);
  }

  static Session restore() throws Exception {
    // With no saved token this returns null without calling the site.
    if (!Files.isRegularFile(file())) return null;
    String token = Files.readString(file(), StandardCharsets.UTF_8).strip();
    HttpResponse<String> response = send(request("/api/session", token).GET());
    // Only a 401 deletes the saved token. A network failure throws from send, and a non-200 answer
    // throws in session(); both leave the file for a later try, as LocalAuthTest checks for a site
    // that is down.
    if (response.statusCode() == 401) {
      Files.deleteIfExists(file());
      return null;
    }
    return session(response);
  }

  static void logout(String token) throws Exception {
    // The file goes first, so the local sign-in is gone even when the site cannot be reached and
    // send throws. The site's answer is not read.
    Files.deleteIfExists(file());
    send(request("/api/logout", token).POST(HttpRequest.BodyPublishers.noBody()));
  }

  private static Path file() {
    String appData = System.getenv("APPDATA");
    // APPDATA decides the root when it is set, otherwise the home folder; gameFolder in
    // MinecraftLaunch uses the same rule.
    return Path.of(appData != null ? appData : System.getProperty("user.home"), ".blazeclient", "session");
  }

  private static HttpRequest.Builder request(String path, String token) {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(origin() + path)).timeout(Duration.ofSeconds(15));
    return token == null ? request : request.header("Authorization", "Bearer " + token);
  }

  private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  private static Session session(HttpResponse<String> response) throws IOException {
    // Anything but a 200 whose body is a JSON object with string username and token throws this
    // IOException with the status. A 200 body that is not JSON at all makes Json.read throw its
    // IllegalArgumentException instead.
    if (response.statusCode() != 200
        || !(Json.read(response.body()) instanceof Map<?, ?> granted)
        || !(granted.get("username") instanceof String username)
        || !(granted.get("token") instanceof String token)) {
      throw new IOException("A BlazeMC oldal váratlan választ adott (" + response.statusCode() + ").");
    }
    return new Session(username, token);
  }
}
