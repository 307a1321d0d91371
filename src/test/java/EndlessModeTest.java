/*
 * Issue 7: endless mode, from the mode screen's second item to its one lost life.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EndlessModeTest extends EndSupport {

    /** Whether a ball drops in from above (a wave's big balls have radius 36). */
    private static boolean dropping() {
        for (int i = 0; i < 24; i++) {
            if (GameHarness.<boolean[]>get("ballActive")[i] && GameHarness.<int[]>get("ballY")[i] >> 16 < 36) {
                return true;
            }
        }
        return false;
    }

    /** Shoots one smallest ball with that many hits and small balls left; checks the wave. */
    private static void hit(int combo, int small, boolean wave) {
        int level = num("currentLevel");
        int count = Math.min(4, level / 2 + 1);
        set("ballCount", small);
        set("comboCount2", combo);
        shootLastBall();
        assertEquals(wave ? 12 * count : combo - 1, num("comboCount2"));
        assertEquals(small - 1 + (wave ? 8 * count : 0), num("ballCount"));
        assertEquals(wave ? level + 1 : level, num("currentLevel"));
        assertEquals(wave, dropping());
    }

    @Before
    public void endless() throws Exception {
        toMenu();
        press(SL);
        assertTrue(screen(9));
        press(GameHarness.DOWN);
        press(SL);
        assertTrue("map", screen(11));
        press(SL);
        assertTrue("play", waitFor(() -> num("gameState") == 4, 50));
        assertEquals(1, num("endlessMode"));
        assertEquals(1, num("lives"));
    }

    @Test
    public void wavesDropInFromAboveAndHitsBringTheNext() {
        assertTrue("the first wave drops in", waitFor(EndlessModeTest::dropping, 5));
        assertEquals(1, num("currentLevel"));
        assertEquals(12, num("comboCount2"));
        assertTrue("and arrives", waitFor(() -> !dropping(), 40));
        hit(5, 5, false);
        hit(1, 5, true); // the wave's hits are used up
        hit(20, 1, true); // its small balls are gone
    }

    @Test
    public void losingTheOneLifeEndsWithoutTheTable() {
        int[] table = GameHarness.<int[]>get("highScores").clone();
        set("hasHighScoreSlot", true); // a place from an earlier game
        set("score", table[0] + 1);
        runOutOfTime();
        assertTrue("game over", screen(12));
        assertEquals(0, num("lives"));
        assertArrayEquals(table, get("highScores"));
        press(SR);
        assertTrue("main menu", screen(0));
    }

    @Test
    public void theBossIsChosenOnceAndHitsStopAtZero() {
        still(() -> {
            java.util.Arrays.fill((boolean[]) get("ballActive"), false);
            for (int i = 0; i < 3; i++) {
                placeBall(i, 2, 100 + 100 * i, 200);
            }
            boolean[] boss = get("ballBoss");
            GameHarness.<boolean[]>get("ballFrozen")[1] = true;
            set("bossSpawned", false);
            set("comboCount2", 2);
            set("ballCount", 100);
            GameHarness.call("popBall", 1); // frozen: not the boss
            assertFalse(boss[1]);
            assertEquals(0, num("bossSpawned"));
            GameHarness.call("popBall", 0);
            assertTrue(boss[0]);
            GameHarness.call("popBall", 2); // one is chosen already
            GameHarness.call("popBall", 0); // the boss is hit
            assertEquals(1, num("bossSpawned"));
            assertEquals(40, num("freezeTimer"));
            assertEquals(0, num("comboCount2"));
            for (boolean b : boss) {
                assertFalse(b);
            }
        });
    }
}
