/*
 * Issue 6, the level picker as a new session meets it (unlockedLevel from an earlier session's
 * record, no game played yet): it wraps over levels 0..49, refuses locked ones, plays the chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndLevelPickerTest extends EndSupport {

    @Test
    public void pickerChoosesAnUnlockedLevelRefusesALockedOneAndPlaysIt() throws Exception {
        toMenu();
        set("unlockedLevel", 3);
        press(SL);
        assertTrue(screen(9));
        press(SL);
        // Its map draws level markers of frame set 2: start-up must load it, not a game.
        assertTrue("picker", screen(10));
        press(GameHarness.LEFT);
        assertEquals("wraps", 49, num("currentLevel"));
        press(GameHarness.RIGHT);
        assertEquals(0, num("currentLevel"));
        for (int i = 0; i < 4; i++) {
            press(GameHarness.RIGHT);
        }
        assertEquals(4, num("currentLevel"));
        assertEquals(0, num("leftSoftLabel"));
        int hintY = 160 - num("barHeight");
        assertTrue("the hint blinks", looks(hintY, 160, 8) > 1);
        press(SL);
        press(SR);
        GameHarness.waitFrames(10);
        assertTrue("both soft keys refused", at(10));
        press(GameHarness.LEFT);
        assertEquals(3, num("currentLevel"));
        assertEquals("no hint", 1, looks(hintY, 160, 8));
        assertNotEquals(0, num("leftSoftLabel"));
        press(SL);
        assertTrue("map", screen(11));
        press(SL);
        assertTrue("plays", waitFor(() -> num("gameState") == 4, 50));
        assertEquals(3, num("currentLevel"));
    }
}
