/*
 * Issue 6 in play: the end of a level, of a life and of a game, the name entry and the table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/**
 * Every test starts at the main menu, reached by toMenu from whatever state the previous test left
 * the game in.
 */
public class EndOfLevelTest extends EndSupport {

    @Before
    public void mainMenu() throws Exception {
        toMenu();
    }

    @Test
    public void clearedLevelShowsItsBonusOnTheMapAndAKeyPlaysTheNext() throws Exception {
        play(0);
        // Clearing level 0 opens level 1, so after the clear unlockedLevel should be the larger of
        // its old value and 1.
        int unlocked = Math.max(num("unlockedLevel"), 1);
        shootLastBall();
        assertTrue("level cleared", waitFor(() -> num("gameMode") == 11, 60));
        int score = num("score");
        // Time left is taken as soon as the level ends, before the bonus is added. For example,
        // timeLimit 100 and elapsedTime 455 give 100 - 45 = 55, so the bonus is 550.
        int timeLeft = num("timeLimit") - num("elapsedTime") / 10;
        assertTrue("map", screen(11));
        // The bonus is ten points per unit of time left, and score already includes it by the time
        // the map shows.
        assertEquals(timeLeft * 10, num("bonusBase"));
        assertEquals(10, num("bonusMultiplier"));
        assertEquals(score + timeLeft * 10, num("score"));
        assertEquals(1, num("currentLevel"));
        assertEquals(unlocked, num("unlockedLevel"));
        // Over 4 frames the rows below the map show a single picture, so the bonus line does not
        // blink.
        assertEquals("steady below the map", 1, looks(96, 144, 4));
        int[] line = rows(96, 144);
        set("bonusMultiplier", 1000); // glyphs differ by width only
        GameHarness.waitFrames(3);
        // A different multiplier must change the drawn rows, which shows the line is drawn from
        // these fields on each frame.
        assertFalse("bonus line drawn", Arrays.equals(line, rows(96, 144)));
        set("unlockedLevel", 0);
        // Clearing unlockedLevel in memory and reading the record back shows that the clear wrote
        // the unlocked level to the record.
        reload();
        assertEquals("saved", unlocked, num("unlockedLevel"));
        // A keypad digit, and not only a soft key, starts the next level.
        press('7');
        assertTrue("next level plays", waitFor(() -> num("gameState") == 4, 50));
    }

    @Test
    public void aDirectionHeldAsTheLevelEndsDoesNotSkipTheMap() throws Exception {
        play(0);
        shootLastBall();
        assertTrue(waitFor(() -> num("gameMode") == 11, 60));
        GameHarness.hold(GameHarness.LEFT, 40); // still held when the map comes
        // State 20 with screen 11 means the map is still waiting for a key press.
        assertEquals("the map waits for a key", 20, num("gameState"));
        assertEquals(11, num("currentScreen"));
    }

    @Test
    public void lostLivesRestartTheLevelThenGameOverOffersContinue() throws Exception {
        play(2);
        int before = num("elapsedTime");
        GameHarness.waitFrames(10);
        // At least 8 of 10 frames are required, which leaves room for frame timing.
        assertTrue("the clock runs", num("elapsedTime") >= before + 8);
        runOutOfTime();
        assertTrue("time up", waitFor(() -> num("gameMode") == 12, 5));
        assertTrue("life lost", waitFor(() -> num("lives") == 2 && num("gameMode") == 8, 60));
        assertEquals("the same level", 2, num("currentLevel"));
        assertTrue("clock restarted", num("elapsedTime") < 10);
        // Player coordinates are 16.16 fixed point, so >> 16 gives the pixel position that
        // placeBall expects.
        placeBall(0, 0, num("playerX") >> 16, num("playerY") >> 16); // on the player
        assertTrue("hit", waitFor(() -> num("gameMode") == 10, 5));
        assertTrue("life lost", waitFor(() -> num("lives") == 1 && num("gameMode") == 8, 150));
        set("score", 0);
        runOutOfTime();
        assertTrue("game over", screen(12));
        assertEquals(0, num("lives"));
        assertEquals(25, num("leftSoftLabel"));
        press(SL);
        assertTrue("continue shows the map", screen(11));
        press(GameHarness.FIRE);
        assertTrue("plays", waitFor(() -> num("gameState") == 4, 50));
        assertEquals(2, num("currentLevel"));
        assertEquals(3, num("lives"));
        // Continue replays the same level with 3 lives and the score reset to 0.
        assertEquals(0, num("score"));
    }

    @Test
    public void newPlaceTakesANameThenTheTableBlinksIt() throws Exception {
        play(0);
        int[] old = GameHarness.<int[]>get("highScores").clone(); // the defaults: 260000 is 2nd
        set("score", 260000);
        set("lives", 1);
        runOutOfTime();
        assertTrue("name entry", screen(13));
        // The new score takes place 1 and pushes the lower places down, so the old last entry
        // drops off.
        assertArrayEquals(new int[] { old[0], 260000, old[1], old[2], old[3] }, get("highScores"));
        assertEquals(1, num("highScoreIndex"));
        assertEquals(1, num("hasHighScoreSlot"));
        // UP changes the first letter, so the stored name can be told apart from the earlier one.
        press(GameHarness.UP);
        byte[] name = GameHarness.<byte[]>get("nameBuffer").clone();
        press(SL);
        assertTrue("game over screen", screen(12));
        assertArrayEquals(name, GameHarness.<byte[][]>get("highScoreNames")[1]);
        press(SR);
        assertTrue("the table", screen(3));
        assertEquals(28, num("leftSoftLabel"));
        int h = num("lineHeight");
        // Place 1 is the second line of the list, one line below listY.
        int y = num("listY") + h;
        int other = y + h;
        assertTrue("the new place blinks", looks(y, y + h, 8) > 1);
        assertEquals("the others stand", 1, looks(other, other + h, 8));
        GameHarness.<int[]>get("highScores")[1] = 1;
        // The in-memory score is spoiled first, so only a value read back from the record can pass
        // the next check.
        reload();
        assertEquals("saved", 260000, GameHarness.<int[]>get("highScores")[1]);
        assertArrayEquals(name, GameHarness.<byte[][]>get("highScoreNames")[1]);
    }

    @Test
    public void clearingLevel49EndsTheGame() throws Exception {
        play(49);
        set("score", 0);
        shootLastBall();
        assertTrue("game over", screen(12));
        assertEquals(50, num("currentLevel"));
        assertEquals(50, num("unlockedLevel"));
        // Level 49 is the last, so clearing it gives no continue label and no OK target.
        assertEquals("no continue", 0, num("leftSoftLabel"));
        assertEquals(0, num("okTarget"));
    }
}
