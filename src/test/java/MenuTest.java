/* From the start through the menu screens and commands, by keys, in one game. */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One game serves all tests, in name order; z_ runs last because it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Menu {
    @Test
    public void a_soundQuestionYesGivesLevelThree() {
        assertTrue(GameHarness.screen(5));
        // The left soft key answers yes, and a frame must show it pressed first.
        softKeyFeedback(0, 1);
        assertTrue(until(() -> n("gameState") == 1));
        assertEquals(3, n("soundLevel"));
    }

    @Test
    public void b_titleCheatThenLanguageToMainMenu() {
        assertTrue(until(() -> n("gameState") == 1 && n("titleReady") == 1));
        keys("147147369");
        // Read now, before the language screen, and checked at the end.
        int unlocked = n("unlockedLevel");
        go(L, 8);
        assertEquals(n("langCount"), items().length);
        go(R, 8); // no way back yet
        // The second language loads the Spanish text file.
        down(1);
        go(L, 0);
        assertEquals("/text_es.txt", get("resourcePath"));
        assertEquals("cheatCodes row 1 typed first on the title", 50, unlocked);
    }

    @Test
    public void c_mainMenuButtonsOpenTheirScreens() {
        assertEquals(6, items().length);
        for (int i = 0; i < 6; i++) {
            // The main menu reopens with its top item selected each time, so down(i) reaches item
            // i.
            down(i);
            go(L, new int[] { 9, 1, 2, 3, 4, 6 }[i]);
            go(R, 0);
        }
        // UP from the top item wraps to the last one, 5, and R then opens the exit question,
        // screen 6.
        press(UP);
        assertEquals(5, n("selectedItem"));
        go(R, 6);
        go(R, 0);
    }

    @Test
    public void d_scoresAndAboutScreens() {
        down(3);
        go(L, 3);
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(new String[] { i + 1 + ". " + new String(((byte[][]) get("highScoreNames"))[i]),
                "" + ((int[]) get("highScores"))[i] }, items()[i]);
        }
        go(R, 0);
        down(4);
        go(L, 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(MIDletBridge.getCurrentMIDlet().getAppProperty(
                new String[] { "MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor", "Support" }[i]), items()[i * i][0]);
        }
        assertEquals(GameHarness.call("getText", 32, 0), items()[3][0]);
        softKeyFeedback(1, 2);
    }

    @Test
    public void e_optionsSetVibrationSoundTipsAndLanguage() {
        down(1);
        go(L, 1);
        int[][] data = get("menuItemData");
        // Starting values: vibration 1, sound level 3 from a_, tips 1.
        assertArrayEquals(new int[] { 1, 3, 1 }, new int[] { data[0][2], data[1][2], data[2][2] });
        press(RIGHT);
        assertEquals(0, n("vibrationOn"));
        down(1);
        // LEFT steps the sound level down from 3 and wraps from 0 to 5.
        for (int level : new int[] { 2, 1, 0, 5 }) {
            press(LEFT);
            assertEquals(level, n("soundLevel"));
        }
        down(1);
        byte[] rows = get("tipStates"), before = rows.clone();
        press(RIGHT);
        assertEquals(0, n("tipsOn"));
        for (int i = 0; i < 26; i++) {
            // Turning tips off marks every even entry claimed with 1 and leaves the odd entries as
            // they were.
            assertEquals(i % 2 == 0 ? 1 : before[i], rows[i]);
        }
        down(1);
        go(L, 8);
        go(R, 1);
        byte[] found = get("langAvailable");
        found[0] = 0; // only the second language is found
        set("langIndex", 0);
        // Back on the options screen the selection is at the top again, so three steps down reach
        // the language row.
        down(3);
        go(L, 8);
        // Only available languages are listed.
        assertEquals(1, items().length);
        go(L, 1);
        found[0] = 1;
        assertEquals(1, n("langIndex"));
    }

    @Test
    public void f_resetScoresOnYesOnly() {
        int[] scores = get("highScores");
        // A changed first score shows whether the reset ran.
        scores[0] = 1;
        down(4);
        go(L, 7);
        go(R, 1);
        assertEquals(1, scores[0]);
        down(4);
        go(L, 7);
        go(L, 1);
        // The reset refills the same array that was read before it.
        assertArrayEquals((int[]) get("defaultScores"), scores);
        for (int i = 0; i < 5; i++) {
            assertEquals(((String[]) get("defaultNames"))[i], new String(((byte[][]) get("highScoreNames"))[i]));
        }
    }

    @Test
    public void g_leavingOptionsSavesTheSettings() {
        go(R, 0);
        // Junk values go in, then the record read back must hold what leaving the options saved.
        reload(() -> {
            for (String field : new String[] { "vibrationOn", "soundLevel", "tipsOn", "langIndex" }) {
                set(field, 2);
            }
        });
        assertArrayEquals(new int[] { 0, 5, 0, 1 },
            new int[] { n("vibrationOn"), n("soundLevel"), n("tipsOn"), n("langIndex") });
    }

    @Test
    public void z_exitQuestionYesEndsTheMidlet() throws Exception {
        go(R, 6);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(L);
        // Polls for up to 200 × 50 ms until the emulator's current MIDlet changes.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame("the emulator ended the MIDlet", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
