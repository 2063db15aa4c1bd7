/*
 * STAND-IN for the BlazeMC game server (not in this repository, not rebuilt). It speaks the login
 * state of the Minecraft protocol only: after the handshake and login start it sends a login
 * plugin request on blazemc:handshake with a fresh 32-byte challenge and checks the answer: flag
 * 1, the SHA-256 of CLIENT_JAR, an Ed25519 public key (X.509) and its signature over
 * "blazemc-handshake-v1\0" + challenge + hash. It then sends login success or a disconnect with
 * the reason, and prints each outcome. A status connection gets a short status answer.
 * Run: java stubs/BlazeServer.java PORT CLIENT_JAR
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public final class BlazeServer {
  private static final byte[] DOMAIN = "blazemc-handshake-v1\0".getBytes(StandardCharsets.UTF_8);

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("BlazeServer stand-in on 127.0.0.1:" + args[0] + ", expecting the client jar " + args[1]);
  }

  static ServerSocket start(int port, Path clientJar) throws Exception {
    byte[] expected = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(clientJar));
    ServerSocket listener = new ServerSocket();
    listener.setReuseAddress(true);
    listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
    Thread accept = new Thread(() -> {
      while (!listener.isClosed()) {
        try {
          Socket client = listener.accept();
          new Thread(() -> serve(client, expected)).start();
        } catch (IOException closed) {
          return;
        }
      }
    });
    accept.start();
    return listener;
  }

  private static void serve(Socket socket, byte[] expected) {
    String player = "?";
    try (socket) {
      socket.setSoTimeout(15_000);
      InputStream in = socket.getInputStream();
      DataInputStream handshake = frame(in);
      if (varint(handshake) != 0) throw new IOException("not a handshake");
      varint(handshake);
      text(handshake);
      handshake.readUnsignedShort();
      if (varint(handshake) == 1) {
        frame(in);
        send(socket, 0x00, out -> text(out, "{\"version\":{\"name\":\"1.21.11\",\"protocol\":774},"
            + "\"players\":{\"max\":100,\"online\":0},\"description\":{\"text\":\"BlazeMC (stand-in)\"}}"));
        System.out.println("status answered");
        // A status connection closes here right after the status answer, without reading the
        // client's ping request. A Minecraft server would answer that request with a pong carrying
        // the same number.
        return;
      }
      DataInputStream start = frame(in);
      if (varint(start) != 0) throw new IOException("no login start");
      player = text(start);
      byte[] challenge = new byte[32];
      new SecureRandom().nextBytes(challenge);
      send(socket, 0x04, out -> { varint(out, 7); text(out, "blazemc:handshake"); out.write(challenge); });
      DataInputStream answer = frame(in);
      String reason = check(answer, challenge, expected);
      String name = player;
      if (reason == null) {
        java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        send(socket, 0x02, out -> {
          out.writeLong(uuid.getMostSignificantBits());
          out.writeLong(uuid.getLeastSignificantBits());
          text(out, name);
          varint(out, 0);
        });
        System.out.println("admitted: " + name);
      } else {
        send(socket, 0x00, out -> text(out, "{\"text\":\"" + reason + "\"}"));
        System.out.println("refused: " + name + " (" + reason + ")");
      }
    } catch (Exception error) {
      System.out.println("connection of " + player + " failed: " + error.getMessage());
    }
  }

  // Returns the reason to refuse, or null when the answer is right.
  private static String check(DataInputStream answer, byte[] challenge, byte[] expected) throws Exception {
    if (varint(answer) != 0x02 || varint(answer) != 7 || !answer.readBoolean()) return "Hiányzik a BlazeClient kézfogása.";
    byte[] data = answer.readAllBytes();
    if (data.length != 1 + 32 + 44 + 64 || data[0] != 1) return "Hibás BlazeClient kézfogás.";
    byte[] hash = Arrays.copyOfRange(data, 1, 33);
    if (!Arrays.equals(hash, expected)) return "A kliens fájlja nem a BlazeMC által elfogadott.";
    PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Arrays.copyOfRange(data, 33, 77)));
    Signature signature = Signature.getInstance("Ed25519");
    signature.initVerify(key);
    signature.update(DOMAIN);
    signature.update(challenge);
    signature.update(hash);
    return signature.verify(Arrays.copyOfRange(data, 77, data.length)) ? null : "Hibás aláírás.";
  }

  private interface Body { void write(DataOutputStream out) throws IOException; }

  private static void send(Socket socket, int id, Body body) throws IOException {
    ByteArrayOutputStream packet = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(packet);
    varint(out, id);
    body.write(out);
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    varint(new DataOutputStream(frame), packet.size());
    packet.writeTo(frame);
    socket.getOutputStream().write(frame.toByteArray());
    socket.getOutputStream().flush();
  }

  private static DataInputStream frame(InputStream in) throws IOException {
    int length = varint(in);
    if (length < 0 || length > 1 << 20) throw new IOException("frame too large");
    byte[] data = in.readNBytes(length);
    if (data.length != length) throw new IOException("connection closed");
    return new DataInputStream(new ByteArrayInputStream(data));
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

  private static void varint(DataOutputStream out, int value) throws IOException {
    do {
      int part = value & 0x7f;
      value >>>= 7;
      out.writeByte(value != 0 ? part | 0x80 : part);
    } while (value != 0);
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
