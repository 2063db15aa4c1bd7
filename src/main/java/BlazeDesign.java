/*
 * Builds a resource pack zip and then edits the game's options.txt. The zip gets pack metadata, a
 * title banner drawn from a bundled logo image, splash text and a bundled background image. It is
 * written to a temporary file in the same folder and only then moved over the old pack. If any
 * step of the build fails, the old pack is left as it was. ensure then runs two separate one-time
 * edits of options.txt, each guarded by its own marker file: first it sets the panorama scroll
 * speed, then it adds the pack to the saved list. Each edit backs up the original file once and
 * writes the new text through a temporary file that is moved into place.
 */
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

// Builds the BlazeClient resource pack in the game's "resourcepacks" directory
// and enables it once in options.txt.
final class BlazeDesign {
  private static final String PACK = "BlazeClient-Design.zip", ENTRY = "file/" + PACK;

  private BlazeDesign() {}

  static void ensure(Path directory) throws Exception {
    Path packs = directory.resolve("resourcepacks");
    Path target = packs.resolve(PACK);
    Files.createDirectories(packs);

    Path temporary = Files.createTempFile(packs, "blaze-design-", ".tmp");
    try (OutputStream raw = Files.newOutputStream(temporary); ZipOutputStream zip = new ZipOutputStream(raw)) {
      put(zip, "pack.mcmeta", "{\"pack\":{\"description\":\"BlazeClient arculat\",\"min_format\":75,\"max_format\":75}}".getBytes(StandardCharsets.UTF_8));
      BufferedImage logo;
      try (InputStream input = BlazeDesign.class.getResourceAsStream("/blazemc-logo.png")) {
        if (input == null) throw new IOException("Hiányzik a BlazeMC logó.");
        logo = ImageIO.read(input);
      }
      if (logo == null) throw new IOException("A BlazeMC logó nem olvasható.");
      // A transparent 1024x256 banner for the title logo.
      BufferedImage banner = new BufferedImage(1024, 256, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = banner.createGraphics();
      try {
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // The logo fits inside a 980x120 box before the horizontal stretch. For a 500x100 logo,
        // scale is min(1.96, 1.2) = 1.2, width is 500*1.2*1.65 = 990 and height is 120. It is then
        // drawn at x = (1024-990)/2 = 17.
        double scale = Math.min(980.0 / logo.getWidth(), 120.0 / logo.getHeight());
        // The logo is drawn horizontally stretched by a factor of 1.65.
        int width = (int) (logo.getWidth() * scale * 1.65), height = (int) (logo.getHeight() * scale);
        graphics.drawImage(logo, (1024 - width) / 2, 4, width, height, null);
      } finally {
        graphics.dispose();
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(banner, "png", png);
      byte[] title = png.toByteArray();
      put(zip, "assets/minecraft/textures/gui/title/minecraft.png", title);
      // The alternative title texture gets the same banner.
      put(zip, "assets/minecraft/textures/gui/title/minceraft.png", title);
      put(zip, "assets/minecraft/texts/splashes.txt", "BlazeClient!\nTalálkozunk a BlazeMC-n!\n".getBytes(StandardCharsets.UTF_8));
      try (InputStream background = BlazeDesign.class.getResourceAsStream("/minecraft-vilag.png")) {
        if (background == null) throw new IOException("Hiányzik a lobby háttérképe.");
        put(zip, "assets/minecraft/textures/gui/title/background/panorama_overlay.png", background.readAllBytes());
      }
    } catch (Exception error) {
      // Removes the partial zip before rethrowing, so the pack at target is never touched by a
      // failed build.
      Files.deleteIfExists(temporary);
      throw error;
    }
    try {
      Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temporary file is gone and this does nothing. It only matters
      // when the move itself throws.
      Files.deleteIfExists(temporary);
    }

    // Stops the panorama scrolling once; a marker file keeps later player changes.
    setStillPanoramaOnce(directory);

    // The marker keeps a player's later resource-pack choices from being overwritten.
    Path marker = directory.resolve(".blaze-design-installed");
    // Once the marker exists, options.txt is not read or changed here again.
    if (Files.exists(marker)) return;
    Path options = directory.resolve("options.txt");
    List<String> lines = Files.exists(options) ? new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8)) : new ArrayList<>();
    boolean present = false;
    for (int i = 0; i < lines.size(); i++) {
      if (!lines.get(i).startsWith("resourcePacks:")) continue;
      // The text after the prefix must be a JSON array. Json.read throws IllegalArgumentException
      // on malformed text, and any other JSON value is turned into an IOException here. For
      // example, resourcePacks:["vanilla"] becomes
      // resourcePacks:["vanilla","file/BlazeClient-Design.zip"].
      if (!(Json.read(lines.get(i).substring("resourcePacks:".length())) instanceof List<?> saved)) {
        throw new IOException("A mentett erőforráscsomag-beállítás nem olvasható.");
      }
      List<String> resources = new ArrayList<>();
      for (Object value : saved) {
        if (value instanceof String name) resources.add(name);
        else throw new IOException("Hibás erőforráscsomag-beállítás.");
      }
      // The contains check keeps a repeated run from adding a duplicate entry.
      if (!resources.contains(ENTRY)) resources.add(ENTRY);
      lines.set(i, "resourcePacks:[" + String.join(",", resources.stream().map(Json::quote).toList()) + "]");
      present = true;
      // Only the first resourcePacks line is rewritten.
      break;
    }
    // This also covers a missing options.txt, which then gets a file holding only the lines
    // written by these two steps.
    if (!present) lines.add("resourcePacks:[" + Json.quote(ENTRY) + "]");
    if (Files.exists(options)) {
      Path backup = directory.resolve("options.txt.blazemc-before-design");
      // The backup is made only once, so a later run cannot overwrite it with already-edited
      // settings.
      if (!Files.exists(backup)) Files.copy(options, backup);
    }
    Path writable = Files.createTempFile(directory, "blaze-options-", ".tmp");
    try {
      Files.write(writable, lines, StandardCharsets.UTF_8);
      Files.move(writable, options, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(writable);
    }
    // The marker is written last, so a failure earlier in this step leaves the edit to be retried
    // on the next call.
    Files.writeString(marker, "BlazeClient 1", StandardCharsets.UTF_8);
  }

  /**
   * This runs before the resource-pack edit in ensure. Because of that order, its own backup holds
   * the untouched options.txt, while the design backup already contains the scroll-speed change.
   */
  private static void setStillPanoramaOnce(Path directory) throws IOException {
    Path marker = directory.resolve(".blaze-lobby-still-v1");
    if (Files.exists(marker)) return;
    Path options = directory.resolve("options.txt");
    List<String> lines = Files.exists(options) ? new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8)) : new ArrayList<>();
    boolean present = false;
    for (int i = 0; i < lines.size(); i++) {
      if (!lines.get(i).startsWith("panoramaScrollSpeed:")) continue;
      // The whole line is replaced whatever value it held before.
      lines.set(i, "panoramaScrollSpeed:0.0");
      present = true;
      break;
    }
    if (!present) lines.add("panoramaScrollSpeed:0.0");
    if (Files.exists(options)) {
      Path backup = directory.resolve("options.txt.blazemc-before-lobby");
      if (!Files.exists(backup)) Files.copy(options, backup);
    }
    Path writable = Files.createTempFile(directory, "blaze-lobby-options-", ".tmp");
    try {
      Files.write(writable, lines, StandardCharsets.UTF_8);
      Files.move(writable, options, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(writable);
    }
    Files.writeString(marker, "BlazeClient lobby 1", StandardCharsets.UTF_8);
  }

  /**
   * Each entry is closed before the next one is opened, so calls must not overlap on one stream.
   */
  private static void put(ZipOutputStream zip, String name, byte[] value) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(value);
    zip.closeEntry();
  }
}
