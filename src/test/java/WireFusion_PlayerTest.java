/*
 * Runs WireFusion_Player end to end: each test writes PNG textures (plain, padded or zipped into a
 * jar) into a temporary codebase, puts parameters, hosts the applet, then paints it into a 200x100
 * off-screen buffer and probes pixels. The stub NGEngine draws textures as side-by-side stripes
 * and marks presses in red, so the colour at a known point shows what the player passed on. Tests
 * put parameters before host(), because init reads them, and call started() to run start and wait
 * for the scene.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

// Each test hosts the applet as a browser does: in a Frame, with a stub and context that read
// the parameters from a table, take the codebase from a temporary folder and record
// showDocument and showStatus calls. The frame is never shown on screen.
public class WireFusion_PlayerTest {
    /**
     * BACKGROUND goes out as the bgcolor parameter; while (0,0) still has that colour, started()
     * treats the screen as the loading screen.
     */
    private static final int RED = 0xcc3333, GREEN = 0x33cc33, BLUE = 0x3333cc, BACKGROUND = 0x000080;

    /**
     * Each test gets an empty folder, deleted afterwards, which serves as both codebase and
     * document base.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so the parameters and recorded calls start empty
     * every time.
     */
    private final Hashtable params = new Hashtable();
    private final Vector calls = new Vector();
    private final PrintStream stdout = System.out;

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    /**
     * The size parameters are rewritten on every call, so one test can host several applets from
     * one table.
     */
    private WireFusion_Player host() throws Exception {
        params.put("width", "200");
        params.put("height", "100");
        params.put("bgcolor", Integer.toHexString(BACKGROUND));
        URL codeBase = dir.getRoot().toURI().toURL();
        // One proxy serves as both stub and context: getAppletContext returns the proxy itself, so
        // showDocument and showStatus reach this handler and are recorded as the method name plus
        // its arguments.
        Object stub = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AppletStub.class, AppletContext.class}, (proxy, m, a) -> {
            String name = m.getName();
            if (name.equals("getParameter")) return params.get(a[0]);
            if (name.equals("getCodeBase") || name.equals("getDocumentBase")) return codeBase;
            if (name.equals("getAppletContext")) return proxy;
            if (name.startsWith("show")) calls.addElement(name + " " + Arrays.asList(a));
            // Boolean methods such as isActive answer true, and all others get null.
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
        WireFusion_Player applet = new WireFusion_Player();
        applet.setStub((AppletStub) stub);
        Frame frame = new Frame();
        frame.add(applet);
        // Makes the frame and applet displayable without showing them, so any popup shown on the
        // applet fails.
        frame.addNotify();
        applet.setSize(200, 100);
        applet.init();
        return applet;
    }

    private static byte[] png(int rgb, int padding) throws Exception {
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 4, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        // Zero bytes after the end of the PNG make the file larger for the cache test and leave
        // the decoded 4x4 image unchanged.
        out.write(new byte[padding]);
        return out.toByteArray();
    }

    private File file(String name, int rgb, int padding) throws Exception {
        File f = new File(dir.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), png(rgb, padding));
        return f;
    }

    private static BufferedImage paint(WireFusion_Player applet) {
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        applet.paint(img.getGraphics());
        return img;
    }

    private static int rgb(BufferedImage img, int x, int y) {
        // Drops the alpha byte, which getRGB sets to 0xff for this opaque type, so results compare
        // with the plain RGB constants.
        return img.getRGB(x, y) & 0xffffff;
    }

    // starts the applet as its host does, and paints it once the scene has replaced the loading screen
    private static BufferedImage started(WireFusion_Player applet) throws Exception {
        applet.start();
        // Up to 200 tries 50 ms apart, about 10 seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            try {
                BufferedImage img = paint(applet);
                if (rgb(img, 0, 0) != BACKGROUND) return img;
            } catch (RuntimeException racedWithLoader) {
            }
        }
        throw new AssertionError("no scene");
    }

    private static void press(WireFusion_Player applet, int button, int x, int y) {
        // Calling processMouseEvent directly handles the press synchronously; the button mask
        // serves as the modifiers, and only a right press is flagged as a popup trigger.
        applet.processMouseEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, button, x, y, 1, button == InputEvent.BUTTON3_MASK));
    }

    private static void key(WireFusion_Player applet, char c) {
        applet.processKeyEvent(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, c));
    }

    private ByteArrayOutputStream captureOut() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        return out;
    }

    @Test
    public void loadingScreenUntilFilesFromBaseShowSideBySide() throws Exception {
        file("data/a.png", RED, 0);
        file("data/b.png", GREEN, 0);
        params.put("base", "data/");
        params.put("files", "a.png, b.png");
        WireFusion_Player applet = host();
        // Progress 50 on a 200-pixel width, so the probes at x=90 and x=110 lie on either side of
        // the middle.
        applet.setP(50);
        BufferedImage screen = paint(applet);
        assertEquals(BACKGROUND, rgb(screen, 0, 0));
        assertEquals("front image revealed up to the progress", 0x556677, rgb(screen, 90, 50));
        assertEquals("back image beyond it", 0xdddddd, rgb(screen, 110, 50));
        BufferedImage scene = started(applet);
        // With two textures the stub fills x 0..99 and 100..199, so x=50 and x=150 each see one
        // file; comparing them as sets leaves the order unchecked.
        assertEquals(new HashSet(Arrays.asList(RED, GREEN)), new HashSet(Arrays.asList(rgb(scene, 50, 50), rgb(scene, 150, 50))));
    }

    @Test
    public void missingBaseIsReportedNotThrown() throws Exception {
        // No base is put, so init has to print the message rather than throw.
        ByteArrayOutputStream out = captureOut();
        host();
        assertTrue(out.toString().contains("Invalid base"));
    }

    @Test
    public void baseEndingInJarIsReadAsArchive() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir.getRoot(), "data.jar")));
        zip.putNextEntry(new ZipEntry("a.png"));
        zip.write(png(RED, 0));
        zip.close();
        params.put("base", "data.jar");
        params.put("files", "a.png");
        assertEquals(RED, rgb(started(host()), 100, 50));
    }

    @Test
    public void cacheKeepsFilesWithinLimitAndEvictsOlderOnes() throws Exception {
        // Padding makes a and b about the same size and c more than twice as large, so with cache
        // 1 the assertions expect only one of a and b to be kept, and never c.
        File a = file("a.png", RED, 650), b = file("b.png", GREEN, 650), c = file("c.png", BLUE, 1500);
        params.put("base", "./");
        params.put("cache", "1");
        for (String fn : new String[]{"a.png", "b.png", "c.png"}) {
            params.put("files", fn);
            started(host());
        }
        // With the files deleted, only cached bytes can load; green at both edges means b is the
        // only texture handed to the engine, so it fills the whole width.
        a.delete();
        b.delete();
        c.delete();
        params.put("files", "a.png,b.png,c.png");
        BufferedImage scene = started(host());
        assertEquals("a was evicted for b", GREEN, rgb(scene, 10, 50));
        assertEquals("c, over the limit, was never kept", GREEN, rgb(scene, 190, 50));
    }

    @Test
    public void pageFunctionGetsLoadProgressUpTo100() throws Exception {
        file("a.png", RED, 0);
        file("b.png", GREEN, 0);
        params.put("base", "./");
        params.put("files", "a.png,b.png");
        params.put("progress", "onProgress");
        ByteArrayOutputStream out = captureOut();
        started(host());
        // The stub JSObject prints each call on its own line; carriage returns are dropped so the
        // match also holds with Windows line endings.
        assertTrue(out.toString().replace("\r", "").contains("onProgress(37)\nonProgress(74)\nonProgress(100)\n"));
    }

    @Test
    public void menuOpensAboutPageUnlessTurnedOff() throws Exception {
        WireFusion_Player applet = host();
        MenuItem about = applet.getPopup().getItem(0);
        assertEquals("About...", about.getLabel());
        about.dispatchEvent(new ActionEvent(about, ActionEvent.ACTION_PERFORMED, ""));
        assertEquals("showDocument [https://example.com/, _blank]", calls.lastElement());
        // the frame is not on screen, so a popup that is shown fails
        assertThrows(RuntimeException.class, () -> press(applet, InputEvent.BUTTON3_MASK, 5, 5));
        params.put("nomenu", "");
        // An empty nomenu value still turns the menu off: this press shows no popup, so it does
        // not throw.
        press(host(), InputEvent.BUTTON3_MASK, 5, 5);
        params.remove("nomenu");
        // It is hosted before the properties change, so the disabling happens on the press and not
        // in init.
        WireFusion_Player mac = host();
        String os = System.getProperty("os.name"), version = System.getProperty("java.version");
        System.setProperty("os.name", "Mac OS");
        System.setProperty("java.version", "1.1.8");
        // These properties apply to the whole JVM, so finally restores them even if the press
        // throws.
        try {
            press(mac, InputEvent.BUTTON3_MASK, 5, 5);
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("java.version", version);
        }
        assertFalse(mac.getPopup().isEnabled());
    }

    @Test
    public void inputAndPageCallsReachTheEngine() throws Exception {
        file("a.png", BLUE, 0);
        params.put("base", "./");
        params.put("files", "a.png");
        params.put("nomenu", "");
        WireFusion_Player applet = host();
        started(applet);
        press(applet, InputEvent.BUTTON3_MASK, 20, 20);
        // The stub marks forwarded presses with a red 5x5 square, so blue here means the right
        // press, with the menu off, never reached the engine.
        assertEquals("right press not forwarded", BLUE, rgb(paint(applet), 20, 20));
        press(applet, InputEvent.BUTTON1_MASK, 60, 60);
        assertNotEquals(BLUE, rgb(paint(applet), 60, 60));
        key(applet, 'x');
        applet.send("go", "now");
        // Both status lines come from the stub engine, the key through he and the call through
        // send; the exact list also shows that no other show call was made.
        assertEquals(Arrays.asList("showStatus [Key x]", "showStatus [go now]"), calls);
    }

    @Test
    public void afterStopSceneStaysAndPressesReachNothing() throws Exception {
        file("a.png", BLUE, 0);
        params.put("base", "./");
        params.put("files", "a.png");
        WireFusion_Player applet = host();
        started(applet);
        applet.stop();
        assertEquals("last scene repainted", BLUE, rgb(paint(applet), 60, 60));
        key(applet, 'x');
        press(applet, InputEvent.BUTTON1_MASK, 60, 60);
        // An empty list means the key never reached he, which would have set a status line; the
        // press is only required not to throw.
        assertTrue(calls.isEmpty());
    }
}
