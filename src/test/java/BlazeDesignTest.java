/*
 * Tests BlazeDesign.ensure on a temporary game folder and tests Json.read. ensure must add the
 * design pack to options.txt's resourcePacks line exactly once even when run twice, and must keep
 * its two backups. It must also refuse malformed lines without changing anything. Json.read must
 * reject several kinds of malformed text.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlazeDesignTest {
  @Test
  void ensureExtendsTheResourcePacksLineOnceAndBacksUpOnce(@TempDir Path game) throws Exception {
    Path options = game.resolve("options.txt");
    Files.writeString(options, "lang:hu_hu\nresourcePacks:[\"vanilla\"]\npanoramaScrollSpeed:1.0\n");
    BlazeDesign.ensure(game);
    // Deleting the marker file makes the second ensure run again. The result still lists the pack
    // once, and neither backup takes on the second run's file.
    Files.delete(game.resolve(".blaze-design-installed"));
    BlazeDesign.ensure(game);

    assertEquals(List.of("lang:hu_hu", "resourcePacks:[\"vanilla\",\"file/BlazeClient-Design.zip\"]", "panoramaScrollSpeed:0.0"),
        Files.readAllLines(options));
    assertTrue(Files.size(game.resolve("resourcepacks/BlazeClient-Design.zip")) > 0);
    assertEquals("lang:hu_hu\nresourcePacks:[\"vanilla\"]\npanoramaScrollSpeed:1.0\n",
        Files.readString(game.resolve("options.txt.blazemc-before-lobby")));
    assertEquals(List.of("lang:hu_hu", "resourcePacks:[\"vanilla\"]", "panoramaScrollSpeed:0.0"),
        Files.readAllLines(game.resolve("options.txt.blazemc-before-design")));
  }

  @Test
  void aMalformedResourcePacksLineIsRefused(@TempDir Path game) throws Exception {
    // A trailing comma, an object and a number must each throw, leave no marker and leave
    // options.txt as it was.
    for (String line : List.of("resourcePacks:[\"vanilla\",]", "resourcePacks:{}", "resourcePacks:[1]")) {
      Files.writeString(game.resolve("options.txt"), line + "\n");
      assertThrows(Exception.class, () -> BlazeDesign.ensure(game), line);
      assertFalse(Files.exists(game.resolve(".blaze-design-installed")));
      assertTrue(Files.readString(game.resolve("options.txt")).startsWith(line));
    }
  }

  @Test
  void jsonRefusesMalformedText() {
    // Trailing text, a trailing comma, a repeated key, an unknown escape, an unclosed string, a
    // lone minus and a missing colon must each be refused.
    for (String text : List.of("[\"a\"] x", "[1,]", "{\"a\":1,\"a\":2}", "\"\\q\"", "\"open", "-", "{\"a\" 1}")) {
      assertThrows(IllegalArgumentException.class, () -> Json.read(text), text);
    }
  }
}
