/* Issue 5: breakable tiles, creatures, pickups and their powers, tips. */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test either plays a level by keys through play, or holds play with pausedOn and calls the
 * game's methods by name; fields are read and written through n, set, at and put.
 */
public class LevelContentsTest extends PlayKit {
    /**
     * Indexed by pickup type: the field each type's power raises. Types 0 to 2 all raise weapon,
     * to 1, 2 and 3 in the pickup test.
     */
    static final String[] POWER = { "weapon", "weapon", "weapon", "shield", "chainStage",
        "freezeTimer", "slowTimer", "lives", "bonusPopupTicks" };

    @BeforeClass
    public static void begin() throws Exception {
        start();
    }

    /** 0 turns the tips on, 1 off, as the options' Tips row does. */
    static void tips(int v) {
        // Only the 13 even entries 0..24 are written; the odd bytes of tipStates keep their
        // values.
        for (int i = 0; i < 26; i += 2) {
            put("tipStates", i, v);
        }
    }

    /**
     * Fills pickup slot 0 with x in pixels and y shifted to 16.16. pickupActive is set last
     * because the game thread runs meanwhile, so the slot turns active only once it is filled.
     */
    static void drop(int type, int x, int y) {
        put("pickupX", 0, x);
        put("pickupY", 0, y << 16);
        put("pickupType", 0, type);
        put("pickupTimer", 0, 100);
        put("pickupActive", 0, 1);
    }

    /**
     * Sums the low five bits of four cells from (col,row), stepping dc columns and dr rows in a
     * 29-wide grid. 0 means all four are empty, and tiles 1..4 give 10.
     */
    static int cells(int col, int row, int dc, int dr) {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += at("cellGrid", (row + i * dr) * 29 + col + i * dc) & 31;
        }
        return sum;
    }

    /**
     * Counts the 20 effect records, 4 ints apart, whose first int is nonzero.
     */
    static int effects() {
        int k = 0;
        for (int i = 0; i < 80; i += 4) {
            k += at("breakEffects", i) != 0 ? 1 : 0;
        }
        return k;
    }

    @Test
    public void shotBreaksATileClusterWhosePickupGivesTheDoubleShot() {
        tips(0);
        play(1); // breakable row 8: columns 5..8 (pickup bits 1) and 20..23
        set("freezeTimer", 127);
        key(L, true);
        assertTrue(until(() -> px() < 150, 20));
        key(L, false);
        frames(2);
        // Column 5 spans x 26..29, so x 27 lies on the breakable tile. x 55 falls in column 12,
        // outside both clusters, and gives the background colour.
        int bg = GameHarness.pixel(55, 47); // row 8 is y 45..49 on screen, column c x 6+4c..
        assertTrue(GameHarness.pixel(27, 47) != bg);
        tap(FIVE);
        // All four tiles joined to the one hit must go, not just that one.
        assertTrue("broken", until(() -> cells(5, 8, 1, 0) == 0, 30));
        // The cluster at columns 20..23 on the same row is separate and keeps its sum.
        assertEquals("other cluster", 10, cells(20, 8, 1, 0));
        assertTrue(until(() -> effects() == 0, 10));
        // One more frame, so the screen is drawn again after the last effect ends.
        frames(1);
        assertEquals(bg, GameHarness.pixel(27, 47));
        assertTrue(until(() -> n("weapon") == 1, 60));
        // Collecting the pickup opens a tip, which holds play until a key closes it.
        while (n("showTip") != 0) {
            tap('0');
        }
        set("freezeTimer", 127);
        tap(FIVE);
        tap(FIVE);
        // Both shot slots are in use at once, as the weapon 1 power allows.
        assertEquals("two shots", 2, at("shotUsed", 0) + at("shotUsed", 1));
    }

    /** Its last part fails until tickPlay clears actionCode as a tip opens: a held key closes it. */
    @Test
    public void tipShowsOnceAndWaitsForAKeyPressed() {
        tips(0);
        play(0);
        set("freezeTimer", 127);
        drop(3, px(), 300);
        assertTrue("shield", until(() -> n("shield") != 0 && n("showTip") != 0, 30));
        assertEquals(6, n("tipIndex"));
        int t = n("elapsedTime");
        frames(4);
        // The clock stands still while the tip is open.
        assertEquals("waits", t, n("elapsedTime"));
        assertEquals("panel", 0x404040, GameHarness.pixel(2, 34));
        tap('0');
        assertEquals(0, n("showTip"));
        // Walking left meets the pickups dropped below.
        key(L, true);
        drop(3, px() - 40, 440);
        int score = n("score");
        assertTrue(until(() -> n("score") > score, 20));
        // The shield tip was claimed the first time, so a second shield opens none.
        assertEquals("once", 0, n("showTip"));
        drop(1, px() - 50, 440);
        assertTrue(until(() -> n("showTip") != 0, 20));
        frames(3);
        key(L, false);
        assertEquals("tip stays", 1, n("showTip"));
    }

    @Test
    public void creatureAppearsAndIsShot() {
        tips(0);
        play(3); // a creature from x 560, y 40 going left; a ledge over the player
        // Ball 0 is parked at x 480, y 300 with no speed.
        park(0, 480, 300);
        assertTrue("spawned", until(() -> at("actorAlive", 0) != 0, 400));
        assertTrue(until(() -> n("showTip") != 0, 2));
        // The creature's tip opens within 2 frames of its arrival.
        assertEquals(20, n("tipIndex"));
        tap('0');
        key(R, true);
        assertTrue(until(() -> px() > 380, 20));
        key(R, false);
        int x = px() - 330; // back a row lower after the left wall: the hook shot waits for it
        // Waits for the creature heading in moveDir 2 to pass x, which lies 330 left of the
        // player.
        assertTrue(until(() -> at("moveDir", 0) == 2 && at("actorX", 0) > x, 200));
        set("weapon", 2);
        int score = n("score");
        GameHarness.press(FIVE);
        assertTrue("hit", until(() -> n("score") > score, 70));
        // The hit is worth exactly 515. A creature with 2 hits keeps 1 and turns to phase 1, the
        // recovery seen in creatureRecoversFromAHitAndDiesFromTheLast.
        assertArrayEquals(new int[] { score + 515, 1, 1 }, new int[] { n("score"), at("hitsLeft", 0), at("actorPhase", 0) });
    }

    @Test
    public void eachPickupGivesAPowerThatRefusesItsTypeAndWithTipsOffNoTipIsClaimed() {
        tips(1);
        pausedOn(0);
        int[] frame = { 0, 1, 2, 3, 6, 8, 9, 10, 15 }; // drawPickups' arithmetic, frames 0..19
        int[] on = { 1, 2, 3, 1, 1, 70, 70, n("lives") + 1, 8 };
        for (int t = 0; t < 9; t++) {
            // Lives starts at its current value, so the pickup must add one; every other power
            // starts at 0.
            int was = t == 7 ? on[7] - 1 : 0;
            set(POWER[t], was);
            // Only type t gets weight. Index 8 is never weighted, so type 8 has all weights 0.
            for (int i = 0; i < 8; i++) {
                put("pickupWeights", i, i == t ? 100 : 0);
            }
            put("pickupActive", 0, 0);
            // Spawned at the player's x and at y 440, so updatePickups collects it at once.
            call("spawnPickup", (byte) t, px(), 440);
            assertEquals("frame of " + t, frame[t], at("pickupFrame", 0));
            // 127 as a byte means no pickup. Types 7 and 8 give it even though type 7 holds all
            // the weight.
            assertEquals(t < 7 ? t : 127, (byte) call("choosePickup"));
            call("updatePickups");
            assertEquals("power of " + t, on[t], n(POWER[t]));
            assertEquals("refused while on", 127, (byte) call("choosePickup"));
            set(POWER[t], was);
        }
        // tips(1) marked every tip claimed, so none is left to claim.
        assertFalse((Boolean) call("claimTip"));
        // An entry of -1 counts as unclaimed. Claiming it sets the entry to 1 and makes its index
        // the current tip.
        put("tipStates", 10, -1);
        assertTrue((Boolean) call("claimTip"));
        assertEquals(10, n("tipIndex"));
        assertEquals(1, at("tipStates", 10));
    }

    @Test
    public void breakFollowsOnlyJoinedTiles() {
        pausedOn(0);
        int[] column = { 5 | 4 << 5, 6, 7, 8 }; // column 3 rows 2..5, pickup bits 4 on top
        for (int r = 0; r < 4; r++) {
            put("cellGrid", (2 + r) * 29 + 3, column[r]);
            put("cellGrid", 3 * 29 + 4 + r, 1 + r); // beside it: row 3, columns 4..7
        }
        set("pickupBits", 0);
        // The arguments are column, then row: (3,4) lies inside the column.
        call("popCluster", 3, 4);
        assertEquals(0, cells(3, 2, 0, 1));
        // Row 3's tiles touch column 3 at (4,3) yet stay, so touching alone does not join tiles.
        assertEquals("the row beside", 10, cells(4, 3, 1, 0));
        // The top tile's pickup bits, 4, are gathered.
        assertEquals("pickup bits", 4, n("pickupBits"));
        // One effect per broken tile.
        assertEquals(4, effects());
        call("popCluster", 7, 3);
        assertEquals(0, cells(4, 3, 1, 0));
    }

    @Test
    public void creatureRecoversFromAHitAndDiesFromTheLast() {
        pausedOn(3);
        String[] f = { "actorAlive", "actorType", "hitsLeft", "hittable", "actorX", "actorY" };
        int[] v = { 1, 0, 2, 1, 400, 200 };
        for (int i = 0; i < f.length; i++) {
            put(f[i], 0, v[i]);
        }
        call("setActorState", 0, (byte) 0);
        call("onActorHit", 0);
        call("onActorHit", 0);
        // The second hit lands during the recovery and is ignored.
        assertArrayEquals("one hit while recovering", new int[] { 1, 1, 14 },
                new int[] { at("hitsLeft", 0), at("actorPhase", 0), at("recoverTimer", 0) });
        put("recoverTimer", 0, 0); // the recovery's last frame
        call("updateActors");
        assertEquals("recovered", 0, at("actorPhase", 0));
        call("onActorHit", 0);
        assertEquals(2, at("actorPhase", 0));
        set("frameCounter", 1); // a frame with no animation step
        // With frameCounter at 1, this update makes no animation step.
        call("updateActors");
        int steps = 0;
        // Each pass sets frameCounter to 0, so every update is an animation step; the loop stops
        // after at most 9 passes.
        for (; steps < 9 && at("actorAlive", 0) != 0; steps++) {
            set("frameCounter", 0);
            call("updateActors");
        }
        assertEquals("gone after the four death frames", 4, steps);
    }
}
