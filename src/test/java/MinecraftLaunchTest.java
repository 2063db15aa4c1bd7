/*
 * Tests MinecraftLaunch on a game that a bash script installs afresh under APPDATA/.minecraft
 * before each test. One test checks the command built from the version file. The other runs two
 * full launches through the relay to BlazeServer, judged by the outcome the started game writes to
 * logs/latest.log. It also checks that servers.dat keeps its other entries and holds one BlazeMC
 * entry, that the backup survives, and that the design pack is installed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs on the game stand-in, installed by stubs/minecraft/install into APPDATA/.minecraft.
class MinecraftLaunchTest {
  private static final Path GAME = Path.of(System.getenv("APPDATA"), ".minecraft");
  private static final Path JAR = GAME.resolve("versions/1.21.11/1.21.11.jar");

  @BeforeEach
  void install() throws Exception {
    // Reverse order puts every file before its parent folder, so each folder is empty when it is
    // deleted.
    if (Files.exists(GAME)) try (Stream<Path> files = Files.walk(GAME)) {
      for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
    }
    assertEquals(0, new ProcessBuilder("bash", "stubs/minecraft/install", GAME.toString()).inheritIO().start().waitFor());
  }

  private static String after(List<String> command, String option) {
    return command.get(command.indexOf(option) + 1);
  }

  @Test
  void commandFollowsTheVersionFileAndNamesAMissingLibrary() throws Exception {
    List<String> command = MinecraftLaunch.command("Steve_01");
    String classpath = after(command, "-cp");
    // The class path holds the allowed libraries but not the one whose rules exclude this system,
    // and it ends with the client jar. The main class is the next argument.
    assertTrue(classpath.contains("core-1.0.jar") && classpath.contains("natives-other-1.0.jar"), classpath);
    assertFalse(classpath.contains("natives-macos"), classpath);
    assertTrue(classpath.endsWith(JAR.toString()));
    assertEquals("MinecraftStandIn", after(command, classpath));
    assertEquals("Steve_01", after(command, "--username"));
    assertEquals(GAME.toString(), after(command, "--gameDir"));
    assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Steve_01".getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""),
        after(command, "--uuid"));
    assertFalse(command.contains("--demo"));
    // Every ${...} placeholder in the installed version file got a value.
    assertTrue(command.stream().noneMatch(argument -> argument.contains("${")), command.toString());

    // Removing one library makes command fail with a message naming that jar.
    Files.delete(GAME.resolve("libraries/blazemc/standin/core/1.0/core-1.0.jar"));
    IOException missing = assertThrows(IOException.class, () -> MinecraftLaunch.command("Steve_01"));
    assertTrue(missing.getMessage().startsWith("Hiányzik") && missing.getMessage().contains("core-1.0.jar"));
  }

  private static String play(Path clientJar) throws Exception {
    Path log = GAME.resolve("logs/latest.log");
    Files.deleteIfExists(log);
    // The server listens on the port of BLAZEMC_SERVER, which is where launch() points the relay;
    // the value must have the form host:port.
    int port = Integer.parseInt(System.getenv("BLAZEMC_SERVER").split(":")[1]);
    // A closed listener frees its port only when its blocked accept thread wakes, so a rebind may wait.
    ServerSocket started = null;
    // This makes up to 51 attempts 100 ms apart, about five seconds, before the bind error is
    // rethrown.
    for (int i = 0; started == null; i++) {
      try { started = BlazeServer.start(port, clientJar); }
      catch (BindException busy) { if (i == 50) throw busy; Thread.sleep(100); }
    }
    try (ServerSocket server = started) {
      List<String> steps = new ArrayList<>();
      MinecraftLaunch.launch("Steve", steps::add);
      assertEquals("A Minecraft indítása…", steps.getLast());
      // Polls the game's log for up to 300 × 100 ms = 30 seconds for an admitted or disconnected
      // line. The server socket is closed when play leaves this block.
      for (int i = 0; i < 300; i++, Thread.sleep(100)) {
        String text = Files.exists(log) ? Files.readString(log) : "";
        if (text.contains("admitted") || text.contains("disconnected")) return text;
      }
    }
    // fail always throws; its generic return type only lets it stand as the return value.
    return fail("the game wrote no outcome");
  }

  @Test
  void launchStartsTheGameThroughTheRelay() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream nbt = new DataOutputStream(bytes);
    // A hand-built uncompressed servers.dat: an unnamed root compound holding a list named servers
    // of one compound with name, ip and a byte named hidden. The end tags of the entry and of the
    // root follow.
    nbt.writeByte(10); nbt.writeUTF("");
    nbt.writeByte(9); nbt.writeUTF("servers"); nbt.writeByte(10); nbt.writeInt(1);
    nbt.writeByte(8); nbt.writeUTF("name"); nbt.writeUTF("Barát");
    nbt.writeByte(8); nbt.writeUTF("ip"); nbt.writeUTF("friend.example");
    nbt.writeByte(1); nbt.writeUTF("hidden"); nbt.writeByte(0);
    nbt.writeByte(0); nbt.writeByte(0);
    Files.write(GAME.resolve("servers.dat"), bytes.toByteArray());
    Files.writeString(GAME.resolve("options.txt"), "resourcePacks:[\"vanilla\"]\n");

    assertTrue(play(JAR).contains("admitted by the server as Steve"));
    assertTrue(Files.exists(GAME.resolve("resourcepacks/BlazeClient-Design.zip")));
    assertTrue(Files.readString(GAME.resolve("options.txt")).contains("\"vanilla\",\"file/BlazeClient-Design.zip\""));
    // The backup holds the file exactly as it was written above.
    assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(GAME.resolve("servers.dat.blazemc-before-relay")));

    // A second launch replaces the relay and the BlazeMC entry; a server expecting another jar refuses.
    String refused = play(GAME.resolve("libraries/blazemc/standin/core/1.0/core-1.0.jar"));
    // The second server was started with another file's hash, so the relay's hash of the client
    // jar is refused and the game reports the disconnect reason.
    assertTrue(refused.contains("disconnected: {\"text\":\"A kliens fájlja"), refused);
    // ISO-8859-1 maps each byte to one char, so the binary file can be searched as text.
    String servers = new String(Files.readAllBytes(GAME.resolve("servers.dat")), StandardCharsets.ISO_8859_1);
    // Splitting on BlazeMC gives one more piece than there are matches, so this asserts exactly
    // one BlazeMC entry after two launches.
    assertEquals(1, servers.split("BlazeMC", -1).length - 1);
    assertTrue(servers.contains("friend.example") && servers.contains("hidden"));
    // The second launch left the backup from before the first launch untouched.
    assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(GAME.resolve("servers.dat.blazemc-before-relay")));
  }
}
