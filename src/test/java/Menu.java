/* Shared by the Menu tests: one game per class, short steps, a paused game thread. */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

class Menu {
    static final int L = -6, R = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    // the menu screen shown takes keys
    @Before
    public void settle() {
        if (n("gameState") == 20) {
            GameHarness.screen(n("currentScreen"));
        }
    }

    static int n(String field) {
        return GameHarness.num(field);
    }

    static <T> T get(String field) {
        return GameHarness.get(field);
    }

    static void set(String field, Object value) {
        GameHarness.set(field, value);
    }

    static String[][] items() {
        return get("menuItems");
    }

    static void press(int key) {
        GameHarness.press(key);
    }

    static void keys(String digits) {
        digits.chars().forEach(GameHarness::press);
    }

    static void down(int times) {
        for (int i = 0; i < times; i++) {
            press(DOWN);
        }
    }

    static void go(int key, int screen) {
        press(key);
        assertTrue("screen " + screen, GameHarness.screen(screen));
    }

    static boolean until(BooleanSupplier cond) {
        return GameHarness.waitUntil(cond, 100);
    }

    // a public canvas method taking an int or nothing
    static void canvas(String method, Object... args) {
        Object canvas = get("instance");
        try {
            canvas.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] { int.class })
                .invoke(canvas, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // runs r while the game thread waits for a paint, which waits for r
    static void paused(Runnable r) {
        synchronized ((Object) get("instance")) {
            while (n("paintRequested") == 0) {
                Thread.yield();
            }
            r.run();
        }
    }

    // changes fields, reads the record back, keeps loaded sprite sets
    static void reload(Runnable change) {
        paused(() -> {
            Object[] sets = { get("images"), get("dataChunks"), get("frameSizeTables") };
            change.run();
            GameHarness.call("loadHighScores");
            set("images", sets[0]);
            set("dataChunks", sets[1]);
            set("frameSizeTables", sets[2]);
        });
    }

    static int keyPixels(int side) {
        return java.util.Arrays.hashCode(GameHarness.screen().getRGB(side * 72, 144, 56, 16, null, 0, 56));
    }

    // presses soft key side (0 left, 1 right): a frame shows it pressed before the screen goes
    static void softKeyFeedback(int side, int pressed) {
        int screen = n("currentScreen"), before = keyPixels(side), frame = GameHarness.frames();
        boolean shown = false;
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(side == 0 ? L : R);
        for (long end = System.currentTimeMillis() + 9000; System.currentTimeMillis() < end
                && n("gameState") == 20 && n("currentScreen") == screen; Thread.yield()) {
            if (GameHarness.frames() != frame) {
                frame = GameHarness.frames();
                shown |= n(side == 0 ? "leftSoftFrame" : "rightSoftFrame") == pressed && keyPixels(side) != before;
            }
        }
        d.keyReleased(side == 0 ? L : R);
        assertTrue("pressed soft key drawn before the screen changed", shown);
    }
}
