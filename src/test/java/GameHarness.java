/*
 * Runs the real MIDlet in MicroEmulator inside the test JVM, without a display: the emulator's
 * headless mode paints the canvas into an off-screen image. The emulator loads the game from the
 * built JAR, as it does on a desktop, so tests reach GameCanvas only through get and set, never
 * by name. A test can press keys as the phone's keypad does, wait for frames and read the screen.
 * The game's state is static, so there is one emulator per JVM (surefire forks one per test class).
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

public final class GameHarness {

    /** Key codes of MicroEmulator's default device; the keypad sends '0'..'9', '*', '#'. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static final int FRAME_MS = 75; // about one frame of the game
    private static boolean started;
    /** Guards the frames drawn so far, the last one, and crash. */
    private static final Object LOCK = new Object();
    private static int frames;
    private static BufferedImage screen;
    /** What ended a thread of the game or the emulator, if anything did. */
    private static Throwable crash;

    /**
     * Starts MainClass on a 128x160 screen with the properties of the built JAD (surefire passes
     * its path) and waits for the first frame.
     */
    public static void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        // The emulator keeps record stores under user.home: each test JVM gets a fresh one.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("splitter").toString());
        // The emulator's event thread lets exceptions out; the game's thread only logs them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed(e));
        Logger.addAppender(event -> {
            if ("MIDletThread throws".equals(event.getMessage())) {
                crashed(event.getThrowable());
            }
        });
        String jad = System.getProperty("jad");
        Headless.main(new String[] { "--resizableDevice", "128", "160", "--appclasspath",
                jad.replaceAll("\\.jad$", ".jar"), "MainClass", "--propertiesjad", jad });
        EmulatorContext context = (EmulatorContext) field(Common.class, "emulatorContext")
                .get(MIDletBridge.getMicroEmulator());
        context.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                BufferedImage shown = (BufferedImage) ((J2SEMutableImage) image).getImage();
                int w = shown.getWidth();
                int h = shown.getHeight();
                BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                copy.setRGB(0, 0, w, h, shown.getRGB(0, 0, w, h, null, 0, w), 0, w);
                synchronized (LOCK) {
                    screen = copy;
                    frames++;
                }
            }
        });
        waitUntil(() -> frames() > 0, 1);
    }

    public static int frames() {
        synchronized (LOCK) {
            return frames;
        }
    }

    /** The last frame drawn, as the phone's screen shows it. */
    public static BufferedImage screen() {
        synchronized (LOCK) {
            return screen;
        }
    }

    /** Colour 0xRRGGBB of the last frame at (x, y). */
    public static int pixel(int x, int y) {
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    /**
     * Waits until cond holds, for at most maxFrames frames; returns whether it held. Fails when
     * the game dies or stops drawing.
     */
    public static boolean waitUntil(BooleanSupplier cond, int maxFrames) {
        int end = frames() + maxFrames;
        long deadline = System.currentTimeMillis() + 30000 + 20L * FRAME_MS * maxFrames;
        while (!cond.getAsBoolean()) {
            checkAlive();
            if (frames() >= end) {
                return false;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game stopped drawing at frame " + frames());
            }
            sleep(5);
        }
        return true;
    }

    public static void waitFrames(int n) {
        waitUntil(() -> false, n);
    }

    /** Presses and releases a key, holding it two frames, then waits one frame. */
    public static void press(int keyCode) {
        hold(keyCode, 2);
    }

    /** Presses a key, holds it n frames, releases it and waits one frame. */
    public static void hold(int keyCode, int n) {
        display().keyPressed(keyCode);
        waitFrames(n);
        display().keyReleased(keyCode);
        waitFrames(1);
    }

    private static void crashed(Throwable e) {
        synchronized (LOCK) {
            crash = e;
        }
    }

    private static void checkAlive() {
        synchronized (LOCK) {
            if (crash != null) {
                throw new AssertionError("a thread of the game died", crash);
            }
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Value of GameCanvas's static field. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String name) {
        try {
            return (T) field(game(), name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until menu screen n is shown and takes keys (its buttons have slid in). */
    public static boolean screen(int n) {
        BooleanSupplier shown = () -> num("gameState") == 20 && num("currentScreen") == n && num("stateDelay") == 0
                && (num("menuType") != 1 || num("animPhase") == 1);
        for (int i = 0; i < 3; i++) {
            if (!waitUntil(shown, 300)) {
                return false;
            }
            waitFrames(1);
            if (shown.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Starts the game and answers the sound question, the title and the language screen. */
    public static void toMainMenu() throws Exception {
        start();
        check(screen(5), "sound question");
        press(SOFT_LEFT);
        check(waitUntil(() -> num("gameState") == 1 && num("titleReady") == 1, 100), "title");
        press(SOFT_LEFT);
        check(waitUntil(() -> num("gameState") == 20 && num("currentScreen") != 5, 100), "left the title");
        if (num("currentScreen") == 8) {
            check(screen(8), "language");
            press(SOFT_LEFT);
        }
        check(screen(0), "main menu");
    }

    /** From the main menu, starts a game in mode 0 (1 for endless) and plays once the map shows. */
    public static void playFromMenu(int mode) {
        press(SOFT_LEFT);
        check(screen(9), "mode screen");
        if (mode != 0) {
            press(DOWN);
        }
        press(SOFT_LEFT);
        check(screen(11), "map");
        press(SOFT_LEFT);
        check(waitUntil(() -> num("gameState") == 4, 50), "play");
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("did not reach " + what);
        }
    }

    /** Value of a numeric or boolean static field as an int (true is 1). */
    public static int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets GameCanvas's static field; a number is cast to the field's type. */
    public static void set(String name, Object value) {
        try {
            Field f = field(game(), name);
            if (value instanceof Number) {
                Number n = (Number) value;
                Class<?> t = f.getType();
                if (t == byte.class) {
                    value = n.byteValue();
                } else if (t == short.class) {
                    value = n.shortValue();
                } else if (t == int.class) {
                    value = n.intValue();
                } else if (t == long.class) {
                    value = n.longValue();
                }
            }
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls GameCanvas's static method with that name and argument count. It runs on the test
     * thread, so the game should stand in a state that does not touch the same fields.
     */
    @SuppressWarnings("unchecked")
    public static <T> T call(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : game().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Class<?>[] types = m.getParameterTypes();
                    for (int i = 0; i < args.length; i++) {
                        if (types[i] == byte.class && args[i] instanceof Number) {
                            args[i] = ((Number) args[i]).byteValue();
                        }
                    }
                    return (T) m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** GameCanvas as the emulator loaded it from the JAR. */
    private static Class<?> game() throws ClassNotFoundException {
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return Class.forName("GameCanvas", true, loader);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
