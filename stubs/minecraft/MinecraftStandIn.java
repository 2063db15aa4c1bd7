/*
 * STAND-IN for the Minecraft 1.21.11 client (the game is not rebuilt). stubs/minecraft/install
 * compiles it into versions/1.21.11/1.21.11.jar; the version file names it as mainClass. It prints
 * its arguments, reads servers.dat in its game folder, connects to the first server there, sends
 * the handshake (next state: login) and login start, answers every login plugin request with "not
 * understood", and prints what the server answers. Like the game, it also writes logs/latest.log.
 * Plain Java 17, so the JDK on the PATH can compile it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MinecraftStandIn {
  private static Path log;

  public static void main(String[] args) throws Exception {
    Path game = Path.of(option(args, "--gameDir", "."));
    String name = option(args, "--username", "Player");
    Files.createDirectories(game.resolve("logs"));
    log = game.resolve("logs/latest.log");
    Files.deleteIfExists(log);
    log("[game] started with arguments: " + String.join(" ", args));
    Map<?, ?> first;
    try (DataInputStream input = new DataInputStream(Files.newInputStream(game.resolve("servers.dat")))) {
      input.readByte();
      input.readUTF();
      // Only the first saved server is joined, straight away, whereas the game lists every saved
      // server and waits for the player to choose one.
      first = (Map<?, ?>) ((List<?>) ((Map<?, ?>) read(input, 10)).get("servers")).get(0);
    }
    String address = (String) first.get("ip");
    int colon = address.lastIndexOf(':');
    String host = colon < 0 ? address : address.substring(0, colon);
    int port = colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1));
    log("[game] connecting to " + first.get("name") + " at " + address + " as " + name);
    try (Socket socket = new Socket(host, port)) {
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream packet = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(packet);
      varint(out, 0);
      varint(out, 774);
      text(out, host);
      out.writeShort(port);
      varint(out, 2);
      send(socket, packet);
      // Any --uuid argument is ignored and the UUID is derived from the name as in offline mode,
      // whereas the game sends the profile UUID it was launched with.
      UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
      varint(out, 0);
      text(out, name);
      out.writeLong(uuid.getMostSignificantBits());
      out.writeLong(uuid.getLeastSignificantBits());
      send(socket, packet);
      while (true) {
        DataInputStream frame = new DataInputStream(new java.io.ByteArrayInputStream(in.readNBytes(varint(in))));
        int id = varint(frame);
        if (id == 0x04) {
          int message = varint(frame);
          log("[game] login plugin request on unknown channel " + text(frame) + ": answering not understood");
          varint(out, 0x02);
          varint(out, message);
          out.writeBoolean(false);
          send(socket, packet);
        } else if (id == 0x02) {
          frame.readLong();
          frame.readLong();
          log("[game] admitted by the server as " + text(frame));
          varint(out, 0x03);
          send(socket, packet);
          return;
        } else {
          // Any other packet ends the run, including the encryption or compression requests that
          // the game handles.
          log(id == 0x00 ? "[game] disconnected: " + text(frame) : "[game] unexpected login packet " + id);
          return;
        }
      }
    }
  }

  private static String option(String[] args, String name, String fallback) {
    for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
    return fallback;
  }

  private static void log(String line) throws IOException {
    System.out.println(line);
    Files.writeString(log, line + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  // Reads one NBT payload; compounds become maps, lists become lists, the rest is read over.
  private static Object read(DataInputStream input, int type) throws IOException {
    switch (type) {
      case 1: return input.readByte();
      case 2: return input.readShort();
      case 3: case 5: return input.readInt();
      case 4: case 6: return input.readLong();
      case 7: return input.readNBytes(input.readInt());
      case 8: return input.readUTF();
      case 9: {
        int element = input.readByte(), count = input.readInt();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < count; i++) values.add(read(input, element));
        return values;
      }
      case 10: {
        Map<String, Object> values = new HashMap<>();
        for (int tag = input.readByte(); tag != 0; tag = input.readByte()) values.put(input.readUTF(), read(input, tag));
        return values;
      }
      case 11: return input.readNBytes(4 * input.readInt());
      case 12: return input.readNBytes(8 * input.readInt());
      default: throw new IOException("bad NBT tag " + type);
    }
  }

  private static void send(Socket socket, ByteArrayOutputStream packet) throws IOException {
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    varint(new DataOutputStream(frame), packet.size());
    packet.writeTo(frame);
    socket.getOutputStream().write(frame.toByteArray());
    socket.getOutputStream().flush();
    packet.reset();
  }

  private static void varint(DataOutputStream out, int value) throws IOException {
    do {
      int part = value & 0x7f;
      value >>>= 7;
      out.writeByte(value != 0 ? part | 0x80 : part);
    } while (value != 0);
  }

  private static int varint(InputStream in) throws IOException {
    int value = 0;
    for (int shift = 0; shift < 35; shift += 7) {
      int next = in.read();
      if (next < 0) throw new IOException("connection closed");
      value |= (next & 0x7f) << shift;
      if ((next & 0x80) == 0) return value;
    }
    throw new IOException("bad VarInt");
  }

  private static void text(DataOutputStream out, String value) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    varint(out, bytes.length);
    out.write(bytes);
  }

  private static String text(InputStream in) throws IOException {
    return new String(in.readNBytes(varint(in)), StandardCharsets.UTF_8);
  }
}
