import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HandshakeRelay implements AutoCloseable {
  static final String CHANNEL = "blazemc:handshake", REMOTE = "mc-server.example";
  static final int REMOTE_PORT = 25565;
  private static final int LIMIT = 2 * 1024 * 1024;
  private static final byte[] DOMAIN = "blazemc-handshake-v1\u0000".getBytes(StandardCharsets.UTF_8);
  private final ServerSocket listener;
  private final String host;
  private final int port;
  private final byte[] fileHash;
  private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "BlazeRelay");
    thread.setDaemon(true);
    return thread;
  });
  // The sockets of the relayed sessions, closed by close() since blocked reads ignore interrupts.
  private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
  private volatile boolean closed;

  HandshakeRelay(String host, int port, byte[] fileHash) throws IOException {
    if (fileHash.length != 32) throw new IllegalArgumentException("Hibás fájlhash.");
    this.host = host;
    this.port = port;
    this.fileHash = fileHash.clone();
    this.listener = new ServerSocket();
    this.listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
    this.workers.execute(this::acceptLoop);
  }

  int localPort() {
    return listener.getLocalPort();
  }

  private void acceptLoop() {
    while (!closed) {
      try {
        Socket client = listener.accept();
        workers.execute(() -> serve(client));
      } catch (IOException error) {
        if (!closed) System.err.println("A BlazeRelay nem fogad kapcsolatot: " + error.getMessage());
      }
    }
  }

  private void serve(Socket client) {
    try (client; Socket server = new Socket()) {
      sessions.add(client);
      sessions.add(server);
      client.setSoTimeout(12_000);
      server.connect(new InetSocketAddress(host, port), 8_000);
      server.setSoTimeout(12_000);
      InputStream clientIn = client.getInputStream();
      InputStream serverIn = server.getInputStream();
      OutputStream clientOut = client.getOutputStream();
      OutputStream serverOut = server.getOutputStream();

      byte[] handshake = readFrame(clientIn);
      int state = handshakeState(handshake);
      // The forwarded handshake names the configured server host and port.
      writeFrame(serverOut, rewriteHandshake(handshake, host, port));
      client.setSoTimeout(0);
      server.setSoTimeout(0);
      workers.execute(() -> copy(clientIn, serverOut));
      if (state != 2) {
        copy(serverIn, clientOut);
        return;
      }
      while (true) {
        byte[] frame = readFrame(serverIn);
        Cursor cursor = new Cursor(frame);
        int packet = cursor.varint();
        if (packet == 0x04) {
          int messageId = cursor.varint();
          if (CHANNEL.equals(cursor.text(128))) {
            byte[] challenge = cursor.rest();
            if (challenge.length != 32) throw new IOException("Hibás szerverkihívás.");
            byte[] data = response(challenge, fileHash);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            putVarint(payload, 0x02);
            putVarint(payload, messageId);
            payload.write(1);
            payload.write(data);
            synchronized (serverOut) { writeFrame(serverOut, payload.toByteArray()); }
            continue;
          }
        }
        writeFrame(clientOut, frame);
        if (packet == 1 || packet == 2 || packet == 3 || packet == 0) {
          copy(serverIn, clientOut);
          return;
        }
      }
    } catch (Exception error) {
      System.err.println("BlazeRelay kapcsolat: " + error.getMessage());
    } finally {
      sessions.removeIf(Socket::isClosed);
    }
  }

  private static int handshakeState(byte[] frame) throws IOException {
    Cursor cursor = new Cursor(frame);
    if (cursor.varint() != 0) throw new IOException("Hibás Minecraft-kapcsolat.");
    cursor.varint();
    cursor.text(255);
    cursor.skip(2);
    int state = cursor.varint();
    if (state != 1 && state != 2) throw new IOException("Nem támogatott kapcsolat.");
    return state;
  }

  static byte[] rewriteHandshake(byte[] frame, String targetHost, int targetPort) throws IOException {
    Cursor cursor = new Cursor(frame);
    if (cursor.varint() != 0) throw new IOException("Hibás Minecraft-kapcsolat.");
    int protocol = cursor.varint();
    cursor.text(255);
    cursor.skip(2);
    int state = cursor.varint();
    if ((state != 1 && state != 2) || cursor.pos != frame.length
        || targetPort < 1 || targetPort > 65_535) {
      throw new IOException("Hibás csatlakozás.");
    }
    byte[] host = targetHost.getBytes(StandardCharsets.UTF_8);
    if (host.length == 0 || host.length > 255) throw new IOException("Hibás szervercím.");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    putVarint(output, 0);
    putVarint(output, protocol);
    putVarint(output, host.length);
    output.write(host);
    output.write(targetPort >>> 8);
    output.write(targetPort & 0xff);
    putVarint(output, state);
    return output.toByteArray();
  }

  // Signs the challenge and file hash with a fresh Ed25519 key.
  static byte[] response(byte[] challenge, byte[] fileHash) throws GeneralSecurityException, IOException {
    if (challenge.length != 32 || fileHash.length != 32) {
      throw new IOException("Hibás kihívás.");
    }
    KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    byte[] publicKey = key.getPublic().getEncoded();
    if (publicKey.length != 44) throw new IOException("Hibás kulcs.");
    Signature signature = Signature.getInstance("Ed25519");
    signature.initSign(key.getPrivate());
    signature.update(DOMAIN);
    signature.update(challenge);
    signature.update(fileHash);
    byte[] sig = signature.sign();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(1);
    output.write(fileHash);
    output.write(publicKey);
    output.write(sig);
    return output.toByteArray();
  }

  static byte[] hash(Path jar) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = Files.newInputStream(jar)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    return digest.digest();
  }

  private static void copy(InputStream input, OutputStream output) {
    try {
      byte[] buffer = new byte[16 * 1024];
      int count;
      while ((count = input.read(buffer)) != -1) {
        synchronized (output) { output.write(buffer, 0, count); output.flush(); }
      }
    } catch (IOException ignored) {
    }
  }

  static byte[] readFrame(InputStream input) throws IOException {
    int length = readVarint(input);
    if (length < 0 || length > LIMIT) throw new IOException("Túl nagy csomag.");
    byte[] value = input.readNBytes(length);
    if (value.length != length) throw new EOFException();
    return value;
  }

  static void writeFrame(OutputStream output, byte[] value) throws IOException {
    putVarint(output, value.length);
    output.write(value);
    output.flush();
  }

  static int readVarint(InputStream input) throws IOException {
    int value = 0;
    for (int index = 0; index < 5; index++) {
      int next = input.read();
      if (next < 0) throw new EOFException();
      value |= (next & 0x7f) << (7 * index);
      if ((next & 0x80) == 0) return value;
    }
    throw new IOException("Hibás VarInt.");
  }

  static void putVarint(OutputStream output, int value) throws IOException {
    do {
      int part = value & 0x7f;
      value >>>= 7;
      if (value != 0) part |= 0x80;
      output.write(part);
    } while (value != 0);
  }

  private static final class Cursor {
    final byte[] data;
    int pos;

    Cursor(byte[] data) { this.data = data; }

    int varint() throws IOException {
      int value = 0;
      for (int index = 0; index < 5; index++) {
        if (pos >= data.length) throw new EOFException();
        int next = data[pos++] & 0xff;
        value |= (next & 0x7f) << (7 * index);
        if ((next & 0x80) == 0) return value;
      }
      throw new IOException("Hibás VarInt.");
    }

    String text(int max) throws IOException {
      int length = varint();
      if (length < 0 || length > max || pos + length > data.length) throw new IOException("Hibás szöveg.");
      String value = new String(data, pos, length, StandardCharsets.UTF_8);
      pos += length;
      return value;
    }

    void skip(int length) throws IOException {
      if (length < 0 || pos + length > data.length) throw new EOFException();
      pos += length;
    }

    byte[] rest() { return Arrays.copyOfRange(data, pos, data.length); }
  }

  @Override
  public void close() throws IOException {
    closed = true;
    listener.close();
    for (Socket socket : sessions) socket.close();
    workers.shutdownNow();
  }
}
