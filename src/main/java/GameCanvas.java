/*
 * Runs the whole game on one full-screen canvas whose state lives entirely in static fields shared
 * by every method. run() does the start-up work in a fixed order: resource pack, saved record and
 * object pools, language text, logo images and fonts. It then shows the canvas and loops forever
 * at roughly 75 ms per frame. Each frame takes an input snapshot, handles queued key presses,
 * advances the state, applies held-key updates and draws. Scores, settings and history are kept in
 * one record-store record that saveHighScores writes and loadHighScores reads back field by field
 * in the same order. getText parses the current text resource lazily and caches it until
 * resourcePath changes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run() can serve as the game thread body, and PlayerListener for
 * media player events.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    static {
        System.gc();
        short[] sizeTable = { 8, 8, 8, 9, 8, 9, 8, 9, 8, 9, 8, 9, 8, 9, 8, 7, 8, 9, 8, 9, 8, 9, 8, 9, 8, 9, 8, 9 };
    }

    public static final int[] colorTable = { 1, 6, 1, 7, 1, 4, 1, 4, 5, 5, 6, 5, 5, 5, 4, 4, 1, 4, 6, 6, 4, 6, 5 };
    public static final int[] colorPalette = { 0, 1, 2, 3, 6, 8, 9, 10, 17, -4, -18, -12, -23, -7, -33 };
    public static final byte[][] textData = {{0,1,5,2,6,10,3,7,11,15,4,8,12,16,20,9,13,17,21,14,18,22,19,23,24},{0,1,2,3,4,9,14,19,24,23,22,21,20,15,10,5,6,7,8,13,18,17,16,11,12},{0,2,4,6,8,10,12,14,16,18,20,22,24,1,3,5,7,9,11,13,15,17,19,21,23}};
    public static final byte[] menuItemCounts = { 5, 2, 2, 4, 5 };
    public static final int[] colorTable2 = { 4, 4 };
    public static final short[] frameSizes = { 72, 66, 72, 70, 72, 66, 72, 70, 72, 70, 72, 70, 72, 70, 72, 62, 72, 70, 72, 70, 72, 70, 72, 70, 72, 70, 72, 70, 72, 70, 108, 101, 108, 97, 108, 106 };
    public static final short[] shotSize = { 45, 53 };
    public static final int[][] clampX = { { 7 }, { 0, 1, 2, 3 }, { 4, 11, 5, 4, 11, 5 }, { 5, 11, 4, 5, 11, 4 }, { 8, 7 }, { 9 }, { 10 }, { 4 }, { 6 } };
    public static final byte[] mapData = { 1, 1, 4, 0, 6, 0, 6, 0, 2, 1, 1, 1, 1, 0, 1, 0, 1, 0 };
    public static final short[] shortTable = { 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 22, 27, 22 };
    public static final byte[] ballRadii = { 36, 27, 18, 14, 27, 27 };
    public static final short[] angleTable = { 800, 1500, 2000, 2400, 0, 0 };
    public static final int[] accelTable = { 5280, 8800, 13200, 18700, 8800, 8800 };
    public static final int[] frameHeights = { 712500, 787500, 862500, 956250, 787500, 787500 };
    public static final short[] bubbleSize = { 32, 26, 32, 26, 32, 26, 32, 26, 58, 53, 58, 53, 58, 53, 72, 62, 72, 62, 72, 62, 72, 62, 72, 62, 72, 68, 72, 68, 72, 68, 72, 68, 72, 68, 72, 68, 72, 57, 72, 57, 72, 57, 72, 57, 72, 57, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 36, 35, 36, 35, 36, 35 };
    public static final byte[] sizeIndex = { 24, 46, 66, 14, 36, 8 };
    public static final byte[] bubbleColors = { 2, 2, 1, 2, 2, 1 };
    public static final byte[] animData = { 10, 14, 14, 9, 10, 4 };
    public static final byte[] moveStepY = { 60, 14, 4, 9, 4, 12 };
    public static final byte[] bounceOffsets = { 4, 6, 4 };
    public static final byte[][] idleFrames = { { 12, 13, 14, 15, 14, 13 }, { 16, 17 } };
    public static final byte[] animFrames2 = { 33, 34, 35, 34 };
    public static final byte[][] animFrames = { { 26, 25, 24, 23, 32, 32, 23, 24, 25, 26 }, { 26, 27, 28, 29, 32, 32, 29, 28, 27, 26 }, { 30, 31 } };
    public static final byte[][] hitFrames = { { 7, 8, 9, 10 }, { 11 } };
    public static final byte[][] deathFrames = { { 18, 19, 20, 19 }, { 21, 22 } };
    public static final int[] itemPositions = { 110,59, 99,59, 92,47, 96,46, 104,29, 84,49, 64,68, 59,65, 52,69, 49,60, 64,60, 69,55, 69,40, 29,59, 19,50, 31,5, 9,21 };
    public static final short[] difficultyTable = { 0, 0, 35, 70, 70, 70, 175, 175, 175, 210, 210, 250, 250, 300, 300, 350, 350, 420, 490, 520, 560, 595, 630, 700, 700 };
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean gameOver;
    private static boolean levelComplete;
    private static boolean showHelp;
    private static int helpPage;
    public static boolean musicEnabled;
    private static boolean wasRunning;
    private static int pendingSound = -1;
    public static GameCanvas instance;
    private static Random random;
    private static Image[] gameImages;
    private static boolean hasHighScoreSlot;
    private static byte highScoreIndex;
    private static int level;
    private static byte gameState;
    private static byte gameMode;
    private static int score;
    private static byte gameStage;
    private static byte lives;
    private static int nextSpawnTick;
    private static byte cooldown;
    private static byte playerFrame;
    private static byte hitTimer;
    private static byte bounceTimer;
    private static int playerX;
    private static byte downHeld;
    private static byte fireHeld;
    private static byte playerDir;
    private static byte playerAnim;
    private static short shotX;
    private static short shotY;
    private static short shotTop;
    private static short aimX;
    private static short aimY;
    private static short sightX;
    private static short sightY;
    private static short sightSpeedX;
    private static short sightSpeedY;
    private static byte activeCount;
    private static int bonusTimer;
    private static int bonusX;
    private static int bonusY;
    private static byte bonusFlag;
    private static byte bonusKind;
    private static byte comboCount;
    private static byte hitCount;
    private static byte missCount;
    private static byte shotsLeft;
    private static byte[] levelData;
    private static byte levelRows;
    private static int[] rowOffsets;
    private static byte particleFrame;
    private static byte particleCount;
    private static int effectCount;
    private static Image[] bubbleImages;
    private static int particleTimer;
    private static int[] effectList;
    private static byte inputState;
    private static byte lastAction;
    private static byte[] inputBuffer;
    private static byte prevBubble;
    private static int lastActionCode;
    private static int lastHitFlag;
    private static int idleTicks;
    private static int lastScore;
    private static byte gridRows;
    private static int lastTileCount;
    private static int remaining;
    private static byte menuIndex;
    private static byte menuTop;
    private static byte menuItems;
    private static byte menuPage;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int textTop;
    private static int textHeight;
    private static int textLines;
    private static int bounceOffset;
    private static byte advanceSequence = 0;
    private static byte blinkTimer;
    private static byte cursorBlink;
    /**
     * Only the even indices are saved and restored, 13 values in all, by saveHighScores and
     * loadHighScores. The odd indices always keep the values in this initializer.
     */
    public static byte[] rowStates = { 0, 4, 0, 4, 0, 4, 0, 4, 0, 5, 0, 4, 0, 4, 0, 4, 0, 3, 0, 4, 0, 6, 0, 3, 0, 4 };
    private static int levelBase;
    private static int lastTimeSec;
    private static int animTimer;
    private static int frameCounter;
    private static int attractTicks;
    public static final int[][] cheatCodes = { { 52, 52, 55, 55, 57, 57, 54, 54, 53, 53, 53 }, { 49, 52, 55, 49, 52, 55, 51, 54, 57 } };
    /**
     * Seed scores for the five table places, used only when no saved record exists.
     */
    public static final int[] defaultScores = { 300000, 250000, 200000, 150000, 100000 };
    /**
     * Initial names for the five table places. Each is five ASCII characters, so getBytes yields
     * exactly the five bytes that the record layout reserves for a name.
     */
    public static final String[] labels = { "ALPHA", "BRAVO", "LUCKY", "DELTA", "OMEGA" };
    private static RecordStore recordStore;
    private static int autoTimer;
    /**
     * Five scores, parallel to highScoreNames. Both are filled by loadHighScores.
     */
    private static int[] highScores;
    private static byte[][] highScoreNames;
    private static byte[] nameBuffer;
    /**
     * Holds 51 entries that are saved as 16-bit shorts, so only values from -32768 to 32767 come
     * back unchanged after a save and load.
     */
    private static int[] scoreHistory;
    /**
     * Holds 50 entries, stored as shorts with the same 16-bit range as scoreHistory.
     */
    private static int[] timeHistory;
    private static byte difficulty;
    private static byte blinkState;
    private static int pendingCount;
    private static byte[] downloadBuffer;
    private static byte downloadState;
    private static int downloadSize;
    private static long downloadStart;
    private static int bonusBase;
    private static int maxTicks;
    private static boolean levelCleared;
    private static int pauseCount;
    private static int nextSpawnDelay;
    private static int difficultyLevel;
    private static int[] cellGrid;
    private static boolean layoutDone;
    private static boolean repaintNeeded;
    private static int cellCount;
    private static int[] cellQueue;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectTimer;
    private static int[] effectType;
    private static int[] effectSize;
    private static boolean[] bubbleActive;
    private static byte[] effectPhase;
    private static byte[] effectDir;
    private static int[] targetY;
    private static int[][] bubbleX;
    private static int[][] bubbleY2;
    private static byte[][] bubbleState;
    private static byte[][] slotTimers;
    private static boolean[] slotUsed;
    private static int[] bubbleKind;
    private static int[] slotPhase;
    private static int[] slotWait;
    private static int[] slotTempX;
    private static int[] slotTempY;
    private static int[] bubbleX3;
    private static int[] bubbleY;
    private static byte[] actorType;
    private static byte[] actorState;
    private static byte[] frameIndex;
    private static byte[] frameCount;
    private static byte[] frameId;
    private static byte[] bubbleDir;
    private static byte[] bubbleState2;
    private static byte[] bubbleSpeed;
    private static byte[] bubbleTimer;
    private static byte[] bubbleColor;
    private static byte[] bubbleFlag;
    private static boolean[] alive;
    private static boolean[] bubbleFalling;
    private static boolean[] bubbleMarked;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballGridX;
    private static int[] ballGridY;
    private static int[] ballVelX;
    private static int[] ballCooldown;
    private static int[] ballSpin;
    private static int[] ballSavedX;
    private static int[] ballSavedY;
    private static int[] gravityX;
    private static int[] gravityY;
    private static int[] dragTerm;
    private static byte[] ballKind;
    private static byte[] ballRadius;
    private static byte[] ballBounces;
    private static byte[] animTimer2;
    private static byte[] ballDone;
    private static boolean[] active;
    private static boolean[] ballFrozen;
    private static boolean[] ballBoss;
    public static MainClass midlet;
    /**
     * Parsed text as sections of lines. It is rebuilt by getText only when the hash of
     * resourcePath differs from loadedHash.
     */
    private static String[][] textTable;
    /**
     * Hash of the resource path whose text is currently held in textTable. getText compares it on
     * every call to decide whether to re-parse.
     */
    public static int loadedHash;
    private static byte langCount;
    private static byte menuDelay;
    private static byte langSelected;
    private static HttpConnection httpConnection;
    private static InputStream httpInput;
    private static DataOutputStream httpOutput;
    private static int httpStatus;
    private static int bytesRead;
    private static char inputChar;
    private static String inputText;
    private static Image backgroundImage;
    private static Image frameImage;
    private static Image bufferImage;
    private static Graphics backBuffer;
    private static Image mapImage;
    private static byte hitPending;
    private static byte choice;
    private static int menuCount;
    private static byte langPage;
    private static byte langCursor;
    private static byte volumeStep;
    private static byte soundIndex;
    private static byte langIndex = 0;
    private static byte helpIndex = 0;
    private static byte[] langCodes;
    private static byte volumeLevel = 1;
    private static String resourcePath;
    private static byte fontStyle;
    private static int fontHeight;
    private static byte dialogType;
    private static byte dialogResult;
    private static byte dialogCursor;
    private static byte dialogOptions;
    private static long frameStart;
    private static int elapsedTime;
    private static String messageText;
    /**
     * Buffer of up to 8 key events with their actions, counted by keyHead. run() replays them
     * after tickState and then resets keyHead to 0.
     */
    private static int[] keyQueue = new int[8];
    private static int[] actionQueue = new int[8];
    private static int keyHead;
    /**
     * Buffer of up to 8 key-press events, counted by pressHead. run() handles them before
     * tickState, so a press affects the same frame's update.
     */
    private static int[] pressedKeys = new int[8];
    private static int[] pressedActions = new int[8];
    private static int pressHead;
    public static Graphics screenGraphics;
    public static Graphics graphics;
    public static boolean painting;
    private static int currentScreen = -1;
    private static int transitionArg;
    private static int pendingScreen;
    private static int drawFrame;
    private static int screenTimer;
    private static int keyPressed;
    private static int moveDelta;
    private static int scrollDelta;
    private static int fireHeld2;
    private static int moveDirY;
    private static int frameCounter2;
    private static int moveDirZ;
    private static int moveLast;
    private static int scrollLast;
    private static int fireReleased;
    private static int pointerX;
    private static int pointerY;
    private static int keyRepeat;
    private static int repeatTimer;
    private static int repeatDelay;
    private static boolean attractMode;
    private static boolean scoreSent;
    private static String[][] menuTexts;
    private static int[][] menuLayout;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int selectedIndex;
    private static int firstVisible;
    private static int visibleCount;
    private static int itemHeight;
    private static String titleText;
    private static int titleWidth;
    private static Image[] fontImages;
    private static int charWidth;
    private static int charHeight;
    private static int lineSpacing;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textClipTop;
    private static int textClipBottom;
    private static int scrollSpeed;
    private static int scrollPos;
    private static Image arrowImage;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int areaColor;
    private static boolean areaVisible;
    private static int entityCount;
    private static int selectedEntity = -1;
    private static Entity[] entities;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Entity currentEntity;
    private static int entityTimer;
    public static int selectedDifficulty;
    public static int selectedVolume;
    public static Player player;
    public static String[] soundNames;
    public static int currentSound = -1;
    public static int volumeIndex;
    private static int[] resourceOffsets;
    private static int resourceCount;
    private static int[] resourceSizes;
    private static byte[][] resourceData;
    private static Image[] images;
    private static byte[][] dataChunks;
    private static byte[][] frameSizes2;


    /**
     * Only stores the owning midlet. All loading is deferred to run(), which is what makes the
     * canvas current.
     */
    public GameCanvas(final MainClass owner) {
        midlet = owner;
    }

    public final void run() {
        // instance is published first, so other code can reach the canvas as soon as the thread
        // starts.
        instance = this;
        loadResourcePack("/files");
        // Besides reading the saved record, this allocates Random and every actor, ball and effect
        // array. It must therefore come before anything that calls randomRange or touches those
        // pools. It also sets langIndex (-1 when no record exists) ahead of the language calls
        // that follow.
        loadHighScores();
        loadLanguages();
        tryLoadLanguage();
        // Two images are kept in gameImages, at index 0 and 1, for later drawing.
        gameImages = new Image[] { loadImage("/Logo_TG"), loadImage("/Target_TG") };
        loadFonts();
        // The canvas is made current before full-screen mode is requested. The 500 ms pause that
        // follows gives the display time to settle before the first paint.
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
        ((Canvas)this).setFullScreenMode(true);
        sleep(500);
        GameCanvas.transitionArg = 0;
        paintFrame(0);
        setGameState((byte)7);
        GameCanvas.menuDelay = 0;
        // Set on every start and not part of the saved record, so music is always enabled after
        // launch regardless of earlier play.
        musicEnabled = true;
        while (true) {
            GameCanvas.frameStart = System.currentTimeMillis();
            // Each pair keeps last frame's value and latches this frame's value. Comparing
            // moveDelta with moveLast (and the scroll and fire pairs) therefore shows whether an
            // input changed between two frames. This works only because the shift happens once, at
            // the very top of the frame.
            GameCanvas.moveLast = GameCanvas.moveDelta;
            GameCanvas.moveDelta = GameCanvas.moveDirY;
            GameCanvas.scrollLast = GameCanvas.scrollDelta;
            GameCanvas.scrollDelta = GameCanvas.frameCounter2;
            GameCanvas.fireReleased = GameCanvas.fireHeld2;
            GameCanvas.fireHeld2 = GameCanvas.moveDirZ;
            int i = 0;
            // Press events are consumed before tickState and the key buffer after it. Resetting
            // each head to 0 makes every queued event count exactly once.
            while (i < GameCanvas.pressHead) {
                handleKeyAction(GameCanvas.pressedKeys[i], GameCanvas.pressedActions[i]);
                ++i;
            }
            GameCanvas.pressHead = 0;
            tickState();
            int k = 0;
            while (k < GameCanvas.keyHead) {
                updateHeldKeys(GameCanvas.keyQueue[k], GameCanvas.actionQueue[k]);
                ++k;
            }
            GameCanvas.keyHead = 0;
            // When wasRunning is set, restorePause runs after the update and before drawing, so
            // the restored state is what gets rendered.
            if (GameCanvas.wasRunning) {
                restorePause();
            }
            // Drawing falls inside the measured frame. For example, if update and render take 30
            // ms, the following sleep asks for 75 - 30 = 45 ms.
            runRenderLoop();
            // keep a fixed frame time of about 75 ms
            sleep((int)(75L - (System.currentTimeMillis() - GameCanvas.frameStart)));
        }
    }

    /**
     * Takes the absolute value of nextInt and reduces it modulo the span, giving a value from min
     * up to but excluding max. Example: min 2, max 5, nextInt -7 gives 7, then 7 % 3 = 1, so the
     * result is 3. max must be greater than min, because equal bounds divide by zero and throw
     * ArithmeticException. random is created by loadHighScores, so this works only after that
     * call.
     */
    private static int randomRange(final int min, final int max) {
        int value;
        if ((value = GameCanvas.random.nextInt()) < 0) {
            value = -value;
        }
        return value % (max - min) + min;
    }

    // Text resources are sections separated by '|', each holding lines ended by "\r\n".
    private static String getText(final int line, final int section) {
        // Parsing happens only when resourcePath has changed since the last parse. Otherwise the
        // cached table answers directly.
        if (GameCanvas.resourcePath.hashCode() != GameCanvas.loadedHash) {
            // Scratch space for one section, so a single section may hold at most 150 lines.
            final String[] lines = new String[150];
            final byte[] bytes;
            // If the resource cannot be read, the old table stays in place. Because loadedHash is
            // still updated below, the same path is not read again on later calls.
            if ((bytes = readResource(GameCanvas.resourcePath)) != null) {
                final String s = new String(bytes);
                // The old table is dropped before the collector runs, so its memory can be
                // reclaimed ahead of the new allocation.
                GameCanvas.textTable = (String[][])null;
                System.gc();
                int sectionTotal = 0;
                int i = 0;
                // Counts the '|' bytes (124). n separators give n + 1 sections, which sizes
                // textTable.
                while (i < bytes.length) {
                    if (bytes[i] == 124) {
                        ++sectionTotal;
                    }
                    ++i;
                }
                GameCanvas.textTable = new String[sectionTotal + 1][];
                int pos = 0;
                int sectionIndex = 0;
                int lineCount = 0;
                int lineStart = 0;
                while (true) {
                    // The scan runs to the second-last character. A '|' or the end of the text
                    // closes the current section. Example: "A\r\nB\r\n|C\r\n" yields section 0 =
                    // {A, B} and section 1 = {C}.
                    if (pos < s.length() - 1 && s.charAt(pos) != '|') {
                        if (s.charAt(pos) != '\n' && s.charAt(pos) == '\r') {
                            // A line ends at '\r' and its text excludes the terminator. pos steps
                            // over the '\n', so the next line starts right after it. Text before a
                            // '|' that has no "\r\n" is not stored.
                            lines[lineCount++] = s.substring(lineStart, pos);
                            ++pos;
                            lineStart = pos + 1;
                        }
                    }
                    else {
                        GameCanvas.textTable[sectionIndex] = new String[lineCount];
                        // Copies the collected lines into a section array of exact size. The loop
                        // leaves lineCount at -1, and it is then reset to 0 for the next section.
                        while (--lineCount >= 0) {
                            GameCanvas.textTable[sectionIndex][lineCount] = lines[lineCount];
                        }
                        ++sectionIndex;
                        lineCount = 0;
                        lineStart = pos + 1;
                        if (pos >= s.length() - 1) {
                            break;
                        }
                    }
                    ++pos;
                }
            }
            GameCanvas.loadedHash = GameCanvas.resourcePath.hashCode();
        }
        // A section or line index outside the parsed table returns "" instead of throwing.
        if (section < GameCanvas.textTable.length && line < GameCanvas.textTable[section].length) {
            return GameCanvas.textTable[section][line];
        }
        return "";
    }

    /**
     * Writes one record in a fixed order: five pairs of int score and name bytes, then name
     * buffer, autoTimer, langIndex, difficulty and volume settings, blinkState, 13 row states, 51
     * and 50 history shorts, and the difficulty byte. loadHighScores reads the fields back in
     * exactly this order. Any change here must be mirrored there, or every later field would be
     * misread.
     */
    private static void saveHighScores() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            int i = 0;
            while (i < 5) {
                dataOutputStream.writeInt(GameCanvas.highScores[i]);
                // Names are written raw with no length prefix. The reader takes five bytes per
                // name, so each name must be exactly five bytes for the fields after it to line
                // up.
                dataOutputStream.write(GameCanvas.highScoreNames[i]);
                ++i;
            }
            dataOutputStream.write(GameCanvas.nameBuffer);
            dataOutputStream.writeInt(GameCanvas.autoTimer);
            dataOutputStream.writeByte(GameCanvas.langIndex);
            dataOutputStream.writeInt(GameCanvas.selectedDifficulty);
            dataOutputStream.writeInt(GameCanvas.selectedVolume);
            dataOutputStream.writeByte(GameCanvas.blinkState);
            int k = 0;
            while (k < 13) {
                // Only even slots of rowStates are stored, matching the even-slot reads in
                // loadHighScores.
                dataOutputStream.writeByte(GameCanvas.rowStates[k * 2]);
                ++k;
            }
            int j = 0;
            while (j < 51) {
                dataOutputStream.writeShort(GameCanvas.scoreHistory[j]);
                ++j;
            }
            int t = 0;
            while (t < 50) {
                dataOutputStream.writeShort(GameCanvas.timeHistory[t]);
                ++t;
            }
            // write(int) stores just the low byte of difficulty, which readByte restores with
            // sign.
            dataOutputStream.write(GameCanvas.difficulty);
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            GameCanvas.recordStore = RecordStore.openRecordStore("HiScore", true);
            // The store holds a single record. The first save adds it, which gives it id 1, and
            // later saves overwrite record 1. Any exception, whether while serializing or while
            // storing, is swallowed and nothing is reported.
            if (GameCanvas.recordStore.getNumRecords() == 0) {
                GameCanvas.recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                GameCanvas.recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            GameCanvas.recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Fills defaults first and overwrites them with the saved record when one exists. After the
     * try block it always allocates the Random instance and all fixed-size object pools, even when
     * reading failed.
     */
    private static void loadHighScores() {
        GameCanvas.highScores = new int[5];
        GameCanvas.highScoreNames = new byte[5][5];
        GameCanvas.nameBuffer = new byte[5];
        int i = 0;
        while (i < GameCanvas.highScoreNames.length) {
            // Each table name starts as the bytes of the matching label and is overwritten below
            // if a saved record exists.
            GameCanvas.highScoreNames[i] = GameCanvas.labels[i].getBytes();
            ++i;
        }
        // Default five-byte name buffer, kept when no record is present.
        GameCanvas.nameBuffer = "AAAAA".getBytes();
        GameCanvas.scoreHistory = new int[51];
        GameCanvas.timeHistory = new int[50];
        try {
            byte[] record = null;
            GameCanvas.recordStore = RecordStore.openRecordStore("HiScore", true);
            if (GameCanvas.recordStore.getNumRecords() != 0) {
                // The record is fetched only if one exists. Otherwise record stays null and the
                // default branch runs.
                record = GameCanvas.recordStore.getRecord(1);
            }
            GameCanvas.recordStore.closeRecordStore();
            if (record == null) {
                // With no saved record, scores come from defaultScores, and settings get their
                // start values: langIndex -1, selectedDifficulty 3, selectedVolume 1.
                int j = 0;
                while (j < 5) {
                    GameCanvas.highScores[j] = GameCanvas.defaultScores[j];
                    ++j;
                }
                GameCanvas.autoTimer = 0;
                GameCanvas.langIndex = -1;
                GameCanvas.selectedDifficulty = 3;
                GameCanvas.selectedVolume = 1;
                GameCanvas.blinkState = 1;
                GameCanvas.difficulty = 0;
                GameCanvas.recordStore.closeRecordStore();
                saveHighScores();
            }
            else {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                int k = 0;
                while (k < 5) {
                    GameCanvas.highScores[k] = dataInputStream.readInt();
                    // read fills each existing five-byte name array in place, consuming the five
                    // name bytes that saveHighScores wrote after each score.
                    dataInputStream.read(GameCanvas.highScoreNames[k]);
                    ++k;
                }
                dataInputStream.read(GameCanvas.nameBuffer);
                GameCanvas.autoTimer = dataInputStream.readInt();
                GameCanvas.langIndex = dataInputStream.readByte();
                GameCanvas.selectedDifficulty = dataInputStream.readInt();
                GameCanvas.selectedVolume = dataInputStream.readInt();
                GameCanvas.blinkState = dataInputStream.readByte();
                int row = 0;
                while (row < 13) {
                    // Restores only the even slots of rowStates. The odd slots keep their
                    // initializer values.
                    GameCanvas.rowStates[row * 2] = dataInputStream.readByte();
                    ++row;
                }
                int entry = 0;
                while (entry < 51) {
                    // readShort sign-extends, so any value written above 32767 comes back
                    // negative.
                    GameCanvas.scoreHistory[entry] = dataInputStream.readShort();
                    ++entry;
                }
                int t = 0;
                while (t < 50) {
                    GameCanvas.timeHistory[t] = dataInputStream.readShort();
                    ++t;
                }
                GameCanvas.difficulty = dataInputStream.readByte();
                dataInputStream.close();
                GameCanvas.recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        // Runs whether or not the record was read. Index 0 to 23 addresses one ball across all the
        // parallel ball arrays, and index 0 to 5 one actor across the actor arrays.
        GameCanvas.images = new Image[8];
        GameCanvas.dataChunks = new byte[8][];
        GameCanvas.frameSizes2 = new byte[8][];
        GameCanvas.random = new Random();
        GameCanvas.cellGrid = new int[638];
        GameCanvas.ballX = new int[24];
        GameCanvas.ballY = new int[24];
        GameCanvas.ballGridX = new int[24];
        GameCanvas.ballGridY = new int[24];
        GameCanvas.ballKind = new byte[24];
        GameCanvas.active = new boolean[24];
        GameCanvas.ballRadius = new byte[24];
        GameCanvas.ballVelX = new int[24];
        GameCanvas.ballCooldown = new int[24];
        GameCanvas.ballBounces = new byte[24];
        GameCanvas.ballSpin = new int[24];
        GameCanvas.animTimer2 = new byte[24];
        GameCanvas.ballSavedX = new int[24];
        GameCanvas.ballSavedY = new int[24];
        GameCanvas.ballDone = new byte[24];
        GameCanvas.gravityX = new int[24];
        GameCanvas.gravityY = new int[24];
        GameCanvas.dragTerm = new int[24];
        GameCanvas.ballFrozen = new boolean[24];
        GameCanvas.ballBoss = new boolean[24];
        GameCanvas.bubbleX3 = new int[6];
        GameCanvas.bubbleY = new int[6];
        GameCanvas.actorType = new byte[6];
        GameCanvas.actorState = new byte[6];
        GameCanvas.frameIndex = new byte[6];
        GameCanvas.frameCount = new byte[6];
        GameCanvas.frameId = new byte[6];
        GameCanvas.bubbleDir = new byte[6];
        GameCanvas.bubbleState2 = new byte[6];
        GameCanvas.bubbleSpeed = new byte[6];
        GameCanvas.bubbleTimer = new byte[6];
        GameCanvas.bubbleColor = new byte[6];
        GameCanvas.bubbleFlag = new byte[6];
        GameCanvas.alive = new boolean[6];
        GameCanvas.bubbleFalling = new boolean[6];
        GameCanvas.bubbleMarked = new boolean[6];
        // Eight slots, each with its own inner arrays of four entries for positions, states and
        // timers. slotUsed starts false, so every slot begins free.
        GameCanvas.targetY = new int[8];
        GameCanvas.bubbleKind = new int[8];
        GameCanvas.slotPhase = new int[8];
        GameCanvas.slotWait = new int[8];
        GameCanvas.slotTempX = new int[8];
        GameCanvas.slotTempY = new int[8];
        GameCanvas.bubbleX = new int[8][];
        GameCanvas.bubbleY2 = new int[8][];
        GameCanvas.slotTimers = new byte[8][];
        GameCanvas.bubbleState = new byte[8][];
        GameCanvas.slotUsed = new boolean[8];
        int slot = 0;
        while (slot < 8) {
            GameCanvas.slotUsed[slot] = false;
            GameCanvas.bubbleX[slot] = new int[4];
            GameCanvas.bubbleY2[slot] = new int[4];
            GameCanvas.bubbleState[slot] = new byte[4];
            GameCanvas.slotTimers[slot] = new byte[4];
            ++slot;
        }
        // Five effect slots across parallel arrays, all marked inactive at the start.
        GameCanvas.effectX = new int[5];
        GameCanvas.effectY = new int[5];
        GameCanvas.effectTimer = new int[5];
        GameCanvas.effectType = new int[5];
        GameCanvas.effectSize = new int[5];
        GameCanvas.bubbleActive = new boolean[5];
        GameCanvas.effectPhase = new byte[5];
        GameCanvas.effectDir = new byte[5];
        int effect = 0;
        while (effect < 5) {
            GameCanvas.bubbleActive[effect] = false;
            ++effect;
        }
        // Twenty small 4 by 5 mutable images, plus an int list with four entries per effect, which
        // makes 80.
        GameCanvas.effectCount = 20;
        GameCanvas.bubbleImages = new Image[GameCanvas.effectCount];
        int image = 0;
        while (image < GameCanvas.effectCount) {
            GameCanvas.bubbleImages[image] = Image.createImage(4, 5);
            ++image;
        }
        GameCanvas.effectList = new int[GameCanvas.effectCount * 4];
        // No table place is pending at start. highScoreIndex is -1 until one is assigned.
        GameCanvas.hasHighScoreSlot = false;
        GameCanvas.highScoreIndex = -1;
    }

}
