/*
 * Issue 6 rules: where a score goes in the table, how the name entry wraps, what the record
 * keeps (the picker's are in EndLevelPickerTest).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EndRulesTest extends EndSupport {
    /**
     * The table is in descending order, so each score in the test below falls between two entries
     * or below all of them.
     */
    private static final int[] TABLE = { 500, 400, 300, 200, 100 };

    private static byte[] name(int i) {
        return ("NAME" + i).getBytes();
    }

    private static byte[][] names() {
        // This is the game's own array, so assigning to names()[i] replaces that name in the game.
        return get("highScoreNames");
    }

    /** Sets the table to TABLE and ends the game with that score. */
    private static void gameOver(int score) {
        // The game thread is held still so it cannot draw or move while the table is rewritten.
        still(() -> {
            for (int i = 0; i < 5; i++) {
                GameHarness.<int[]>get("highScores")[i] = TABLE[i];
                names()[i] = name(i);
            }
            set("highScoreIndex", -1);
            set("hasHighScoreSlot", false);
            set("score", score);
            GameHarness.call("gameOver");
        });
    }

    @Before
    public void inPlay() throws Exception {
        toMenu();
        play(0);
    }

    @Test
    public void aScoreTakesItsPlaceAndMovesTheLowerOnesDown() {
        int[] scores = { 600, 450, 350, 250, 150, 100, 50 }; // places 0 to 4, none, none
        for (int k = 0; k < scores.length; k++) {
            gameOver(scores[k]);
            // old counts how many TABLE entries have been seen so far. For k = 2, places 0 and 1
            // hold 500 and 400, place 2 holds 350, places 3 and 4 hold 300 and 200, and 100 falls
            // off.
            for (int i = 0, old = 0; i < 5; i++) {
                int s = GameHarness.<int[]>get("highScores")[i];
                if (i == k) {
                    assertEquals(scores[k], s);
                    assertArrayEquals(get("nameBuffer"), names()[i]);
                } else {
                    assertEquals("score " + scores[k] + " place " + i, TABLE[old], s);
                    assertArrayEquals(name(old++), names()[i]);
                }
            }
            assertEquals(k < 5 ? k : -1, num("highScoreIndex"));
            assertEquals(k < 5 ? 1 : 0, num("hasHighScoreSlot"));
            // Name entry (screen 13) comes only with a place in the table; without one the game
            // goes straight to screen 12.
            assertEquals(k < 5 ? 13 : 12, num("currentScreen"));
        }
    }

    @Test
    public void nameEntryWrapsLettersAndTheCursor() {
        gameOver(1000);
        assertTrue(screen(13));
        byte[] name = get("nameBuffer");
        // Starting from known letters shows the wrap: UP from 'A' gives '-', then 'Z', then 'Y'.
        name[0] = 'A';
        name[4] = 'Z';
        // This copy is compared after leaving, to show the stored name did not change.
        byte[] entered = names()[0].clone();
        for (int c : new int[] { '-', 'Z', 'Y' }) {
            press(GameHarness.UP);
            assertEquals(c, name[0]);
        }
        press(GameHarness.LEFT); // from the first letter to the last
        for (int c : new int[] { '-', 'A' }) {
            press(GameHarness.DOWN);
            assertEquals(c, name[4]);
        }
        press(GameHarness.RIGHT); // and back to the first
        press(GameHarness.UP);
        assertEquals('X', name[0]);
        press(SR); // leaves without storing
        assertTrue(screen(12));
        assertArrayEquals(entered, names()[0]);
    }

    @Test
    public void theRecordKeepsANewPlaceAndTheUnlockedLevel() throws Exception {
        // A score of 450 takes place 1.
        gameOver(450);
        byte[] name = names()[1].clone();
        still(() -> {
            set("unlockedLevel", 7);
            GameHarness.call("saveHighScores");
            set("unlockedLevel", 0);
            // The values in memory are spoiled after saving, so the checks below must be met by
            // the record that was read back.
            GameHarness.<int[]>get("highScores")[1] = 0;
            names()[1] = name(9);
        });
        reload();
        assertArrayEquals(new int[] { 500, 450, 400, 300, 200 }, get("highScores"));
        assertArrayEquals(name, names()[1]);
        assertArrayEquals(name(1), names()[2]);
        assertEquals(7, num("unlockedLevel"));
    }
}
