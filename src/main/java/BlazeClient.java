/*
 * Builds a Swing launcher window with a sidebar, a header and two card screens, "login" and
 * "home", switched through one CardLayout. Sign-in, session restore, sign-out and game start each
 * run their slow work on a SwingWorker. Each worker's done() then updates the shared loggedIn and
 * sessionToken state, the status label and the button enablement on the event thread. The play
 * button is enabled by signedIn and disabled by signOut, so the home screen and the game start
 * follow the current session. With "--check" as the first argument, main only builds the launch
 * command for a test name and prints its argument count, without opening a window.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public final class BlazeClient {
    private static final Color TEXT = new Color(248, 246, 243);
    private static final Color MUTED = new Color(171, 170, 176);
    private static final Color FIRE = new Color(255, 116, 30);
    /**
     * Alpha 235 makes the login card slightly see-through over the painted background.
     */
    private static final Color PANEL = new Color(17, 18, 22, 235);

    private final JFrame frame = new JFrame("BlazeClient — fejlesztői változat");
    private final JTextField username = new JTextField();
    private final JPasswordField password = new JPasswordField();
    /**
     * These buttons are built by the static button() helper while the fields are initialised,
     * before the constructor body runs. The constructor attaches their listeners later.
     */
    private final JButton login = button("BEJELENTKEZÉS", true);
    private final JButton play = button("▶  JÁTÉK INDÍTÁSA", true);
    private final JButton logout = button("KIJELENTKEZÉS", false);
    /**
     * The shared status line is written by every worker's done(). The constructor later replaces
     * this MUTED colour with a warmer one.
     */
    private final JLabel status = label(" ", 12, MUTED, Font.PLAIN);
    /**
     * Shows "HELYI FIÓK" while signed out and the user name after signedIn.
     */
    private final JLabel profile = label("HELYI FIÓK", 12, TEXT, Font.BOLD);
    private final CardLayout cards = new CardLayout();
    private final JPanel screen = new JPanel(cards);
    private BufferedImage logo;
    private BufferedImage background;
    /**
     * Non-null exactly while a session is active. Navigation, settings and game start all branch
     * on this value.
     */
    private String loggedIn;
    /**
     * Kept only so signOut can pass it to LocalAuth.logout.
     */
    private String sessionToken;

    private BlazeClient() {
        // Both images share one try block. If the logo fails to load, the background is never
        // attempted. A missing resource makes ImageIO.read throw, and the catch leaves the image
        // null, which logoIcon and Background both handle.
        try {
            logo = ImageIO.read(BlazeClient.class.getResource("/blazemc-logo.png"));
            background = ImageIO.read(BlazeClient.class.getResource("/minecraft-vilag.png"));
        } catch (Exception ignored) {
        }
        if (logo != null) frame.setIconImage(logo);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1120, 700);
        frame.setMinimumSize(new Dimension(850, 570));
        frame.setLocationRelativeTo(null);

        // The painted root sits behind every other panel. The panels added to it call
        // setOpaque(false) so the image shows through.
        Background root = new Background();
        root.setLayout(new BorderLayout());
        frame.setContentPane(root);
        root.add(sidebar(), BorderLayout.WEST);

        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        center.setBorder(new EmptyBorder(28, 38, 25, 38));
        root.add(center, BorderLayout.CENTER);

        center.add(header(), BorderLayout.NORTH);
        screen.setOpaque(false);
        // These card names must match the strings later passed to cards.show.
        screen.add(loginScreen(), "login");
        screen.add(homeScreen(), "home");
        center.add(screen, BorderLayout.CENTER);

        status.setForeground(new Color(255, 191, 140));
        status.setBorder(new EmptyBorder(5, 3, 0, 0));
        center.add(status, BorderLayout.SOUTH);

        login.addActionListener(e -> authenticate());
        // Pressing Enter in the password field runs the same authenticate() as the button, and only
        // while the button is enabled.
        password.addActionListener(e -> { if (login.isEnabled()) authenticate(); });
        play.addActionListener(e -> startGame());
        logout.addActionListener(e -> signOut());

        cards.show(screen, "login");
        // Runs after the login card is shown. It disables the login button until the saved-session
        // check finishes, and switches to "home" if that check succeeds.
        restoreSession();
    }

    private JPanel sidebar() {
        JPanel side = new JPanel();
        side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
        side.setBackground(new Color(8, 9, 11, 235));
        side.setBorder(new EmptyBorder(25, 12, 23, 12));
        side.setPreferredSize(new Dimension(108, 0));

        JLabel mark = new JLabel(logoIcon(64, 50));
        mark.setAlignmentX(Component.CENTER_ALIGNMENT);
        side.add(mark);
        side.add(Box.createVerticalStrut(34));

        JButton home = nav("⌂", "Főmenü");
        // Falls back to the login card while signed out, so the home screen never appears without
        // a session.
        home.addActionListener(e -> cards.show(screen, loggedIn == null ? "login" : "home"));
        side.add(home);
        side.add(Box.createVerticalStrut(8));
        JButton center = nav("◇", "BlazeCenter");
        center.addActionListener(e -> openCenter());
        side.add(center);
        side.add(Box.createVerticalStrut(8));
        JButton taskbar = nav("▣", "Tálcára");
        taskbar.addActionListener(e -> showTaskbarHelp());
        side.add(taskbar);
        // The glue takes the spare height, which pins the settings button to the bottom of the
        // sidebar.
        side.add(Box.createVerticalGlue());

        JButton settings = nav("⚙", "Beállítások");
        settings.addActionListener(e -> showSettings());
        side.add(settings);
        return side;
    }

    private JPanel header() {
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        // Fixed header text, never updated.
        JLabel caption = label("●  HELYI FIÓK  ·  JAVA 1.21.11", 11, new Color(199, 196, 195), Font.BOLD);
        top.add(caption, BorderLayout.WEST);
        top.add(profile, BorderLayout.EAST);
        return top;
    }

    private JPanel loginScreen() {
        JPanel wrap = new JPanel(new GridBagLayout());
        wrap.setOpaque(false);

        // The card is not opaque, so Swing first paints what lies behind it, and then the card
        // fills its translucent PANEL background itself.
        JPanel card = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        card.setOpaque(false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(PANEL);
        card.setBorder(new CompoundBorder(
                new LineBorder(new Color(255, 255, 255, 40)),
                new EmptyBorder(28, 30, 28, 30)));

        JLabel title = label("Üdv a BlazeClientben!", 25, TEXT, Font.BOLD);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(title);
        JLabel sub = label("Jelentkezz be a BlazeMC-fiókoddal.", 13, MUTED, Font.PLAIN);
        sub.setBorder(new EmptyBorder(6, 0, 22, 0));
        sub.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(sub);

        card.add(fieldLabel("JÁTÉKOSNÉV"));
        styleField(username);
        card.add(username);
        card.add(Box.createVerticalStrut(14));
        card.add(fieldLabel("JELSZÓ"));
        styleField(password);
        card.add(password);
        card.add(Box.createVerticalStrut(20));
        login.setAlignmentX(Component.LEFT_ALIGNMENT);
        login.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        card.add(login);

        JLabel remember = label("A belépés ezen a Windows-fiókon megmarad.", 11, MUTED, Font.PLAIN);
        remember.setBorder(new EmptyBorder(14, 0, 0, 0));
        remember.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(remember);

        GridBagConstraints c = new GridBagConstraints();
        // A single cell with fill NONE lets GridBagLayout centre the card at its preferred 470x350
        // size inside the screen.
        c.gridx = 0; c.gridy = 0; c.weightx = 1; c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 20, 0, 20);
        card.setPreferredSize(new Dimension(470, 350));
        wrap.add(card, c);
        return wrap;
    }

    private JPanel homeScreen() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        JPanel hero = new JPanel();
        hero.setOpaque(false);
        hero.setLayout(new BoxLayout(hero, BoxLayout.Y_AXIS));
        hero.setBorder(new EmptyBorder(70, 25, 20, 25));
        JLabel title = new JLabel(logoIcon(360, 185));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        hero.add(title);
        hero.add(Box.createVerticalStrut(15));
        JLabel tagline = label("A KALAND ITT LÁNGRA KAP.", 25, TEXT, Font.BOLD);
        tagline.setAlignmentX(Component.LEFT_ALIGNMENT);
        hero.add(tagline);
        hero.add(Box.createVerticalStrut(12));
        JLabel text = label("<html>Lépj be a BlazeMC világába, és készülj fel<br>az új kalandokra. Találkozunk a szerveren!</html>", 15, new Color(230, 226, 223), Font.PLAIN);
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        hero.add(text);
        JLabel version = label("Java 1.21.11  ·  blazemc.example:25565", 11, MUTED, Font.PLAIN);
        version.setBorder(new EmptyBorder(17, 0, 0, 0));
        version.setAlignmentX(Component.LEFT_ALIGNMENT);
        hero.add(version);
        panel.add(hero, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.setOpaque(false);
        actions.setBorder(new EmptyBorder(0, 25, 12, 0));
        play.setPreferredSize(new Dimension(300, 54));
        // The button stays disabled until signedIn enables it.
        play.setEnabled(false);
        actions.add(play);
        actions.add(Box.createHorizontalStrut(12));
        actions.add(logout);
        panel.add(actions, BorderLayout.SOUTH);
        return panel;
    }

    private JButton nav(String icon, String text) {
        // HTML stacks the icon above the caption, and both are inserted without escaping.
        JButton b = new JButton("<html><center><span style='font-size:21px'>" + icon + "</span><br>" + text + "</center></html>");
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(84, 64));
        b.setPreferredSize(new Dimension(84, 64));
        b.setForeground(new Color(208, 204, 205));
        b.setBackground(new Color(31, 31, 32));
        b.setBorder(new EmptyBorder(7, 2, 7, 2));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    private ImageIcon logoIcon(int width, int height) {
        // Without a logo, an empty icon keeps the labels valid. Width and height are forced, so
        // the aspect ratio is not kept: the sidebar asks for 64x50 and the home screen for
        // 360x185.
        return logo == null ? new ImageIcon() : new ImageIcon(logo.getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    private static JLabel label(String text, int size, Color color, int style) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Segoe UI", style, size));
        label.setForeground(color);
        return label;
    }

    private static JLabel fieldLabel(String text) {
        JLabel label = label(text, 10, MUTED, Font.BOLD);
        label.setBorder(new EmptyBorder(0, 0, 6, 0));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    private static void styleField(JTextField field) {
        // An unbounded maximum width with a fixed height of 43 lets BoxLayout stretch the field to
        // the card's width without growing it vertically.
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 43));
        field.setPreferredSize(new Dimension(400, 43));
        field.setBackground(new Color(11, 12, 16));
        field.setForeground(TEXT);
        field.setCaretColor(TEXT);
        field.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        field.setBorder(new CompoundBorder(new LineBorder(new Color(74, 71, 72)), new EmptyBorder(7, 11, 7, 11)));
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    private static JButton button(String text, boolean primary) {
        JButton button = new JButton(text);
        button.setFont(new Font("Segoe UI", Font.BOLD, 12));
        button.setForeground(primary ? Color.WHITE : TEXT);
        button.setBackground(primary ? FIRE : new Color(35, 35, 39));
        button.setFocusPainted(false);
        button.setBorder(new EmptyBorder(13, 18, 13, 18));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    private void showSettings() {
        String account = loggedIn == null ? "nincs bejelentkezve" : loggedIn;
        String message = "Fiók: " + account + "\n"
                + "Minecraft: Java 1.21.11\n"
                + "Szerver: blazemc.example:25565\n\n"
                + "A mentett belépést kijelentkezéssel törölheted.";
        // Only a signed-in user is offered sign-out. showOptionDialog returns the index of the
        // chosen option, so 0 means sign out. Closing the dialog returns -1 and does nothing, and
        // "Bezárás" has the initial focus.
        if (loggedIn == null) {
            JOptionPane.showMessageDialog(frame, message, "Beállítások", JOptionPane.INFORMATION_MESSAGE);
        } else {
            Object[] options = {"Kijelentkezés", "Bezárás"};
            int choice = JOptionPane.showOptionDialog(frame, message, "Beállítások", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
            if (choice == 0) signOut();
        }
    }

    private void openCenter() {
        // The page address is LocalAuth.origin() followed by "/center.html". Any failure, such as
        // an unsupported desktop or a malformed URI, only changes the status text.
        try { Desktop.getDesktop().browse(URI.create(LocalAuth.origin() + "/center.html")); }
        catch (Exception ex) { status.setText("A BlazeCenter nem nyitható meg."); }
    }

    private void showTaskbarHelp() {
        JOptionPane.showMessageDialog(frame,
                "Ha szeretnéd, hogy a BlazeClient bezárás után is a tálcán maradjon:\n\n"
                        + "1. Kattints jobb gombbal a BlazeClient ikonjára a Windows tálcáján.\n"
                        + "2. Válaszd a „Rögzítés a tálcán” lehetőséget.\n\n"
                        + "A Windows a rögzítést a felhasználóra bízza.",
                "BlazeClient a tálcán", JOptionPane.INFORMATION_MESSAGE);
    }

    private void firstRunTaskbarHelp() {
        // APPDATA is a per-user Windows variable. When it is absent the tip is skipped entirely.
        String appData = System.getenv("APPDATA");
        if (appData == null) return;
        Path marker = Path.of(appData, ".blazeclient", "taskbar-tip-shown");
        try {
            Files.createDirectories(marker.getParent());
            // createFile fails with FileAlreadyExistsException when the marker already exists. The
            // tip is therefore shown only on the run that creates the marker. If the directory or
            // file cannot be created for another reason, the tip is skipped now and tried again on
            // the next start.
            Files.createFile(marker);
            showTaskbarHelp();
        } catch (FileAlreadyExistsException already) {
            // A javaslat egy korábbi induláskor már megjelent.
        } catch (Exception ignored) {
            // Hiba esetén a javaslat elmarad.
        }
    }

    /**
     * Called only from a worker's done(), so it runs on the event thread. It records the session,
     * enables play and shows the home card.
     */
    private void signedIn(LocalAuth.Session session, String message) {
        loggedIn = session.username();
        sessionToken = session.token();
        profile.setText("●  " + loggedIn);
        play.setEnabled(true);
        cards.show(screen, "home");
        status.setText(message);
    }

    private void restoreSession() {
        login.setEnabled(false);
        status.setText("Mentett bejelentkezés ellenőrzése…");
        new SwingWorker<LocalAuth.Session, Void>() {
            @Override protected LocalAuth.Session doInBackground() throws Exception {
                // This runs off the event thread, so the possibly 16-second wait for the local
                // site does not freeze the window. It runs before restore so that restore can
                // reach the site.
                if (LocalAuth.usesLocalServer()) startLocalWebsiteIfAvailable();
                return LocalAuth.restore();
            }
            @Override protected void done() {
                // The login button is re-enabled whatever the outcome. A null session just prompts
                // for sign-in, while an exception is reported as a connection problem.
                login.setEnabled(true);
                try {
                    LocalAuth.Session session = get();
                    if (session != null) signedIn(session, "Sikeres automatikus bejelentkezés.");
                    else status.setText("Jelentkezz be a folytatáshoz.");
                } catch (Exception ex) {
                    status.setText("Ellenőrizd a BlazeMC webcímét és a kapcsolatot.");
                }
            }
        }.execute();
    }

    private static void startLocalWebsiteIfAvailable() {
        try {
            Path directory = Path.of(System.getProperty("java.home")).toAbsolutePath();
            // Checks the java.home directory and at most seven of its ancestors, stopping early at
            // the filesystem root. For example, with java.home at a/b/runtime it checks
            // a/b/runtime, then a/b, then a. The first directory holding both files wins.
            for (int i = 0; i < 8 && directory != null; i++, directory = directory.getParent()) {
                Path starter = directory.resolve("BlazeMC-indito.vbs");
                if (Files.isRegularFile(starter) && Files.isRegularFile(directory.resolve("server.js"))) {
                    Process process = new ProcessBuilder("wscript.exe", starter.toString(), "silent").start();
                    // The wait ends after 16 seconds even if the script is still running. The
                    // process is not stopped, and the false result of the timeout is ignored.
                    process.waitFor(16, TimeUnit.SECONDS);
                    return;
                }
            }
        } catch (Exception ignored) {
            // A helyi oldal indításának hibáját figyelmen kívül hagyjuk.
        }
    }

    private void authenticate() {
        String name = username.getText().trim();
        // The password is taken as a char array so it can be wiped. The field is cleared at once,
        // so the secret leaves the form even when validation fails.
        char[] secret = password.getPassword();
        password.setText("");
        // The name must be 3 to 16 letters, digits or underscores. For example, "ab" is rejected
        // and "Steve_01" passes. An empty password is also rejected.
        if (!name.matches("[A-Za-z0-9_]{3,16}") || secret.length == 0) {
            Arrays.fill(secret, '\0');
            status.setText("Adj meg érvényes játékosnevet és jelszót.");
            return;
        }
        login.setEnabled(false);
        status.setText("Bejelentkezés…");
        new SwingWorker<LocalAuth.Session, Void>() {
            // Records whether saving the token worked. A failed save does not fail the login; it
            // only changes the success message.
            boolean remembered;
            @Override protected LocalAuth.Session doInBackground() throws Exception {
                try {
                    LocalAuth.Session session = LocalAuth.login(name, secret);
                    try { LocalAuth.save(session.token()); remembered = true; }
                    catch (Exception ignored) { }
                    return session;
                } finally {
                    // Runs in finally, so the password copy is zeroed whether login succeeds or
                    // throws.
                    Arrays.fill(secret, '\0');
                }
            }
            @Override protected void done() {
                login.setEnabled(true);
                try {
                    signedIn(get(), remembered ? "Bejelentkezve. A belépést megjegyeztük."
                            : "Bejelentkezve, de a belépés mentése nem sikerült.");
                } catch (Exception ex) {
                    // get() wraps a worker failure in an exception whose cause is the real error.
                    // Only a cause message starting with "Hibás" is shown as is; any other failure
                    // gets a generic hint.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    String message = cause.getMessage();
                    status.setText(message != null && message.startsWith("Hibás")
                            ? message
                            : "Sikertelen belépés. Fut a frissített helyi BlazeMC oldal?");
                }
            }
        }.execute();
    }

    private void signOut() {
        // The token is captured before the fields are cleared. Local sign-out then takes effect at
        // once, even if the server call below fails. done() only reports whether the server was
        // reached.
        String token = sessionToken;
        loggedIn = null;
        sessionToken = null;
        play.setEnabled(false);
        profile.setText("HELYI FIÓK");
        cards.show(screen, "login");
        status.setText("Kijelentkezés…");
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception { LocalAuth.logout(token); return null; }
            @Override protected void done() {
                try { get(); status.setText("Kijelentkeztél, a mentett belépés törölve."); }
                catch (Exception ex) { status.setText("Kijelentkeztél ezen a gépen; a kiszolgáló nem volt elérhető."); }
            }
        }.execute();
    }

    private void startGame() {
        // The snapshot fixes the name used for the launch, even if the user signs out while it
        // runs.
        String current = loggedIn;
        if (current == null) {
            return;
        }
        play.setEnabled(false);
        status.setText("A BlazeClient játékfájljainak ellenőrzése…");
        new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The callback runs on the worker thread. publish hands each message to process(),
                // which receives them in batches on the event thread.
                MinecraftLaunch.launch(current, message -> publish(message));
                return null;
            }

            @Override
            protected void process(List<String> messages) {
                if (!messages.isEmpty()) {
                    // A batch may hold several messages, and only the newest is shown.
                    status.setText(messages.getLast());
                }
            }

            @Override
            protected void done() {
                // The button is re-enabled only if the user is still signed in. A sign-out during
                // the launch keeps it disabled.
                play.setEnabled(loggedIn != null);
                try {
                    get();
                    status.setText("A játék indítása megtörtént. Csatlakozz a BlazeMC-hez a szerverlistából, és hagyd futni ezt az ablakot.");
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    status.setText("Az indítás nem sikerült.");
                    // The cause's message is shown in the dialog, while the status line keeps a
                    // short summary.
                    JOptionPane.showMessageDialog(frame, cause.getMessage(), "Indítási hiba", JOptionPane.WARNING_MESSAGE);
                }
            }
        }.execute();
    }

    private final class Background extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Drawing on a copy of the Graphics object, disposed at the end, keeps the paint
            // changes from reaching later painting.
            Graphics2D g2 = (Graphics2D) g.create();
            if (background != null) {
                // Taking the larger ratio makes the image cover the whole panel, cropping the
                // overflow equally on both sides. For example, a 1920x1080 image in a 1120x700
                // panel gives ratios 0.583 and 0.648. Scale 0.648 makes it 1244x700, drawn at x =
                // -62.
                double scale = Math.max(getWidth() / (double) background.getWidth(), getHeight() / (double) background.getHeight());
                int w = (int) (background.getWidth() * scale);
                int h = (int) (background.getHeight() * scale);
                g2.drawImage(background, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
            }
            // The dark overlay fades from alpha 205 at the top-left to 145 at the bottom-right. It
            // is painted even when no background image loaded.
            g2.setPaint(new GradientPaint(0, 0, new Color(5, 7, 10, 205), getWidth(), getHeight(), new Color(7, 6, 8, 145)));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
        }
    }

    public static void main(String[] args) {
        // The check mode touches no Swing code. It exits with status 1 and the error message if
        // the launch command cannot be built.
        if (args.length > 0 && "--check".equals(args[0])) {
            try {
                List<?> command = MinecraftLaunch.command("BlazeTest");
                System.out.println("Minecraft 1.21.11: OK; indító argumentumok: " + command.size());
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                System.exit(1);
            }
            return;
        }
        // The window is built on the event thread. The first-run tip comes after setVisible so its
        // dialog appears over the shown frame.
        SwingUtilities.invokeLater(() -> {
            BlazeClient client = new BlazeClient();
            client.frame.setVisible(true);
            client.firstRunTaskbarHelp();
        });
    }
}
