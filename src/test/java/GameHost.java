import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator 2.0.4's headless mode inside the test JVM. The MIDlet is loaded by the
 * test's own class loader (--usesystemclassloader), so tests read the game's static fields directly.
 * App properties (MIDlet-Name, ...) come from the jad (system property gmidlet.jad, default target/gmidlet.jad).
 * Record stores live in {@link #rmsDir}: a fresh dir under target/rms, or one passed in to test persistence
 * across starts.
 * Static fields and threads of the game survive stop(); surefire runs every test class in a fresh JVM.
 */
public final class GameHost {
    /**
     * Negative codes are the direction and soft keys as sent to the display. STAR, POUND and KEY_0
     * equal the character codes of '*', '#' and '0', so digit chars can be passed as keys.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            FIRE = -5, STAR = 42, POUND = 35, KEY_0 = 48;

    /** One emulator context per JVM: MicroEmulator keeps the device (and so its display) in statics. */
    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            // Resources resolve against the current MIDlet's class, so through the test's class
            // loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };

    /** Exceptions that escaped any thread (game loop, MicroEmulator's event thread) since the JVM started. */
    public static final List<Throwable> ERRORS = Collections.synchronizedList(new ArrayList<>());

    static {
        // Only exceptions no thread caught land here. The list lives for the whole JVM, so an
        // error from an earlier test in the same class still fails a later ERRORS check.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            ERRORS.add(e);
            System.err.println("Uncaught in " + t.getName() + ":");
            e.printStackTrace();
        });
    }

    public final File rmsDir;
    private MIDlet midlet;

    /** A host whose record stores go to a new dir under target/rms (so no test sees another's saves). */
    public GameHost() throws IOException {
        // The parent is created first because createTempDirectory needs an existing directory;
        // every host gets its own "run" dir.
        this(Files.createTempDirectory(Files.createDirectories(Paths.get("target", "rms")), "run").toFile());
    }

    /** A host whose record stores go to rmsDir (pass another host's rmsDir to see its saves). */
    public GameHost(File rmsDir) {
        this.rmsDir = rmsDir;
        // Does nothing for an existing dir, so another host's saves are reused.
        rmsDir.mkdirs();
    }

    /** Starts GMIDlet with the properties of the build's jad. */
    public GameHost start() {
        return start("GMIDlet", new File(System.getProperty("gmidlet.jad", "target/gmidlet.jad")));
    }

    /** Starts midletClass (loaded by the test's class loader), app properties from jad; waits for startApp. */
    public GameHost start(String midletClass, File jad) {
        // Fails before the emulator is touched, so no half-initialized device is left behind.
        if (!jad.isFile()) throw new IllegalStateException("no jad at " + jad + " (run mvn generate-resources)");
        Common common = new Common(CONTEXT);
        common.setRecordStoreManager(new FileRecordStoreManager() {
            // Every record store of the suite goes to rmsDir instead of the emulator's default
            // folder.
            protected File getSuiteFolder() { return rmsDir; }
        });
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader",
                "--propertiesjad", jad.getAbsolutePath(), midletClass));
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(args, device, J2SEDevice.class);
        common.initMIDlet(true);
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        // A null or different current MIDlet means the requested class is not running. This fails
        // here, not in a later key press.
        if (current == null || !current.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (current: " + current + ")");
        }
        midlet = current;
        return this;
    }

    public MIDlet midlet() { return midlet; }

    /** True while our MIDlet is the current one (false after it called notifyDestroyed or after stop()). */
    public boolean isRunning() {
        // Identity check: false after stop() (midlet null) or once another or no MIDlet is
        // current.
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Destroys the MIDlet (destroyApp(true)); its static fields stay as they are. */
    public void stop() {
        // Disposes only while our MIDlet is current, so stopping twice or after the MIDlet ended
        // does nothing more.
        if (isRunning()) Common.dispose();
        midlet = null;
    }

    private DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        // Before start or after stop there is no display, and every key method throws here.
        if (da == null) throw new IllegalStateException("no MIDlet display");
        return da;
    }

    /** Key events go through MicroEmulator's Display (event queue, GameCanvas key states) like a real key. */
    public void press(int keyCode) { display().keyPressed(keyCode); }

    public void release(int keyCode) { display().keyReleased(keyCode); }

    /** Press, hold for holdMs, release. */
    public void tap(int keyCode, long holdMs) {
        // Blocks the caller for holdMs between press and release.
        press(keyCode);
        sleep(holdMs);
        release(keyCode);
    }

    public void tap(int keyCode) { tap(keyCode, 100); }

    /** Taps each key, pausing gapMs after each. */
    public void keys(long gapMs, int... keyCodes) {
        // Each key costs about 100 ms of hold plus gapMs: three keys at 150 take about 750 ms.
        for (int k : keyCodes) { tap(k); sleep(gapMs); }
    }

    /** A copy of the device screen as last painted (176x220 on the default device), or null before any paint. */
    public BufferedImage screenshot() {
        MutableImage img = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        if (img == null) return null;
        java.awt.Image src = ((J2SEMutableImage) img).getImage();
        // A copy, so later paints do not change the returned image; TYPE_INT_RGB drops any alpha.
        BufferedImage copy = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Saves screenshot() as NAME.png in gmidlet.screenshots (default target/screenshots); returns the file. */
    public File saveScreenshot(String name) throws IOException {
        BufferedImage img = screenshot();
        if (img == null) throw new IllegalStateException("nothing painted yet");
        File dir = new File(System.getProperty("gmidlet.screenshots", "target/screenshots"));
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    /** Polls cond every 20 ms until it holds (true) or timeoutMs passes (false). */
    public static boolean waitFor(long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            // The condition is tested before the deadline, so one that holds is reported true even
            // at timeout 0. The wait can overrun by one 20 ms sleep.
            if (System.currentTimeMillis() > end) return false;
            sleep(20);
        }
        return true;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked rethrow, so callers and lambdas
            // need no throws clause.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
