/*
 * Steps shared by the End* tests: reach the main menu, start a level, set up the end of a level
 * or a life, hold the game thread still while a test calls the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

abstract class EndSupport {
    static final int SL = GameHarness.SOFT_LEFT, SR = GameHarness.SOFT_RIGHT;
    private static boolean started;

    static int num(String field) { return GameHarness.num(field); }
    static <T> T get(String field) { return GameHarness.get(field); }
    static void set(String field, Object value) { GameHarness.set(field, value); }
    static void press(int key) { GameHarness.press(key); }
    static boolean waitFor(java.util.function.BooleanSupplier c, int frames) { return GameHarness.waitUntil(c, frames); }

    /** Whether menu screen n takes keys: its buttons and its tile transition are done. */
    static boolean at(int n) {
        return num("gameState") == 20 && num("currentScreen") == n && num("stateDelay") == 0
                && (num("menuType") != 1 || num("animPhase") == 1) && num("transitionStep") == 0;
    }

    static boolean screen(int n) {
        for (int i = 0; i < 3; i++) {
            if (!waitFor(() -> at(n), 300)) {
                return false;
            }
            GameHarness.waitFrames(2);
            if (at(n)) {
                return true;
            }
        }
        return false;
    }

    /** Brings the game to the main menu by its own keys, from wherever the last test left it. */
    static void toMenu() throws Exception {
        if (!started) {
            started = true;
            GameHarness.toMainMenu();
            return;
        }
        for (int i = 0; i < 5 && !waitFor(() -> at(0), 40); i++) {
            boolean play = num("gameState") == 4;
            if (play) { // pause, choose the second line (quit), confirm
                press(SR);
                press(GameHarness.DOWN);
            }
            press(play ? SL : SR);
        }
        assertTrue("main menu", screen(0));
    }

    /** From the main menu opens the level picker with levels up to unlocked open. */
    static void openPicker(int unlocked) throws Exception {
        set("unlockedLevel", unlocked);
        press(SL);
        assertTrue("mode screen", screen(9));
        press(SL);
        assertTrue("picker", screen(10));
    }

    /** From the main menu plays a normal game at that level (by the picker once unlocked). */
    static void play(int level) throws Exception {
        int unlocked = Math.max(level, num("unlockedLevel"));
        if (unlocked > 0) {
            openPicker(unlocked);
            for (int i = 0; i < (level > 25 ? 50 - level : level); i++) {
                press(level > 25 ? GameHarness.LEFT : GameHarness.RIGHT);
            }
            assertEquals(level, num("currentLevel"));
        } else {
            press(SL);
            assertTrue("mode screen", screen(9));
        }
        press(SL);
        assertTrue("map", screen(11));
        press('0');
        assertTrue("play", waitFor(() -> num("gameState") == 4, 50));
    }

    /** Puts ball i of that kind at world pixel x, y, alive. */
    static void placeBall(int i, int kind, int x, int y) {
        String[] f = { "ballKind", "ballRadius", "ballX", "ballY", "ballPixelX", "ballPixelY", "ballDone",
            "ballHitTimer", "ballFrozen", "ballBoss", "ballActive" };
        Object[] v = { (byte) kind, GameHarness.<byte[]>get("ballRadii")[kind], x << 16, y << 16, x, y,
            (byte) 0, (byte) 0, false, false, true };
        for (int k = 0; k < f.length; k++) {
            java.lang.reflect.Array.set(get(f[k]), i, v[k]);
        }
    }

    /**
     * Stops time, leaves one smallest ball just above the player, no creature and no tip (a tip
     * would take the shot's key), and shoots.
     */
    static void shootLastBall() {
        still(() -> {
            set("freezeTimer", 100);
            set("spawnTimer", 100);
            set("showTip", false);
            byte[] tips = get("tipStates");
            for (int k = 0; k < tips.length; k += 2) {
                tips[k] = (byte) Math.abs(tips[k]);
            }
            Arrays.fill((boolean[]) get("actorAlive"), false);
            Arrays.fill((boolean[]) get("ballActive"), false);
            placeBall(0, 3, num("playerX") >> 16, (num("playerY") >> 16) - 25);
        });
        GameHarness.waitFrames(1);
        press('5');
    }

    /** The time left, timeLimit - elapsedTime / 10, reaches 0. */
    static void runOutOfTime() {
        set("elapsedTime", num("timeLimit") * 10);
    }

    /** Runs r while the game thread waits to draw its frame, so nothing else moves. */
    static void still(Runnable r) {
        synchronized ((Object) get("instance")) { // paint() is synchronized
            assertTrue(waitFor(() -> num("paintRequested") == 1, 5));
            r.run();
        }
    }

    /** Reads the record back as start-up does, keeping the frame sets. */
    static void reload() {
        still(() -> {
            Object[] kept = { get("images"), get("dataChunks"), get("frameSizeTables") };
            GameHarness.call("loadHighScores");
            set("images", kept[0]);
            set("dataChunks", kept[1]);
            set("frameSizeTables", kept[2]);
        });
    }

    static int[] rows(int y0, int y1) {
        return GameHarness.screen().getRGB(0, y0, 128, y1 - y0, null, 0, 128);
    }

    /** How many pictures rows y0..y1 show over n frames. */
    static int looks(int y0, int y1, int n) {
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < n; i++) {
            GameHarness.waitFrames(1);
            seen.add(Arrays.toString(rows(y0, y1)));
        }
        return seen.size();
    }
}
