package game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Test harness: runs a MIDlet once per JVM in MicroEmulator 2.0.4 without a display (its Headless
 * context: no window, record stores in memory), 320x240. One frame = one repaint of the screen.
 * Game classes are reached only through {@link #cls}: the MIDlet class loader instruments and owns
 * them, so a direct reference from a test would see another copy of their statics (and
 * {@code "".getClass().getResourceAsStream} only finds the game's resources in instrumented classes).
 * Surefire's reuseForks=false gives every test class its own JVM, and so a freshly started game.
 */
public final class Host {
    /** Key codes as MicroEmulator's device sends them (soft keys are F1/F2 on the keyboard). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
            STAR = '*', POUND = '#';
    public static final int W = 320, H = 240;

    private static ClassLoader loader;
    private static Common emulator;
    private static DisplayAccess display;
    private static long frames;
    private static AssertionError died;
    private static final int[] screen = new int[W * H];
    private static final ArrayList<Runnable> inFrame = new ArrayList<>();

    private Host() {
    }

    /** A condition a test waits for; it may read game statics (and so throw). */
    public interface Check {
        boolean test() throws Exception;
    }

    /** Starts the MIDlet (once per JVM; later calls with the same class return at once). */
    public static synchronized void boot(String midletClass) throws Exception {
        if (loader != null) {
            if (!cls(midletClass).isInstance(MIDletBridge.getCurrentMIDlet())) {
                throw new IllegalStateException("this JVM already runs another MIDlet");
            }
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // MicroEmulator warns about every class newer than Java 5 it instruments: keep only other messages
        Logger.removeAllAppenders();
        Logger.addAppender(e -> {
            if (!e.getMessage().startsWith("Loading MIDlet class")) { // the MIDlet's System.out comes here too
                System.out.println(e.getLevel() >= LoggingEvent.WARN ? "microemu: " + e.getMessage() : e.getMessage());
                if (e.getThrowable() != null) {
                    e.getThrowable().printStackTrace();
                }
            }
        });
        Headless headless = new Headless();
        emulator = (Common) field(Headless.class, "emulator").get(headless);
        EmulatorContext context = (EmulatorContext) field(Headless.class, "context").get(headless);
        // an exception thrown out of paint or a key handler ends MicroEmulator's event thread: fail fast
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            synchronized (Host.class) {
                died = new AssertionError("thread " + t.getName() + " died", e);
                Host.class.notifyAll();
            }
        });
        context.getDisplayComponent().addDisplayRepaintListener(Host::repainted);
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice",
                String.valueOf(W), String.valueOf(H), midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        start(midletClass);
    }

    /** Quits the MIDlet as its own exit does (GameCanvas.running = false) and starts it again in a new
     *  class loader, so with fresh statics; the in-memory record stores stay (they live as long as the JVM). */
    public static synchronized void restart(String midletClass) throws Exception {
        set("unnamed.GameCanvas", "running", false);
        long end = System.currentTimeMillis() + 10000;
        while (get(midletClass, "instance") != null && System.currentTimeMillis() < end) {
            Host.class.wait(50);
        }
        start(midletClass);
    }

    private static synchronized void start(String midletClass) throws Exception {
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MicroEmulator did not start " + midletClass);
        }
        loader = midlet.getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        frames(1);
    }

    private static void repainted(MutableImage image) {
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) image).getImage();
        synchronized (Host.class) {
            img.getRGB(0, 0, W, H, screen, 0, W);
            for (Runnable r : inFrame) {
                r.run();
            }
            inFrame.clear();
            frames++;
            Host.class.notifyAll();
        }
    }

    /** Frames painted so far. */
    public static synchronized long frame() {
        return frames;
    }

    /** Waits until n more frames have been painted. */
    public static void frames(int n) throws Exception {
        long end;
        synchronized (Host.class) {
            end = frames + n;
        }
        until(() -> frames >= end, n);
    }

    /** Waits, frame by frame, until cond holds; fails after maxFrames frames (or 10 s without a frame). */
    public static synchronized void until(Check cond, int maxFrames) throws Exception {
        long limit = frames + maxFrames;
        while (!cond.test()) {
            long seen = frames;
            if (died != null) {
                throw died;
            }
            if (seen >= limit) {
                throw new AssertionError("condition not met within " + maxFrames + " frames");
            }
            Host.class.wait(10000);
            if (frames == seen && died == null) {
                throw new AssertionError("no frame painted for 10 s (frame " + seen + ")");
            }
        }
    }

    /** Runs body on MicroEmulator's paint thread right after the next frame (no frame runs meanwhile);
     *  body must not wait for frames itself. */
    public static <T> T sync(Callable<T> body) throws Exception {
        Object[] box = new Object[2];
        synchronized (Host.class) {
            inFrame.add(() -> {
                try {
                    box[0] = body.call();
                } catch (Throwable t) {
                    box[1] = t;
                }
            });
        }
        frames(1);
        if (box[1] != null) {
            throw new AssertionError("sync body failed", (Throwable) box[1]);
        }
        @SuppressWarnings("unchecked")
        T value = (T) box[0];
        return value;
    }

    // ---- keys: delivered like MicroEmulator's input method does, through the display's event queue ----

    public static void keyDown(int keyCode) {
        display.keyPressed(keyCode);
    }

    public static void keyUp(int keyCode) {
        display.keyReleased(keyCode);
    }

    /** Presses a key, holds it for two frames, releases it and waits two frames. */
    public static void press(int keyCode) throws Exception {
        hold(keyCode, 2);
        frames(2);
    }

    /** Holds a key down for n frames, then releases it. */
    public static void hold(int keyCode, int n) throws Exception {
        keyDown(keyCode);
        frames(n);
        keyUp(keyCode);
    }

    // ---- statics of the MIDlet's classes, as the MIDlet class loader loaded them ----

    public static Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    public static Object get(String className, String fieldName) throws Exception {
        return field(cls(className), fieldName).get(null);
    }

    public static int getInt(String className, String fieldName) throws Exception {
        return ((Number) get(className, fieldName)).intValue();
    }

    public static boolean getBool(String className, String fieldName) throws Exception {
        return (Boolean) get(className, fieldName);
    }

    public static void set(String className, String fieldName, Object value) throws Exception {
        field(cls(className), fieldName).set(null, value);
    }

    /** Calls a static method, chosen by name and argument count. */
    public static Object call(String className, String methodName, Object... args) throws Exception {
        for (Method m : cls(className).getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName + "/" + args.length);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // ---- the screen ----

    /** The last painted frame, 0xRRGGBB pixels row by row (W x H). */
    public static synchronized int[] screen() {
        int[] copy = screen.clone();
        for (int i = 0; i < copy.length; i++) {
            copy[i] &= 0xffffff;
        }
        return copy;
    }

    public static int pixel(int x, int y) {
        return screen()[y * W + x];
    }

    /** Number of distinct colours on the screen (1 = blank). */
    public static int colours() {
        return (int) Arrays.stream(screen()).distinct().count();
    }

    /** Writes the last frame as a PNG (for looking at a failing test). */
    public static void png(String path) throws Exception {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, W, H, screen(), 0, W);
        ImageIO.write(img, "png", new File(path));
    }
}
