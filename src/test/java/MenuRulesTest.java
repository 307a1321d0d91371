/* Rules beneath the menus: cheats, text, record, key rings, hiding; help and mode screens. */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share one running game, so they run in name order from a_ to g_. Each starts on the
 * screen the previous one left, which is the main menu after a_.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest extends Menu {
    @Test
    public void a_soundNoThenTitleCheatsAndWrongKey() {
        // Screen 5 asks about sound at the start; R answers no.
        assertTrue(GameHarness.screen(5));
        press(R);
        assertTrue(until(() -> n("gameState") == 1));
        assertEquals(0, n("soundLevel"));
        assertTrue(until(() -> n("gameState") == 1 && n("titleReady") == 1));
        keys("44779966555");
        assertEquals(-1, n("invincible"));
        // Typing the same row again turns invincibility back off.
        keys("44779966555");
        assertEquals(0, n("invincible"));
        keys("4471"); // 1 is wrong here, and starts the other row
        assertEquals("reset, and the wrong key is no start", 31, n("cheatStep"));
        // From the reset state, this other row unlocks level 50, which g_ relies on to reach the
        // level picker.
        keys("147147369");
        assertEquals(50, n("unlockedLevel"));
        press(-5); // FIRE stays
        go(R, 8);
        go(L, 0);
    }

    @Test
    public void b_getTextSectionsAndLines() {
        // The \A delimiter reads the whole file as one string; splitting with -1 keeps empty
        // trailing sections.
        String[] sections = new java.util.Scanner(getClass().getResourceAsStream((String) get("resourcePath")), "UTF-8")
            .useDelimiter("\\A").next().split("\\|", -1);
        paused(() -> {
            set("loadedHash", 0);
            GameHarness.call("getText", 0, 0);
        });
        String[][] table = get("textTable");
        assertEquals(sections.length, table.length);
        for (int s = 0; s < table.length; s++) {
            String[] lines = sections[s].split("\r\n", -1);
            // Every line ends with CRLF, so the last piece of each section's split is empty and is
            // dropped before comparing.
            assertArrayEquals(Arrays.copyOf(lines, lines.length - 1), table[s]);
        }
        // A line or section index one past the end gives an empty string.
        assertEquals("", GameHarness.call("getText", table[1].length, 1));
        assertEquals("", GameHarness.call("getText", 0, table.length));
    }

    @Test
    public void c_recordRoundTrip() {
        String[] fields = { "unlockedLevel", "langIndex", "soundLevel", "vibrationOn", "tipsOn",
            "difficulty", "highScores", "highScoreNames", "nameBuffer", "tipStates", "scoreHistory", "timeHistory" };
        java.util.function.Supplier<String> record =
            () -> Arrays.deepToString(Arrays.stream(fields).map(Menu::get).toArray());
        String[] saved = new String[1];
        paused(() -> {
            // Runs 51 passes. scoreHistory gets negatives down to -15000, timeHistory wraps at 50,
            // and the 13 even tipStates entries run -6..6. Each of the first six fields ends with
            // its last value from the cycle.
            for (int i = 0; i < 51; i++) {
                ((int[]) get("scoreHistory"))[i] = 600 * i - 15000;
                ((int[]) get("timeHistory"))[i % 50] = 3 * i;
                ((byte[]) get("tipStates"))[i % 13 * 2] = (byte) (i % 13 - 6);
                ((int[]) get("highScores"))[i % 5] = 1000 * i;
                ((byte[][]) get("highScoreNames"))[i % 5] = ("NAME" + i % 5).getBytes();
                set(fields[i % 6], new int[] { 33, 1, 4, 0, 0, -2 }[i % 6]);
            }
            set("nameBuffer", "QWERT".getBytes());
            saved[0] = record.get();
            GameHarness.call("saveHighScores");
        });
        // Everything is overwritten with 9 before loadHighScores, so equal records show that each
        // field came back from the saved record.
        reload(() -> {
            for (int i = 0; i < 13; i++) {
                set(fields[i % 6], 9);
                ((byte[]) get("tipStates"))[i * 2] = 9;
            }
        });
        assertEquals(saved[0], record.get());
    }

    @Test
    public void d_keyRingsWrapAtEight() {
        paused(() -> {
            // Nine keys go into rings of eight: the ninth, '9', overwrites slot 0, and both heads
            // end at 1.
            for (int key = '1'; key <= '9'; key++) {
                canvas("keyPressed", key);
                canvas("keyReleased", key);
            }
            int[] last = { '9', '2', '3', '4', '5', '6', '7', '8' };
            assertArrayEquals(last, (int[]) get("pressedKeys"));
            assertArrayEquals(last, (int[]) get("releasedKeys"));
            assertArrayEquals(new int[] { 1, 1 }, new int[] { n("pressHead"), n("releaseHead") });
        });
    }

    @Test
    public void e_hiddenSoundRestartsOnceWhenShown() {
        set("currentSound", 0);
        set("soundLoops", 0);
        canvas("hideNotify");
        // hideNotify keeps the playing sound, 0, in savedSound and marks none as playing.
        assertArrayEquals(new int[] { 0, -1 }, new int[] { n("savedSound"), n("currentSound") });
        set("soundLoops", 9); // playSound sets it to its loop count, 0
        canvas("showNotify");
        // showNotify plays the saved sound once more and clears savedSound.
        assertTrue(until(() -> n("savedSound") == -1 && n("resumePending") == 0));
        assertEquals(0, n("soundLoops"));
        set("soundLoops", 9);
        // With nothing saved, this showNotify plays nothing, so the 9 stays.
        canvas("showNotify");
        GameHarness.waitFrames(3);
        assertEquals(9, n("soundLoops"));
    }

    @Test
    public void f_instructionsScrollTextAndPictures() {
        down(2);
        go(L, 2);
        String[][] items = items();
        int k = 0;
        for (String[] item : items) {
            // Picture lines read "$k", numbered in order from 0, one per help icon.
            if (item[0].contains("$")) {
                assertEquals("$" + k++, item[0]);
            }
        }
        assertEquals(((int[]) get("helpIcons")).length, k);
        Object[] sets = get("dataChunks");
        boolean loaded = sets[1] != null && sets[3] != null; // else drawing a $n line throws
        if (loaded) {
            GameHarness.hold(DOWN, items.length);
            // Holding DOWN for as many steps as there are lines reaches the bottom, where
            // scrollTop is the line count minus the visible lines.
            int last = items.length - n("visibleLines");
            assertEquals(last, n("scrollTop"));
            press(UP);
            assertEquals(last - 1, n("scrollTop"));
        }
        // Returns to the main menu before asserting, so even a failure leaves g_ its starting
        // screen.
        go(R, 0);
        assertTrue("sprite sets 1 and 3 loaded to draw the $n lines", loaded);
    }

    @Test
    public void g_normalModeOpensLevelPicker() {
        go(L, 9);
        // The picker opens because a_ unlocked level 50; PlayKit zeroes unlockedLevel to skip it.
        go(L, 10); // drawing the picker before any game needs sprite set 2
        assertEquals(0, n("endlessMode"));
        go(R, 0);
    }
}
