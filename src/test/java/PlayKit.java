/* Steps the play tests share: reaching play, or paused play, on a level. */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

abstract class PlayKit {
    static final int L = GameHarness.LEFT, R = GameHarness.RIGHT, U = GameHarness.UP, D = GameHarness.DOWN;
    static final int SOFT = GameHarness.SOFT_LEFT, FIVE = '5';

    static void start() throws Exception {
        GameHarness.toMainMenu();
    }

    static int n(String field) {
        return GameHarness.num(field);
    }

    static void set(String field, Object value) {
        GameHarness.set(field, value);
    }

    static <T> T call(String method, Object... args) {
        return GameHarness.call(method, args);
    }

    static void frames(int k) {
        GameHarness.waitFrames(k);
    }

    static boolean until(BooleanSupplier cond, int frames) {
        return GameHarness.waitUntil(cond, frames);
    }

    static int at(String array, int i) {
        Object v = Array.get(GameHarness.get(array), i);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void put(String array, int i, int v) {
        Object a = GameHarness.get(array);
        Class<?> t = a.getClass().getComponentType();
        Array.set(a, i, t == boolean.class ? (Object) (v != 0) : t == byte.class ? (Object) (byte) v : v);
    }

    static void key(int code, boolean down) {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (down) {
            d.keyPressed(code);
        } else {
            d.keyReleased(code);
        }
    }

    /** One frame more than press: a key let go clears a soft key pressed in the same frame. */
    static void tap(int code) {
        GameHarness.press(code);
        frames(1);
    }

    /** Waits out a screen wipe (keys wait meanwhile) and a soft key still latched. */
    static void settle() {
        assertTrue(until(() -> n("transitionStep") == 0 && n("keySoft") == 0 && n("lastKeySoft") == 0, 60));
        frames(1);
    }

    static void leavePlay() {
        frames(2);
        while (n("showTip") != 0) {
            tap('0');
        }
        if (n("gameState") == 4) {
            if (n("pauseDialog") == 0) {
                tap(SOFT);
            }
            tap(D);
            tap(SOFT);
        }
    }

    static void play(int level) {
        leavePlay();
        if (n("gameState") != 20 || n("currentScreen") != 11) {
            assertTrue(GameHarness.screen(0));
            set("unlockedLevel", 0); // no picker
            GameHarness.press(SOFT);
            assertTrue(GameHarness.screen(9));
            GameHarness.press(SOFT);
        }
        assertTrue("map", GameHarness.screen(11));
        settle();
        set("currentLevel", level);
        tap(SOFT);
        assertTrue("play", until(() -> n("gameState") == 4, 50));
        settle();
    }

    /** Play held by the pause dialog, which leaves play's state to calls from the test. */
    static void pausedOn(int level) {
        if (n("gameState") != 4 || n("pauseDialog") == 0 || n("currentLevel") != level) {
            play(level);
            tap(SOFT);
            assertTrue(until(() -> n("pauseDialog") != 0, 5));
            frames(2);
        }
    }

    static void park(int b, int x, int y) {
        put("ballX", b, x << 16);
        put("ballY", b, y << 16);
        put("ballVelX", b, 0);
        put("ballVelY", b, 0);
    }

    /** playerX holds the player's x. */
    static int px() {
        return n("playerX") >> 16;
    }
}
