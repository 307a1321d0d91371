/*
 * The real MIDlet starts in the emulator, reaches the frame loop and draws a picture.
 */
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class StartupTest {

    @Test
    public void reachesFrameLoopAndDraws() throws Exception {
        GameHarness.start();
        // run() stamps frameStart at the top of every frame.
        long first = GameHarness.get("frameStart");
        assertTrue("the frame loop runs",
                GameHarness.waitUntil(() -> (long) GameHarness.get("frameStart") > first, 20));
        assertTrue("the screen shows more than one colour",
                GameHarness.waitUntil(() -> !plain(GameHarness.screen()), 200));
    }

    private static boolean plain(BufferedImage image) {
        int first = image.getRGB(0, 0);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }
}
