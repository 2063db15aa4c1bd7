/*
 * Builds the command that starts the installed Minecraft 1.21.11 in offline mode from its version
 * file (the official launcher's format) and starts the game: the files are checked, never
 * downloaded. launch also installs the design pack, starts the HandshakeRelay towards the BlazeMC
 * server and points the game's server list (servers.dat, uncompressed NBT) at the relay.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

final class MinecraftLaunch {
  static final String VERSION = "1.21.11";
  /**
   * Holds the relay of the latest launch, or null before the first one. launch is synchronized, so
   * two launches never replace it at the same time.
   */
  private static HandshakeRelay relay;

  private MinecraftLaunch() {}

  static synchronized void launch(String username, Consumer<String> progress) throws Exception {
    progress.accept("A Minecraft " + VERSION + " fájljainak ellenőrzése…");
    // The command is built before anything is changed, so a missing version file, client jar or
    // library throws before the design pack, the relay or servers.dat are touched.
    List<String> command = command(username);
    Path game = gameFolder();
    progress.accept("A BlazeClient arculat telepítése…");
    BlazeDesign.ensure(game);
    progress.accept("A BlazeMC kapcsolat indítása…");
    // The previous relay is closed before a new one is made. If making the new relay throws, relay
    // stays null rather than pointing at a closed one.
    if (relay != null) relay.close();
    relay = null;
    String server = System.getenv("BLAZEMC_SERVER");
    String host = HandshakeRelay.REMOTE;
    int port = HandshakeRelay.REMOTE_PORT;
    if (server != null && !server.isBlank()) {
      // BLAZEMC_SERVER is split at its last colon, so "mc.example:25565" gives host mc.example and
      // port 25565. The value must contain a colon: without one, lastIndexOf gives -1 and
      // substring throws.
      int colon = server.lastIndexOf(':');
      host = server.substring(0, colon).strip();
      port = Integer.parseInt(server.substring(colon + 1).strip());
    }
    // The relay is given a hash of the same client jar that command() put last on the class path.
    relay = new HandshakeRelay(host, port, HandshakeRelay.hash(versionFolder(game).resolve(VERSION + ".jar")));
    progress.accept("A BlazeMC felvétele a szerverlistába…");
    // The server list sends the game to the relay's port on this machine, not to the server
    // itself.
    putServer(game, "127.0.0.1:" + relay.localPort());
    progress.accept("A Minecraft indítása…");
    // The game runs with its own folder as working directory and shares this process's console.
    // launch returns without waiting for the game to exit.
    new ProcessBuilder(command).directory(game.toFile()).inheritIO().start();
  }

  static List<String> command(String username) throws Exception {
    // Files are only checked, never fetched: a missing version file, client jar or library throws
    // an IOException naming its path.
    Path game = gameFolder(), versions = versionFolder(game), libraries = game.resolve("libraries");
    Path file = versions.resolve(VERSION + ".json"), jar = versions.resolve(VERSION + ".jar");
    if (!Files.isRegularFile(file)) throw new IOException("Hiányzik a Minecraft " + VERSION + " verziófájlja: " + file);
    if (!Files.isRegularFile(jar)) throw new IOException("Hiányzik a Minecraft " + VERSION + " kliense: " + jar);
    // The version file must be a JSON object with libraries, assetIndex, type, arguments and
    // mainClass. Another shape fails with a ClassCastException or NullPointerException.
    Map<?, ?> version = (Map<?, ?>) Json.read(Files.readString(file, StandardCharsets.UTF_8));
    List<String> classpath = new ArrayList<>();
    // The class path keeps the libraries in the file's order, and the client jar is added last.
    for (Object entry : (List<?>) version.get("libraries")) {
      Map<?, ?> library = (Map<?, ?>) entry;
      // A library whose rules exclude this system is skipped before its file is checked, so a
      // macOS-only natives jar need not exist on Windows.
      if (!allowed(library)) continue;
      Map<?, ?> artifact = (Map<?, ?>) ((Map<?, ?>) library.get("downloads")).get("artifact");
      Path path = libraries.resolve((String) artifact.get("path"));
      if (!Files.isRegularFile(path)) throw new IOException("Hiányzik egy Minecraft-könyvtár (" + library.get("name") + "): " + path);
      classpath.add(path.toString());
    }
    classpath.add(jar.toString());

    // Each entry replaces its ${key} in every argument; for example, "${auth_player_name}" becomes
    // "Steve". A placeholder with no key here stays as it is.
    Map<String, String> values = new LinkedHashMap<>();
    values.put("auth_player_name", username);
    values.put("version_name", VERSION);
    values.put("game_directory", game.toString());
    values.put("assets_root", game.resolve("assets").toString());
    values.put("assets_index_name", String.valueOf(((Map<?, ?>) version.get("assetIndex")).get("id")));
    // This is a name-based (MD5) UUID of "OfflinePlayer:" + name with the hyphens removed, derived
    // the same way BlazeServer derives its UUID. A given name therefore always gets the same id.
    values.put("auth_uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
    // Offline mode has no account, so the account fields get fixed values.
    values.put("auth_access_token", "0");
    values.put("clientid", "0");
    values.put("auth_xuid", "0");
    values.put("user_type", "legacy");
    values.put("version_type", String.valueOf(version.get("type")));
    values.put("natives_directory", versions.resolve("natives").toString());
    values.put("library_directory", libraries.toString());
    // This is ";" on Windows and ":" elsewhere, as given by Java's File.pathSeparator.
    values.put("classpath_separator", java.io.File.pathSeparator);
    values.put("launcher_name", "BlazeClient");
    values.put("launcher_version", "1.0");
    values.put("classpath", String.join(java.io.File.pathSeparator, classpath));

    List<String> command = new ArrayList<>();
    // The game runs on the same Java installation as this launcher.
    command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    Map<?, ?> arguments = (Map<?, ?>) version.get("arguments");
    // The order is JVM arguments, then the main class, then the game arguments, which is the order
    // java expects.
    addArguments(command, (List<?>) arguments.get("jvm"), values);
    command.add((String) version.get("mainClass"));
    addArguments(command, (List<?>) arguments.get("game"), values);
    return command;
  }

  private static Path gameFolder() {
    String appData = System.getenv("APPDATA");
    return Path.of(appData != null ? appData : System.getProperty("user.home"), ".minecraft");
  }

  private static Path versionFolder(Path game) {
    return game.resolve("versions").resolve(VERSION);
  }

  private static void addArguments(List<String> command, List<?> arguments, Map<String, String> values) {
    // An argument is either a plain string or an object with rules and a value, where the value is
    // a string or a list. Objects that the rules exclude add nothing.
    for (Object argument : arguments) {
      Object value = argument;
      if (argument instanceof Map<?, ?> guarded) {
        if (!allowed(guarded)) continue;
        value = guarded.get("value");
      }
      // A single value is wrapped in a list so that both shapes go through one loop; each part
      // becomes one command argument.
      for (Object part : value instanceof List<?> parts ? parts : List.of(value)) {
        String text = (String) part;
        for (Map.Entry<String, String> entry : values.entrySet()) text = text.replace("${" + entry.getKey() + "}", entry.getValue());
        command.add(text);
      }
    }
  }

  /**
   * Without rules an entry applies. Otherwise the last rule whose os matches this system and whose
   * features all match (every feature is off here) decides by its action; none matching excludes.
   */
  private static boolean allowed(Map<?, ?> entry) {
    if (!(entry.get("rules") instanceof List<?> rules)) return true;
    String system = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    // Any system whose name starts with neither windows nor mac counts as linux.
    String os = system.startsWith("windows") ? "windows" : system.startsWith("mac") ? "osx" : "linux";
    // Worked case: rules [allow, disallow for os osx] give true on Windows, because the second
    // rule is skipped. On a Mac they give false, because the second rule runs last.
    boolean allowed = false;
    for (Object item : rules) {
      Map<?, ?> rule = (Map<?, ?>) item;
      // An os rule without a name matches every system.
      if (rule.get("os") instanceof Map<?, ?> required && required.get("name") != null && !os.equals(required.get("name"))) continue;
      // A rule that asks for any feature to be on is skipped, because this launcher turns none on.
      // This is how a feature-guarded argument such as --demo stays out of the command.
      if (rule.get("features") instanceof Map<?, ?> features && features.values().stream().anyMatch(Boolean.TRUE::equals)) continue;
      allowed = "allow".equals(rule.get("action"));
    }
    return allowed;
  }

  /**
   * Puts "BlazeMC" at the given address first in servers.dat, dropping an earlier BlazeMC entry and
   * keeping the others. The file is backed up once before the first change.
   */
  private static void putServer(Path game, String address) throws IOException {
    // A missing servers.dat is not an error: root starts empty, and the new file holds only the
    // BlazeMC entry.
    Path file = game.resolve("servers.dat");
    Map<String, Object> root = new LinkedHashMap<>();
    List<Object> servers = new ArrayList<>();
    if (Files.exists(file)) {
      try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
        // The file must start with a compound tag (type 10). Its name is read and dropped, and an
        // empty name is written back below.
        if (input.readByte() != 10) throw new IOException("A szerverlista (servers.dat) nem olvasható.");
        input.readUTF();
        // root keeps every other top-level tag, so they are all written back.
        root = compound(input);
      }
      // Only a list tag named servers is taken over, and its entries keep their order after the
      // new one.
      if (root.get("servers") instanceof Tags saved) servers.addAll(saved.values());
      Path backup = game.resolve("servers.dat.blazemc-before-relay");
      // The backup is made only when none exists, so it still holds the file from before the first
      // change after later launches.
      if (!Files.exists(backup)) Files.copy(file, backup);
    }
    // Dropping every entry named BlazeMC means exactly one such entry remains, however often this
    // runs.
    servers.removeIf(server -> server instanceof Map<?, ?> entry && "BlazeMC".equals(entry.get("name")));
    Map<String, Object> blaze = new LinkedHashMap<>();
    blaze.put("name", "BlazeMC");
    blaze.put("ip", address);
    servers.addFirst(blaze);
    // Element type 10 is used because each server is a compound.
    root.put("servers", new Tags((byte) 10, servers));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(bytes);
    output.writeByte(10);
    output.writeUTF("");
    write(output, root);
    // The new bytes go to a temporary file in the same folder and are then moved over servers.dat.
    // After a successful move, deleteIfExists finds nothing; after a failure, it removes the
    // temporary file.
    Path writable = Files.createTempFile(game, "blaze-servers-", ".tmp");
    try {
      Files.write(writable, bytes.toByteArray());
      Files.move(writable, file, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(writable);
    }
  }

  /** An NBT list: its element tag type and values. */
  private record Tags(byte type, List<Object> values) {}

  /**
   * Reads named tags until an end tag (0). A repeated name keeps its last value, and the map keeps
   * file order, which write() repeats.
   */
  private static Map<String, Object> compound(DataInputStream input) throws IOException {
    Map<String, Object> values = new LinkedHashMap<>();
    for (byte type = input.readByte(); type != 0; type = input.readByte()) {
      String name = input.readUTF();
      values.put(name, read(input, type));
    }
    return values;
  }

  private static Object read(DataInputStream input, byte type) throws IOException {
    // Tag payloads are as follows: 1 to 6 are big-endian numbers; 7, 11 and 12 are arrays prefixed
    // by an int count; 8 is a modified-UTF-8 string with a short length; 9 is a list of unnamed
    // payloads of one element type; 10 is a compound. A list with count 0 reads no element, so its
    // element type never reaches default.
    return switch (type) {
      case 1 -> input.readByte();
      case 2 -> input.readShort();
      case 3 -> input.readInt();
      case 4 -> input.readLong();
      case 5 -> input.readFloat();
      case 6 -> input.readDouble();
      case 7 -> input.readNBytes(input.readInt());
      case 8 -> input.readUTF();
      case 9 -> {
        byte element = input.readByte();
        int count = input.readInt();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < count; i++) values.add(read(input, element));
        yield new Tags(element, values);
      }
      case 10 -> compound(input);
      case 11 -> {
        int[] values = new int[input.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = input.readInt();
        yield values;
      }
      case 12 -> {
        long[] values = new long[input.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = input.readLong();
        yield values;
      }
      default -> throw new IOException("A szerverlista (servers.dat) hibás.");
    };
  }

  /**
   * This inverts read(): each Java type that read() returns maps back to its tag, so a byte tag
   * such as a server's hidden flag stays type 1. Any other value is taken as a compound and must
   * then be a Map in write().
   */
  private static byte type(Object value) {
    return switch (value) {
      case Byte b -> 1;
      case Short s -> 2;
      case Integer i -> 3;
      case Long l -> 4;
      case Float f -> 5;
      case Double d -> 6;
      case byte[] b -> 7;
      case String s -> 8;
      case Tags t -> 9;
      case int[] i -> 11;
      case long[] l -> 12;
      default -> 10;
    };
  }

  /**
   * Writes only the payload. The Map branch writes each value's type byte and name before it and
   * ends with tag 0, while list items are written bare, as read() expects.
   */
  private static void write(DataOutputStream output, Object value) throws IOException {
    switch (value) {
      case Byte b -> output.writeByte(b);
      case Short s -> output.writeShort(s);
      case Integer i -> output.writeInt(i);
      case Long l -> output.writeLong(l);
      case Float f -> output.writeFloat(f);
      case Double d -> output.writeDouble(d);
      case byte[] b -> { output.writeInt(b.length); output.write(b); }
      case String s -> output.writeUTF(s);
      case Tags t -> {
        // The list's own element type is written back, so an empty list keeps the type it was read
        // with.
        output.writeByte(t.type());
        output.writeInt(t.values().size());
        for (Object item : t.values()) write(output, item);
      }
      case int[] i -> { output.writeInt(i.length); for (int item : i) output.writeInt(item); }
      case long[] l -> { output.writeInt(l.length); for (long item : l) output.writeLong(item); }
      case Map<?, ?> m -> {
        for (Map.Entry<?, ?> entry : m.entrySet()) {
          output.writeByte(type(entry.getValue()));
          output.writeUTF((String) entry.getKey());
          write(output, entry.getValue());
        }
        output.writeByte(0);
      }
      default -> throw new IOException("Ismeretlen NBT-érték.");
    }
  }
}
