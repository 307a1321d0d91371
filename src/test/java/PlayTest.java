/* Issue 4: a level played by keys, then the rules of play called while paused. */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first test plays by keys; the later ones mostly hold play with pausedOn and call the rules
 * of play directly.
 */
public class PlayTest extends PlayKit {
    @BeforeClass
    public static void begin() throws Exception {
        start();
    }

    /** Balls held by the stop clock, no pickups. */
    static void calm(int level) {
        play(level);
        set("freezeTimer", 127);
        for (int i = 0; i < 8; i++) {
            put("pickupWeights", i, 0);
        }
    }

    static int tip() {
        // The first y of shot 0, which shotRisesAndStopsAtTheCeiling watches fall as the shot
        // rises.
        return ((int[][]) GameHarness.get("shotY"))[0][0];
    }

    @Test
    public void startLoadsThenMapThenAKeyPlays() {
        // On the map screen, play is entered first so that leavePlay returns to the main menu and
        // the loading is seen again from there.
        if (n("gameState") == 20 && n("currentScreen") == 11) {
            play(0);
        }
        leavePlay();
        assertTrue(GameHarness.screen(0));
        set("unlockedLevel", 0);
        GameHarness.press(SOFT);
        assertTrue(GameHarness.screen(9));
        GameHarness.press(SOFT);
        // State 2 is loading. It shows on the map screen 11 and finishes with loadProgress at
        // loadTotal.
        assertTrue(until(() -> n("gameState") == 2, 100));
        assertTrue(GameHarness.screen(11));
        assertEquals(n("loadTotal"), n("loadProgress"));
        settle();
        // Any key, here '0', starts play.
        tap('0');
        assertTrue(until(() -> n("gameState") == 4, 10));
        // Mode 8 is standing, at the start x 261, with ball 0 of kind 2.
        assertEquals(8, n("gameMode"));
        assertEquals(261, px());
        assertEquals(2, at("ballKind", 0));
    }

    @Test
    public void walksThenClimbsTheLadderUpAndDown() {
        calm(2); // platform in row 13 (top y 286), ladder in columns 4..6
        GameHarness.hold(R, 2);
        assertEquals(2, n("lastDirection"));
        assertTrue(px() > 261);
        key(L, true);
        frames(3);
        // Holding L turns the mode to walking, 7, and lastDirection from 2, right, to 1.
        assertEquals(7, n("gameMode"));
        assertEquals(1, n("lastDirection"));
        assertTrue(until(() -> px() < 115, 30));
        key(L, false);
        // Letting go stands the player again, in mode 8.
        assertTrue(until(() -> n("gameMode") == 8, 3));
        key(U, true);
        assertTrue(until(() -> n("gameMode") == 5, 3));
        // Climbing up is mode 5 and ends standing at y 253, the same y updateCollision settles on
        // over the platform.
        assertTrue("up", until(() -> n("gameMode") == 8 && n("playerY") >> 16 == 253, 40));
        key(U, false);
        frames(2);
        key(D, true);
        assertTrue(until(() -> n("gameMode") == 6, 3));
        // Climbing down is mode 6 and ends on the floor, at y 440 or more.
        assertTrue("down", until(() -> n("gameMode") == 8 && n("playerY") >> 16 >= 440, 40));
        key(D, false);
        frames(2);
    }

    @Test
    public void shotRisesAndStopsAtTheCeiling() {
        calm(0);
        // Ball 0 is parked away from the shot, so nothing is hit and the score stays.
        park(0, 60, 100);
        int score = n("score");
        GameHarness.press(FIVE);
        int y = tip();
        assertTrue("rises", until(() -> tip() < y, 3));
        assertTrue(until(() -> at("shotUsed", 0) == 0, 40));
        // The shot stops at the ceiling without going below y 0.
        assertTrue(tip() >= 0);
        assertEquals(score, n("score"));
    }

    static void shoot(int b) {
        set("freezeTimer", 127);
        // Parked over the player at y 150, so the shot hits it within 30 frames.
        park(b, px(), 150);
        int score = n("score");
        GameHarness.press(FIVE);
        assertTrue("hit", until(() -> n("score") > score, 30));
    }

    @Test
    public void shotsSplitBallsDownToTheSmallestPopThemAndClearTheLevel() {
        calm(0);
        shoot(0);
        // Splitting a kind-2 ball gives 200 and two kind-3 balls.
        assertEquals(200, n("score"));
        assertEquals(3, at("ballKind", 0));
        assertEquals(3, at("ballKind", 1));
        shoot(1);
        // A kind-3 ball gives 250 and pops without splitting.
        assertEquals(450, n("score"));
        assertTrue(until(() -> at("ballActive", 1) == 0, 10));
        assertEquals(8, n("gameMode"));
        shoot(0);
        assertTrue(until(() -> n("gameMode") == 11, 10));
        assertTrue(GameHarness.screen(11));
        assertEquals(1, n("currentLevel"));
        // The three hits gave 200 + 250 + 250 = 700, so anything more is the time bonus.
        assertTrue("time bonus", n("score") > 700);
    }

    @Test
    public void pauseHoldsPlayResumesAndItsOtherChoiceQuits() {
        play(0);
        tap(SOFT);
        // The soft key opens the pause dialog, and neither the clock nor ball 0 moves during it.
        assertTrue(n("pauseDialog") != 0);
        int t = n("elapsedTime");
        int y = at("ballY", 0);
        frames(8);
        assertEquals(t, n("elapsedTime"));
        assertEquals(y, at("ballY", 0));
        tap(SOFT);
        assertEquals(0, n("pauseDialog"));
        assertTrue(until(() -> n("elapsedTime") > t + 2 && at("ballY", 0) != y, 10));
        tap(SOFT);
        // DOWN moves to the second choice, 1, and the soft key then quits to the main menu after a
        // delay of 1 to 20.
        tap(D);
        assertEquals(1, n("pauseChoice"));
        tap(SOFT);
        assertTrue(until(() -> n("gameState") == 0, 10));
        assertTrue(n("stateDelay") > 0 && n("stateDelay") <= 20);
        assertTrue(GameHarness.screen(0));
    }

    /** Fails until startLevel clears the held keys: one let go while dying walks on by itself. */
    @Test
    public void lostLifeRestartsTheLevelWithThePlayerStanding() {
        play(0);
        key(L, true);
        frames(2);
        // A ball parked on the floor 12 pixels left of the walking player hits it; mode 10 is the
        // hit.
        park(0, px() - 12, 440);
        assertTrue("hit", until(() -> n("gameMode") == 10, 5));
        key(L, false);
        assertTrue(until(() -> n("lives") == 2, 150));
        frames(4);
        // The level restarts: the balls are back near the top and the player stands at x 261.
        assertTrue("balls start over", at("ballY", 0) >> 16 < 100);
        assertEquals("stands", 8, n("gameMode"));
        assertEquals(261, px());
    }

    /** Only these balls: kind, x, y (pixels), vx, vy (16.16) each. */
    static void balls(int... v) {
        for (int i = 0; i < 24; i++) {
            // Slots whose index times 5 is below v.length hold the given balls; the other slots,
            // up to 24, go inactive.
            put("ballActive", i, i * 5 < v.length ? 1 : 0);
        }
        for (int k = 0; k < v.length; k += 5) {
            int b = k / 5;
            put("ballDone", b, 0);
            put("ballFrozen", b, 0);
            put("ballKind", b, v[k]);
            // The radius comes from ballRadii by kind, and the pixel copies of the position are
            // set too.
            put("ballRadius", b, at("ballRadii", v[k]));
            park(b, v[k + 1], v[k + 2]);
            put("ballPixelX", b, v[k + 1]);
            put("ballPixelY", b, v[k + 2]);
            put("ballVelX", b, v[k + 3]);
            put("ballVelY", b, v[k + 4]);
        }
    }

    static int x(int b) {
        return at("ballX", b) >> 16;
    }

    static int y(int b) {
        return at("ballY", b) >> 16;
    }

    @Test
    public void ballsBounceOffFloorCeilingAndWalls() {
        pausedOn(0);
        int v = 300000; // radius of kind 2: 18
        // Four kind-2 balls: one falling at the floor, one rising at the ceiling at twice v, one
        // moving left at x 19 and one moving right at x 503.
        balls(2, 261, 465, 0, v, 2, 261, 20, 0, -2 * v, 2, 19, 200, -v, 0, 2, 503, 200, v, 0);
        call("updatePhysics");
        assertEquals(466, y(0));
        // The bounce speed does not depend on the incoming 300000; it is 862500 * 4 / 7 = 492857,
        // upward.
        assertEquals(-(862500 * 4 / 7), at("ballVelY", 0));
        // Clamped to y 18, one radius below the ceiling, and sent downward.
        assertEquals(18, y(1));
        assertTrue(at("ballVelY", 1) > 0);
        // Each wall ball ends with its speed reversed, the left one at x 18, its radius.
        assertArrayEquals(new int[] { 18, v, 504, -v }, new int[] { x(2), at("ballVelX", 2), x(3), at("ballVelX", 3) });
    }

    /** Fails until bounceBall bounces on the axis of the larger gap and drawCell's ladder bodies
     * keep the near-a-tile mark. */
    @Test
    public void ballRisingUnderThePlatformBouncesBack() {
        pausedOn(2); // platform row 13 (bottom y 307), columns 2..10; ladder top in 4..6
        // Ball 0 rises under the platform at x 153 and ball 1 under the ladder top at x 99, both
        // from y 340.
        balls(2, 153, 340, 0, -600000, 2, 99, 340, 0, -600000);
        int[] top = { 999, 999 };
        for (int i = 0; i < 6; i++) {
            call("updatePhysics");
            for (int b = 0; b < 2; b++) {
                // y - 18 is the ball's top edge; the least value over six steps is kept.
                top[b] = Math.min(top[b], y(b) - 18);
            }
        }
        // 308 is one below the platform's bottom y 307, so neither ball enters row 13.
        assertEquals("under the platform", 308, top[0]);
        assertEquals("under the ladder top", 308, top[1]);
    }

    @Test
    public void hitBallSplitsDownToTheSmallestAndSpecialKindsAct() {
        pausedOn(0);
        // With no pickup weights, pops drop nothing.
        for (int i = 0; i < 8; i++) {
            put("pickupWeights", i, 0);
        }
        balls(0, 200, 200, 0, 0);
        call("popBall", 0);
        // A kind-0 ball splits into two kind-1 balls 27 pixels either side of x 200, moving apart
        // and upward.
        assertArrayEquals(new int[] { 1, 1, 173, 227 }, new int[] { at("ballKind", 0), at("ballKind", 1), x(0), x(1) });
        assertTrue(at("ballVelX", 0) < 0 && at("ballVelX", 1) > 0);
        assertTrue(at("ballVelY", 0) < 0 && at("ballVelY", 1) < 0);
        balls(3, 200, 200, 0, 0);
        call("popBall", 0);
        assertEquals("pops", 1, at("ballDone", 0));
        assertEquals("no twin", 0, at("ballActive", 1));
        balls(4, 200, 200, 0, 0);
        set("freezeTimer", 0);
        call("popBall", 0);
        // Popping kind 4 sets freezeTimer to 70; below, kind 5 raises chainStage to 1 and freezes
        // the other ball.
        assertEquals(70, n("freezeTimer"));
        set("freezeTimer", 0);
        balls(5, 200, 200, 0, 0, 1, 300, 200, 0, 0);
        call("popBall", 0);
        assertEquals(1, n("chainStage"));
        assertEquals(1, at("ballFrozen", 1));
        set("chainStage", 0);
    }

    static boolean ov(int x, int y) {
        // Tests ball 0 against an 18 by 18 box at x, y.
        return call("overlapsBall", 0, x, y, 18, 18);
    }

    static int rect(int x, int y) {
        return (byte) call("rectOverlap", x, y, 10, 10);
    }

    static void player(int x, int y) {
        set("playerX", x << 16);
        set("playerY", y << 16);
    }

    @Test
    public void touchingEdgesDoNotOverlap() {
        pausedOn(0);
        balls(2, 100, 100, 0, 0); // box 91..108 both ways
        // The ball's box is 91..108. A box at 73 ends at 90, and one at 109 starts after 108, so
        // neither overlaps.
        assertFalse(ov(73, 91) || ov(109, 91) || ov(91, 73));
        // At 74 the box reaches 91, and sharing that one pixel column is enough to overlap.
        assertTrue(ov(74, 91) && ov(108, 108));
        put("ballDone", 0, 1);
        assertFalse("popped", ov(100, 100));
        player(261, 451); // box x 239..283, y 425..477
        assertArrayEquals(new int[] { 2, 3, 2, 3, 1, 1 },
                new int[] { rect(284, 425), rect(283, 425), rect(229, 425), rect(230, 416), rect(250, 415), rect(250, 478) });
    }

    @Test
    public void playerLandsOnTilesFallsInTheAirAndStopsAtWalls() {
        pausedOn(2);
        player(153, 260); // over the platform
        call("updateCollision");
        assertEquals("on the platform", 253, n("playerY") >> 16);
        // footing is 0 on the platform and 2 in the air.
        assertEquals(0, n("footing"));
        player(261, 300);
        call("updateCollision");
        assertEquals("falls", 2, n("footing"));
        player(261, 455);
        call("updateCollision");
        assertEquals("on the floor", 451, n("playerY") >> 16);
        int cell = at("cellGrid", 19 * 29 + 28);
        // Index 19*29+28 is one before row 20's first cell; x staying 9 shows that column 0 does
        // not take this cell as its left neighbour.
        put("cellGrid", 19 * 29 + 28, 1); // a tile at the right edge, two rows up
        player(9, 451);
        call("updateCollision");
        put("cellGrid", 19 * 29 + 28, cell);
        assertEquals("column 0 has no left neighbour", 9, px());
        for (int[] w : new int[][] { { 10, 34 }, { 515, 488 }, { 261, 261 } }) {
            player(w[0], 451);
            // clampToBounds moves x 10 to 34 and 515 to 488, leaves 261, and returns true only
            // when it moved the player.
            assertEquals(w[0] != w[1], call("clampToBounds"));
            assertEquals(w[1], px());
        }
    }

    @Test
    public void laterLevelsRecordIsReadAndBallBitsDecode() {
        pausedOn(0);
        set("currentLevel", 9);
        call("readLevel");
        assertArrayEquals(new int[] { 76, 1, 14, 20, 1 },
                new int[] { n("timeLimit"), n("bonusEnabled"), n("startColumn"), n("startRow"), n("actorCount") });
        assertArrayEquals(new byte[] { (byte) 133, 60, 5 }, (byte[]) GameHarness.get("ballSpawnData"));
        assertArrayEquals(new int[] { 560, 40, 6, 1 }, Arrays.copyOf((int[]) GameHarness.get("actorSpawnTable"), 4));
        assertArrayEquals(new byte[] { 0, 0, 13, 13, 0, 13, 0, 0 }, (byte[]) GameHarness.get("pickupWeights"));
        // x: bit 5 +256, bit 6 +512, bit 7 -1024; y: bit 3 +256, bit 4 -1024; bit 2 left; kind bits 0-1
        set("ballSpawnData", new byte[] { 10, 20, 0x21, 5, 30, 0x4E, (byte) 250, 10, (byte) 0xF3 });
        set("ballCount", 3);
        call("loadBalls");
        // Traced: 0x21 has bits 5 and 0, so x is 10+256 = 266, moving right, kind 1. 0x4E has bits
        // 6, 3, 2 and 1, so x 517, y 286, moving left, kind 2. 0xF3 has bits 7, 6, 5, 4, 1 and 0,
        // so x is 250+256+512-1024 = -6, y is 10-1024 = -1014, moving right, kind 3.
        int[][] want = { { 266, 20, 1, 1 }, { 517, 286, -1, 2 }, { -6, -1014, 1, 3 } };
        for (int b = 0; b < 3; b++) {
            assertArrayEquals(want[b], new int[] { x(b), y(b), Integer.signum(at("ballVelX", b)), at("ballKind", b) });
        }
        // ballCount 3 leaves slot 3 inactive.
        assertEquals(0, at("ballActive", 3));
    }
}
