/*
 * Tests LocalAuth against BlazeSite, which is started fresh on the port of LocalAuth.origin()
 * before each test and stopped after it. The tests cover sign-in granted or refused, saving and
 * restoring a token, logout, a token revoked by logout, and a site that is down. The saved token
 * lives under APPDATA, which these tests require to be set.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs against the website stand-in at BLAZEMC_URL (set by the build).
class LocalAuthTest {
  /**
   * This is the path LocalAuth.file() uses when APPDATA is set.
   */
  private static final Path SAVED = Path.of(System.getenv("APPDATA"), ".blazeclient", "session");
  private HttpServer site;

  @BeforeEach
  void startSite() throws IOException {
    // The account the tests sign in with has a password containing a space and quotes, so the JSON
    // body must carry it intact.
    site = BlazeSite.start(URI.create(LocalAuth.origin()).getPort(), "Steve:titok \"1\"");
  }

  @AfterEach
  void stopSite() {
    site.stop(0);
  }

  @Test
  void signInIsGrantedOrRefusedAndTheSavedSessionIsRestored() throws Exception {
    // Signing in as steve is granted, and the session carries Steve, the site's spelling.
    LocalAuth.Session session = LocalAuth.login("steve", "titok \"1\"".toCharArray());
    assertEquals("Steve", session.username());
    IOException wrong = assertThrows(IOException.class, () -> LocalAuth.login("Steve", "titok".toCharArray()));
    assertTrue(wrong.getMessage().startsWith("Hibás"));

    LocalAuth.save(session.token());
    assertEquals(session, LocalAuth.restore());
  }

  @Test
  void logoutDeletesTheSavedTokenAndARevokedTokenIsDeletedOnRestore() throws Exception {
    LocalAuth.Session session = LocalAuth.login("Steve", "titok \"1\"".toCharArray());
    LocalAuth.save(session.token());
    LocalAuth.logout(session.token());
    assertFalse(Files.exists(SAVED));
    // After logout, restore finds no file and returns null without calling the site.
    assertNull(LocalAuth.restore());

    // Saving the logged-out token again makes the site answer 401, so restore returns null and
    // deletes the file.
    LocalAuth.save(session.token());
    assertNull(LocalAuth.restore());
    assertFalse(Files.exists(SAVED));
  }

  @Test
  void restoreAndLogoutThrowWhenTheSiteIsDown() throws Exception {
    LocalAuth.Session session = LocalAuth.login("Steve", "titok \"1\"".toCharArray());
    LocalAuth.save(session.token());
    site.stop(0);
    // With the site down, restore throws and keeps the file, while logout throws only after it has
    // deleted the file.
    assertThrows(IOException.class, LocalAuth::restore);
    assertTrue(Files.exists(SAVED));
    assertThrows(IOException.class, () -> LocalAuth.logout(session.token()));
    assertFalse(Files.exists(SAVED));
  }
}
