/*
 * Unit tests for pieces of HandshakeRelay: rewriting the handshake frame to name the real server,
 * the 2 MiB frame limit of readFrame, and the length check on the challenge passed to response().
 * The helper builds handshake bodies with the relay's own putVarint.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

// The relay's end-to-end run against the server stand-in is in MinecraftLaunchTest.
class HandshakeRelayTest {
  /**
   * Builds a handshake body without its length prefix. It holds packet id 0, protocol 774, the
   * host as a VarInt length and bytes, the port as two big-endian bytes, the next state, and then
   * any extra bytes. host.length() equals the byte count only for ASCII names.
   */
  private static byte[] handshake(String host, int port, int state, int... trailing) throws IOException {
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    HandshakeRelay.putVarint(frame, 0);
    HandshakeRelay.putVarint(frame, 774);
    HandshakeRelay.putVarint(frame, host.length());
    frame.write(host.getBytes(StandardCharsets.UTF_8));
    frame.write(port >>> 8);
    frame.write(port & 0xff);
    HandshakeRelay.putVarint(frame, state);
    for (int value : trailing) frame.write(value);
    return frame.toByteArray();
  }

  @Test
  void rewriteHandshakeNamesTheServerAndRefusesBadFrames() throws Exception {
    assertArrayEquals(handshake("mc-server.example", 25565, 2),
        HandshakeRelay.rewriteHandshake(handshake("127.0.0.1", 50123, 2), "mc-server.example", 25565));
    // A byte left after the state, and next state 3 on the following line, must both be refused.
    assertThrows(IOException.class, () -> HandshakeRelay.rewriteHandshake(handshake("127.0.0.1", 50123, 2, 7), "a", 1));
    assertThrows(IOException.class, () -> HandshakeRelay.rewriteHandshake(handshake("127.0.0.1", 50123, 3), "a", 1));
  }

  @Test
  void readFrameRefusesFramesOverTwoMebibytes() throws Exception {
    ByteArrayOutputStream input = new ByteArrayOutputStream();
    HandshakeRelay.putVarint(input, 2 * 1024 * 1024);
    input.write(new byte[2 * 1024 * 1024]);
    // A frame of exactly 2 MiB is accepted and one byte more is refused, so the limit is
    // inclusive.
    assertEquals(2 * 1024 * 1024, HandshakeRelay.readFrame(new ByteArrayInputStream(input.toByteArray())).length);

    input.reset();
    HandshakeRelay.putVarint(input, 2 * 1024 * 1024 + 1);
    assertThrows(IOException.class, () -> HandshakeRelay.readFrame(new ByteArrayInputStream(input.toByteArray())));
  }

  @Test
  void responseRefusesAChallengeOfTheWrongLength() {
    // A 31-byte challenge must be refused; BlazeServer sends 32 bytes.
    assertThrows(IOException.class, () -> HandshakeRelay.response(new byte[31], new byte[32]));
  }
}
