/*
 * Issue 8: the online score upload (screen 16) through the real MIDlet, against the stand-in
 * server stubs/score_server.py. The game starts from a copy of the built JAD with a
 * Score-Server line naming the stand-in's port; each test starts the stand-in as it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadTest {

    private static int port;
    private static Process server;

    @BeforeClass
    public static void startGame() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The harness starts the JAD that "jad" names and the JAR beside it.
        Path built = Paths.get(System.getProperty("jad"));
        Path dir = Files.createTempDirectory("upload");
        List<String> lines = new ArrayList<>(Files.readAllLines(built));
        lines.removeIf(String::isEmpty);
        lines.add("Score-Server: http://127.0.0.1:" + port);
        Files.write(dir.resolve("splitter.jad"), lines);
        Files.copy(Paths.get(built.toString().replaceAll("\\.jad$", ".jar")), dir.resolve("splitter.jar"));
        for (Path p : Arrays.asList(dir, dir.resolve("splitter.jad"), dir.resolve("splitter.jar"))) {
            p.toFile().deleteOnExit(); // in reverse order, the directory last
        }
        System.setProperty("jad", dir.resolve("splitter.jad").toString());
        GameHarness.toMainMenu();
    }

    @After
    public void stopServerAndGoBack() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
        // Right soft: screen 16 goes back to the table, the table to the main menu.
        for (int i = 0; i < 3 && GameHarness.num("currentScreen") != 0; i++) {
            assertTrue(GameHarness.screen(GameHarness.num("currentScreen")));
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        assertTrue("main menu", GameHarness.screen(0));
    }

    @Test
    public void uploadShowsTopScoreAndRankOfServerTable() throws Exception {
        // the delay holds states 1 and 2 while a request waits, so that both are seen; the
        // reply comes in two parts
        startServer("--delay", "0.2", "--split");
        // another phone's better score is in the table first
        http("/puntos/pang2/anota.php", "userid=1234567890&alias=OTHER&puntuacion=9000&bookkeeping=2");
        assertEquals(Arrays.asList(1, 2, 3), upload(5000));
        assertEquals(9000, GameHarness.num("topScore"));
        assertEquals(2, GameHarness.num("rank"));
        assertEquals('N', (char) GameHarness.get("recordMark"));
        String id = GameHarness.get("timeStamp");
        String log = http("/log", null);
        assertTrue(log, log.contains("anota.php userid=" + id + "&alias=TESTA&puntuacion=5000&bookkeeping=2,"));
        // the token matched: the follow-up carries the reply's text, the stand-in's code
        assertEquals("2-" + id.substring(5), GameHarness.get("recordText"));
        assertTrue(log, log.endsWith("anota2.php userid=2-" + id.substring(5) + "&ref=Y\n"));
    }

    @Test
    public void serverDownEndsInState4() throws Exception {
        // no stand-in listens; state 1 may pass too fast to be seen without one
        assertEquals(4, last(upload(5000)));
    }

    @Test
    public void wrongTokenIsReportedWithRefN() throws Exception {
        startServer("--bad-token");
        assertEquals(3, last(upload(5000)));
        assertEquals('N', (char) GameHarness.get("recordMark"));
        // the follow-up echoes the token received
        String token = GameHarness.get("recordText");
        assertEquals(20, token.length());
        String log = http("/log", null);
        assertTrue(log, log.endsWith("anota2.php userid=" + token + "&ref=N\n"));
    }

    /**
     * From the main menu with a new table place for this score: Scores (screen 3), left soft
     * (screen 16), left soft sends. Returns the values scoreStep took until 3 or 4.
     */
    private static List<Integer> upload(int score) {
        GameHarness.set("score", score);
        GameHarness.set("nameBuffer", "TESTA".getBytes());
        GameHarness.set("highScoreIndex", 0);
        GameHarness.set("hasHighScoreSlot", true);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals("Scores is the fourth item", 3, GameHarness.num("selectedItem"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("score table", GameHarness.screen(3));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("upload screen", GameHarness.screen(16));
        assertEquals(0, GameHarness.num("scoreStep"));
        List<Integer> steps = new ArrayList<>();
        new Thread(() -> GameHarness.press(GameHarness.SOFT_LEFT)).start();
        assertTrue("upload ended", GameHarness.waitUntil(() -> {
            int s = GameHarness.num("scoreStep");
            if (steps.isEmpty() ? s != 0 : s != last(steps)) {
                steps.add(s);
            }
            return s == 3 || s == 4;
        }, 200));
        return steps;
    }

    private static int last(List<Integer> list) {
        return list.get(list.size() - 1);
    }

    /** Starts the stand-in on the JAD's port; its first line says it listens. */
    private static void startServer(String... opts) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/score_server.py", "" + port));
        cmd.addAll(Arrays.asList(opts));
        server = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("stand-in started: " + line, line != null && line.endsWith(":" + port));
    }

    /** GET, or POST of a form when body is given, to the stand-in; returns the reply's body. */
    private static String http(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("ISO-8859-1"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "ISO-8859-1")) {
            s.useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }
}
