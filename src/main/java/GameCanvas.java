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
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.io.Connector;

/**
 * Implements Runnable so that run() can serve as the game thread body, and PlayerListener for
 * media player events.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    static {
        System.gc();
    }

    public static final int[] helpLineCounts = { 1, 6, 1, 7, 1, 4, 1, 4, 5, 5, 6, 5, 5, 5, 4, 4, 1, 4, 6, 6, 4, 6, 5 };
    // Frames shown in help lines written as "$<index>": set 1, or set 3 when negative
    public static final int[] helpIcons = { 0, 1, 2, 3, 6, 8, 9, 10, 17, -4, -18, -12, -23, -7, -33 };
    public static final byte[][] wipeOrders = {{0,1,5,2,6,10,3,7,11,15,4,8,12,16,20,9,13,17,21,14,18,22,19,23,24},{0,1,2,3,4,9,14,19,24,23,22,21,20,15,10,5,6,7,8,13,18,17,16,11,12},{0,2,4,6,8,10,12,14,16,18,20,22,24,1,3,5,7,9,11,13,15,17,19,21,23}};
    public static final byte[] menuItemCounts = { 5, 2, 2, 4, 5 };
    public static final int[] pages = { 4, 4 };
    /**
     * Index 0 is the player frame's extent along playerX (horizontal); index 1 is its extent along
     * playerY (vertical). Both are halved to find the sprite centre.
     */
    public static final short[] playerFrameSizes = { 72, 66, 72, 70, 72, 66, 72, 70, 72, 70, 72, 70, 72, 70, 72, 62, 72, 70, 72, 70, 72, 70, 72, 70, 72, 70, 72, 70, 72, 70, 108, 101, 108, 97, 108, 106 };
    /**
     * Hit box size for the player: index 0 along playerX, index 1 along playerY. Used by
     * checkPlayerHit and rectOverlap.
     */
    public static final short[] playerBounds = { 45, 53 };
    /**
     * One frame-index list per animation stage; setAnimStage and advanceAnimation read playerFrame from
     * it.
     */
    public static final int[][] animSequences = { { 7 }, { 0, 1, 2, 3 }, { 4, 11, 5, 4, 11, 5 }, { 5, 11, 4, 5, 11, 4 }, { 8, 7 }, { 9 }, { 10 }, { 4 }, { 6 } };
    /**
     * Two bytes per stage: the sequence length, then a loop flag (1 holds the last frame instead
     * of wrapping).
     */
    public static final byte[] animInfo = { 1, 1, 4, 0, 6, 0, 6, 0, 2, 1, 1, 1, 1, 0, 1, 0, 1, 0 };
    public static final short[] shortTable = { 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 44, 27, 22, 27, 22 };
    /**
     * The radius of each ballKind in pixels. It is also a y value: a ball above it drops at a fixed
     * rate, and its normal physics begins only once it reaches this value.
     */
    public static final byte[] ballRadii = { 36, 27, 18, 14, 27, 27 };
    public static final short[] angleTable = { 800, 1500, 2000, 2400, 0, 0 };
    /**
     * Per-ballKind amount added to the vertical velocity on each physics step.
     */
    public static final int[] accelTable = { 5280, 8800, 13200, 18700, 8800, 8800 };
    /**
     * Per-ballKind cap on the vertical speed. A floor bounce also uses four sevenths of this
     * value.
     */
    public static final int[] verticalSpeedCaps = { 712500, 787500, 862500, 956250, 787500, 787500 };
    // Sprite entries as [width, height] pairs
    public static final short[] actorSizes = { 32, 26, 32, 26, 32, 26, 32, 26, 58, 53, 58, 53, 58, 53, 72, 62, 72, 62, 72, 62, 72, 62, 72, 62, 72, 68, 72, 68, 72, 68, 72, 68, 72, 68, 72, 68, 72, 57, 72, 57, 72, 57, 72, 57, 72, 57, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 99, 66, 36, 35, 36, 35, 36, 35 };
    /**
     * Per-actorType index into actorSizes, giving the size entry that the off-screen and wall
     * tests use.
     */
    public static final byte[] sizeIndex = { 24, 46, 66, 14, 36, 8 };
    public static final byte[] actorHitPoints = { 2, 2, 1, 2, 2, 1 };
    /**
     * Per-actorType movement speed, in logical units per frame.
     */
    public static final byte[] moveSpeeds = { 10, 14, 14, 9, 10, 4 };
    /**
     * Per-actorType vertical step, used when a linear actor wraps to the next row and when an
     * actor falls.
     */
    public static final byte[] moveStepY = { 60, 14, 4, 9, 4, 12 };
    /**
     * Offsets added when an actor is snapped to the left wall (0), the right wall (1) or a floor
     * (2).
     */
    public static final byte[] bounceOffsets = { 4, 6, 4 };
    public static final byte[][] linearFrames = { { 12, 13, 14, 15, 14, 13 }, { 16, 17 } };
    public static final byte[] fastFrames = { 33, 34, 35, 34 };
    public static final byte[][] weavingFrames = { { 26, 25, 24, 23, 32, 32, 23, 24, 25, 26 }, { 26, 27, 28, 29, 32, 32, 29, 28, 27, 26 }, { 30, 31 } };
    public static final byte[][] gatedFrames = { { 7, 8, 9, 10 }, { 11 } };
    public static final byte[][] waveFrames = { { 18, 19, 20, 19 }, { 21, 22 } };
    // Pairs of x and y offsets of the level markers on the map
    public static final int[] levelPositions = { 110,59, 99,59, 92,47, 96,46, 104,29, 84,49, 64,68, 59,65, 52,69, 49,60, 64,60, 69,55, 69,40, 29,59, 19,50, 31,5, 9,21 };
    public static final short[] difficultyTable = { 0, 0, 35, 70, 70, 70, 175, 175, 175, 210, 210, 250, 250, 300, 300, 350, 350, 420, 490, 520, 560, 595, 630, 700, 700 };
    private static boolean gameStartPending;
    private static boolean redrawAll;
    /**
     * When set, drawFrame limits every blit to the fixed 6,5,116,110 box as well as to the chunk.
     */
    private static boolean clipMode;
    private static boolean levelComplete;
    private static boolean showTip;
    private static int borderFrame;
    public static boolean musicEnabled;
    private static boolean resumePending;
    private static int savedSound = -1;
    public static GameCanvas instance;
    private static Random random;
    private static Image[] logoImages;
    /**
     * Cleared together with highScoreIndex (set to -1) whenever the upload screen is left.
     */
    private static boolean hasHighScoreSlot;
    /**
     * Index of the list row that blinks in menu 3; updateMenu keeps that menu redrawing only while
     * this is zero or more.
     */
    private static byte highScoreIndex;
    /**
     * Position in nameBuffer being edited, wrapped to 0..4.
     */
    private static int nameCursor;
    private static byte startColumn;
    private static byte startRow;
    /**
     * Pending vertical position in 16.16 fixed point, applied when a one-shot stage (7 or higher)
     * finishes; 0 means nothing is pending.
     */
    private static int pendingY;
    private static byte lastDirection;
    private static byte gameMode;
    /**
     * Horizontal slide velocity in 16.16, set to plus or minus 8.0 over tile types 29/30. In mode
     * 8 it moves 1.0 toward zero each frame.
     */
    private static int slideSpeed;
    private static byte animStage;
    private static byte sequenceLength;
    private static byte loopFlag;
    private static byte sequenceStep;
    private static int playerFrame;
    private static byte hitTimer;
    /**
     * In mode 10 this is the delay before the knockback arc, and in mode 12 a countdown that
     * halves each frame. drawBoard flashes the border while it is odd.
     */
    private static byte modeTimer;
    private static byte cooldown;
    private static byte bounceTimer;
    /**
     * The neighbour fields hold tile types (low 5 bits of cellGrid). The below fields stay -1 when
     * the player is on the last row.
     */
    private static short currentCell;
    private static short leftCell;
    private static short rightCell;
    private static short aboveCell;
    private static short aboveLeftCell;
    private static short aboveRightCell;
    private static short belowCell;
    private static short belowLeftCell;
    private static short belowRightCell;
    private static byte footing;
    /**
     * Vertical world position in 16.16 fixed point. drawPlayer maps 0..484 to 0..110 pixels.
     */
    private static int playerY;
    /**
     * Horizontal world position in 16.16 fixed point. Columns are 18 units wide and 0..522 maps to
     * 116 pixels.
     */
    private static int playerX;
    private static int weapon;
    private static byte freezeTimer;
    private static byte chainStage;
    private static byte shield;
    /**
     * Any value other than 0 halves the physics steps per frame, because it stops the second
     * sub-step from being added.
     */
    private static byte slowTimer;
    /**
     * Set to 60 when an actor overlaps in the way that triggers vibration.
     */
    private static byte hurtTimer;
    private static byte ballCount;
    private static byte[] ballSpawnData;
    private static byte actorCount;
    /**
     * Six records of four ints: x, y, spawn weight (0-15) and a direction bit. Slots are taken
     * from the low 3 bits of the third byte.
     */
    private static int[] actorSpawnTable;
    /**
     * Set to 100 on each spawn; spawnActor does nothing while it is nonzero.
     */
    private static byte spawnTimer;
    private static byte pickupBits;
    private static int breakEffectCount;
    private static Image[] cellBackgrounds;
    private static int cellBackgroundCount;
    /**
     * Four ints per effect: a countdown (0 = free slot), a cellBackgrounds index, and cell x and y.
     */
    private static int[] breakEffects;
    private static byte bonusEnabled;
    private static byte bonusReady;
    /**
     * Per pickup type percentage, scaled from a 4-bit field: 15 gives 100, 7 gives 46.
     */
    private static byte[] pickupWeights;
    private static byte hitFlag;
    private static int bonusPopupTicks;
    private static int bonusPopupX;
    private static int bonusPopupY;
    private static int score;
    private static byte lives;
    private static int elapsedTime;
    private static int timeLimit;
    private static byte animFrame;
    private static byte menuTop;
    private static byte menuItemsA;
    private static byte tipIndex;
    private static int bonusBase;
    private static int scrollTarget;
    private static int textTop;
    private static int textHeight;
    private static int textLines;
    private static int bounceOffset;
    private static byte allTipsFree = 0;
    private static byte blinkTimer;
    private static byte cursorBlink;
    /**
     * Even entries 0..24 are per-row flags, where -1 means free for claimTip; the odd entry
     * after a claimed row, tipStates[tipIndex + 1], gives the line count used by drawTip.
     * Only the even indices are saved and restored, 13 values in all, by saveHighScores and
     * loadHighScores. The odd indices always keep the values in this initializer.
     * Entry 24 is set to -1 by an actor collision, but only while it is still 0, so the first such
     * collision is the one that marks it.
     */
    public static byte[] tipStates = { 0, 4, 0, 4, 0, 4, 0, 4, 0, 5, 0, 4, 0, 4, 0, 4, 0, 3, 0, 4, 0, 6, 0, 3, 0, 4 };
    private static int pauseDialog;
    private static int pauseChoice;
    /**
	 * Position inside the cheat sequence being typed; checkCheatCode uses 31 to mean that no
	 * sequence is in progress.
	 */
    private static int cheatStep;
    private static int cheatRow;
    private static int invincible;
    public static final int[][] cheatCodes = { { 52, 52, 55, 55, 57, 57, 54, 54, 53, 53, 53 }, { 49, 52, 55, 49, 52, 55, 51, 54, 57 } };
    /**
     * Seed scores for the five table places, used only when no saved record exists.
     */
    public static final int[] defaultScores = { 300000, 250000, 200000, 150000, 100000 };
    /**
     * Initial names for the five table places. Each is five ASCII characters, so getBytes yields
     * exactly the five bytes that the record layout reserves for a name.
     */
    public static final String[] defaultNames = { "ALPHA", "BRAVO", "LUCKY", "DELTA", "OMEGA" };
    private static RecordStore recordStore;
    private static int unlockedLevel;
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
    private static byte tipsOn;
    private static int levelMusic;
    private static byte[] downloadBuffer;
    private static byte downloadState;
    private static int downloadSize;
    private static long downloadStart;
    /**
     * Level chosen on the map, wrapped to 0..49; it can be played only when it is not above
     * unlockedLevel.
     */
    private static int currentLevel;
    private static int maxTicks;
    private static boolean levelCleared;
    private static int comboCount2;
    private static int nextSpawnDelay;
    private static int difficultyLevel;
    /**
     * 29 columns by 22 rows. The low 5 bits hold the tile type, bits 8 and up hold a
     * saved-background image index, and bit 15 marks cells near a solid tile. A tile of 0 means
     * empty.
     */
    private static int[] cellGrid;
    private static boolean endlessMode;
    private static boolean bossSpawned;
    private static int frameCounter;
    private static int[] sineTable;
    /**
     * The pickup arrays hold five slots indexed 0 to 4; pickupX is in world pixels while
     * pickupY is 16.16 fixed point.
     */
    private static int[] pickupX;
    private static int[] pickupY;
    private static int[] pickupTimer;
    private static int[] pickupType;
    private static int[] pickupFrame;
    private static boolean[] pickupActive;
    private static byte[] pickupPhase;
    private static byte[] pickupDir;
    private static int[] shotBottom;
    /**
     * Per-shot segment arrays, indexed [shot][segment]; for shots of shotKind 2 the x value is
     * stored 16.16 fixed point and is shifted down before use.
     */
    private static int[][] shotX;
    private static int[][] shotY;
    private static byte[][] shotSegments;
    private static byte[][] slotTimers;
    private static boolean[] shotUsed;
    private static int[] shotKind;
    private static int[] slotPhase;
    private static int[] shotWait;
    private static int[] slotTempX;
    private static int[] slotTempY;
    private static int[] actorX;
    private static int[] actorY;
    private static byte[] actorType;
    /**
     * 0 means moving and hittable, 1 means recovering from a hit for recoverTimer frames, and 2 means
     * playing a 4-frame death animation before removal.
     */
    private static byte[] actorPhase;
    private static byte[] animStep;
    private static byte[] animLength;
    private static byte[] actorFrame;
    private static byte[] startDir;
    /**
     * Per-actor counter that drives the weaving loop, the wave offset and the weaving sprite
     * choice.
     */
    private static byte[] loopCounter;
    // Horizontal direction: 1 = left, 2 = right, 3 = none
    private static byte[] moveDir;
    /**
     * Recovery countdown, set to 14 on a hit.
     */
    private static byte[] recoverTimer;
    /**
     * Hits left. Each hit from a ball takes one away, and reaching 0 sends the actor into phase 2.
     */
    private static byte[] hitsLeft;
    /**
     * Movement sub-stage for the weaving and bounce actors.
     */
    private static byte[] moveStage;
    private static boolean[] actorAlive;
    /**
     * True while the actor can take a hit. A hit clears it, and the end of recovery sets it again.
     */
    private static boolean[] hittable;
    private static boolean[] holdFrame;
    /**
     * ballX and ballY are 16.16 fixed point; ballPixelX and ballPixelY hold pixel positions, and
     * popBall keeps ballX equal to ballPixelX << 16.
     */
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballPixelX;
    private static int[] ballPixelY;
    /**
     * Vertical velocity is kept in ballVelY, and horizontal velocity is kept here.
     */
    private static int[] ballVelX;
    private static int[] ballVelY;
    /**
     * Extra horizontal move that is applied for a single step and then cleared.
     */
    private static int[] ballSpin;
    private static int[] ballSavedX;
    private static int[] ballSavedY;
    private static int[] circleTermX;
    private static int[] circleTermY;
    private static int[] circleTermC;
    private static byte[] ballKind;
    private static byte[] ballRadius;
    private static byte[] ballBounces;
    /**
     * Nonzero starts a short count up to 5; see the end of updatePhysics.
     */
    private static byte[] ballHitTimer;
    /**
     * The ball arrays have 24 slots; ballActive marks a used slot and ballDone marks a ball that has
     * finished and is no longer hit-tested.
     */
    private static byte[] ballDone;
    private static boolean[] ballActive;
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
    private static byte gameState;
    private static byte stateDelay;
    /**
     * Score upload state: 0 or 4 idle, 1 send, 2 read reply, 3 finished; any exception in
     * submitScore sets it to 4.
     */
    private static byte scoreStep;
    /**
     * The connection opened in state 1 stays open so that state 2 can read its reply, which is why
     * it is kept in a field.
     */
    private static HttpConnection httpConn;
    private static InputStream httpIn;
    private static DataOutputStream httpOut;
    private static int topScore;
    private static int rank;
    private static char recordMark;
    private static String recordText;
    private static Image backgroundImage;
    private static Image bottomBanner;
    private static Image bufferImage;
    private static Graphics backBuffer;
    private static Image mapImage;
    private static byte titleLeft;
    private static byte titleReady;
    private static int actionCode;
    private static byte upHeld;
    private static byte downHeld;
    private static byte leftHeld;
    private static byte rightHeld;
    private static byte langIndex = 0;
    private static byte langCount = 0;
    private static byte[] langAvailable;
    private static byte langSelected = 1;
    private static String resourcePath;
    private static byte transitionMode;
    private static int transitionStep;
    private static byte cellWidth;
    private static byte cellHeight;
    private static byte cellSize;
    private static byte transitionPattern;
    private static long frameStart;
    private static int bonusMultiplier;
    private static String timeStamp;
    /**
     * Ring buffer of up to 8 released key codes, with the matching game actions in releasedActions;
     * releaseHead is masked with k_EVENTLIMIT - 1 before each write. run() replays them after
     * tickState and then resets releaseHead to 0.
     */
    private static int[] releasedKeys = new int[8];
    private static int[] releasedActions = new int[8];
    private static int releaseHead;
    /**
     * Buffer of up to 8 key-press events, counted by pressHead. run() handles them before
     * tickState, so a press affects the same frame's update.
     * Ring buffer of pressed key codes, with the matching game actions in pressedActions, written
     * by keyPressed in the same way as the release buffer.
     */
    private static int[] pressedKeys = new int[8];
    private static int[] pressedActions = new int[8];
    private static int pressHead;
    public static Graphics graphics;
    public static Graphics paintGraphics;
    /**
	 * Handshake between runRenderLoop, which sets it and waits, and paint, which draws only while
	 * it is set and clears it when done.
	 */
    public static boolean paintRequested;
    /**
	 * -1 means paint calls paintState; 0 is a solid fill, 1 a loading bar and 2 a tile transition,
	 * drawn by drawPendingView.
	 */
    private static int pendingScreen = -1;
    private static int blankColor;
    private static int loadProgress;
    private static int loadTotal;
    private static int repeatX;
    private static int repeatY;
    private static int keyX;
    private static int keyY;
    /**
     * Soft key input read by the menu and upload screens: 1 for the left soft key, -1 for the right
     * one, 2 for FIRE or 5, and 0 for none.
     */
    private static int keySoft;
    private static int dirX;
    private static int dirY;
    private static int softKey;
    private static int lastKeyX;
    private static int lastKeyY;
    private static int lastKeySoft;
    /**
     * Layout and input mode set by openMenu: 1 is the sliding button list, 2 the scrolling text
     * box, 3 the small message box, 4 the level map, and 5 and 6 the result and name screens.
     */
    private static int menuType;
    private static int currentScreen;
    private static int menuTarget;
    private static int backTarget;
    private static int okTarget;
    private static boolean menuChanged;
    private static boolean menuDirty;
    private static String[][] menuItems;
    // Per menu item: id, target, selected option, spare
    private static int[][] menuItemData;
    private static int scrollTop;
    private static int selectedItem;
    private static int lineHeight;
    private static int visibleLines;
    private static int barCapWidth;
    private static int barHeight;
    private static int animPhase;
    private static int animOffset;
    private static String menuTitle;
    private static int pageIndex;
    private static Image[] pageImages;
    private static int arrowX;
    private static int arrowY;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static Image menuBackground;
    private static int leftSoftLabel;
    private static int rightSoftLabel;
    private static int leftSoftFrame;
    private static int rightSoftFrame;
    private static int softKeyY;
    /**
     * Set by setSoftKeys and pressSoftKey; paintSoftKeys redraws the soft key area only while this
     * is true.
     */
    private static boolean softKeysDirty;
    private static int textColor;
    /**
     * Index of the font last chosen by setFont; a request for the same index does nothing.
     */
    private static int fontIndex = -1;
    private static BitmapFont[] fontArray;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Font that drawTextLines and getTextWidth measure and draw with.
     */
    private static BitmapFont currentFont;
    /**
     * Line height of currentFont, refreshed whenever the font changes.
     */
    private static int fontHeight;
    /**
     * Read by playSound as the sound level out of 5; 0 means no sound is started.
     */
    public static int soundLevel;
    /**
     * Vibration is only attempted when this is nonzero.
     */
    public static int vibrationOn;
    public static Player player;
    public static String[] soundNames;
    /**
     * Index of the playing sound, or -1 when stopSound has released the player.
     */
    public static int currentSound = -1;
    /**
     * Loop count as passed to playSound before it is normalised; 0 marks an endless track that
     * playerUpdate may restart.
     */
    public static int soundLoops;
    private static int[] crcTable;
    private static int resourceCount;
    /**
     * Parallel to resourceData: entry i holds the hashCode of the name stored at index i in the
     * pack.
     */
    private static int[] resourceHashes;
    private static byte[][] resourceData;
    private static Image[] images;
    /**
     * Per frame set, the .dat chunk records, six bytes per frame; indexed in step with images and
     * frameSizeTables.
     */
    private static byte[][] dataChunks;
    /**
     * Per frame set, the .siz table of two bytes (width, height) per frame.
     */
    private static byte[][] frameSizeTables;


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
        // Two images are kept in logoImages, at index 0 and 1, for later drawing.
        logoImages = new Image[] { loadImage("/Logo_TG"), loadImage("/Target_TG") };
        loadFonts();
        // The canvas is made current before full-screen mode is requested. The 500 ms pause that
        // follows gives the display time to settle before the first paint.
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
        setFullScreenMode(true);
        sleep(500);
        GameCanvas.blankColor = 0;
        paintFrame(0);
        setGameState((byte)7);
        GameCanvas.stateDelay = 0;
        // Set on every start and not part of the saved record, so music is always enabled after
        // launch regardless of earlier play.
        musicEnabled = true;
        while (true) {
            GameCanvas.frameStart = System.currentTimeMillis();
            // Each pair keeps last frame's value and latches this frame's value. Comparing
            // keyX with lastKeyX (and the vertical and soft key pairs) therefore shows whether an
            // input changed between two frames. This works only because the shift happens once, at
            // the very top of the frame.
            GameCanvas.lastKeyX = GameCanvas.keyX;
            GameCanvas.keyX = GameCanvas.dirX;
            GameCanvas.lastKeyY = GameCanvas.keyY;
            GameCanvas.keyY = GameCanvas.dirY;
            GameCanvas.lastKeySoft = GameCanvas.keySoft;
            GameCanvas.keySoft = GameCanvas.softKey;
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
            while (k < GameCanvas.releaseHead) {
                updateHeldKeys(GameCanvas.releasedKeys[k], GameCanvas.releasedActions[k]);
                ++k;
            }
            GameCanvas.releaseHead = 0;
            // When resumePending is set, restorePause runs after the update and before drawing, so
            // the restored state is what gets rendered.
            if (GameCanvas.resumePending) {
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
                GameCanvas.textTable = null;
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
     * buffer, unlockedLevel, langIndex, soundLevel, vibrationOn, tipsOn, 13 tip states, 51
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
            dataOutputStream.writeInt(GameCanvas.unlockedLevel);
            dataOutputStream.writeByte(GameCanvas.langIndex);
            dataOutputStream.writeInt(GameCanvas.soundLevel);
            dataOutputStream.writeInt(GameCanvas.vibrationOn);
            dataOutputStream.writeByte(GameCanvas.tipsOn);
            int k = 0;
            while (k < 13) {
                // Only even slots of tipStates are stored, matching the even-slot reads in
                // loadHighScores.
                dataOutputStream.writeByte(GameCanvas.tipStates[k * 2]);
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
            // Each table name starts as the bytes of the matching defaultNames entry and is overwritten
            // if a saved record exists.
            GameCanvas.highScoreNames[i] = GameCanvas.defaultNames[i].getBytes();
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
                // start values: langIndex -1, soundLevel 3, vibrationOn 1.
                int j = 0;
                while (j < 5) {
                    GameCanvas.highScores[j] = GameCanvas.defaultScores[j];
                    ++j;
                }
                GameCanvas.unlockedLevel = 0;
                GameCanvas.langIndex = -1;
                GameCanvas.soundLevel = 3;
                GameCanvas.vibrationOn = 1;
                GameCanvas.tipsOn = 1;
                GameCanvas.difficulty = 0;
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
                GameCanvas.unlockedLevel = dataInputStream.readInt();
                GameCanvas.langIndex = dataInputStream.readByte();
                GameCanvas.soundLevel = dataInputStream.readInt();
                GameCanvas.vibrationOn = dataInputStream.readInt();
                GameCanvas.tipsOn = dataInputStream.readByte();
                int row = 0;
                while (row < 13) {
                    // Restores only the even slots of tipStates. The odd slots keep their
                    // initializer values.
                    GameCanvas.tipStates[row * 2] = dataInputStream.readByte();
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
        GameCanvas.frameSizeTables = new byte[8][];
        GameCanvas.random = new Random();
        GameCanvas.cellGrid = new int[638];
        GameCanvas.ballX = new int[24];
        GameCanvas.ballY = new int[24];
        GameCanvas.ballPixelX = new int[24];
        GameCanvas.ballPixelY = new int[24];
        GameCanvas.ballKind = new byte[24];
        GameCanvas.ballActive = new boolean[24];
        GameCanvas.ballRadius = new byte[24];
        GameCanvas.ballVelX = new int[24];
        GameCanvas.ballVelY = new int[24];
        GameCanvas.ballBounces = new byte[24];
        GameCanvas.ballSpin = new int[24];
        GameCanvas.ballHitTimer = new byte[24];
        GameCanvas.ballSavedX = new int[24];
        GameCanvas.ballSavedY = new int[24];
        GameCanvas.ballDone = new byte[24];
        GameCanvas.circleTermX = new int[24];
        GameCanvas.circleTermY = new int[24];
        GameCanvas.circleTermC = new int[24];
        GameCanvas.ballFrozen = new boolean[24];
        GameCanvas.ballBoss = new boolean[24];
        GameCanvas.actorX = new int[6];
        GameCanvas.actorY = new int[6];
        GameCanvas.actorType = new byte[6];
        GameCanvas.actorPhase = new byte[6];
        GameCanvas.animStep = new byte[6];
        GameCanvas.animLength = new byte[6];
        GameCanvas.actorFrame = new byte[6];
        GameCanvas.startDir = new byte[6];
        GameCanvas.loopCounter = new byte[6];
        GameCanvas.moveDir = new byte[6];
        GameCanvas.recoverTimer = new byte[6];
        GameCanvas.hitsLeft = new byte[6];
        GameCanvas.moveStage = new byte[6];
        GameCanvas.actorAlive = new boolean[6];
        GameCanvas.hittable = new boolean[6];
        GameCanvas.holdFrame = new boolean[6];
        // Eight slots, each with its own inner arrays of four entries for positions, states and
        // timers. shotUsed starts false, so every slot begins free.
        GameCanvas.shotBottom = new int[8];
        GameCanvas.shotKind = new int[8];
        GameCanvas.slotPhase = new int[8];
        GameCanvas.shotWait = new int[8];
        GameCanvas.slotTempX = new int[8];
        GameCanvas.slotTempY = new int[8];
        GameCanvas.shotX = new int[8][];
        GameCanvas.shotY = new int[8][];
        GameCanvas.slotTimers = new byte[8][];
        GameCanvas.shotSegments = new byte[8][];
        GameCanvas.shotUsed = new boolean[8];
        int slot = 0;
        while (slot < 8) {
            GameCanvas.shotUsed[slot] = false;
            GameCanvas.shotX[slot] = new int[4];
            GameCanvas.shotY[slot] = new int[4];
            GameCanvas.shotSegments[slot] = new byte[4];
            GameCanvas.slotTimers[slot] = new byte[4];
            ++slot;
        }
        // Five pickup slots across parallel arrays, all marked inactive at the start.
        GameCanvas.pickupX = new int[5];
        GameCanvas.pickupY = new int[5];
        GameCanvas.pickupTimer = new int[5];
        GameCanvas.pickupType = new int[5];
        GameCanvas.pickupFrame = new int[5];
        GameCanvas.pickupActive = new boolean[5];
        GameCanvas.pickupPhase = new byte[5];
        GameCanvas.pickupDir = new byte[5];
        int pickup = 0;
        while (pickup < 5) {
            GameCanvas.pickupActive[pickup] = false;
            ++pickup;
        }
        // Twenty small 4 by 5 mutable images, plus an int list with four entries per effect, which
        // makes 80.
        GameCanvas.breakEffectCount = 20;
        GameCanvas.cellBackgrounds = new Image[GameCanvas.breakEffectCount];
        int image = 0;
        while (image < GameCanvas.breakEffectCount) {
            GameCanvas.cellBackgrounds[image] = Image.createImage(4, 5);
            ++image;
        }
        GameCanvas.breakEffects = new int[GameCanvas.breakEffectCount * 4];
        // No table place is pending at start. highScoreIndex is -1 until one is assigned.
        GameCanvas.hasHighScoreSlot = false;
        GameCanvas.highScoreIndex = -1;
    }

    /*
     * Static drawing, resource and sound support for a full-screen canvas, with all state in static
     * fields and all drawing through the shared static graphics. Resources come either straight from
     * the JAR (readResource, loadImage) or from a .pck pack that loadResourcePack reads into parallel
     * arrays keyed by String.hashCode. Fonts, palettes and frame data are all looked up in that pack,
     * so the pack must be loaded before loadFonts or loadFrameSet run. A frame set is one image, a
     * .dat table of 6-byte chunk records and a .siz table of frame sizes, and drawFrame and
     * drawSpriteClipped read these to blit plain, mirrored or clipped regions. Text uses its own box
     * and font fields, set by setTextBox and setFont, and MIDI sound runs through one Player that
     * playerUpdate can restart.
     */


    // =================================================================
    // SPRITE DRAWING
    // =================================================================

    private static void drawSpriteClipped(
            int set, int x, int y, int index, int flags,
            int clipX, int clipY, int clipW, int clipH
    ) {
        // Each chunk record is 6 signed bytes: x offset, y offset, width, height, source x and
        // source y.
        int pos = index * 6;
        int dx = dataChunks[set][pos++] + x;
        int dy = dataChunks[set][pos++] + y;
        int w = dataChunks[set][pos++];

        // A zero width marks an empty chunk, so nothing is drawn.
        if (w == 0) return;

        int h    = dataChunks[set][pos++];
        int mirror = 0;

        // A negative width or height encodes a flip: bit 1 is horizontal, bit 2 vertical, and both
        // together are drawn as a 180 degree turn.
        if (w < 0) {
            w = -w;
            mirror = 1;
        }
        if (h < 0) {
            h = -h;
            mirror |= 2;
        }

        // Source positions are stored biased by -128, so adding 128 maps the byte range -128..127
        // onto pixels 0..255.
        int srcX = dataChunks[set][pos++] + 128;
        int srcY = dataChunks[set][pos]   + 128;

        // Flag 0x40 places the chunk relative to the clip box; e.g. clipW 40 and w 10 with flag 1
        // centres it by adding 15, with flag 8 adds 30.
        if ((flags & 0x40) != 0) {
            dx += clipX;
            dy += clipY;
            if ((flags & 1) != 0) {
                dx += (clipW - w) >> 1;
            } else if ((flags & 8) != 0) {
                dx += clipW - w;
            }
            if ((flags & 2) != 0) {
                dy += (clipH - h) >> 1;
            } else if ((flags & 32) != 0) {
                dy += clipH - h;
            }
        }

        // With 0x4000 or 0x2000 set, the chunk is dropped when it does not overlap the clip box,
        // and otherwise is clipped to the intersection of box and chunk.
        if ((flags & 0x6000) != 0) {
            if (dx < clipX + clipW && dy < clipY + clipH &&
                    dx + w > clipX && dy + h > clipY) {
                setClipRect(clipX, clipY, clipW, clipH);
                clipRect(dx, dy, w, h);
            } else {
                return;
            }
        } else {
            // Without those flags the clip is just the chunk, so only its region of the sheet
            // shows.
            setClipRect(dx, dy, w, h);
        }

        switch (mirror) {
            case 0:
                // Unflipped chunks draw the whole sheet shifted so that (srcX, srcY) lands on (dx,
                // dy); the clip set above hides the rest.
                graphics.drawImage(images[set], dx - srcX, dy - srcY, 20);
                break;
            case 1:
                graphics.drawRegion(images[set], srcX, srcY, w, h,
                        Sprite.TRANS_MIRROR, dx, dy, 20);
                break;
            case 2:
                graphics.drawRegion(images[set], srcX, srcY, w, h,
                        Sprite.TRANS_MIRROR_ROT180, dx, dy, 20);
                break;
            case 3:
                graphics.drawRegion(images[set], srcX, srcY, w, h,
                        Sprite.TRANS_ROT180, dx, dy, 20);
                break;
        }
    }


    // =================================================================
    // FONT / TEXT RENDERING
    // =================================================================

    private static void loadFonts() {
        fontArray = new BitmapFont[3];
        // Fonts 0 and 2 share the /typo glyph data; font 0 is built through loadPaletteImage with
        // a fade of 0, so its colours come from /typo.pal.
        fontArray[1] = new BitmapFont(loadImage("/typomini"),
                getResourceBytes("/typomini.dat"), 8, 1, 4);
        fontArray[0] = new BitmapFont(loadPaletteImage("/typo", "/typo.pal", 0),
                getResourceBytes("/typo.dat"), 13, 1, 4);
        fontArray[2] = new BitmapFont(loadImage("/typo"),
                getResourceBytes("/typo.dat"), 13, 1, 4);
    }

    private static void setFont(int index) {
        // Skips all work when index already equals fontIndex, including the setCurrentFont call.
        if (fontIndex == index) return;
        fontIndex = index;
        setCurrentFont(fontArray[index]);
        // One RGB value per font index, stored in textColor.
        int[] textColors = {0x206020, 0xFFFFFF, 0x000000};
        textColor = textColors[index];
    }

    /**
     * Sets the text box used by drawTextLines for alignment and clipping; the Graphics clip is not
     * touched here.
     */
    private static void setTextBox(int x, int y, int w, int h) {
        boxX      = x;
        boxY      = y;
        boxWidth  = w;
        boxHeight = h;
    }

    private static void setCurrentFont(BitmapFont font) {
        currentFont  = font;
        fontHeight = currentFont.getHeight();
    }

    private static void drawText(String text, int x, int y, int color, int anchor) {
        drawTextLines(new String[]{text}, x, y, color, anchor);
    }

    private static void drawTextLines(String[] lines, int x, int y, int color, int anchor) {
        // Vertical alignment places the whole block in the box; e.g. boxHeight 40, line height 13
        // and two lines give y += (40 - 26) >> 1 = 7.
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (boxHeight - fontHeight * lines.length) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += boxHeight - fontHeight * lines.length;
        }

        int startX = x + boxX;
        int startY = y + boxY;

        for (int i = 0; i < lines.length; i++) {
            int lineX = startX;
            int lineY = startY + i * fontHeight;

            // Horizontal alignment is worked out per line from its measured width, so lines of
            // different length centre separately.
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX += (boxWidth - getTextWidth(lines[i])) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += boxWidth - getTextWidth(lines[i]);
            }

            // With 0x4000 set, lines draw only when the whole block fits vertically in the box;
            // the test uses the block top, so it is all lines or none.
            if ((anchor & 0x4000) == 0 ||
                    startY >= boxY && startY + fontHeight * lines.length <= boxY + boxHeight) {

                // Without 0x4000 or 0x2000 the clip is the full 128x160 screen; otherwise drawing
                // is confined to the text box.
                if ((anchor & 0x6000) == 0) {
                    graphics.setClip(0, 0, 128, 160);
                } else {
                    graphics.setClip(boxX, boxY, boxWidth, boxHeight);
                }

                setColor(color);
                currentFont.drawString(graphics, lines[i], lineX, lineY, 20);
            }
        }
    }

    private static int getTextWidth(String text) {
        return currentFont.measure(text);
    }

    private static int getLineHeight() {
        return fontHeight;
    }


    // =================================================================
    // UTILITY
    // =================================================================

    private static int scaleValue(int value, int divisor, int maxRange) {
        // Multiplies before dividing to keep precision; e.g. level 3 out of 5 on a 0..100 range
        // gives 60.
        return value * maxRange / divisor;
    }

    private static void sleep(int delta) {
        try {
            // Values below 1 still sleep 1 ms so a calling loop always yields.
            Thread.sleep(delta < 1 ? 1L : delta);
        } catch (Exception ignored) { }
    }


    // =================================================================
    // SOUND / VIBRATION
    // =================================================================

    private static void setSoundNames(String[] names) {
        soundNames = names;
    }

    private static Player createPlayer(String name) {
        Player p = null;
        try {
            // Returns null when the resource cannot be opened or the player cannot be made;
            // callers must allow for that.
            p = Manager.createPlayer(instance.getClass().getResourceAsStream(name), "audio/midi");
            p.addPlayerListener(instance);
        } catch (Exception ignored) {
        }
        return p;
    }

    private static void playSound(int index, int loopCount) {
        soundLoops = loopCount;
        // Any playing sound is always released first, even when sound is off and nothing new
        // starts.
        stopSound();
        if (soundLevel == 0) return;
        // Counts below 1 become -1, which Player.setLoopCount treats as looping forever.
        if (loopCount < 1) loopCount = -1;
        try {
            player = createPlayer(soundNames[index]);
            player.realize();
            player.prefetch();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                // Maps the 0..5 level onto VolumeControl's 0..100 scale.
                vc.setLevel(scaleValue(soundLevel, 5, 100));
            }
            player.setLoopCount(loopCount);
            player.start();
            // Set only after start succeeds, so a failed start leaves currentSound at -1.
            currentSound = index;
        } catch (Exception ignored) {
            if (player != null) player.close();
        }
    }

    private static void stopSound() {
        // The -1 check keeps stop from running on a null player.
        if (currentSound != -1) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (Exception ignored) {
            }
            currentSound = -1;
        }
    }

    private static void vibrate(int duration) {
        if (vibrationOn == 0) return;
        try {
            Display.getDisplay(midlet).vibrate(duration);
        } catch (Exception ignored) {
        }
    }


    // =================================================================
    // PLAYER LISTENER (auto-restart)
    // =================================================================

    public final void playerUpdate(Player player, String event, Object data) {
        if (player == null) return;
        // Restarts only tracks requested with loop count 0, on the deviceAvailable event.
        if (event.equals("deviceAvailable") && currentSound >= 0 && soundLoops == 0) {
            playSound(currentSound, 0);
        }
    }


    // =================================================================
    // RESOURCE LOADING
    // =================================================================

    private static DataInputStream openDataStream(String name) {
        return new DataInputStream(new ByteArrayInputStream(readResource(name)));
    }

    private static byte[] readResource(String name) {
        // Memory is collected around the reads because the whole resource is held as one array.
        System.gc();
        InputStream is = null;
        byte[] data = null;
        try {
            is = new Object().getClass().getResourceAsStream(name);
            byte[] tmp = new byte[1024];
            int total = 0, read;
            while ((read = is.read(tmp, 0, tmp.length)) > 0) total += read;
            is.close();
            System.gc();
            data = new byte[total];
            InputStream is2 = new Object().getClass().getResourceAsStream(name);
            int got = is2.read(data, 0, data.length);
            // read may return fewer bytes than asked, so it loops until the array is full.
            while (got < data.length) {
                got += is2.read(data, got, data.length - got);
            }
            is2.close();
        } catch (Exception e) {
            return null;
        }
        System.gc();
        return data;
    }

    private static Image loadImage(String base) {
        String path = base + ".png";
        System.gc();
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
        System.gc();
        return img;
    }

    /**
     * Builds an image from a PNG whose palette chunk is overwritten with bytes from the pack,
     * optionally darkened by alpha percent.
     */
    private static Image loadPaletteImage(String base, String palPath, int alpha) {
        System.gc();
        byte[] pngData = readResource(base + ".png");
        byte[] palData = getResourceBytes(palPath);
        if (alpha != 0) {
            byte[] faded = new byte[palData.length];
            int factor = 100 - alpha;
            for (int i = 0; i < palData.length; i++) {
                // Scales each palette byte by (100 - alpha) percent; e.g. alpha 25 turns 200 into
                // 150.
                faded[i] = (byte) ((palData[i] & 0xFF) * factor / 100);
            }
            palData = faded;
        }
        if (palData != null) {
            // Scans from byte 32 for the four bytes of the PNG palette chunk type.
            int offset = 32;
            while (pngData[offset] != 0x50 || pngData[offset + 1] != 0x4C ||
                    pngData[offset + 2] != 0x54 || pngData[offset + 3] != 0x45) {
                offset++;
            }
            int chunkStart = offset;
            offset += 4;
            // After offset moves past the type, offset - 6 and offset - 5 are the low two bytes of
            // the chunk's big-endian length, so lengths up to 65535 are read.
            int chunkLen = (pngData[offset - 6] & 0xFF) << 8 |
                    (pngData[offset - 5] & 0xFF);
            // Copies chunkLen palette bytes over the chunk data; palData must hold at least that
            // many.
            System.arraycopy(palData, 0, pngData, offset, chunkLen);
            int crcOffset = offset + chunkLen;
            // The CRC covers the chunk type and data, as PNG requires, and is written back
            // big-endian after the data.
            int crc = computeCrc(pngData, chunkStart, chunkLen + 4);
            pngData[crcOffset]     = (byte) ((crc & 0xFF000000) >> 24);
            pngData[crcOffset + 1] = (byte) ((crc & 0xFF0000)   >> 16);
            pngData[crcOffset + 2] = (byte) ((crc & 0xFF00)     >> 8);
            pngData[crcOffset + 3] = (byte) (crc  & 0xFF);
        }
        return Image.createImage(pngData, 0, pngData.length);
    }

    private static int updateCrc(int crc, byte[] data, int offset, int length) {
        int result = crc;
        // The lookup table is built on first use.
        if (crcTable == null) initCrcTable();
        for (int i = 0; i < length; i++)
            result = (result >>> 8) ^ crcTable[(result ^ data[offset + i]) & 0xFF];
        return result;
    }

    private static int computeCrc(byte[] data, int offset, int length) {
        // Standard CRC-32 form: start with all bits set and invert the result.
        return updateCrc(-1, data, offset, length) ^ -1;
    }

    private static void initCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int val = i;
            for (int j = 0; j < 8; j++) {
                // Reflected CRC-32 polynomial, matching the CRC that PNG chunks carry.
                if ((val & 1) == 1) val = (val >>> 1) ^ 0xEDB88320;
                else                val = val >>> 1;
            }
            crcTable[i] = val;
        }
    }


    // =================================================================
    // RESOURCE PACK (.pck)
    // =================================================================

    private static void loadResourcePack(String name) {
        // Pack layout: entry count, then per entry an int name hash, a length and a further short
        // that is read but not kept, then all bodies in the same order.
        DataInputStream dis = openDataStream(name + ".pck");
        try {
            resourceCount  = dis.readUnsignedShort();
            resourceHashes = new int[resourceCount];
            resourceData   = new byte[resourceCount][];

            int i;
            for (i = 0; i < resourceCount; i++) {
                resourceHashes[i] = dis.readInt();
                // Each body array is sized from the header, so the second loop can read bodies
                // with readFully.
                resourceData[i]   = new byte[dis.readUnsignedShort()];
                dis.readUnsignedShort(); // skipped
            }
            for (i = 0; i < resourceCount; i++) {
                dis.readFully(resourceData[i]);
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    private static byte[] findResource(String name) {
        // Lookup is by String.hashCode only, so the first entry with a matching hash wins; null
        // comes back when nothing matches or no pack is loaded.
        final int hash = name.hashCode();
        for (int i = 0; i < resourceCount; i++) {
            if (resourceHashes[i] == hash) return resourceData[i];
        }
        return null;
    }

    private static byte[] getResourceBytes(String name) {
        return findResource(name);
    }


    // =================================================================
    // GRAPHICS HELPERS
    // =================================================================

    private static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    private static void setColor(int color) {
        graphics.setColor(color);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private static void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }


    // =================================================================
    // FRAME / SPRITE RENDERING
    // =================================================================

    private static void loadFrameSet(int index, String name) {
        // A non-null image marks the set as loaded, so repeat calls are no-ops; the per-set arrays
        // must already be allocated.
        if (images[index] != null) return;
        dataChunks[index]  = getResourceBytes(name + ".dat");
        frameSizeTables[index] = getResourceBytes(name + ".siz");
        images[index]      = loadImage(name);
    }

    private static int getFrameWidth(int index, int frameIdx) {
        // Masked with 0xFF so sizes read as 0..255.
        return frameSizeTables[index][frameIdx * 2] & 0xFF;
    }

    private static int getFrameHeight(int index, int frameIdx) {
        return frameSizeTables[index][frameIdx * 2 + 1] & 0xFF;
    }

    /**
     * Draws one frame of a sprite set, using the variant's chunk when the set holds one.
     *
     * @param set      frame-set index
     * @param frame    frame index within the set
     * @param x        screen x
     * @param y        screen y
     * @param variant  low three bits select the variant; 7 aligns right by the frame height
     * @param anchor   combination of BOTTOM/VCENTER/RIGHT/HCENTER bits
     */
    private static void drawFrame(int set, int frame, int x, int y, int variant, int anchor) {
        // The variant picks a block of chunks, each block as long as the frame count; e.g. a .siz
        // of 20 bytes holds 10 frames, so frame 3 with variant 2 is chunk 23.
        int variantIndex = variant & 7;
        int baseChunk   = frame;
        int chunkIndex  = frame + frameSizeTables[set].length / 2 * variantIndex;

        // When the variant's chunk lies past the end of the .dat table, the base frame's chunk is
        // used instead.
        if (chunkIndex * 6 < dataChunks[set].length) {
            baseChunk += frameSizeTables[set].length / 2 * variantIndex;
        }

        // Read the chunk: offset, size and source position
        int pos  = baseChunk * 6;
        int dx   = x + dataChunks[set][pos++];
        int dy   = y + dataChunks[set][pos++];
        int chunkW = dataChunks[set][pos++];

        if (chunkW == 0) return;

        int chunkH     = dataChunks[set][pos++];
        int mirror = 0;

        if (chunkW < 0) {
            chunkW = -chunkW;
            mirror = 1;
        }
        if (chunkH < 0) {
            chunkH = -chunkH;
            mirror |= 2;
        }

        int srcX = dataChunks[set][pos++] + 128;
        int srcY = dataChunks[set][pos]   + 128;

        // Anchoring always uses the base frame's size, whatever variant chunk is drawn.
        if ((anchor & Graphics.BOTTOM) != 0) {
            // Bottom anchoring subtracts height minus 1, so y names the frame's last row.
            dy -= getFrameHeight(set, frame) - 1;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            dy -= getFrameHeight(set, frame) / 2;
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            // Variant 7 aligns right by the frame height rather than its width.
            dx -= (variantIndex != 7) ? getFrameWidth(set, frame) : getFrameHeight(set, frame);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            dx -= getFrameWidth(set, frame) / 2;
        }

        // Cull if completely off-screen
        if (dx < 128 && dy < 160 && dx + chunkW > 0 && dy + chunkH > 0) {
            // In clipMode the chunk is clipped to the intersection of the fixed box and its own
            // rectangle.
            if (clipMode) {
                setClipRect(6, 5, 116, 110);
                clipRect(dx, dy, chunkW, chunkH);
            } else {
                setClipRect(dx, dy, chunkW, chunkH);
            }

            if (mirror == 0) {
                graphics.drawImage(images[set], dx - srcX, dy - srcY, 20);
            } else if (mirror == 1) {
                graphics.drawRegion(images[set], srcX, srcY, chunkW, chunkH,
                        Sprite.TRANS_MIRROR, dx, dy, 20);
            } else if (mirror == 2) {
                graphics.drawRegion(images[set], srcX, srcY, chunkW, chunkH,
                        Sprite.TRANS_MIRROR_ROT180, dx, dy, 20);
            } else if (mirror == 3) {
                graphics.drawRegion(images[set], srcX, srcY, chunkW, chunkH,
                        Sprite.TRANS_ROT180, dx, dy, 20);
            }
        }
    }


    /*
     * Runs a single-screen game in which a player sprite moves over a tile grid and balls or
     * enemies spawn from per-level tables. All state is held in static fields shared by every
     * method. readLevel reads the time limit, start cell, ball records, spawn table and weights.
     * drawCell and popCluster maintain cellGrid and queue break effects, which updateBreakEffects
     * plays out each frame. updatePlayer moves the player according to gameMode and calls
     * updateCollision. advanceAnimation steps the sequence chosen by setAnimStage, and drawPlayer
     * scales the 522x484 world onto the 116x110 playfield. setAnimStage must run after gameMode
     * changes, because stage 127 reads gameMode.
     */

    // Skips the records of earlier levels, then reads the current level's layout, spawn table and weights.
    private static void readLevel(){try{DataInputStream in=null;while(in==null)in=openDataStream("/pang2_med.bin");in.skip(2L);for(int level=0;level<currentLevel;level++){in.skip(4L);ballCount=in.readByte();in.skip(ballCount*3);actorCount=in.readByte();in.skip(actorCount*4);in.skip(in.readByte());}timeLimit=(in.readByte()+256)%256;bonusEnabled=(byte)(in.readByte()&1);startColumn=in.readByte();startRow=in.readByte();ballCount=in.readByte();ballSpawnData=new byte[ballCount*3];in.read(ballSpawnData);actorCount=in.readByte();byte[] spawnBytes=new byte[actorCount*4];in.read(spawnBytes);actorSpawnTable=new int[24];for(int i=0;i<spawnBytes.length/4;i++){byte slot=(byte)(spawnBytes[i*4+2]&7);actorSpawnTable[4*slot]=((spawnBytes[i*4]+256)%256)+(((spawnBytes[i*4+2]>>5)&3)<<8)-(((spawnBytes[i*4+2]>>7)&1)<<10);actorSpawnTable[4*slot+1]=((spawnBytes[i*4+1]+256)%256)+(((spawnBytes[i*4+2]>>3)&1)<<8)-(((spawnBytes[i*4+2]>>4)&1)<<9);actorSpawnTable[4*slot+2]=((spawnBytes[i*4+3]>>1)&15);actorSpawnTable[4*slot+3]=spawnBytes[i*4+3]&1;}byte[] weightBytes=new byte[in.readByte()];in.read(weightBytes);for(int i=0;i<pickupWeights.length;i++)pickupWeights[i]=0;for(int i=0;i<weightBytes.length;i++)pickupWeights[weightBytes[i]&7]=(byte)((100*((weightBytes[i]>>3)&15))/15);in.close();System.gc();}catch(Exception e){}}
    // Stores a tile in the grid and draws it to the back buffer; tiles other than 23-25 also flag their 5x5 neighbourhood.
    private static void drawCell(int cellX,int cellY,byte flags){int cellValue=flags&255;int px=cellX*4;int py=cellY*5;if((flags&31)<10){if(currentLevel!=comboCount2){cellBackgrounds[cellBackgroundCount].getGraphics().drawImage(backgroundImage,-px,-py,20);}cellValue|=cellBackgroundCount<<8;cellBackgroundCount++;}graphics=backBuffer;drawFrame(6,(flags&31)-1,px,py,0,20);graphics=paintGraphics;cellGrid[cellY*29+cellX]=cellValue;if(flags!=23&&flags!=24&&flags!=25){for(int row=cellY-2;row<=cellY+2;row++)if(row>=0&&row<22)for(int col=cellX-2;col<=cellX+2;col++)if(col>=0&&col<29){cellGrid[row*29+col]|=32768;}}}
    // Clears a cell and the cells joined to it, queueing a break effect for each.
    private static void popCluster(int cellX,int cellY){int cell=cellGrid[cellY*29+cellX];pickupBits|=(cell>>5)&7;if(cell==0)return;for(int slot=0;slot<breakEffectCount;slot++){if(breakEffects[slot*4]!=0)continue;breakEffects[slot*4]=3;breakEffects[slot*4+1]=(cell>>8)&127;breakEffects[slot*4+2]=cellX;breakEffects[slot*4+3]=cellY;break;}cellGrid[cellY*29+cellX]=0;if((cell&31)==1)popCluster(cellX+1,cellY);else if((cell&31)==4)popCluster(cellX-1,cellY);else if((cell&31)==2||(cell&31)==3){popCluster(cellX+1,cellY);popCluster(cellX-1,cellY);}if((cell&31)==5)popCluster(cellX,cellY+1);else if((cell&31)==8)popCluster(cellX,cellY-1);else if((cell&31)==6||(cell&31)==7){popCluster(cellX,cellY+1);popCluster(cellX,cellY-1);}}
    /**
     * Each active effect first repaints its cell's saved background, then overlays break frame
     * 10-(count-2): count 3 draws 9 and count 2 draws 10. The count drops on even frames. A count
     * of 1 only restores the background and frees the slot.
     */
    private static void updateBreakEffects(){for(int i=0;i<breakEffectCount;i++){if(breakEffects[i*4]==0)continue;int px=breakEffects[i*4+2]*4;int py=breakEffects[i*4+3]*5;int imageIndex=breakEffects[i*4+1];backBuffer.setClip(0,0,116,110);backBuffer.drawImage(cellBackgrounds[imageIndex],px,py,20);if(breakEffects[i*4]!=1){graphics=backBuffer;drawFrame(6,10-(breakEffects[i*4]-2),px,py,0,20);graphics=paintGraphics;if(frameCounter%2==0){breakEffects[i*4]--;}continue;}breakEffects[i*4]=0;}}
    /**
     * The frame base is 34 while dying with an odd modeTimer and 31 otherwise, which makes the
     * border flash. Twenty-nine alternating tiles, 4 px apart from x=6, line the top (y=0) and
     * bottom (y=115), leaving x at 122. The 24 rows of side pieces, 5 px apart, then sit at x 2,
     * 122, -2 and 126.
     */
    private static void drawBoard(){int frame=((gameMode==10)||(gameMode==12))&&(modeTimer%2!=0)?34:31;if(!redrawAll&&borderFrame==frame)return;borderFrame=frame;int x=6;int y=0;for(int i=0;i<29;i++){drawFrame(6,frame-(i%2),x,0,0,20);drawFrame(6,frame-(i%2),x,115,0,20);x+=4;}frame++;for(int i=0;i<24;i++){drawFrame(6,frame,x-120,y,0,20);drawFrame(6,frame,x,y,0,20);drawFrame(6,frame-1,x-124,y,0,20);drawFrame(6,frame-2,x+4,y,0,20);y+=5;}}
    /**
     * gameMode is set before setAnimStage(127) so that the lookup yields stage 0. The player starts at
     * a cell centre: startColumn 3 gives a horizontal coordinate of 3*18+9=63, and startRow 4 gives a
     * vertical one of 4*22+12=100.
     */
    private static void resetPlayer(){gameMode=8;lastDirection=0;footing=0;playerX=((startColumn*18)+9)<<16;playerY=((startRow*22)+11+1)<<16;pendingY=0;setAnimStage((byte)127);if(!endlessMode){weapon=0;}else{weapon=1;}hurtTimer=0;shield=0;hitTimer=0;bounceTimer=0;modeTimer=8;cooldown=0;}
    // 127 selects the animation that matches the current mode.
    private static void setAnimStage(byte newState){animStage=newState;if(newState==127){if(gameMode==8){animStage=0;}else if(gameMode==7){animStage=1;}else if(gameMode==5){animStage=2;}else if(gameMode==6){animStage=3;}else if(gameMode==9){animStage=4;}else if(gameMode==10){animStage=5;}else if(gameMode==11){animStage=6;}}sequenceLength=animInfo[animStage*2];loopFlag=animInfo[animStage*2+1];sequenceStep=0;playerFrame=animSequences[animStage][sequenceStep];}
    /**
     * Returns 1 when the mode 10 or 12 sequence ends, 0 when the mode 11 cooldown reaches 1, and
     * -1 otherwise. In mode 10 the player first waits out modeTimer, then drifts about 34 units
     * sideways and rises about 13 per frame. A wall clamp reverses direction and starts
     * bounceTimer: lift is -1320000+bounceTimer*132000, so it reaches zero at 10 and then falls,
     * and frame 41 returns 1. Mode 5 climbs 11.0 per frame, mode 6 descends, mode 7 walks 742500
     * at half speed while falling, and mode 8 slides and falls.
     */
    private static int updatePlayer(){if(gameMode==12){if(modeTimer==0)return 1;if(frameCounter%2==0){modeTimer--;}}else if(gameMode==10){if(modeTimer!=0){modeTimer--;if(modeTimer==0){setAnimStage((byte)127);}}else{int driftStep=2250000;int liftStep=-880000;if(bounceTimer>0){driftStep=675000;liftStep=-1320000+(bounceTimer*132000);bounceTimer++;if(bounceTimer>40)return 1;}if(lastDirection==2)driftStep=-driftStep;playerX+=driftStep;playerY+=liftStep;if(bounceTimer!=0)return -1;if(clampToBounds()){if(lastDirection==2){lastDirection=1;}else{lastDirection=2;}bounceTimer=1;}}}else if(gameMode==11){if(cooldown!=0){cooldown--;if(cooldown==1)return 0;}}else{if(gameMode==8){if(slideSpeed!=0&&footing==0){playerX+=slideSpeed;if(slideSpeed>0){slideSpeed-=65536;}else{slideSpeed+=65536;}}if(footing==2){playerY+=880000;}}if(gameMode==7){int walkStep=742500;if(footing==2){walkStep>>=1;playerY+=880000;}if(lastDirection==2){playerX+=walkStep;}else if(lastDirection==1){playerX-=walkStep;}}else if(gameMode==5){playerY-=720896;}else if(gameMode==6&&animStage<7){playerY+=720896;}updateCollision();clampToBounds();}return -1;}
    // Snaps the position to the centre of its column, then moves one column for some cell types.
    private static void adjustPosition(int cellType){playerX=((((playerX>>16)/18)*18)+9)<<16;if(cellType==23||cellType==26)playerX+=1179648;else if(cellType==25||cellType==28)playerX-=1179648;}
    /**
     * The cell is column playerX/18 and row (playerY + half height - 22)/22. For example, 100 and
     * 200 with a height of 40 give column 5 and row 9. Solid tiles (not 0 or 23-25) above-left or
     * above-right push the player to the column edge. An empty row below means falling, and mode 6
     * reverts to 8. Types above 22 under the player keep climbing, and a side step with free space
     * above queues stage 7. Otherwise the player is snapped onto the row.
     */
    private static void updateCollision(){short col=(short)((playerX>>16)/18);short row=(short)(((playerY>>16)+(playerFrameSizes[1]>>1)-22)/22);short farAboveLeft=0;short farAboveRight=0;belowCell=-1;belowLeftCell=-1;belowRightCell=-1;aboveLeftCell=0;aboveRightCell=0;leftCell=0;rightCell=0;currentCell=(short)(cellGrid[row*29+col]&31);aboveCell=(short)(cellGrid[(row-1)*29+col]&31);if(col>0){leftCell=(short)(cellGrid[row*29+col-1]&31);aboveLeftCell=(short)(cellGrid[(row-1)*29+col-1]&31);farAboveLeft=(short)(cellGrid[(row-2)*29+col-1]&31);}if(col<28){rightCell=(short)(cellGrid[row*29+col+1]&31);aboveRightCell=(short)(cellGrid[(row-1)*29+col+1]&31);farAboveRight=(short)(cellGrid[(row-2)*29+col+1]&31);}if(row<21){belowCell=(short)(cellGrid[(row+1)*29+col]&31);if(col>0)belowLeftCell=(short)(cellGrid[(row+1)*29+col-1]&31);if(col<28)belowRightCell=(short)(cellGrid[(row+1)*29+col+1]&31);}if(farAboveLeft!=0&&farAboveLeft!=23&&farAboveLeft!=24&&farAboveLeft!=25||aboveLeftCell!=0&&aboveLeftCell!=23&&aboveLeftCell!=24&&aboveLeftCell!=25&&gameMode!=5&&gameMode!=6)playerX=((col-1)*18+(playerFrameSizes[0]>>1))<<16;if(farAboveRight!=0&&farAboveRight!=23&&farAboveRight!=24&&farAboveRight!=25||aboveRightCell!=0&&aboveRightCell!=23&&aboveRightCell!=24&&aboveRightCell!=25&&gameMode!=5&&gameMode!=6)playerX=((col+2)*18-(playerFrameSizes[0]>>1))<<16;if((belowCell==30)||(belowLeftCell==30)||(belowRightCell==30)||(belowCell==29)||(belowLeftCell==29)||(belowRightCell==29)){footing=0;if(leftHeld!=0)slideSpeed=-524288;else if(rightHeld!=0)slideSpeed=524288;}else slideSpeed=0;if((belowCell|belowLeftCell|belowRightCell)==0){footing=2;if(gameMode==6){gameMode=8;setAnimStage((byte)127);return;}}else if(currentCell>22){if(belowCell<23||belowCell>28)if(gameMode==6){gameMode=8;setAnimStage((byte)127);}if(aboveCell<23&&gameMode==5&&animStage!=8){pendingY=((row*22)-(playerFrameSizes[1]>>1))<<16;gameMode=8;setAnimStage((byte)8);}footing=1;}else if((leftCell!=0&&aboveLeftCell==0&&animStage!=7)||(rightCell!=0&&aboveRightCell==0&&animStage!=7)){pendingY=((row*22)-(playerFrameSizes[1]>>1))<<16;setAnimStage((byte)7);footing=0;}else{playerY=((row+1)*22-(playerFrameSizes[1]>>1))<<16;footing=0;}}
    /**
     * Keeps the horizontal centre within half the frame width minus 2 of each edge: a width of 20
     * allows 8..514. Returns true on a clamp, which updatePlayer uses as a wall bounce.
     */
    private static boolean clampToBounds(){boolean clamped=false;if(((playerX>>16)-((playerFrameSizes[0]>>1)-2))<0){playerX=((playerFrameSizes[0]>>1)-2)<<16;clamped=true;}else if(((playerX>>16)+((playerFrameSizes[0]>>1)-2))>522){playerX=(522-((playerFrameSizes[0]>>1)-2))<<16;clamped=true;}return clamped;}
    /**
     * Steps every other frame, except stages 2 and 3, which step every frame. At the end of a
     * sequence, stages 7 and up apply the pending position, re-run collision and return to the
     * mode's own animation. A loop flag of 1 freezes on the last frame; otherwise the sequence
     * wraps to 0.
     */
    private static void advanceAnimation(){if(gameMode==12)return;playerFrame=animSequences[animStage][sequenceStep];if(frameCounter%2!=0&&animStage!=2&&animStage!=3)return;sequenceStep++;if(sequenceStep!=sequenceLength)return;if(animStage>=7){if(pendingY!=0){playerY=pendingY;pendingY=0;updateCollision();}setAnimStage((byte)127);return;}if(loopFlag==1){sequenceStep=(byte)(sequenceLength-1);return;}sequenceStep=0;}
    /**
     * The offset of 6 and 5 matches the board border drawn by drawBoard. A nonzero shield
     * alternates overlay frames 12 and 13, and a nonzero hurtTimer hides the player on two of
     * every four frames.
     */
    private static void drawPlayer(){int screenX=((playerX>>16)*116)/522;int screenY=((playerY>>16)*110)/484;if(shield>0){drawFrame(0,11+shield,screenX+6,screenY+5-2,0,3);if(frameCounter%2==0){shield++;}if(shield==3)shield=1;}if(hurtTimer!=0&&frameCounter%4<=1)return;drawFrame(0,playerFrame,screenX+6,screenY+5,lastDirection==1?1:0,3);}
    /**
     * A ball hit while shield is set uses that flag up and grants 40 frames of hitTimer
     * immunity. Otherwise the player enters mode 10 at stage 0 and the slots are cleared.
     */
    private static void checkPlayerHit(){if(gameMode==10||gameMode==12||gameMode==11||freezeTimer!=0)return;if(hitTimer!=0)return;if(invincible!=0)return;for(int i=0;i<24;i++)if(overlapsBall(i,(playerX>>16)-(playerBounds[0]>>1),(playerY>>16)-(playerBounds[1]>>1),playerBounds[0],playerBounds[1])){vibrate(200);if(shield!=0){popBall(i);shield=0;hitTimer=40;return;}playSound(1,1);vibrate(200);gameMode=10;animFrame=0;setAnimStage((byte)0);clearActors();}}
    // Bit 1: the player's box overlaps horizontally, bit 2: vertically.
    private static byte rectOverlap(int x,int y,int w,int h){byte overlap=0;if(gameMode==10)return overlap;int left=(playerX>>16)-(playerBounds[0]>>1);int top=(playerY>>16)-(playerBounds[1]>>1);if(left>x){if(left<x+w)overlap=1;}else if(x<left+playerBounds[0])overlap=1;if(top>y){if(top<y+h)overlap|=2;}else if(y<top+playerBounds[1])overlap|=2;return overlap;}
    /**
     * Only the first actorCount slots are reset, the number of active records read by readLevel.
     */
    private static void clearActors(){for(int i=0;i<actorCount;i++)actorAlive[i]=false;}
    // Picks a type by the spawn table's weights and places it in the first free slot.
    private static void spawnActor(){if(spawnTimer!=0||randomRange(0,99)<=30)return;if(gameMode==10||gameMode==12||gameMode==11||(timeLimit-(elapsedTime/10))<=40)return;byte kind=(byte)randomRange(0,99);int weightSum=0;boolean picked=false;for(int i=0;i<6;i++){weightSum+=actorSpawnTable[4*i+2];if(kind<weightSum){kind=(byte)i;picked=true;break;}}if(picked==false)return;byte activeSlots=0;byte freeSlot=127;for(int i=0;i<actorCount;i++){if(actorAlive[i]){activeSlots++;}else if(freeSlot==127)freeSlot=(byte)i;}if(freeSlot==127)return;spawnTimer=100;if(activeSlots<3){actorAlive[freeSlot]=true;actorX[freeSlot]=actorSpawnTable[4*kind];actorY[freeSlot]=actorSpawnTable[4*kind+1];actorType[freeSlot]=kind;startDir[freeSlot]=(byte)actorSpawnTable[4*kind+3];moveDir[freeSlot]=(byte)actorSpawnTable[4*kind+3];hitsLeft[freeSlot]=actorHitPoints[kind];hittable[freeSlot]=true;moveStage[freeSlot]=0;loopCounter[freeSlot]=0;recoverTimer[freeSlot]=0;holdFrame[freeSlot]=false;setActorState(freeSlot,(byte)0);if(tipStates[20]==0){tipStates[20]=(byte)255;}}}


    /*
     * Runs the per-frame actor and ball logic of a game drawn on a Nokia full-screen canvas. Actors
     * are kept in parallel static arrays up to actorCount. updateActors checks each live actor
     * against the 24 ball slots, moves it with the routine picked by actorType, and steps its sprite
     * animation. drawActors then scales the 522x484 logical field down to screen pixels. Balls use a
     * second set of parallel arrays with 24 slots; updatePhysics steps them in 16.16 fixed point and
     * updateChain releases them kind by kind. loadBalls must run first, because it loads the ball
     * sprites and spawns the balls from ballSpawnData.
     */


    private static void updateActors() {
        // Modes 10, 11 and 12 freeze all actors, with no movement, collision or animation.
        if (gameMode == 10 || gameMode == 12 || gameMode == 11) return;
        for (int p = 0; p < actorCount; p++) {
            if (!actorAlive[p]) continue;

            if (actorPhase[p] == 0) {
                // Only the first ball that overlaps counts each frame, because of the break. Types
                // 3 and 4 also call popBall on that ball.
                for (int q = 0; q < 24; q++) {
                    if (overlapsBall(q, actorX[p] - (actorSizes[actorFrame[p] * 2] >> 1), actorY[p] - (actorSizes[actorFrame[p] * 2 + 1] >> 1), actorSizes[actorFrame[p] * 2], actorSizes[actorFrame[p] * 2 + 1])) {
                        if (actorType[p] == 3 || actorType[p] == 4) popBall(q);
                        // onActorHit does nothing while hittable is false, so a ball that keeps
                        // overlapping an actor during recovery takes away only one hit.
                        onActorHit(p);
                        break;
                    }
                }
            }


            // A rectOverlap result of 3 against the actor's centred box causes the vibration and
            // the shake, except for type 3 actors.
            if (actorPhase[p] == 0 && rectOverlap(actorX[p] - (actorSizes[actorFrame[p] * 2] >> 1), actorY[p] - (actorSizes[actorFrame[p] * 2 + 1] >> 1), actorSizes[actorFrame[p] * 2], actorSizes[actorFrame[p] * 2 + 1]) == 3 && actorType[p] != 3) {
                vibrate(200);
                hurtTimer = 60;
                if (tipStates[24] == 0) tipStates[24] = -1;
            }


            if (actorPhase[p] == 0) {
                if (actorType[p] == 0) moveLinear(p);
                else if (actorType[p] == 1) moveWeaving(p);
                else if (actorType[p] == 2) moveFast(p);
                else if (actorType[p] == 3) moveGated(p);
                else if (actorType[p] == 4) moveWave(p);
                else if (actorType[p] == 5) moveBounce(p);
            } else if (actorPhase[p] == 1) {
                // Recovery counts recoverTimer down from 14. At 0 the actor can be hit again and goes
                // back to phase 0. A type 5 actor instead goes to phase 2, so its recovery ends in
                // the death animation.
                if (recoverTimer[p] > 0) {
                    recoverTimer[p]--;
                } else if (recoverTimer[p] == 0) {
                    hittable[p] = true;
                    if (actorType[p] != 5) setActorState(p, (byte) 0);
                    else setActorState(p, (byte) 2);
                }
            }


            // The sprite is picked again every frame after movement, because movement can change
            // moveStage, holdFrame or loopCounter.
            if (actorPhase[p] == 2) {
                actorFrame[p] = animStep[p];
            } else if (actorType[p] == 0) {
                actorFrame[p] = linearFrames[actorPhase[p]][animStep[p]];
            } else if (actorType[p] == 1) {
                if (actorPhase[p] == 1) {
                    actorFrame[p] = weavingFrames[actorPhase[p] << 1][animStep[p]];
                } else if (moveStage[p] == 1) {
                    // The frame list is chosen by the 40-frame position of loopCounter and the
                    // frame by half of its 20-frame position. For example, loopCounter 27 gives
                    // list 1 and frame 3.
                    actorFrame[p] = weavingFrames[loopCounter[p] % 40 / 20][(loopCounter[p] % 20) >> 1];
                }
            } else if (actorType[p] == 2) {
                actorFrame[p] = fastFrames[animStep[p]];
            } else if (actorType[p] == 3) {
                actorFrame[p] = gatedFrames[actorPhase[p]][animStep[p]];
            } else if (actorType[p] == 4) {
                actorFrame[p] = waveFrames[actorPhase[p]][animStep[p]];
            } else if (actorType[p] == 5) {

                if (holdFrame[p]) actorFrame[p] = 6;
                else actorFrame[p] = (byte)(4 + animStep[p]);
            }
            // The animation advances on every second frame and wraps at animLength.
            if (frameCounter % 2 == 0 && ++animStep[p] == animLength[p]) animStep[p] = 0;


            // A dying actor is removed when its animStep wraps back to 0 on an advancing frame, which
            // takes four advances after setActorState set a length of 4.
            if (actorPhase[p] == 2 && animStep[p] == 0 && frameCounter % 2 == 0) {
                actorAlive[p] = false;
            }
        }
    }


    private static void drawActors() {
        for (int p = 0; p < actorCount; p++) {
            if (!actorAlive[p]) continue;

            // variant is 1 when the actor faces left. A weaving actor at loop positions 28 to 31
            // uses 2, and a bounce actor picks from its stage and startDir.
            int variant = 0;
            if (actorPhase[p] != 2) {
                if (moveDir[p] == 1) variant = 1;
                if (actorType[p] == 1 && loopCounter[p] % 40 >= 28 && loopCounter[p] % 40 <= 31) variant = 2;
                if (actorType[p] == 5) {

                    if (moveStage[p] == 1 && startDir[p] == 2) variant = 4;
                    else if (moveStage[p] == 1 && startDir[p] == 1) variant = 5;
                    else if (moveStage[p] >= 2 && startDir[p] == 2) variant = 3;
                    else if (moveStage[p] >= 2 && startDir[p] == 1) variant = 2;
                }
            }


            // Scale from the 522x484 logical field to screen pixels
            short drawX = (short)((actorX[p] * 116) / 522);
            // For example, actorX 261 gives 261*116/522 = 58 screen pixels.
            short drawY = (short)((actorY[p] * 110) / 484);
            short drawW = (short)((actorSizes[actorFrame[p] * 2] * 116) / 522);
            short drawH = (short)((actorSizes[actorFrame[p] * 2 + 1] * 110) / 484);

            // The sprite is centred on the scaled position and then shifted by the fixed offsets 6
            // and 4.
            drawFrame(3, actorFrame[p], drawX - (drawW >> 1) + 6, drawY - (drawH >> 1) + 5 - 1, variant, 0);

        }
    }


    /**
     * For example, with hitsLeft 2 the first hit leaves 1 and starts 14 frames of recovery, and
     * the next hit leaves 0 and starts the death animation.
     */
    private static void onActorHit(int index) {
        if (!hittable[index]) {
            return;
        }
        
        hitsLeft[index]--;
        hittable[index] = false;

        if (hitsLeft[index] > 0) {
            recoverTimer[index] = 14;
            setActorState(index, (byte) 1);
        } else {
            setActorState(index, (byte) 2);
        }
    }


    /**
     * This is the one place that resets animStep and animLength. Callers must set moveStage and
     * holdFrame before calling, because both decide the frame.
     */
    private static void setActorState(int index, byte state) {
        actorPhase[index] = state;
        animStep[index] = 0;


        // Every type uses the same frame-0, 4-step death animation.
        if (actorPhase[index] == 2) {
            actorFrame[index] = 0;
            animLength[index] = 4;
            return;
        }

        if (actorType[index] == 0) {
            actorFrame[index] = linearFrames[actorPhase[index]][animStep[index]];
            animLength[index] = (byte) linearFrames[actorPhase[index]].length;

        } else if (actorType[index] == 1) {
            if (actorPhase[index] == 1) {
                actorFrame[index] = weavingFrames[actorPhase[index] << 1][animStep[index]];
                animLength[index] = (byte) weavingFrames[actorPhase[index] << 1].length;
            } else if (moveStage[index] % 2 == 0) {
                actorFrame[index] = 26;
                animLength[index] = 1;
            } else {
                animStep[index] = (byte) (loopCounter[index] % 20);
                actorFrame[index] = weavingFrames[loopCounter[index] % 40 / 20][animStep[index] >> 1];
                animLength[index] = (byte) weavingFrames[loopCounter[index] % 40 / 20].length;
            }

        } else if (actorType[index] == 2) {
            actorFrame[index] = fastFrames[animStep[index]];
            animLength[index] = (byte) fastFrames.length;

        } else if (actorType[index] == 3) {
            actorFrame[index] = gatedFrames[actorPhase[index]][animStep[index]];
            animLength[index] = (byte) gatedFrames[actorPhase[index]].length;

        } else if (actorType[index] == 4) {
            actorFrame[index] = waveFrames[actorPhase[index]][animStep[index]];
            animLength[index] = (byte) waveFrames[actorPhase[index]].length;

        } else if (actorType[index] == 5) {
            if (!holdFrame[index]) {
                actorFrame[index] = (byte) (4 + animStep[index]);
                animLength[index] = 2;
            } else {
                actorFrame[index] = 6;
                animLength[index] = 1;
            }
        }
    }


    private static void moveLinear(int index) {
        int moveSpeed = moveSpeeds[actorType[index]];
        if (moveDir[index] == 1) {
            moveSpeed = -moveSpeed;
        }

        actorX[index] += moveSpeed;

        // Once the actor is more than one size entry past the edge it is heading for, it drops by
        // moveStepY and turns around, which makes it cross the field row by row.
        if ((moveDir[index] == 1 && actorX[index] < -actorSizes[sizeIndex[actorType[index]]])
                || (moveDir[index] == 2 && actorX[index] > 522 + actorSizes[sizeIndex[actorType[index]]])) {

            actorY[index] += moveStepY[actorType[index]];

            // The actor is removed instead of turning once its y reaches the 484 bottom.
            if (actorY[index] >= 484) {
                actorAlive[index] = false;
            } else if (moveDir[index] == 2) {
                moveDir[index] = 1;
            } else if (moveDir[index] == 1) {
                moveDir[index] = 2;
            }
        }
    }


    private static void moveWeaving(int index) {
        int moveSpeed = moveSpeeds[actorType[index]];

        switch (moveStage[index]) {
            case 0:
            case 2:
                if (moveDir[index] == 1) {
                    moveSpeed = -moveSpeed;
                }

                // The first time a stage-0 actor reaches the midline at 261, it enters the loop
                // with loopCounter reset to 0. The test runs before the move, so the loop starts
                // one step later.
                if (((moveDir[index] == 1 && actorX[index] < 261) || (moveDir[index] == 2 && actorX[index] > 261))
                        && moveStage[index] == 0) {
                    moveStage[index] = 1;
                    loopCounter[index] = 0;
                    setActorState(index, (byte) 0);
                }

                // Only in stage 2 does leaving the field remove the actor, so a stage-0 actor
                // always reaches the loop.
                if (((moveDir[index] == 1 && actorX[index] < -actorSizes[sizeIndex[actorType[index]]])
                        || (moveDir[index] == 2 && actorX[index] > 522 + actorSizes[sizeIndex[actorType[index]]]))
                        && moveStage[index] == 2) {
                    actorAlive[index] = false;
                }

                actorX[index] += moveSpeed;
                break;

            case 1: {
                // Circular loop driven by the sine table
                int offsetX = (60 * sineTable[(loopCounter[index] + 10) % sineTable.length]) >> 16;
                int heightY = (60 * sineTable[loopCounter[index] % sineTable.length]) >> 16;

                if (startDir[index] == 1) {
                    offsetX = -offsetX;
                }

                actorX[index] += offsetX;
                actorY[index] += heightY;

                loopCounter[index]++;

                // Facing flips at loopCounter 10, 30, 50, 70 and 90. These are five flips, so the actor
                // leaves facing the other way.
                if (loopCounter[index] % 10 == 0 && ((loopCounter[index] / 10) % 2) != 0) {
                    if (moveDir[index] == 1) {
                        moveDir[index] = 2;
                    } else if (moveDir[index] == 2) {
                        moveDir[index] = 1;
                    }
                }

                // After 100 loop frames the actor goes to stage 2 and runs straight until it
                // leaves the field.
                if (loopCounter[index] >= 100) {
                    moveStage[index] = 2;
                    setActorState(index, (byte) 0);
                }
                break;
            }
            default:
                break;
        }
    }


    private static void moveFast(int index) {
        int moveSpeed = moveSpeeds[actorType[index]];

        if (moveDir[index] == 1) {
            moveSpeed = -moveSpeed;
        }

        // Past the midline in its direction of travel, the speed doubles. For example, a speed of
        // 4 becomes 8.
        if (((moveDir[index] == 1) && (actorX[index] < 261)) || ((moveDir[index] == 2) && (actorX[index] > 261))) {
            moveSpeed *= 2;
        }

        actorX[index] += moveSpeed;

        if (((moveDir[index] == 1) && (actorX[index] < -actorSizes[sizeIndex[actorType[index]]]))
                || ((moveDir[index] == 2) && (actorX[index] > 522 + actorSizes[sizeIndex[actorType[index]]]))) {
            actorAlive[index] = false;
        }
    }


    private static void moveGated(int index) {
        // standsOnTile also makes the actor fall or snaps it onto the floor, so only horizontal
        // movement is gated here.
        if (standsOnTile(index)) {
            int moveSpeed = moveSpeeds[actorType[index]];

            if (moveDir[index] == 1) {
                moveSpeed = -moveSpeed;
            }
            actorX[index] += moveSpeed;
        }
        if (((moveDir[index] == 1) && (actorX[index] < -actorSizes[sizeIndex[actorType[index]]]))
                || ((moveDir[index] == 2) && (actorX[index] > 522 + actorSizes[sizeIndex[actorType[index]]]))) {
            actorAlive[index] = false;
        }
    }


    private static void moveWave(int index) {
        int moveSpeed = moveSpeeds[actorType[index]];

        if (moveDir[index] == 1) {
            moveSpeed = -moveSpeed;
        }

        actorX[index] += moveSpeed;
        // Each frame adds a sine-scaled offset, so the vertical path is the running sum of the
        // table.
        actorY[index] += (25 * sineTable[loopCounter[index]]) >> 16;

        // loopCounter wraps modulo the table length, which keeps it a valid index for the next frame.
        loopCounter[index] = (byte)((loopCounter[index] + 1) % sineTable.length);

        if (((moveDir[index] == 1) && (actorX[index] < -actorSizes[sizeIndex[actorType[index]]]))
                || ((moveDir[index] == 2) && (actorX[index] > 522 + actorSizes[sizeIndex[actorType[index]]]))) {
            actorAlive[index] = false;
        }
    }


    private static void moveBounce(int index) {
        switch (moveStage[index]) {
            case 0:
                // While the tile below is empty, the actor moves down by its speed instead of
                // moving sideways.
                if (!standsOnTile(index)) {
                    actorY[index] += moveSpeeds[actorType[index]];
                } else {
                    int moveSpeedX = moveSpeeds[actorType[index]];

                    if (moveDir[index] == 1) {
                        moveSpeedX = -moveSpeedX;
                    }

                    actorX[index] += moveSpeedX;
                }

                // Reaching a wall snaps the actor against it using bounceOffsets and starts the
                // climb in stage 1 with the hold frame shown.
                if ((moveDir[index] == 1) && actorX[index] < (actorSizes[sizeIndex[actorType[index]] >> 1])) {
                    actorX[index] = (actorSizes[sizeIndex[actorType[index]] >> 1]) - bounceOffsets[0];
                    moveStage[index] = 1;
                    holdFrame[index] = true;
                    moveDir[index] = 3;
                }
                else if (((moveDir[index] == 2) && (actorX[index] > 522 - (actorSizes[sizeIndex[actorType[index]] >> 1])))) {
                    actorX[index] = 522 - (actorSizes[sizeIndex[actorType[index]] >> 1]) + bounceOffsets[1];
                    moveStage[index] = 1;
                    holdFrame[index] = true;
                    moveDir[index] = 3;
                }
                break;

            case 1:
                holdFrame[index] = false;
                actorY[index] -= moveSpeeds[actorType[index]];

                // At the top, the actor stops climbing and then walks in the direction opposite to
                // startDir.
                if (actorY[index] <= (actorSizes[(sizeIndex[actorType[index]] >> 1) + 1])) {
                    actorY[index] = (actorSizes[(sizeIndex[actorType[index]] >> 1) + 1]);
                    moveStage[index] = 2;
                    holdFrame[index] = true;

                    if (startDir[index] == 2) {
                        moveDir[index] = 1;
                    } else if (startDir[index] == 1) {
                        moveDir[index] = 2;
                    }
                }
                break;

            case 2:
                holdFrame[index] = false;
                int moveSpeed = moveSpeeds[actorType[index]];

                if (moveDir[index] == 1) {
                    moveSpeed = -moveSpeed;
                }

                actorX[index] += moveSpeed;

                if (((moveDir[index] == 1) && (actorX[index] < 0)) || ((moveDir[index] == 2) && (actorX[index] > 522))) {
                    actorAlive[index] = false;
                } else if (Math.abs(actorX[index] - (playerX >> 16)) <= (actorSizes[sizeIndex[actorType[index]] >> 1])) {
                    moveStage[index] = 3;
                }
                break;

            case 3:
                actorY[index] += moveStepY[actorType[index]];

                // Landing puts the actor into phase 1 for 14 frames. updateActors then sends a
                // type 5 actor to phase 2, so the drop ends in its death.
                if (actorY[index] >= (484 - (actorSizes[(sizeIndex[actorType[index]] >> 1) + 1]))) {
                    actorY[index] = 484 - (actorSizes[sizeIndex[actorType[index]] + 1] >> 1) + bounceOffsets[2];
                    setActorState(index, (byte) 1);
                    recoverTimer[index] = 14;
                }
                break;

            default:
                break;
        }
    }


    // Returns true when the actor stands on a solid tile; otherwise it falls
    private static boolean standsOnTile(int index) {
        boolean onTile = true;


        // A dying actor is left in place and counts as standing.
        if (actorPhase[index] == 2) {
            return true;
        }

        short gridX = (short)(actorX[index] / 18);
        // Tiles are 18 wide and 22 tall, and the row is found from the actor's bottom edge minus
        // one tile. For example, actorY 100 with a half height of 11 gives (100+11-22)/22 = 4, so
        // row 5 is checked.
        short gridY = (short)((actorY[index] + (actorSizes[sizeIndex[actorType[index]] + 1] >> 1) - 22) / 22);

        short belowTile = -1;
        // Outside the grid, belowTile stays -1 and counts as solid, so the actor is snapped rather
        // than left to fall.
        if (gridY < 21 && gridX >= 0 && gridX < 29) {
            belowTile = (short)(cellGrid[(gridY + 1) * 29 + gridX] & 0x1F);
        }


        if (belowTile == 0) {
            actorY[index] += moveStepY[actorType[index]];
            onTile = false;
        } else {
            // The actor is snapped so that its bottom rests on the top of the next row, adjusted
            // by bounceOffsets[2].
            actorY[index] = (gridY + 1) * 22 - (actorSizes[sizeIndex[actorType[index]] + 1] >> 1) + bounceOffsets[2];
        }

        return onTile;
    }


    private static void loadBalls() {
        // There are three palette variants that cycle with the level. Variant 1 uses the image as
        // it is, and endless mode always uses it.
        int paletteVariant = currentLevel % 3;
        if (endlessMode) {
            paletteVariant = 1;
        }


        dataChunks[5] = getResourceBytes("/bolas.dat");
        frameSizeTables[5] = getResourceBytes("/bolas.siz");
        images[5] = null;


        if (paletteVariant != 1) {
            images[5] = loadPaletteImage("/bolas", new StringBuffer().append("/bolas").append(paletteVariant).append(".pal").toString(), 0);
        } else {
            images[5] = loadImage("/bolas");
        }


        // All 24 ball slots are cleared before spawning, so balls left from the last level never
        // survive.
        for (int index = 0; index < 24; index++) {
            ballActive[index] = false;
        }

        if (!endlessMode) {
            // Each ball takes 3 bytes: low x, low y, and a flag byte with high position bits, direction and kind
            for (int i = 0; i < ballCount; i++) {
                // Shift binds more loosely than + and -, so the whole sum is moved into 16.16. For
                // example, a low x byte of 200 with flag bit 0x20 set gives 200+256 = 456 pixels.
                // Bit 7 subtracts 1024 from x. For y, bit 3 adds 256 and bit 4 subtracts 1024.
                // Flag bit 2 turns the direction into -1 instead of 1, and the low two bits give
                // the kind.
                spawnBall(i,
                        (ballSpawnData[i * 3] + 256) % 256 + ((ballSpawnData[i * 3 + 2] & 0x60) << 3) - ((ballSpawnData[i * 3 + 2] >> 7 & 1) << 10) << 16,
                        (ballSpawnData[i * 3 + 1] + 256) % 256 + ((ballSpawnData[i * 3 + 2] & 8) << 5) - ((ballSpawnData[i * 3 + 2] & 0x10) << 6) << 16,
                        (byte)(1 - ((ballSpawnData[i * 3 + 2] & 4) >> 1)), (byte)(ballSpawnData[i * 3 + 2] & 3));
            }
        }
    }


    private static void updateChain() {
        if (chainStage == 0 || gameMode == 10 || gameMode == 12) {
            return;
        }

        // Stage 1 releases at once, and each later stage waits for a frame count that is a
        // multiple of 6.
        if (chainStage == 1 || (frameCounter % 6) == 0) {

            byte releaseKind = (byte)(chainStage - 1);
            byte activeCountInStage = 0;


            // In endless mode, only frozen balls keep the chain going. Otherwise balls of any
            // kind except 3 do.
            for (int i = 0; i < 24; i++) {
                if (ballActive[i]) {
                    if (endlessMode && ballFrozen[i]) {
                        activeCountInStage++;
                    }
                    if (!endlessMode && ballKind[i] != 3) {
                        activeCountInStage++;
                    }
                }
            }


            // The chain ends when no balls that qualify are left.
            if (activeCountInStage == 0) {
                chainStage = 0;
                return;
            }


            // Stage n advances every active ball of kind n-1. For example, stage 1 releases kind
            // 0, and six frames later stage 2 releases kind 1.
            for (int i = 0; i < 24; i++) {
                if (ballActive[i] && ballKind[i] == releaseKind) {
                    popBall(i);
                }
            }

            chainStage++;
        }
    }


    private static void updatePhysics() {
        for (int i = 0; i < 24; i++) {

            if (freezeTimer == 0 && gameMode != 10 && gameMode != 12 && gameMode != 11) {
                int physicsSteps = 1;
                if (slowTimer == 0) physicsSteps++;

                for (int step = 0; step < physicsSteps; step++) {
                    // Above its kind's threshold, a ball drops 230000/65536, about 3.5 pixels, per
                    // step, and the check of ballActive and ballDone below is skipped.
                    if (ballY[i] >> 16 < ballRadii[ballKind[i]]) {
                        ballY[i] += 230000;
                        ballPixelY[i] = ballY[i] >> 16;
                    } else if (ballActive[i] && ballDone[i] == 0) {
                        ballX[i] += ballVelX[i] + ballSpin[i];
                        ballY[i] += ballVelY[i];

                        // ballSpin is cleared right after it is used, so each value moves the ball
                        // horizontally for one step only.
                        ballSpin[i] = 0;

                        ballPixelX[i] = ballX[i] >> 16;
                        ballPixelY[i] = ballY[i] >> 16;
                        ballVelY[i] += accelTable[ballKind[i]];

                        int velocity = ballVelY[i];
                        if (velocity < 0) velocity = -velocity;
                        // A step that would go past the kind's speed cap is undone, which holds
                        // the speed close to the cap.
                        if (velocity > verticalSpeedCaps[ballKind[i]]) {
                            ballVelY[i] -= accelTable[ballKind[i]];
                        }
                    }

                    // bounceBall runs on every sub-step, not once per frame.
                    bounceBall(i);
                }

                if ((!endlessMode || (ballY[i] >> 16) >= ballRadii[ballKind[i]]) && ballActive[i] && ballDone[i] == 0) {

                    // 31719424 = 484 << 16, the bottom edge
                    if (ballY[i] + (ballRadius[i] << 16) > 31719424) {
                        ballY[i] = (484 - ballRadius[i]) << 16;
                        // For example, a cap of 70000 gives an upward velocity of -40000 after a
                        // floor hit.
                        ballVelY[i] = -(verticalSpeedCaps[ballKind[i]] * 4 / 7);

                    } else if (ballY[i] - (ballRadius[i] << 16) < 0) {
                        ballY[i] = ballRadius[i] << 16;

                        int velocity = ballVelY[i];
                        if (velocity < 0) velocity = -velocity;
                        // A slow ball that touches the ceiling is pushed down at 13200. A faster
                        // one has its velocity reversed.
                        if (velocity < 13200) {
                            ballVelY[i] = 13200;
                        } else {
                            ballVelY[i] = -ballVelY[i];
                        }
                    }

                    // 34209792 = 522 << 16, the right edge
                    if (ballX[i] - (ballRadius[i] << 16) < 0) {
                        ballX[i] = ballRadius[i] << 16;
                        ballVelX[i] = -ballVelX[i];

                    } else if (ballX[i] + (ballRadius[i] << 16) > 34209792) {
                        ballX[i] = (522 - ballRadius[i]) << 16;
                        ballVelX[i] = -ballVelX[i];
                    }

                    ballPixelX[i] = ballX[i] >> 16;
                    ballPixelY[i] = ballY[i] >> 16;
                }
            }


            // These are recomputed every frame for every slot, active or not. circleTermC equals 256
            // times (x²+y²−r²) in pixels. For example, x=10, y=0 and r=4 give 25600-4096 = 21504.
            circleTermX[i] = -(ballX[i] >> 11);
            circleTermY[i] = -(ballY[i] >> 11);
            circleTermC[i] = ((ballX[i] >> 12) * (ballX[i] >> 12)) + ((ballY[i] >> 12) * (ballY[i] >> 12)) - ((ballRadius[i] * ballRadius[i]) << 8);


            // About five frames after ballHitTimer becomes nonzero, it resets. If ballDone is 1 at
            // that point, the slot is freed.
            if (ballActive[i] && ballHitTimer[i] != 0) {
                ballHitTimer[i]++;

                if (ballHitTimer[i] > 4) {
                    ballHitTimer[i] = 0;
                    if (ballDone[i] == 1) {
                        ballActive[i] = false;
                    }
                }
            }
        }
    }


    /*
     * Runs a full-screen game canvas: it buffers key events, drives a blocking repaint loop, builds
     * menu screens, picks the language, watches for cheat sequences and draws screen transitions, all
     * through shared static state. Key presses and releases go into small ring buffers, and
     * handleKeyAction and updateHeldKeys turn them into direction, soft-key and action codes.
     * enterScreen fills the menu for a screen id, and handleCommand runs packed commands whose low 16
     * bits pick the action and whose high bits carry its argument. paint draws only when runRenderLoop
     * asks for it. It draws either a one-off view chosen by pendingScreen or the normal state. A sound
     * stopped in hideNotify is remembered in savedSound and restarted by restorePause.
     */

	/**
	 * Keypad number 1 index.
	 */
	private static final int KEY_NUM1 = 49;

	/**
	 * Keypad number 2 index.
	 */
	private static final int KEY_NUM2 = 50;

	/**
	 * Keypad number 3 index.
	 */
	private static final int KEY_NUM3 = 51;

	/**
	 * Keypad number 4 index.
	 */
	private static final int KEY_NUM4 = 52;

	/**
	 * Keypad number 5 index.
	 */
	private static final int KEY_NUM5 = 53;

	/**
	 * Keypad number 6 index.
	 */
	private static final int KEY_NUM6 = 54;

	/**
	 * Keypad number 8 index.
	 */
	private static final int KEY_NUM8 = 56;

	/**
	 * Soft button left.
	 */
	private static final int KEY_LSOFT = -6;

	/**
	 * Soft button right.
	 */
	private static final int KEY_RSOFT = -7;

	/**
	 * Size of the key event ring buffers.
	 */
	private static final int k_EVENTLIMIT = 8;

	/**
	 * Marks that no sound is saved in savedSound; restorePause puts it back after restarting a
	 * sound, so that sound is restarted only once.
	 */
	private static final int IDX_NONE = -1;
	
	
	/**
	 * Draws one step of a wipe built from a 5x5 grid of tiles over the 128x160 screen;
	 * wipeOrders[transitionPattern] gives the order in which the cells are visited, and
	 * transitionStep is the progress counter, which grows by 9 per call.
	 */
	private static void drawTileTransition() {
        int i;

        if (transitionStep == 0) {
            return;
        }

        // Resets the clip to the whole screen so tiles are not cut by a clip left over from
        // earlier drawing.
        setClipRect(0, 0, 128, 160);

        setColor(0);

        // In forward mode, tiles before max are no longer drawn, tiles from max onward are drawn
        // shrunk by m, and tiles more than min steps past max are drawn full, so black tiles
        // shrink away in order. Example: cellSize 16 and transitionStep 20 give max 4 and min 16, so
        // tiles 0..3 are gone, tile 4 is inset by 8 on each side and tiles 21 and up are full.
        if (transitionMode == 0) {
            int max = 0;
            int min = transitionStep;

            if (min > cellSize) {
                max = transitionStep - cellSize;
                min = cellSize;
            }

            for (i = 0; i < 25; i++) {

                // Cell numbers are row-major: cell 7 is column 2 and row 1, which gives x =
                // 2*128/5 = 51 and y = 1*160/5 = 32.
                int x = (wipeOrders[transitionPattern][i] % 5) * 128 / 5;
                int y = (wipeOrders[transitionPattern][i] / 5) * 160 / 5;

                if (i >= max) {
                    int m;

                    if ((m = min - (i - max)) >= 0) {
                        graphics.fillRect(x + (m >> 1), y + (m >> 1), cellWidth - m, cellHeight - m);
                    } else {
                        graphics.fillRect(x, y, cellWidth, cellHeight);
                    }
                }

            }

            transitionStep += 9;

            // The wipe ends once every one of the 25 tiles is past max; transitionStep becomes 0, and
            // later calls return at once.
            if (max >= 25) {
                transitionStep = 0;
            }
        } else { // Inverse.

            int max = 0;
            int min = transitionStep;

            if (min > cellSize) {
                max = transitionStep - cellSize;
                min = cellSize;
            }

            for (i = 0; i < 25; i++) {

                int n;
                int x = (wipeOrders[transitionPattern][i] % 5) * 128 / 5;
                int y = (wipeOrders[transitionPattern][i] / 5) * 160 / 5;

                if (i < max) {
                    graphics.fillRect(x, y, cellWidth, cellHeight);
                } else {
                    if ((n = min - (i - max)) >= 0) {
                        n = cellSize - n;
                        graphics.fillRect(x + (n >> 1), y + (n >> 1), cellWidth - n, cellHeight - n);
                    }
                }
            }

            transitionStep += 9;

            if (max >= 25) {
                transitionStep = 0;
            }

        }

    }
	
	/**
	 * Resets the clip to the whole screen and draws text with fontArray[font]; anchor is passed on to
	 * BitmapFont.drawString unchanged.
	 */
	private static void drawMenuText(String text, int x, int y, int anchor, byte font) {
        setClipRect(0, 0, 128, 160);
        fontArray[font].drawString(graphics, text, x, y, anchor);
    }
	
	/**
	 * Draws a panel at y 32 holding tipStates[tipIndex + 1] lines, 9 pixels each: a black frame of
	 * height n*9+8 with a grey inner area 1 pixel smaller on each edge. Example: 3 lines give a
	 * 35-pixel frame, and the text comes from table tipIndex/2 + 10.
	 */
	private static void drawTip() {
        int y = 32;

        setClipRect(0, 0, 128, 160);

        setColor(0);
        graphics.fillRect(0, y, 128, tipStates[tipIndex + 1] * 9 + 8);
        setColor(0xff404040);
        graphics.fillRect(0, y + 1, 128, tipStates[tipIndex + 1] * 9 + 6);

        y += 3;

        for (int i = 0; i < tipStates[tipIndex + 1]; i++) {

            drawMenuText(GameCanvas.getText(i, (tipIndex / 2) + 10), 64, y, 1, (byte) 1);

            y += 9;

        }

    }

	/**
	 * Claims the first free even row (-1), setting it to 1 and storing its index in tipIndex; never
	 * claims in endless mode, and returns false when no row is free.
	 */
	private static boolean claimTip() {
        if (endlessMode) {
            return false;
        }

        // allTipsFree is the bitwise AND of all even row entries, worked out before the claim; it
        // stays -1 only if every row was -1, and any 0 entry clears it.
        allTipsFree = tipStates[0];

        int row;

        for (row = 0; row < 26; row += 2) {
            allTipsFree = (byte) (allTipsFree & tipStates[row]);
        }

        for (row = 0; row < 26; row += 2) {
            if (tipStates[row] == -1) {
                tipIndex = (byte) row;
                tipStates[tipIndex] = 1;
                return true;
            }
        }

        return false;
    }

	/**
	 * When music is on: in state 4 the pause dialog opens (pauseDialog -1, pauseChoice 0); otherwise
	 * the playing sound is remembered, if soundLoops is 0, for restorePause to restart.
	 * The sound is then stopped in both cases.
	 */
	public final void hideNotify() {
        if (musicEnabled) {
            if (gameState == 4) {
                pauseDialog = -1;
                pauseChoice = 0;
            } else if (currentSound >= 0 && soundLoops == 0) {
                savedSound = currentSound;
            }
            stopSound();
        }
    }
	
	public final void showNotify() {
        resumePending = musicEnabled;
        // Clears every held-direction flag and the pending action, and resets both ring-buffer
        // heads, so presses from before the canvas was hidden do not carry over.
        rightHeld = leftHeld = downHeld = upHeld = 0;
        actionCode = 0;
        pressHead = releaseHead = 0;
    }
	
	/**
	 * Undoes the effects of hideNotify: state 4 gets a full redraw, the dirty flag is
	 * restored from menuChanged, and outside state 4 the saved sound restarts once.
	 */
	private static void restorePause() {
        resumePending = false;

        if (gameState == 4) {
            redrawAll = true;
        }

        menuDirty = menuChanged;

        if (gameState != 4 && savedSound >= 0) {
            playSound(savedSound, 0);
            savedSound = IDX_NONE;
        }
    }
	
	public final void keyReleased(int keyCode) {
		// The head is masked before the write, so it wraps 8 to 0: with releaseHead 8 the key is
		// stored at index 0 and releaseHead becomes 1. More than 8 events between reads overwrite the
		// oldest ones.
		releasedKeys[releaseHead = releaseHead & (k_EVENTLIMIT - 1)] = keyCode;
		releasedActions[releaseHead++] = getGameAction(keyCode);
	}
	
	public final void keyPressed(int keyCode) {
		pressedKeys[pressHead = pressHead & (k_EVENTLIMIT - 1)] = keyCode;
		pressedActions[pressHead++] = getGameAction(keyCode);	
	}
	
	/**
	 * Handles a key release: it clears the soft key, the direction and the action, and outside
	 * state 4, or in gameMode 10, stops there. upHeld, downHeld, leftHeld and rightHeld mark
	 * up, down, left and right as held.
	 */
	private static void updateHeldKeys(int key, int act) {
		softKey = 0;
		dirX = 0;
		dirY = 0;
		actionCode = 0;
		if (gameState != 4 || gameMode == 10)
			return;
		if (act == Canvas.UP || key == KEY_NUM2) {
			upHeld = 0;
		} else if (act == Canvas.DOWN || key == KEY_NUM8) {
			downHeld = 0;
		} else if (act == Canvas.LEFT || key == KEY_NUM4) {
			leftHeld = 0;
		} else if (act == Canvas.RIGHT || key == KEY_NUM6) {
			rightHeld = 0;
		}
		// Fall back to a direction that is still held.
		if (upHeld != 0) {
			actionCode = KEY_NUM2;
		} else if (downHeld != 0) {
			actionCode = KEY_NUM8;
		} else if (leftHeld != 0) {
			actionCode = KEY_NUM4;
		} else if (rightHeld != 0) {
			actionCode = KEY_NUM6;
		}
	}

	/**
	 * Handles a key press. Each key is first fed to the cheat check. Soft keys set only softKey,
	 * to 1 for left and -1 for right. FIRE or 5 sets softKey to 2.
	 */
	private static void handleKeyAction(int key, int action) {
		checkCheatCode(key);
		if (key == KEY_LSOFT) {
			softKey = 1;
		} else if (key == KEY_RSOFT) {
			softKey = -1;
		} else if (action == Canvas.FIRE || key == KEY_NUM5) {
			softKey = 2;
		}
		if (key == KEY_LSOFT || key == KEY_RSOFT) {
			return;
		}
		// FIRE becomes action 5 only in state 4 with no pause dialog open; otherwise it falls
		// through to the later tests.
		if (action == Canvas.FIRE && gameState == 4 && pauseDialog == 0) {
			actionCode = KEY_NUM5;
		} else if (action == Canvas.UP || key == KEY_NUM2) {
			dirY = -1;
			actionCode = KEY_NUM2;
			upHeld = 1;
			rightHeld = 0;
			leftHeld = 0;
			downHeld = 0;
		} else if (action == Canvas.DOWN || key == KEY_NUM8) {
			dirY = 1;
			actionCode = KEY_NUM8;
			rightHeld = 0;
			leftHeld = 0;
			upHeld = 0;
			downHeld = 1;
		} else if (action == Canvas.LEFT || key == KEY_NUM4) {
			dirX = -1;
			actionCode = KEY_NUM4;
			rightHeld = 0;
			downHeld = 0;
			upHeld = 0;
			leftHeld = 1;
		} else if (action == Canvas.RIGHT || key == KEY_NUM6) { 
			dirX = 1;
			actionCode = KEY_NUM6;
			leftHeld = 0;
			downHeld = 0;
			upHeld = 0;
			rightHeld = 1;
		} else if (key == KEY_NUM1 || key == KEY_NUM3 || key == KEY_NUM5) {
			actionCode = KEY_NUM5;
		} else {
			// Any other key is kept as its raw code cut to a byte, so codes above 127 wrap.
			actionCode = (byte) key;
		}
	}

	/**
	 * Follows two key sequences, rows 0 and 1 of cheatCodes, only in state 1 with titleReady 1 and
	 * no titleLeft. If both rows begin with the same key, row 0 wins.
	 */
	private static void checkCheatCode(int key) {
		if (gameState != 1 || titleReady != 1 || titleLeft != 0) {
			return;
		}
		// 31 means that no code sequence is in progress.
		if (cheatStep == 31) {
			if (key == cheatCodes[0][0]) {
				cheatRow = 0;
				cheatStep = 1;
			} else if (key == cheatCodes[1][0]) {
				cheatRow = 1;
				cheatStep = 1;
			}
			return;
		}
		if (key == cheatCodes[cheatRow][cheatStep]) {
			++cheatStep;
			if (cheatStep == cheatCodes[cheatRow].length) {
				if (cheatRow == 0) {
					// The byte cast makes this toggle between 0 and -1: 0 ^ 0xFF is 255, which is
					// -1 as a byte, and -1 ^ 0xFF cuts back to 0.
					invincible = (byte) (invincible ^ 0xFF);
				} else if (cheatRow == 1) {
					unlockedLevel = 50;
				}
				cheatStep = 31;
			}
		} else {
			// A wrong key cancels the sequence, and that key is not tried as the start of a new
			// one.
			cheatStep = 31;
		}
	}

	/**
	 * Checks each of the 6 language files, marking which exist in langAvailable and counting them,
	 * and then picks the language. The loop reuses langIndex, so the earlier value is saved in
	 * savedLangIndex and put back afterwards.
	 */
	private static void loadLanguages() {		
		resourcePath = "/lang.txt";

		byte savedLangIndex = langIndex;

		langAvailable = new byte[6];
		langCount = 0;
		for (langIndex = 0; langIndex < 6; ++langIndex) {
			langAvailable[langIndex] = 1;
			tryLoadLanguage();
			if (langAvailable[langIndex] == 1) {
				langCount++;
			}
		}

		langIndex = savedLangIndex;
		// A language chosen earlier (savedLangIndex >= 0) is kept and marked as chosen.
		if (langIndex >= 0) {
			langSelected = 1;
		} else {
			String locale = System.getProperty("microedition.locale");

			if (locale == null) {
				langIndex = 0;
			} else {
				// Walks the tags getText(i, 0) until one is a prefix of the device locale:
				// each miss moves langIndex on by one and fetches the next tag. If the tag at
				// index 2 matches, the loop stops with langIndex 2.
				String tag = GameCanvas.getText(0, 0);
				for (langIndex = 0; langIndex < 6 && !locale.startsWith(tag); tag = GameCanvas.getText(langIndex, 0)) {
					langIndex++;
				}
				// langSelected 0 makes the first language choice go on to the main menu; see
				// command 12 in handleCommand.
				langSelected = 0;
			}
			if (langIndex >= 6) {
				langIndex = 0;
			}
		}
	}
	
	/**
	 * Probes the text file for langIndex by opening it and reading one byte; any exception marks
	 * that language as unavailable. langAvailable must already exist.
	 */
	private static void tryLoadLanguage() {
        try {
            resourcePath = "/lang.txt";
            resourcePath = "/text_" + GameCanvas.getText(langIndex, 0) + ".txt";
            openDataStream(resourcePath).read(new byte[1]);
        } catch (Exception e) {
        	langAvailable[langIndex] = 0;
        } 
    }
	
	/**
	 * Ignores repaints that runRenderLoop did not ask for. It stores g in the static graphics
	 * fields so the drawing helpers can use it, and clears them after the frame.
	 */
	public final synchronized void paint(Graphics g) {
        if(!paintRequested)
            return;
        paintGraphics = g;
        graphics = g;
        DirectUtils.getDirectGraphics(g);
        if(pendingScreen >= 0)
            drawPendingView();
        else
            paintState();
        // On screens taller than 160 pixels, the area below the 128x160 play area is filled with
        // color 0.
        if(getHeight() > 160)
            fillRect(0, 0, 160, getWidth(), getHeight() - 160);
        graphics = null;
        paintGraphics = null;
        paintRequested = false;
    }
	
	private static void runRenderLoop() {
        // Asks for a repaint, forces it with serviceRepaints, then calls sleep(3) until paint has
        // cleared paintRequested, so the caller blocks until one frame has been drawn.
        for(paintRequested = true, instance.repaint(), instance.serviceRepaints(); paintRequested; sleep(3));
    }
	
	/**
	 * Draws a single frame with pendingScreen set to screen, then sets it back to -1 so later
	 * frames use paintState.
	 */
	private static void paintFrame(int screen)
    {
        pendingScreen = screen;
        runRenderLoop();
        pendingScreen = -1;
    }
	
	private static void drawPendingView() {
        switch (pendingScreen) {
            case 0:
                fillRect(blankColor, 0, 0, 128, 160);
                break;
            case 1:
                // On the first loading frame the screen is cleared, and in state 2 the menu
                // background is drawn once and then released.
                if(loadProgress == 0)
                {
                    fillRect(0, 0, 0, 128, 160);
                    if(gameState == 2 && menuBackground != null)
                    {
                        drawImage(menuBackground, 0, 0, 20);
                        menuBackground = null;
                    }
                }
                setFont(1);
                setTextBox(0, 159 - fontHeight, 128, fontHeight);
                String label = getText(2, 0);
                drawText(label, 6, 0, textColor, 6);
                // The bar's full width is 110 less the label width and it begins at 122 - barSpace:
                // a 40-pixel label gives barSpace 70 and a bar from x 52. Its current width comes
                // from scaleValue, given loadProgress, loadTotal and barSpace. The bar is 4 pixels
                // high, centred in the box.
                int barSpace = 110 - getTextWidth(label);
                fillRect(0xffff00, 122 - barSpace, boxY + ((boxHeight - 4) / 2), scaleValue(loadProgress++, loadTotal, barSpace), 4);
                break;
            case 2:
                // Forward mode draws the live screen under the shrinking tiles on every frame,
                // redrawn in full (the menu in state 20, the play otherwise); inverse mode only
                // adds tiles over what is already shown.
                if(transitionMode == 0)
                {
                    if(gameState == 20)
                        menuDirty = true;
                    redrawAll = true;
                    paintState();
                }
                drawTileTransition();
                break;
        }
    }
	/**
	 * A missing or empty property becomes a single space, so callers can show or compare it
	 * without a null check.
	 */
	private static String readAppProperty(String key) {
        String value = MainClass.instance.getAppProperty(key);
        return value == null || value.length() == 0 ? " " : value;
    }

	private static void loadMenuGraphics() {
        loadFrameSet(7, "/menuGfx");
        barCapWidth = getFrameWidth(7, 1);
        barHeight = getFrameHeight(7, 1);
        arrowX = 58;
        arrowY = 146;
        softKeyY = 144;
    }
	/**
	 * Puts the game in the menu state (20), resets scrolling and fills the menu for that screen. Item
	 * commands use the packed format of handleCommand: 589825 is 0x90001, which is command 1 with
	 * screen 9.
	 */
	private static void enterScreen(int screen) {
        gameState = 20;
        int previous = currentScreen;
        currentScreen = screen;
        leftSoftFrame = 0;
        rightSoftFrame = 0;
        clearMenu();
        switch (screen) {
            case 0:
                highScoreIndex = -1;
                // Leaving the options screen (1) for the main menu saves the settings.
                if (previous == 1) {
                    saveHighScores();
                }
                addTextItem(256, 589825);
                addTextItem(257, 65537);
                addTextItem(258, 131073);
                addTextItem(259, 196609);
                addTextItem(260, 262145);
                addTextItem(261, 393217);
                openMenu(1, 0, 393217);
                setSoftKeys(-3, -1);
                if (currentSound != 0) {
                    playSound(0, 0);
                }
                break;
            case 10:
                menuBackground = null;
                backgroundImage = loadImage("/Mapa_Pang0");
                bottomBanner = loadImage("/Mapa_Pang1");
                openMenu(4, 9, 1);
                setSoftKeys(-3, -2);
                runTransition((byte) 0, (byte) 0);
                break;
            case 12:
                boolean hasNext = currentLevel < 50;
                openMenu(5, hasNext ? 9 : 0, 10);
                setSoftKeys(hasNext ? 25 : 0, 26);
                break;
            case 13:
                openMenu(6, 11, 11);
                setSoftKeys(27, 37);
                break;
            case 11:
                menuBackground = null;
                backgroundImage = loadImage("/Mapa_Pang0");
                bottomBanner = loadImage("/Mapa_Pang1");
                menuType = 4;
                setSoftKeys(0, 0);
                runTransition((byte) 0, (byte) 0);
                break;
            case 16:
                // The timestamp and the page are reset only when coming from another screen, so
                // moving between pages keeps scoreStep.
                if (previous != 16) {
                    timeStamp = Long.toString(System.currentTimeMillis());
                    scoreStep = 0;
                }
                menuTitle = getText(35, 0);
                if (scoreStep != 3) {
                    for (int l = 0; l < menuItemCounts[scoreStep]; l++) {
                        addOptionItem(0, new String[] {
                            GameCanvas.getText(l, 5 + scoreStep)
                        }, 0, 0);
                    }

                } else {
                    addOptionItem(0, new String[] {
                        " "
                    }, 0, 0);
                }
                openMenu(2, 0, 1);
                setSoftKeys(scoreStep != 0 && scoreStep != 4 ? 0 : -3, scoreStep != 1 && scoreStep != 2 ? -2 : 0);
                break;
            case 1:
                stopSound();
                String no = getText(20, 1);
                String yes = getText(21, 1);
                // The three option rows start at their saved values; their codes 3, 4 and 5 match
                // the handleCommand cases that store the chosen index.
                addOptionItem(0, new String[] {
                    (new StringBuffer()).append(getText(7, 1)).append(": ").append(no).toString(), (new StringBuffer()).append(getText(7, 1)).append(": ").append(yes).toString()
                }, 3, vibrationOn);
                String soundLabel = getText(8, 1);
                addOptionItem(0, new String[] {
                    (new StringBuffer()).append(soundLabel).append(": 0").toString(), (new StringBuffer()).append(soundLabel).append(": 1").toString(), (new StringBuffer()).append(soundLabel).append(": 2").toString(), (new StringBuffer()).append(soundLabel).append(": 3").toString(), (new StringBuffer()).append(soundLabel).append(": 4").toString(), (new StringBuffer()).append(soundLabel).append(": 5").toString()
                }, 4, soundLevel);
                String tipsLabel = getText(9, 1);
                addOptionItem(0, new String[] {
                    (new StringBuffer()).append(tipsLabel).append(": ").append(no).toString(), (new StringBuffer()).append(tipsLabel).append(": ").append(yes).toString()
                }, 5, tipsOn);
                addTextItem(266, 524289);
                addTextItem(267, 458753);
                openMenu(1, 0, 1);
                setSoftKeys(-3, -2);
                break;
            case 4:
                menuTitle = getText(31, 0);
                addItems(0, new String[] {
                    readAppProperty("MIDlet-Name"), readAppProperty("MIDlet-Version"), " ", getText(32, 0), readAppProperty("MIDlet-Vendor"), " ", getText(33, 0), getText(34, 0), " ", readAppProperty("Support")
                });
                openMenu(2, 0, 1);
                setSoftKeys(0, -2);
                break;
            case 3:
                if (readAppProperty("AllowRecords").compareTo("Y") != 0) {
                    hasHighScoreSlot = false;
                }
                menuTitle = getText(6, 0);
                for (int place = 0; place < highScores.length; place++) {
                    // Each name is shown as exactly 5 bytes, so every entry of highScoreNames must
                    // hold at least 5 bytes.
                    addOptionItem(0, new String[] {
                        (new StringBuffer()).append(place + 1).append(". ").append((new String(highScoreNames[place], 0, 5))).toString(), (new StringBuffer()).append("").append(highScores[place]).toString()
                    }, 0, 0);
                }

                openMenu(2, hasHighScoreSlot ? 0x100001 : 0, 1);
                setSoftKeys(hasHighScoreSlot ? 28 : 0, 1);
                break;
            case 5:
                addOptionItem(0, new String[] {
                    getText(0, 23), getText(1, 23), getText(2, 23)
                }, 0, 0);
                openMenu(3, 6, 6);
                setSoftKeys(277, 276);
                break;
            case 6:
                addOptionItem(0, new String[] {
                    getText(0, 26), getText(1, 26), getText(2, 26)
                }, 0, 0);
                openMenu(3, 2, 1);
                setSoftKeys(277, 276);
                break;
            case 7:
                addOptionItem(0, new String[] {
                    getText(0, 24), getText(1, 24), getText(2, 24)
                }, 0, 0);
                openMenu(3, 7, 0x10001);
                setSoftKeys(277, 276);
                break;
            case 8:
                // Lists only the languages found; command 12 maps the cursor back by counting
                // available slots in the same order.
                for (int language = 0; language < 6; language++) {
                    if (langAvailable[language] != 0) {
                        addTextItem(270 + language, 12);
                    }
                }

                // With no language chosen yet there is no back command, so the user must pick one.
                openMenu(1, 0, langSelected == 0 ? 0 : 0x10001);
                setSoftKeys(-3, langSelected != 0 ? -2 : 0);
                break;
            case 9:
                addTextItem(268, 8);
                addTextItem(269, 8);
                openMenu(1, 0, 1);
                setSoftKeys(-3, -2);
                break;
            case 2:
                menuTitle = getText(7, 0);
                int icon = 0;
                int textLine = 0;
                for (int section = 0; section < helpLineCounts.length; section++) {
                    for (int row = 0; row < helpLineCounts[section]; row++) {
                        String line;
                        // Lines holding a '$' are replaced by a numbered placeholder.
                        if ((line = getText(textLine++, 2)).indexOf(36) != -1) {
                            if (helpIcons[icon] < 0) {
                                addItems(0, new String[] {
                                    " "
                                });
                            }
                            addItems(0, new String[] {
                                (new StringBuffer()).append("$").append(icon++).toString(), " "
                            });
                        } else {
                            addItems(0, new String[] {
                                line
                            });
                        }
                    }
                    // Each section of helpLineCounts[section] lines ends with a blank line.
                    addItems(0, new String[] {
                        " "
                    });
                }
                openMenu(2, 0, 1);
                setSoftKeys(0, -2);
                break;
        }
    }
	
	/**
	 * Clears the menu, the flags, the title and the images, so the old screen leaves nothing
	 * behind.
	 */
	private static void resetScreenState() {
        menuChanged = false;
        menuDirty = false;
        menuType = 0;
        menuTitle = null;
        bottomBanner = null;
        backgroundImage = null;
        clearMenu();
    }
	
	/**
	 * Splits command into the action (low 16 bits) and its argument (high bits). Example: 65537 is
	 * 0x10001, which is action 1 with argument 1, and so enterScreen(1).
	 */
	private static void handleCommand(int command)
    {
        int argument = command >> 16;
        switch(command & 0xFFFF)
        {
        case 1:
            resetScreenState();
            enterScreen(argument);
            break;

        case 8:
            runTransition((byte)1, (byte)1);
            // Endless mode is on only when started from screen 9 with an item past the first
            // chosen.
            endlessMode = currentScreen == 9 && selectedItem > 0;
            currentLevel = 0;
            comboCount2 = -1;
            // Outside endless mode, a running unlockedLevel (set by the second cheat sequence) sends
            // the game to screen 10 (0xA0001) instead of starting it; otherwise control falls into
            // case 9.
            if(!endlessMode
               && unlockedLevel != 0)
            {
                handleCommand(655361);
                break;
            }
            // falls through

        case 9:
            resetScreenState();
            stopSound();
            comboCount2 = -1;
            // Starting is deferred: the flag and the delay of 4 are handled elsewhere.
            gameStartPending = true;
            stateDelay = 4;
            break;

        case 4:
            soundLevel = getSelectedOption();
            // Plays sound 6 right after a change, as a preview of the new setting.
            playSound(6, 1);
            break;

        case 3:
            vibrationOn = getSelectedOption();
            vibrate(400);
            break;

        case 5:
            // Writes 1 - tipsOn into every even row entry 0..24: a value of 1 makes them all
            // 0, and 0 makes them all 1. Either way none is left at -1 for claimTip.
            tipsOn = (byte)getSelectedOption();
            for(int k = 0; k < 13; k++)
                tipStates[k << 1] = (byte)(1 - tipsOn);

            break;

        case 2:
            // Draws one black frame before stopping the sound and quitting.
            blankColor = 0;
            paintFrame(0);
            stopSound();
            MainClass.quit();
            break;

        case 6:
            // With keySoft above 0, the sound level is kept, or set to 3 if it was 0; otherwise
            // it becomes 0.
            soundLevel = keySoft > 0 ? soundLevel != 0 ? soundLevel : 3 : 0;
            stateDelay = 2;
            saveHighScores();
            break;

        case 7:
            // Restores the default scores and names (getBytes uses the platform default encoding),
            // then goes back to screen 1.
            for(int l = 0; l < highScoreNames.length; l++)
            {
                highScores[l] = defaultScores[l];
                highScoreNames[l] = defaultNames[l].getBytes();
            }

            saveHighScores();
            handleCommand(65537);
            break;

        case 10:
            // In endless mode, or with no score slot, goes to screen 0; otherwise to the score
            // table (0x30001, screen 3).
            if(endlessMode
               || !hasHighScoreSlot)
                handleCommand(1);
            else
                handleCommand(196609);
            break;

        case 12:
            byte slot = 0;
            // Turns the cursor position into the nth available language: with availability
            // 1,0,1,1,0,0 and cursor 2, langIndex becomes 3.
            for(int language = 0; language < 6; language++)
                if(langAvailable[language] != 0)
                {
                    if(selectedItem == slot++)
                        langIndex = (byte)language;
                }

            tryLoadLanguage();
            saveHighScores();
            // The first language choice goes on to the main menu; later changes go back to the
            // options screen.
            if(langSelected == 0)
            {
                langSelected = 1;
                handleCommand(1);
            }
            else
            {
                handleCommand(65537);
            }
            break;

        case 11:
            // Stores the typed name in the slot at highScoreIndex only when keySoft is above 0,
            // then goes to screen 12 (0xC0001).
            if(keySoft > 0)
            {
                highScoreNames[highScoreIndex] = (new String(nameBuffer, 0, nameBuffer.length)).getBytes();
                saveHighScores();
            }
            handleCommand(786433);
            break;
        }
    }


    /*
     * Runs the game's menu screens on a full-screen Nokia canvas, with all state held in static
     * fields. A menu is built with clearMenu and the add…Item methods, then laid out by openMenu.
     * After that, updateMenu is called each frame: it reads the current and previous key states,
     * moves the selection or animation, and dispatches targets through handleCommand. paintMenu and
     * paintSoftKeys redraw only when their dirty flags are set. The remaining helpers draw bars,
     * rectangles, translucent fills and sprite frames through the shared graphics object.
     */

    /*
     * The static fields are shared by every menu and drawing method, so only one menu is active
     * at a time. keyX, keyY and keySoft hold this frame's input. The matching last* fields hold the
     * previous frame's input, and a key counts as newly pressed only when its current value is nonzero
     * and its last value is zero.
     */


    /**
     * Must be called after the items and menuTitle are set, because the list geometry depends on
     * menuItems.length. Every type starts from a 128x100 box at y 22 and resets the selection and
     * scroll position. For type 1 the list is centred in that box. If it is too tall, the negative
     * offset is doubled and the visible line count is cut to what fits in 122 pixels. Example:
     * lineHeight 16 and 8 items give offset (100-128)/2 = -14, doubled to -28, so listY = -6. Then
     * visibleLines = 7 and listY moves to -6 + 1*16 = 10.
     */
    private static void openMenu(int newType, int newOkTarget, int newBackTarget) {
        menuType = newType;
        backTarget = newBackTarget;
        okTarget = newOkTarget;
        selectedItem = 0;
        scrollTop = 0;
        menuX = 0;
        menuY = 22;
        menuWidth = 128;
        menuHeight = 100;
        switch (newType) {
            case 1:
                {
                    animPhase = 0;
                    // Starts the buttons one bar height above the box; updateMenu then adds 16 per
                    // frame until paintMenu sees the bottom line reached.
                    animOffset = -barHeight;
                    setFont(0);
                    lineHeight = barHeight + 1;
                    listWidth = menuWidth - menuWidth / 4;
                    listHeight = barHeight;
                    listX = menuX + (menuWidth - listWidth) / 2;
                    int offset;
                    if ((offset = (menuHeight - lineHeight * menuItems.length) / 2) < 0) {
                        offset *= 2;
                    }
                    listY = menuY + offset;
                    if (listY < 0) {
                        visibleLines = 122 / lineHeight;
                        listY += (menuItems.length - visibleLines) * lineHeight;
                        break;
                    }
                    visibleLines = menuItems.length;
                    break;
                }
            case 2:
                menuWidth = 116;
                menuHeight = 132;
                menuX = 6;
                menuY = 6;
                if (menuTitle != null) {
                    menuHeight -= barHeight;
                    menuY += barHeight;
                }
                setFont(1);
                lineHeight = getLineHeight();
                // All items fit when visibleLines reaches the item count, and the count is capped
                // there. Only menu 3 then spreads the spare height over the rows by enlarging
                // lineHeight.
                visibleLines = (menuHeight - 2) / lineHeight;
                if (visibleLines >= menuItems.length) {
                    visibleLines = menuItems.length;
                    if (currentScreen == 3) {
                        lineHeight += (menuHeight - menuItems.length * getLineHeight()) / (menuItems.length + 3);
                    }
                }
                listWidth = menuWidth - 2;
                listHeight = visibleLines * lineHeight;
                // Centres the list inside the box; the shift by 1 halves the leftover width or
                // height.
                listX = menuX + (menuWidth - listWidth >> 1);
                listY = menuY + (menuHeight - listHeight >> 1);
                break;
            case 3:
                {
                    // Keeps the bottom of the default 22..122 box so the smaller box can be raised
                    // if it would end lower.
                    int bottom = menuY + menuHeight;
                    menuWidth = 96;
                    menuHeight = 80;
                    menuX = 16;
                    menuY = 40;
                    int shift;
                    if ((shift = bottom - (menuY + menuHeight)) < 0) {
                        menuY += shift;
                    }
                    break;
                }
            default:
                break;
        }
        menuChanged = true;
        menuDirty = true;
    }

    /**
     * Handles one frame of input for the current menuType. Most branches mark the menu dirty so
     * paintMenu redraws it. Types 5 and 6 fall through to the shared soft key handling at the end,
     * while the other types return early.
     */
    private static void updateMenu() {
        // Auto-repeat: a held vertical key is treated as released again after a few frames
        if (keyY == 0) {
            repeatY = 0;
        } else if (keyY == lastKeyY && ++repeatY > 6) {
            lastKeyY = 0;
            repeatY--;
        }
        switch (menuType) {
            case 1:
                // Animation phases of the button list: 0 slides the buttons in, 1 accepts input, 2
                // blinks the chosen button for four frames, 3 slides the buttons out, and 4 is
                // reached after the target action runs.
                switch (animPhase) {
                    case 0:
                        animOffset += 16;
                        menuDirty = true;
                        return;
                    case 1:
                        if (keyY != 0 && lastKeyY == 0) {
                            // Adding the item count before the modulo keeps the index positive, so
                            // moving up from item 0 of 5 gives (0 - 1 + 5) % 5 = 4.
                            selectedItem = (selectedItem + keyY + menuItems.length) % menuItems.length;
                            menuDirty = true;
                        }
                        if (menuItems[selectedItem].length > 1 && keyX != 0 && lastKeyX == 0) {
                            // Items with several strings are option cyclers: left or right wraps
                            // the option index, e.g. option 0 of 3 with keyX -1 becomes 2. The
                            // item's target action then runs at once to apply it.
                            menuItemData[selectedItem][2] = (menuItemData[selectedItem][2] + keyX
                                    + menuItems[selectedItem].length) % menuItems[selectedItem].length;
                            handleCommand(menuItemData[selectedItem][1]);
                            menuDirty = true;
                        }
                        if (keySoft != 0 && lastKeySoft == 0) {
                            // A positive keySoft means the left soft key, which confirms the
                            // selected item; a negative one means the right key, which goes to
                            // backTarget. Nothing happens when the target is 0 or that side has no
                            // label.
                            menuTarget = keySoft > 0 ? menuItemData[selectedItem][1] : backTarget;
                            if (menuTarget != 0 && (keySoft > 0 ? leftSoftLabel : rightSoftLabel) != 0) {
                                pressSoftKey(keySoft);
                                // Going back skips the blink and slides out at once; confirming
                                // blinks first in phase 2.
                                animPhase = keySoft < 0 ? 3 : 2;
                                animOffset = 0;
                                return;
                            }
                        }
                        break;
                    case 2:
                        if (++animOffset == 4) {
                            animPhase++;
                            animOffset = 0;
                        }
                        menuDirty = true;
                        return;
                    case 3:
                        // The slide-out ends once the offset passes the right edge of the list;
                        // only then does the stored target run.
                        if (animOffset > listX + listWidth) {
                            animPhase++;
                            handleCommand(menuTarget);
                            return;
                        }
                        animOffset += 24;
                        menuDirty = true;
                        return;
                    default:
                        break;
                }
                return;
            case 2:
                // Menu 16 hands input to submitScore and rebuilds the screen whenever the
                // score step changes.
                if (currentScreen == 16) {
                    byte previousStep = scoreStep;
                    submitScore();
                    if (previousStep != scoreStep) {
                        enterScreen(16);
                    }
                    menuDirty = true;
                    return;
                }
                if (keySoft != 0 && lastKeySoft == 0) {
                    pressSoftKey(keySoft);
                    handleCommand(keySoft > 0 ? okTarget : backTarget);
                }
                if (keyY != 0 && lastKeyY == 0) {
                    // Scrolls by whole lines, clamped so the last page stays full. When all items
                    // fit, visibleLines equals the item count and the upper limit is 0.
                    scrollTop += keyY;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    } else if (scrollTop > menuItems.length - visibleLines) {
                        scrollTop = menuItems.length - visibleLines;
                    }
                    menuDirty = true;
                }
                if (currentScreen == 3) {
                    menuDirty = highScoreIndex >= 0;
                    return;
                }
                return;
            case 3:
                if (keySoft != 0 && lastKeySoft == 0) {
                    pressSoftKey(keySoft);
                    handleCommand(keySoft > 0 ? okTarget : backTarget);
                    return;
                }
                return;
            case 4:
                // Menu 10 is the level picker. Left and right get the same hold-to-repeat as
                // vertical keys, and soft keys are accepted only for unlocked levels.
                if (currentScreen == 10) {
                    if (keyX == 0) {
                        repeatX = 0;
                    } else if (keyX == lastKeyX && ++repeatX > 6) {
                        lastKeyX = 0;
                        repeatX--;
                    }
                    if (keySoft != 0 && lastKeySoft == 0) {
                        if (currentLevel <= unlockedLevel) {
                            pressSoftKey(keySoft);
                            playSound(1, 1);
                            handleCommand(keySoft > 0 ? okTarget : backTarget);
                            return;
                        }
                        // A soft key press on a locked level only hides both labels.
                        setSoftKeys(0, 0);
                    } else if (keyX != 0 && lastKeyX == 0) {
                        // Wraps over 50 levels, so level 0 moved left becomes 49. The soft key
                        // labels are shown only when the new level is unlocked.
                        currentLevel = (currentLevel + keyX + 50) % 50;
                        if (currentLevel <= unlockedLevel) {
                            setSoftKeys(-3, -2);
                        } else {
                            setSoftKeys(0, 0);
                        }
                    }
                } else if (actionCode != 0 || keySoft != 0 && lastKeySoft == 0) {
                    playSound(1, 0);
                    startLevel();
                    gameState = 4;
                    return;
                }
                menuDirty = true;
                return;
            case 5:
                break;
            case 6:
                if (keyX != 0 && lastKeyX == 0) {
                    // The cursor wraps over the five name positions.
                    nameCursor = (nameCursor + keyX + 5) % 5;
                }
                // Name entry cycles through '-' and 'A'..'Z'
                if (lastKeyY == 0) {
                    // Stepping past either end of '-' and 'A'..'Z' wraps. Down from 'A' (65) gives
                    // 64, which becomes '-'; down from '-' (45) gives 44, which becomes 'Z'. Up
                    // from 'Z' gives 91, which becomes '-', and up from '-' gives 46, which
                    // becomes 'A'.
                    if (keyY < 0) {
                        nameBuffer[nameCursor]--;
                        if (nameBuffer[nameCursor] == 64) {
                            nameBuffer[nameCursor] = 45;
                            break;
                        }
                        if (nameBuffer[nameCursor] == 44) {
                            nameBuffer[nameCursor] = 90;
                        }
                        break;
                    }
                    if (keyY > 0) {
                        nameBuffer[nameCursor]++;
                        if (nameBuffer[nameCursor] == 91) {
                            nameBuffer[nameCursor] = 45;
                            break;
                        }
                        if (nameBuffer[nameCursor] == 46) {
                            nameBuffer[nameCursor] = 65;
                        }
                    }
                }
                break;
            default:
                return;
        }
        // Shared by types 5 and 6: either soft key leaves through okTarget or backTarget.
        if (keySoft != 0 && lastKeySoft == 0) {
            pressSoftKey(keySoft);
            handleCommand(keySoft > 0 ? okTarget : backTarget);
            return;
        }
        menuDirty = true;
    }

    /**
     * Redraws the whole screen only when menuDirty is set; the flag is cleared first. Every type
     * except the map paints the loaded menu background. Many steps call setTextBox and then pass
     * boxX, boxY, boxWidth and boxHeight on to the drawing helpers.
     */
    private static void paintMenu() {
        if (!menuDirty) {
            return;
        }
        menuDirty = false;
        fillRect(0, 0, 0, 128, 160);
        if (menuType != 4) {
            if (menuBackground == null) {
                // The background image is loaded on first use and kept for later menus.
                menuBackground = loadImage("/Menu_SCR");
            }
            drawImage(menuBackground, 0, 160, 36);
        }
        switch (menuType) {
            case 1:
                // The left soft key label is hidden while the selected item is an option cycler,
                // since left and right change its value instead.
                setSoftKeys(menuItems[selectedItem].length > 1 ? 0 : -3, rightSoftLabel);
                setFont(0);
                setTextBox(listX, listY, listWidth, listHeight);
                // Moves scrollTop just enough to keep the selected item among the visible lines.
                if (scrollTop > selectedItem) {
                    scrollTop = selectedItem;
                } else if (scrollTop < selectedItem - visibleLines + 1) {
                    scrollTop = selectedItem - visibleLines + 1;
                }
                // Lines are drawn from the bottom up. While sliding in, each line's y is clamped
                // to the moving offset, so the lines pile up behind it. The phase advances once
                // the bottom line has reached its own position.
                for (int line = visibleLines - 1; line >= 0; line--) {
                    boxY = listY + line * lineHeight;
                    if (animPhase == 0) {
                        if (boxY > animOffset) {
                            boxY = animOffset;
                        } else if (line == visibleLines - 1) {
                            animPhase++;
                        }
                    } else if (animPhase >= 3) {
                        // During the slide-out every button is shifted left by the offset.
                        boxX = listX - animOffset;
                    }
                    setFont(0);
                    int style = 0;
                    // The selected button is highlighted in phase 1, and in phase 2 only on odd
                    // offsets, which makes it blink.
                    if ((animPhase == 1 || animPhase == 2 && (animOffset & 1) != 0) && selectedItem == scrollTop + line) {
                        setFont(2);
                        style = 1;
                        fillAlpha(-1996488960, 0, boxY - 1, 128, boxHeight + 2);
                    }
                    drawBar(boxX, boxY, boxWidth, boxHeight, style);
                    String text = menuItems[scrollTop + line][menuItemData[scrollTop + line][2]];
                    // The highlighted option cycler is wrapped in "< " and " >" to show that left
                    // and right change it.
                    if (style == 1 && menuItems[scrollTop + line].length > 1) {
                        text = new StringBuffer().append("< ").append(text).append(" >").toString();
                    }
                    drawText(text, 0, 0, textColor, 3);
                }
                if (animPhase == 1) {
                    drawIcon(7, arrowX, arrowY, 25);
                    drawIcon(7, arrowX, arrowY, 26);
                    drawIcon(7, arrowX, arrowY, 28);
                    // Left and right arrows are added only when the selected item has more than
                    // one option.
                    if (menuItems[selectedItem].length > 1) {
                        drawIcon(7, arrowX, arrowY, 27);
                        drawIcon(7, arrowX, arrowY, 29);
                        return;
                    }
                }
                break;
            case 2:
                if (menuTitle != null) {
                    // The title bar reaches one cap width past each screen edge.
                    setTextBox(-barCapWidth, 3, 128 + barCapWidth * 2, barHeight);
                    drawBar(boxX, boxY, boxWidth, boxHeight, 1);
                    setFont(2);
                    drawText(menuTitle, 0, 0, textColor, 3);
                }
                setTextBox(menuX, menuY, menuWidth, menuHeight);
                fillAlpha(-872415232, boxX, boxY, boxWidth, boxHeight);
                drawRect(16777215, boxX, boxY, boxWidth, boxHeight);
                if (pageImages != null && pageImages[pageIndex] != null) {
                    int imageX = (128 - pageImages[pageIndex].getWidth()) / 2;
                    setTextBox(0, 0, 128, 160);
                    // The page image is centred horizontally, and vertically in the gap between
                    // the top of the box and the top of the list.
                    drawImage(pageImages[pageIndex], imageX, boxY + (listY - menuY - pageImages[0].getHeight()) / 2, 20);
                }
                setFont(1);
                setTextBox(listX, listY, listWidth, listHeight);
                for (int line = 0; line < visibleLines; line++) {
                    if (currentScreen == 3) {
                        // Menu 3 draws two columns, with text aligned left and right and inset by
                        // 6. The highlighted row is hidden on alternate pairs of frames so that it
                        // blinks.
                        if (scrollTop + line != highScoreIndex || (frameCounter >> 1) % 2 == 0) {
                            drawText(menuItems[scrollTop + line][0], 6, line * lineHeight, textColor, 4);
                            drawText(menuItems[scrollTop + line][1], -6, line * lineHeight, textColor, 8);
                        }
                    } else {
                        String text;
                        if ((text = menuItems[scrollTop + line][0]).indexOf(36) == -1) {
                            drawText(text, 0, line * lineHeight, textColor, 1);
                        } else {
                            // A line such as "$2" is replaced by helpIcons[2], drawn centred. A
                            // negative frame is drawn as its absolute value from set 3.
                            int frame = helpIcons[Integer.parseInt(text.substring(1, text.length()))];
                            int frameSet = 1;
                            if (frame < 0) {
                                frame *= -1;
                                frameSet = 3;
                            }
                            drawSpriteClipped(frameSet, 128 - frameWidth(frameSet, frame) >> 1,
                                    boxY + (line + 1) * lineHeight + getLineHeight() / 2 - frameHeight(frameSet, frame),
                                    frame, 24576, boxX, boxY, boxWidth, boxHeight);
                        }
                    }
                }
                // Arrows show when there are more lines above or below, and when there are more
                // pages on either side.
                if (scrollTop > 0) {
                    drawIcon(7, arrowX, arrowY, 26);
                }
                if (scrollTop + visibleLines < menuItems.length) {
                    drawIcon(7, arrowX, arrowY, 28);
                }
                if (pageImages != null) {
                    if (pageIndex > 0) {
                        drawIcon(7, arrowX, arrowY, 29);
                    }
                    if (pageIndex < pages.length - 1) {
                        drawIcon(7, arrowX, arrowY, 27);
                    }
                }
                if (currentScreen == 16 && scoreStep == 3) {
                    // These y positions are percentages of the 160-pixel height, e.g. 27 gives
                    // 160*27/100 = 43. When a record is set they move up to make room for the
                    // blinking heading and extra lines.
                    int topLabelY = 27;
                    int topScoreY = 35;
                    int ownLabelY = 60;
                    int ownScoreY = 68;
                    if (recordMark == 'Y') {
                        topLabelY = 15;
                        topScoreY = 23;
                        ownLabelY = 30;
                        ownScoreY = 38;
                        if ((frameCounter >> 1) % 2 == 0) {
                            drawMenuText(getText(0, 8), 64, 73, 1, (byte) 1);
                        }
                        for (byte i = 1; i < 4; i++) {
                            drawMenuText(getText(i, 8), 64, 160 * (53 + i * 5) / 100, 1, (byte) 1);
                        }
                        drawMenuText(recordText, 64, 120, 1, (byte) 1);
                    }
                    drawDialog(getText(29, 0), 160 * topLabelY / 100, 96, (byte) 1, 2);
                    drawMenuText("1.", 32, 160 * topScoreY / 100, 1, (byte) 1);
                    drawMenuText(Integer.toString(topScore), 96, 160 * topScoreY / 100, 1, (byte) 1);
                    drawDialog(getText(30, 0), 160 * ownLabelY / 100, 96, (byte) 1, 2);
                    drawMenuText(new StringBuffer().append(Integer.toString(rank)).append(".").toString(), 32,
                            160 * ownScoreY / 100, 1, (byte) 1);
                    drawMenuText(Integer.toString(score), 96, 160 * ownScoreY / 100, 1, (byte) 1);
                    return;
                }
                break;
            case 3:
                setFont(1);
                setTextBox(menuX, menuY, menuWidth, menuHeight);
                fillAlpha(-872415232, boxX, boxY, boxWidth, boxHeight);
                drawRect(16777215, boxX, boxY, boxWidth, boxHeight);
                drawTextLines(menuItems[0], 0, 0, textColor, 3);
                return;
            case 4:
                {
                    int height = backgroundImage.getHeight();
                    int scrollY = 0;
                    // Scrolls the map up just enough for the footer to fit below it. Example: a
                    // 150-pixel map and a 30-pixel footer give scrollY = 150 - 160 + 30 = 20, so
                    // the footer ends at the bottom of the screen.
                    if (160 - height < bottomBanner.getHeight()) {
                        scrollY = height - 160 + bottomBanner.getHeight();
                    }
                    drawImage(backgroundImage, 0, -scrollY, 20);
                    drawImage(bottomBanner, 0, backgroundImage.getHeight() - scrollY, 20);
                    int baseY = height - scrollY;
                    // levelPositions holds x and y pairs, with y measured up from the map bottom.
                    // Each marker covers three levels. Markers before the current one use frame
                    // 12, the current one shows on two frames out of four, and later ones use
                    // frame 11.
                    for (int i = 0; i < levelPositions.length >> 1; i++) {
                        if (i < currentLevel / 3) {
                            drawFrame(2, 12, levelPositions[i << 1], baseY - levelPositions[(i << 1) + 1], 0, 3);
                        } else if (i == currentLevel / 3 && frameCounter % 4 > 1) {
                            drawFrame(2, 11, levelPositions[i << 1], baseY - levelPositions[(i << 1) + 1], 0, 3);
                        } else if (i > currentLevel / 3) {
                            drawFrame(2, 11, levelPositions[i << 1], baseY - levelPositions[(i << 1) + 1], 0, 3);
                        }
                    }
                    setFont(2);
                    setTextBox(12, Math.max(0, (baseY - 89 - barHeight) / 2), 103, barHeight);
                    drawBar(boxX, boxY, boxWidth, boxHeight, 1);
                    // The heading is the area text for currentLevel / 3 plus a sub-level of 1 to
                    // 3; for example, level 7 shows area 2 with the number 2.
                    drawText(new StringBuffer().append(getText(currentLevel / 3, 4)).append(" ")
                            .append(currentLevel % 3 + 1).toString(), 0, 0, textColor, 3);
                    if (currentScreen == 10) {
                        // space is the height left below the map and footer; the level number and
                        // hint lines are placed in it with scaleValue.
                        int space = 160 - (baseY + 16);
                        setTextBox(52, baseY + scaleValue(25, 57, space), 24, barHeight);
                        drawBar(boxX, boxY, boxWidth, boxHeight, 1);
                        drawText(new StringBuffer().append("").append(currentLevel + 1).toString(), 0, 0, textColor, 3);
                        setFont(1);
                        boxX -= 12;
                        boxWidth += 24;
                        drawText("<", 0, 0, textColor, 6);
                        drawText(">", 0, 0, textColor, 10);
                        setTextBox(0, baseY + scaleValue(6, 57, space) - 1, 128, getLineHeight());
                        drawText(getText(19, 0), 0, 0, textColor, 3);
                        // The hint for a locked level blinks above the bottom edge.
                        if (currentLevel > unlockedLevel && frameCounter / 2 % 2 == 0) {
                            setTextBox(0, 160 - barHeight, 128, getLineHeight());
                            drawText(getText(21, 0), 0, 0, textColor, 17);
                            return;
                        }
                        break;
                    }
                    setFont(1);
                    setTextBox(0, baseY + (144 - baseY) / 2, 128, 16);
                    // The bonus line shows a tenth of bonusBase, the multiplier and their product.
                    drawText(new StringBuffer().append(getText(23, 0)).append(bonusBase / 10).append("x")
                            .append(bonusMultiplier).append(" = ").append(bonusBase / 10 * bonusMultiplier).toString(),
                            0, 0, textColor, 1);
                    drawText(getText(10, 0), 0, 8, textColor, 1);
                    return;
                }
            case 5:
            case 6:
                {
                    fillRect(0, 0, 0, 128, 160);
                    // The random sprites are shifted by a fraction of ballRadii[0] and redrawn
                    // at new random places every frame.
                    int offsetX = ballRadii[0] * 116 / 522;
                    int offsetY = ballRadii[0] * 110 / 484;
                    for (int i = 0; i < 15; i++) {
                        drawFrame(5, 0, (randomRange(0, 64) << 1) - offsetX + 6, (randomRange(0, 80) << 1) - offsetY + 5, 0, 0);
                    }
                    if (currentScreen == 12) {
                        drawDialog(getText(14, 0), 40, 96, (byte) 1, 2);
                        if (score > 0) {
                            drawMenuText(getText(22, 0), 64, 72, 1, (byte) 1);
                            drawMenuText(new StringBuffer().append("").append(score).toString(), 64, fontHeight + 72, 1, (byte) 1);
                        }
                    } else if (currentScreen == 13) {
                        drawDialog(getText(17, 0), 32, 96, (byte) 1, 2);
                        if ((frameCounter >> 2) % 2 == 0) {
                            drawMenuText(getText(11, 0), 64, 72 - fontHeight, 1, (byte) 1);
                        }
                        drawMenuText(new StringBuffer().append("").append(score).toString(), 64, 72, 1, (byte) 1);
                        drawMenuText(getText(12, 0), 64, 96, 1, (byte) 1);
                        for (int i = 0; i < nameBuffer.length; i++) {
                            // The five letter boxes start at 30% of the width and are spaced 10%
                            // apart, e.g. 128*30/100 = 38 minus the cap width for the first. The
                            // box under the cursor blinks.
                            setTextBox(128 * (30 + i * 10) / 100 - barCapWidth, 109, barCapWidth << 1, barHeight);
                            if (i != nameCursor || (frameCounter >> 1) % 2 == 0) {
                                drawBar(boxX, boxY, boxWidth, boxHeight, 0);
                            }
                            setFont(1);
                            drawText(new String(nameBuffer, i, 1), 0, 0, textColor, 3);
                        }
                    }
                    fillRect(3364181, 0, 144, 128, 16);
                    fillRect(0, 0, 144, 128, 1);
                    break;
                }
            default:
                break;
        }
    }

    // Draws a bar from a left cap, repeated middle pieces and a right cap
    private static void drawBar(int x, int y, int width, int height, int style) {
        // Each style uses four frames in sprite set 7: the left cap, the middle piece and the
        // right cap.
        int frame = style * 4;
        int innerWidth;
        // The middle piece count is rounded up so the pieces cover the whole inner width. Example:
        // width 100 and cap 8 give inner 84, and 84/8 = 10 with remainder 4, so 11 pieces.
        int segments = (innerWidth = width - barCapWidth - barCapWidth) / barCapWidth;
        if (innerWidth % barCapWidth != 0) {
            segments++;
        }
        drawSpriteClipped(7, 0, 0, frame, 68, x, y, width, height);
        for (int i = 0; i < segments; i++) {
            drawSpriteClipped(7, scaleValue(i, segments, innerWidth) + barCapWidth, 0, frame + 1, 68, x, y, width, height);
        }
        drawSpriteClipped(7, 0, 0, frame + 2, 72, x, y, width, height);
    }

    /**
     * Must come before the add…Item calls that build a new menu, since those append to the current
     * arrays.
     */
    private static void clearMenu() {
        scrollTop = 0;
        menuItems = null;
        menuItemData = null;
    }

    private static void addTextItem(int textId, int target) {
        // textId packs a text index in its low byte and the value passed as getText's second
        // argument in the higher bits.
        addOptionItem(0, new String[]{getText(textId & 0xff, textId >> 8)}, target, 0);
    }

    private static void addItem(int id, String text) {
        addOptionItem(id, new String[]{text}, 0, 0);
    }

    private static void addItems(int id, String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            addItem(id, lines[i]);
        }
    }

    /**
     * Appends one item by copying both arrays into new ones one element longer. Existing items
     * keep their rows, and the new row stores the id, the target and the starting option.
     */
    private static void addOptionItem(int id, String[] options, int target, int option) {
        int count;
        String[][] items = new String[(count = menuItemData != null ? menuItemData.length : 0) + 1][];
        int[][] data = new int[count + 1][];
        int i;
        for (i = 0; i < count; i++) {
            data[i] = menuItemData[i];
            items[i] = menuItems[i];
        }
        items[i] = options;
        data[i] = new int[]{id, target, option, 0};
        menuItems = items;
        menuItemData = data;
    }

    /**
     * Index of the option chosen for the selected item, valid only while menuItemData is set.
     */
    private static int getSelectedOption() {
        return menuItemData[selectedItem][2];
    }

    /**
     * A label of 0 hides that soft key. A negative label selects an icon frame, and a positive one
     * a packed text id as in addTextItem.
     */
    private static void setSoftKeys(int leftLabel, int rightLabel) {
        leftSoftLabel = leftLabel;
        rightSoftLabel = rightLabel;
        softKeysDirty = true;
    }

    private static void paintSoftKeys() {
        if (!softKeysDirty) {
            return;
        }
        softKeysDirty = false;
        // The left key is drawn at x 0 and the right at x 72, each 56x16. The background frame is
        // 19 plus the key's frame value, and an icon label uses frame 19 plus the negative label.
        if (leftSoftLabel != 0) {
            drawSpriteClipped(7, 0, 0, 19 + leftSoftFrame, 68, 0, softKeyY, 56, 16);
            if (leftSoftLabel < 0) {
                drawSpriteClipped(7, 0, 0, 19 + leftSoftLabel, 67, 0, softKeyY, 56, 16);
            } else {
                setFont(1);
                setTextBox(0, softKeyY, 56, 16);
                drawText(getText(leftSoftLabel & 0xff, leftSoftLabel >> 8), 0, 0, textColor, 3);
            }
        }
        if (rightSoftLabel != 0) {
            drawSpriteClipped(7, 0, 0, 19 + rightSoftFrame, 68, 72, softKeyY, 56, 16);
            if (rightSoftLabel < 0) {
                drawSpriteClipped(7, 0, 0, 19 + rightSoftLabel, 67, 72, softKeyY, 56, 16);
                return;
            }
            setFont(1);
            setTextBox(72, softKeyY, 56, 16);
            drawText(getText(rightSoftLabel & 0xff, rightSoftLabel >> 8), 0, 0, textColor, 3);
        }
    }

    /**
     * Sets the pressed frame for the chosen side (2 for right, 1 for left) and triggers the press
     * feedback.
     */
    private static void pressSoftKey(int direction) {
        if (direction < 0) {
            rightSoftFrame = 2;
            softKeysDirty = true;
            softKeyFeedback();
            return;
        }
        if (direction > 0) {
            leftSoftFrame = 1;
            softKeysDirty = true;
            softKeyFeedback();
        }
    }

    private static void fillRect(int color, int x, int y, int width, int height) {
        // The clip is narrowed to the rectangle and left that way; later drawing sets its own
        // clip.
        graphics.setClip(x, y, width, height);
        setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawRect(int color, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        setColor(color);
        // Graphics.drawRect covers width+1 by height+1 pixels, so one is subtracted to stay within
        // the given area.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    // Fills the area with a colour that carries an alpha channel, one row at a time
    private static void fillAlpha(int argb, int x, int y, int width, int height) {
        // One row of the colour is built and then drawn height times with drawRGB; processAlpha is
        // true so the alpha byte blends.
        int[] row;
        int length = (row = new int[width]).length;
        while (length != 0) {
            length--;
            row[length] = argb;
        }
        graphics.setClip(x, y, width, height);
        for (int line = 0; line < height; line++) {
            graphics.drawRGB(row, 0, width, x, y++, width, 1, true);
        }
    }

    private static int frameWidth(int set, int frame) {
        // Each frame takes six bytes, and bytes 2 and 3 give its width and height; the absolute
        // value is used because the stored byte can be negative.
        return Math.abs(dataChunks[set][frame * 6 + 2]);
    }

    private static int frameHeight(int set, int frame) {
        return Math.abs(dataChunks[set][frame * 6 + 3]);
    }

    private static void drawIcon(int set, int x, int y, int frame) {
        // Draws a frame clipped only to the 128x160 screen.
        drawSpriteClipped(set, x, y, frame, 0, 0, 0, 128, 160);
    }


    /*
     * Runs a J2ME arcade game in which struck balls split into smaller kinds, falling pickups grant
     * timed powers, and a confirm dialog and an online score upload run as menu states. All game state
     * is held in static fields, so methods pass results by changing shared fields such as score,
     * freezeTimer, chainStage and the per-slot arrays rather than by returning values. A hit ball goes
     * through popBall, which may start a pickup with spawnPickup; updatePickups then moves it each
     * tick and drawPickups paints it. Score upload is a state machine in scoreStep: 0 or 4 waits for
     * input, 1 posts the score, 2 reads and checks the reply and posts a follow-up, and 3 waits for
     * the player to leave.
     */

    
    /**
     * Tests segment j of shot i against every alive actor whose actorPhase is 0, using a box of
     * actorSizes[0] by actorSizes[1] centred on the actor, and stops at the first hit. A kind-2
     * shot needs the segment at or below the box top and clears only that segment; other kinds
     * need shotBottom at or below the top and remove the whole shot. A hit adds 500 +
     * 500*currentLevel/100, e.g. 700 when currentLevel is 40.
     */
    private static boolean shotHitsActor(int i, int j)
    {
      boolean hit = false;
      int x = shotX[i][j];
      if(shotKind[i] == 2)
          x >>= 16;
      int y = shotY[i][j];
      for(int actor = 0; actor < actorCount; actor++)
      {
          if(!actorAlive[actor] || actorPhase[actor] != 0)
              continue;
          int left = actorX[actor] - (actorSizes[0] >> 1);
          int top = actorY[actor] - (actorSizes[1] >> 1);
          if(x >= left && x <= left + actorSizes[0] && y <= top + actorSizes[1])
          {
              if(shotKind[i] == 2)
              {
                  if(y < top)
                      continue;
                  shotSegments[i][j] = 0;
              } else
              {
                  if(shotBottom[i] < top)
                      continue;
                  removeShot(i);
              }
              score += 500 + (500 * currentLevel) / 100;
              onActorHit(actor);
              hit = true;
              break;
          }
      }

      return hit;
    }

    /**
     * Handles a hit on ball i: kinds 3 and 4 just finish (kind 4 also starts freezeTimer at 70),
     * kind 5 finishes and freezes the low balls, and any other kind shrinks one size and spawns a
     * twin. The pre-hit grid position is saved first because the possible pickup drop uses it.
     */
    private static void popBall(int i)
    {
      ballHitTimer[i] = 1;
      ballSavedX[i] = ballPixelX[i];
      ballSavedY[i] = ballPixelY[i];
      // In endless mode each hit also lowers comboCount2, never below 0, and a kind 3 or higher
      // ball lowers ballCount.
      if(endlessMode)
      {
          if(ballKind[i] >= 3)
              ballCount--;
          comboCount2 = Math.max(0, comboCount2 - 1);
      }
      // The boss mark is set only once per run, below, so this freezeTimer of 40 fires at most once
      // while bossSpawned stays true.
      if(ballBoss[i])
      {
          ballBoss[i] = false;
          bossSpawned = true;
          freezeTimer = 40;
      }
      if(ballKind[i] == 3)
      {
          ballDone[i] = 1;
          return;
      }
      if(ballKind[i] == 4)
      {
          ballDone[i] = 1;
          freezeTimer = 70;
          return;
      }
      if(ballKind[i] != 5)
      {
          // The radius is changed before the loop because the twin is placed ballRadius[i] pixels
          // to the right using the new, smaller size.
          ballRadius[i] = ballRadii[ballKind[i] + 1];
          int divisor = 4;
          // Split: the new half goes into the first free slot
          for(int twin = 0; twin < 24; twin++)
          {
              if(ballActive[twin])
                  continue;
              spawnBall(twin, ballX[i] + (ballRadius[i] << 16), ballY[i], (byte)1, (byte)(ballKind[i] + 1));
              int depth;
              // The divisor starts at 4 and drops to 2 or 3 when depth lies in (0, 1.5h], where h
              // is playerFrameSizes[1]; with h = 20, depth = 10 gives 20/30 + 2 = 2 and depth = 15
              // gives 30/30 + 2 = 3. A smaller divisor gives the twin a larger vertical speed.
              if((depth = (playerY >> 16) + (playerFrameSizes[1] >> 1) - ballPixelY[twin]) > 0 && depth <= playerFrameSizes[1] + (playerFrameSizes[1] >> 1))
              {
                  divisor = (depth * 2) / (playerFrameSizes[1] + (playerFrameSizes[1] >> 1)) + 2;
              }
              ballVelY[twin] = -(verticalSpeedCaps[ballKind[i] + 1] / divisor);
              // The twin inherits the frozen state, so a split never releases a frozen ball.
              ballFrozen[twin] = ballFrozen[i];
              break;
          }

          ballKind[i]++;
          ballPixelX[i] -= ballRadius[i];
          ballX[i] = ballPixelX[i] << 16;
          ballSpin[i] = 0;
          // Horizontal speed grows with kind: for kind 2 it is -(117000 + 18000) = -135000, about
          // 2.06 pixels per tick leftward in 16.16.
          ballVelX[i] = -(117000 + ballKind[i] * 9000);
          ballVelY[i] = -(verticalSpeedCaps[ballKind[i]] / divisor);
          ballBounces[i] = 0;
          // In endless mode the first unfrozen ball to reach kind 3 becomes the boss ball, and the
          // bossSpawned guard stops a second one.
          if(endlessMode && ballKind[i] == 3 && !bossSpawned && !ballFrozen[i])
          {
              bossSpawned = true;
              ballBoss[i] = true;
          }
          byte pickup;
          // 127 from choosePickup means no drop.
          if((pickup = choosePickup()) != 127)
              spawnPickup(pickup, ballSavedX[i], ballSavedY[i]);
          return;
      } else
      {
          ballDone[i] = 1;
          chainStage = 1;
          vibrate(500);
          // Freezes every active ball whose pixel y is at least the radius listed for its kind.
          for(int k = 0; k < 24; k++)
          {
              if(!ballActive[k])
                  continue;
              if(ballY[k] >> 16 >= ballRadii[ballKind[k]])
                  ballFrozen[k] = true;
          }
      }
    }

    /**
     * Tests whether the rectangle (x, y, w, h) overlaps live ball i, whose box is ballRadius wide
     * and centred on its grid position. Bit 1 records x overlap and bit 2 y overlap, and only both
     * together count; touching edges do not overlap. Finished or inactive balls never overlap.
     */
    private static boolean overlapsBall(int i, int x, int y, int w, int h)
    {
      boolean overlaps = false;
      if(ballActive[i] && ballDone[i] == 0)
      {
          byte overlap = 0;
          int left = ballPixelX[i] - (ballRadius[i] >> 1);
          int top = ballPixelY[i] - (ballRadius[i] >> 1);
          byte size = ballRadius[i];
          if(x > left)
          {
              if(x < left + size)
                  overlap = 1;
          } else
          if(left < x + w)
              overlap = 1;
          if(y > top)
          {
              if(y < top + size)
                  overlap |= 2;
          } else
          if(top < y + h)
              overlap |= 2;
          if(overlap == 3)
              overlaps = true;
      }
      return overlaps;
    }

    /**
     * Chooses a pickup type from 0 to 6, or 127 for none. When no weight equals 100 there is first
     * a 31 in 100 chance of no drop, then a weighted draw: with weights starting 10, 20, a roll of
     * 25 passes the running sum 10 and stops at 30, giving type 1.
     */
    private static byte choosePickup()
    {
      byte type = Byte.MAX_VALUE;
      if(endlessMode)
          return Byte.MAX_VALUE;
      for(int i = 0; i < 7; i++)
          if(pickupWeights[i] == 100)
          {
              type = 0;
              break;
          }

      // type is still 127 here unless some weight is 100, in which case this early exit is
      // skipped.
      if(randomRange(0, 99) <= 30 && type != 0)
          return type;
      byte roll = (byte)randomRange(0, 99);
      int sum = 0;
      for(int k = 0; k < 7; k++)
      {
          if((sum += pickupWeights[k]) > roll)
          {
              type = (byte)k;
              break;
          }
      }

      // A type is dropped to 127 when its power is already running, so a pickup never doubles an
      // active effect; weapon holds type + 1 for types 0 to 2.
      if(type == 0 && weapon == 1)
          type = Byte.MAX_VALUE;
      else
      if(type == 1 && weapon == 2)
          type = Byte.MAX_VALUE;
      else
      if(type == 2 && weapon == 3)
          type = Byte.MAX_VALUE;
      else
      if(type == 3 && shield != 0)
          type = Byte.MAX_VALUE;
      else
      if(type == 4 && chainStage != 0)
          type = Byte.MAX_VALUE;
      else
      if(type == 5 && freezeTimer != 0)
          type = Byte.MAX_VALUE;
      else
      if(type == 6 && slowTimer != 0)
          type = Byte.MAX_VALUE;
      return type;
    }

    private static void clearPickups()
    {
      for(int i = 0; i < 5; i++)
          pickupActive[i] = false;

    }

    /**
     * Fills the first free of the five slots and silently drops the pickup when all are busy. Its
     * life starts at 100 ticks. pickupFrame uses the same frame arithmetic as drawPickups: type 3
     * maps to frames 3 to 5, type 4 to 6 and 7, types 5 to 7 to 8 to 10, and type 8 and above to
     * 15 and up.
     */
    private static void spawnPickup(byte type, int x, int y)
    {
      for(int k = 0; k < 5; k++)
      {
          if(pickupActive[k])
              continue;
          pickupActive[k] = true;
          pickupX[k] = x;
          pickupY[k] = y << 16;
          pickupType[k] = type;
          pickupTimer[k] = 100;
          pickupPhase[k] = 0;
          pickupDir[k] = 1;
          pickupFrame[k] = pickupType[k] + pickupPhase[k];
          if(pickupType[k] > 3)
              pickupFrame[k] += 2;
          if(pickupType[k] > 4)
              pickupFrame[k]++;
          if(pickupType[k] > 7)
              pickupFrame[k] += 4;
          break;
      }

    }

    /**
     * Moves each live pickup, lands it, and applies its power when the player touches it; nothing
     * moves while gameMode is 10, 11 or 12. The slot is freed on the tick its timer reaches 0, yet
     * that tick's move and touch test still run.
     */
    private static void updatePickups()
    {
      if(gameMode == 10 || gameMode == 12 || gameMode == 11)
          return;
      for(int i = 0; i < 5; i++)
      {
          if(!pickupActive[i])
              continue;
          if(--pickupTimer[i] == 0)
              pickupActive[i] = false;
          // Falls 572000 per tick in 16.16, about 8.7 pixels.
          pickupY[i] += 572000;
          if(pickupType[i] == 3)
          {
              // Type 3 swings its phase 0, 1, 2, 1, 0 by reversing direction when it leaves the
              // range; type 4 alternates 0 and 1.
              pickupPhase[i] += pickupDir[i];
              if(pickupPhase[i] < 0 || pickupPhase[i] > 2)
              {
                  pickupDir[i] = (byte)(-pickupDir[i]);
                  pickupPhase[i] += pickupDir[i];
              }
          } else
          if(pickupType[i] == 4)
          {
              pickupPhase[i]++;
              if(pickupPhase[i] == 2)
                  pickupPhase[i] = 0;
          }
          // The pickup's bottom edge is y + 35; once that reaches the 484 world floor, y is
          // clamped to (484 - 35) << 16.
          if((pickupY[i] >> 16) + 35 >= 484)
          {
              pickupY[i] = 29425664;
          } else
          {
              // Land on the first solid tile below
              short col = (short)(pickupX[i] / 18);
              short row = (short)(((pickupY[i] >> 16) + 35) / 22);
              int tile;
              // The grid is 29 cells wide with 18 by 22 pixel cells; the low five bits give the
              // tile, and 0 and tiles 23 to 25 count as not solid.
              if((tile = cellGrid[row * 29 + col] & 0x1f) != 0 && tile != 23 && tile != 24 && tile != 25)
                  pickupY[i] = ((row * 22) - 35) << 16;
          }
          // rectOverlap returning 3 means the 34 by 33 box around the pickup overlaps on both
          // axes.
          if(rectOverlap(pickupX[i] - 17, (pickupY[i] >> 16) - 16, 34, 33) == 3)
          {
              pickupActive[i] = false;
              score += 500 + (500 * currentLevel) / 100;
              // Each power marks its tipStates entry with -1 only while that entry is still 0, so
              // an entry already set is kept.
              if(pickupType[i] < 3)
              {
                  weapon = pickupType[i] + 1;
                  if(tipStates[pickupType[i] << 1] == 0)
                      tipStates[pickupType[i] << 1] = -1;
              } else
              if(pickupType[i] == 3)
              {
                  shield = 1;
                  if(tipStates[6] == 0)
                      tipStates[6] = -1;
              } else
              if(pickupType[i] == 4)
              {
                  chainStage = 1;
                  if(tipStates[8] == 0)
                      tipStates[8] = -1;
                  vibrate(500);
              } else
              if(pickupType[i] == 5)
              {
                  freezeTimer = 70;
                  if(tipStates[12] == 0)
                      tipStates[12] = -1;
              } else
              if(pickupType[i] == 6)
              {
                  slowTimer = 70;
                  elapsedTime += 100;
                  if(tipStates[10] == 0)
                      tipStates[10] = -1;
              } else
              if(pickupType[i] == 7)
              {
                  if(tipStates[14] == 0)
                      tipStates[14] = -1;
                  if(lives < 4)
                  {
                      lives++;
                      hitFlag = 0;
                  }
              } else
              if(pickupType[i] > 7)
              {
                  if(tipStates[16] == 0)
                      tipStates[16] = -1;
                  // Bonus pickups pay 2000 + 2000*currentLevel/50, e.g. 4000 when currentLevel is
                  // 50, and show a popup at a point scaled from the 522 by 484 world to the 116 by
                  // 110 view.
                  score += 2000 + (2000 * currentLevel) / 50;
                  bonusPopupTicks = 8;
                  bonusPopupX = (pickupX[i] + 18) * 116 / 522;
                  bonusPopupY = (pickupY[i] >> 16) * 110 / 484;
              }
          }
      }

    }

    /**
     * The frame index is built as in spawnPickup, and world positions are scaled to the 116 by 110
     * view then offset by 6 and 5.
     */
    private static void drawPickups()
    {
      for(int i = 0; i < 5; i++)
      {
          if(!pickupActive[i])
              continue;
          int frame = pickupType[i] + pickupPhase[i];
          if(pickupType[i] > 3)
              frame += 2;
          if(pickupType[i] > 4)
              frame++;
          if(pickupType[i] > 7)
              frame += 4;
          // Blink during the last 30 ticks
          if(pickupTimer[i] > 30 || frameCounter % 4 == 0)
              drawFrame(1, frame, pickupX[i] * 116 / 522 + 6, (pickupY[i] >> 16) * 110 / 484 + 5, 0, 17);
      }

    }

    /**
     * At most one bonus pickup (type 8 and above) exists at a time, and one is tried only with a
     * 20 in 100 roll while bonusReady is set, bonusEnabled is 1 and timeLimit -
     * elapsedTime/10 is above 10. It drops from x 261, half of the 522 wide world, and clears
     * bonusReady so it is not retried at once.
     */
    private static void maybeSpawnBonus()
    {
      if(randomRange(0, 99) < 20 && bonusReady != 0 && bonusEnabled == 1 && timeLimit - elapsedTime / 10 > 10)
      {
          for(int i = 0; i < 5; i++)
              if(pickupType[i] > 7 && pickupActive[i])
                  return;

          if(!pickupActive[4])
          {
              spawnPickup((byte)(8 + randomRange(0, 5)), 261, 17);
              bonusReady = 0;
          }
      }
    }

    /**
     * Slides one logo in from the left and the other in from the right over the first six frames,
     * clamping each at its resting x.
     */
    private static void drawTitle()
    {
      int restX = (106 - logoImages[0].getWidth()) / 2;
      int logoY = (115 - logoImages[1].getHeight()) / 2;
      setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      int leftX;
      if((leftX = -logoImages[1].getWidth() + (logoImages[1].getWidth() + restX) * frameCounter / 6) > restX)
          leftX = restX;
      drawImage(logoImages[1], leftX, logoY, 20);
      int rightX;
      if((rightX = 128 - (frameCounter * (128 - (restX + 22))) / 6) < restX + 22)
          rightX = restX + 22;
      drawImage(logoImages[0], rightX, logoY + 8, 20);
      if(frameCounter > 6 && frameCounter <= 12)
      {
          // White fade-out
          int alpha = 6 - ((frameCounter - 6) - 1);
          // Fade alpha runs from 255 at frame 7 down to 42 at frame 12, e.g. frame 9 gives alpha = 4,
          // then 4*255/6 = 170.
          alpha = (alpha * 255) / 6;
          fillAlpha(0xffffff | alpha << 24, 0, 0, 128, 160);
      }
      if(frameCounter > 6)
      {
          for(byte line = 0; line < 3; line++)
              drawMenuText(getText(line, 3), 64, 160 - 10 * (3 - line), 16 + 16 + 1 | 0x20, (byte)1);

      }
    }

    /**
     * Drives a two-choice confirm dialog in which pauseDialog nonzero means open and pauseChoice is
     * the highlighted choice. Key codes 50 and 56, the characters '2' and '8', move the highlight
     * only when it would change. A newly pressed soft key opens the dialog (unless it
     * is FIRE, keySoft 2) and stops sound, or, when it is already open, confirms: choice 1 starts a new
     * game and choice 0 resumes sound.
     */
    private static void handlePauseInput()
    {
      if(keySoft == 0 || lastKeySoft != 0)
      {
          if(actionCode == KEY_NUM2 && pauseDialog != 0 && pauseChoice != 0)
          {
              redrawAll = true;
              pauseChoice = 0;
              actionCode = 0;
              return;
          }
          if(actionCode == KEY_NUM8 && pauseDialog != 0 && pauseChoice != 1)
          {
              redrawAll = true;
              pauseChoice = 1;
              actionCode = 0;
              return;
          }
      } else
      if(pauseDialog == 0)
      {
          if(keySoft != 2)
          {
              stopSound();
              pauseDialog = -1;
              pauseChoice = 0;
              redrawAll = true;
              return;
          }
      } else
      {
          redrawAll = true;
          if(pauseChoice == 1)
          {
              runTransition((byte)1, (byte)2);
              pauseDialog = 0;
              stateDelay = 20;
              gameState = 0;
          } else
          if(pauseChoice == 0)
          {
              pauseDialog = 0;
              playSound(levelMusic, 0);
          }
          if(gameState == 4)
          {
              // Held keys are cleared so input pressed during the dialog does not carry into the
              // next state.
              upHeld = 0;
              downHeld = 0;
              leftHeld = 0;
              rightHeld = 0;
              actionCode = 0;
              return;
          }
      }
    }

    /**
     * Dims the screen, draws the unselected option, then a darker band and the highlighted option;
     * rows sit at 40 + index*(barHeight + 3).
     */
    private static void drawPauseDialog()
    {
      if(pauseDialog != 0)
      {
          fillAlpha(0x88000000, 0, 0, 128, 160);
          int i = 1 - pauseChoice;
          drawDialog(getText(i, 0), 40 + i * (barHeight + 3), 96, (byte)0, 0);
          fillAlpha(0x89000000, 0, 40 + pauseChoice * (barHeight + 3) - 1, 128, barHeight + 2);
          drawDialog(getText(pauseChoice, 0), 40 + pauseChoice * (barHeight + 3), 96, (byte)1, 2);
      }
    }

    private static void submitScore()
    {
      try
      {
          // In the idle states the left soft key starts an upload and the right one leaves the
          // screen.
          if(scoreStep == 0 || scoreStep == 4)
          {
              if(httpConn != null)
              {
                  httpConn.close();
                  httpConn = null;
              }
              if(keySoft > 0 && lastKeySoft == 0)
              {
                  pressSoftKey(keySoft);
                  scoreStep = 1;
                  return;
              }
              if(keySoft < 0 && lastKeySoft == 0)
              {
                  pressSoftKey(keySoft);
                  hasHighScoreSlot = false;
                  highScoreIndex = -1;
                  handleCommand(196609);
                  return;
              }
          } else
          if(scoreStep == 1)
          {
              if(httpConn != null)
              {
                  httpConn.close();
                  httpConn = null;
              }
              frameCounter = 10;
              // The id sent is the first 10 characters of timeStamp, and state 2 parses it as a
              // long, so it must stay numeric.
              timeStamp = timeStamp.substring(0, 10);
              StringBuffer bookkeeping = new StringBuffer("2");
              String version;
              if((version = MainClass.instance.getAppProperty("MIDlet-Version")) != null)
              {
                  bookkeeping.append(",");
                  bookkeeping.append(version.substring(version.lastIndexOf('.') + 1, version.length()));
              } else
              {
                  bookkeeping.append(",0");
              }
              for(int k1 = 0; k1 < scoreHistory.length; k1++)
              {
                  bookkeeping.append(new StringBuffer().append(",").append(Integer.toString(scoreHistory[k1])).toString());
              }
              for(int l1 = 0; l1 < timeHistory.length; l1++)
              {
                  bookkeeping.append(new StringBuffer().append(",").append(Integer.toString(timeHistory[l1])).toString());
              }
              bookkeeping.append(new StringBuffer().append(",").append(Integer.toString(difficulty)).toString());
              String form = new StringBuffer().append("userid=").append(timeStamp).append("&alias=").append(new String(nameBuffer)).append("&puntuacion=").append(score).append("&bookkeeping=").append(bookkeeping.toString()).toString();
              httpConn = (HttpConnection)Connector.open(scoreUrl("http://scores.example/puntos/pang2/anota.php"), 3, true);
              httpConn.setRequestMethod("POST");
              httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
              httpOut = httpConn.openDataOutputStream();
              httpOut.write(form.getBytes());
              httpOut.close();
              httpOut = null;
              // Only HTTP 200 goes on to read the reply; any other code goes to the idle error
              // state 4.
              if(httpConn.getResponseCode() == 200)
                  scoreStep = 2;
              else
                  scoreStep = 4;
              return;
          }
          if(scoreStep == 2)
          {
              // Reads exactly the declared content length, in as many reads as it takes; the reply
              // after a six-character prefix is split on ';' into two numbers, a flag character, a
              // 20-character token and the remaining text.
              byte replyBytes[] = new byte[(int) httpConn.getLength()];
              httpIn = httpConn.openInputStream();
              new DataInputStream(httpIn).readFully(replyBytes);
              httpIn.close();
              httpIn = null;
              String reply = new String(replyBytes);
              String afterPrefix;
              topScore = Integer.parseInt((afterPrefix = reply.substring(6, reply.length())).substring(0, afterPrefix.indexOf(';')));
              String afterTop;
              rank = Integer.parseInt((afterTop = afterPrefix.substring(afterPrefix.indexOf(';') + 1, afterPrefix.length())).substring(0, afterTop.indexOf(';')));
              String afterRank;
              recordMark = (afterRank = afterTop.substring(afterTop.indexOf(';') + 1, afterTop.length())).charAt(0);
              String afterMark;
              recordText = (afterMark = afterRank.substring(afterRank.indexOf(';') + 1, afterRank.length())).substring(0, 20);
              String afterToken = afterMark.substring(afterMark.indexOf(';') + 1, afterMark.length());
              // Expected token: digits of (id + score) interleaved with reversed digits of (id - score)
              String sum = Long.toString(Long.parseLong(timeStamp) + score);
              String difference = Long.toString(Long.parseLong(timeStamp) - score);
              StringBuffer token = new StringBuffer();
              char ref = 'Y';
              // For id 5000 and score 12, sum is "5012" and difference is "4988", and interleaving
              // gives "58081924"; a 10-digit id gives 20 characters, matching the token length.
              for(int j2 = 0; j2 < sum.length(); j2++)
              {
                  token.append(sum.charAt(j2));
                  token.append(difference.charAt(sum.length() - 1 - j2));
              }
              // On a mismatch the follow-up echoes the received token with ref N; on a match it
              // sends the remaining reply text with ref Y.
              if(token.toString().compareTo(recordText) != 0)
              {
                  recordMark = 'N';
                  ref = 'N';
              } else
              {
                  recordText = new String(afterToken);
              }
              httpConn = (HttpConnection)Connector.open(scoreUrl("http://scores.example/puntos/pang2/anota2.php"), 3, true);
              httpConn.setRequestMethod("POST");
              httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
              httpOut = httpConn.openDataOutputStream();
              httpOut.write(new StringBuffer().append("userid=").append(recordText).append("&ref=").append(ref).toString().getBytes());
              httpOut.close();
              httpOut = null;
              // The follow-up's response code is read only to complete the request, and the result
              // is ignored.
              httpConn.getResponseCode();
              httpConn.close();
              httpConn = null;
              System.gc();
              scoreStep = 3;
              frameCounter = 10;
              return;
          }
          if(scoreStep == 3)
          {
              if(httpConn != null)
              {
                  httpConn.close();
                  httpConn = null;
              }
              if(keySoft < 0 && lastKeySoft == 0)
              {
                  pressSoftKey(keySoft);
                  handleCommand(196609);
                  hasHighScoreSlot = false;
                  highScoreIndex = -1;
                  return;
              }
          }
      }  catch(Exception exception)
      {
          scoreStep = 4;
      }
    }

    /**
     * The JAD property Score-Server, when set, replaces the scheme and host of a score address,
     * so that a run can point the upload at another server.
     */
    private static String scoreUrl(String url) {
        String base = MainClass.instance.getAppProperty("Score-Server");
        return base == null ? url : base + url.substring(url.indexOf('/', 7));
    }

    /**
     * Widens the box to fit the text plus two barCapWidth margins, then clips it centred on x
     * 64, half the 128-pixel screen, before drawing box and text.
     */
    private static void drawDialog(String text, int y, int width, byte style, int font)
    {
      setFont(font);
      int textWidth = getTextWidth(text);
      if(width < textWidth + barCapWidth * 2)
          width = textWidth + barCapWidth * 2;
      setTextBox(64 - width / 2, y, width, barHeight);
      drawBar(boxX, boxY, boxWidth, boxHeight, style);
      drawText(text, 0, 0, textColor, 3);
    }

    /**
     * Stores the two mode bytes, sets cellSize to the smaller of 27 and 34 (27), and starts
     * transitionStep at 9 before looping.
     */
    private static void runTransition(byte mode, byte pattern)
    {
      cellWidth = 27;
      cellHeight = 34;
      cellSize = (cellWidth < cellHeight ? cellWidth : cellHeight);
      transitionStep = 9;
      transitionMode = mode;
      transitionPattern = pattern;
      // Run frames at about 75 ms each until the wipe ends
      while (transitionStep != 0) {
            frameStart = System.currentTimeMillis();
            paintFrame(2);
            // Sleeps for the rest of a 75 ms frame, e.g. 45 ms after a 30 ms paint; this method
            // never changes transitionStep, so the loop ends only when it is set to 0 elsewhere.
            sleep((int) (75L - (System.currentTimeMillis() - frameStart)));
      }
    }

    /**
     * MIDI files played by playSound, by index: 0 menu music, 1 hit, 2 level clear, 3 game over,
     * 4 and 5 spare, 6 the sound level preview, 7 and 8 the in-game music that levelMusic picks.
     */
    private static final String[] SOUNDS = { "/s0.mid", "/s1.mid", "/s2.mid", "/s3.mid", "/s4.mid", "/s5.mid", "/s6.mid", "/s7.mid", "/s8.mid" };

    private static void setGameState(byte state) {
        gameState = state;
        frameCounter = 0;
    }

    /**
     * One frame of update for the current gameState: 7 start-up, 1 title, 20 menu, 2 loading,
     * 4 play and 0 waiting after a game was quit. stateDelay holds every state for its frames and
     * then takes the step that set it.
     */
    private static void tickState() {
        frameCounter++;
        if (stateDelay > 0) {
            if (--stateDelay == 0) {
                if (gameStartPending) {
                    gameStartPending = false;
                    startGame();
                } else if (gameState == 0) {
                    endlessMode = false;
                    enterScreen(0);
                } else if (currentScreen == 5) {
                    setGameState((byte) 1);
                }
            }
            return;
        }
        switch (gameState) {
            case 7:
                loadMenuGraphics();
                // The instructions draw sets 1 and 3, and the level picker set 2, before any game.
                loadFrameSet(1, "/items");
                loadFrameSet(2, "/misc");
                loadFrameSet(3, "/enemies");
                setSoundNames(SOUNDS);
                // One sine period over 40 steps in 16.16, as the weaving loop and the wave read it.
                sineTable = new int[40];
                for (int i = 0; i < 40; i++) {
                    sineTable[i] = (int) (Math.sin(i * Math.PI / 20) * 65536);
                }
                pickupWeights = new byte[8];
                enterScreen(5);
                break;
            case 1:
                // The cheat sequences are typed once the logos have settled; a soft key leaves.
                if (frameCounter > 12 && titleReady != 1) {
                    titleReady = 1;
                    cheatStep = 31;
                }
                if (titleReady == 1 && titleLeft == 0 && (keySoft == 1 || keySoft == -1) && lastKeySoft == 0) {
                    titleLeft = 1;
                    runTransition((byte) 1, (byte) 0);
                    enterScreen(langSelected == 0 ? 8 : 0);
                }
                break;
            case 20:
                updateMenu();
                break;
            case 2:
                loadStep(loadProgress);
                paintFrame(1);
                if (loadProgress >= loadTotal) {
                    enterScreen(11);
                }
                break;
            case 4:
                tickPlay();
                break;
        }
    }

    private static void paintState() {
        switch (gameState) {
            case 1:
                drawTitle();
                break;
            case 0:
                fillRect(0, 0, 0, 128, 160);
                break;
            case 20:
                if (menuDirty) {
                    softKeysDirty = true;
                }
                paintMenu();
                paintSoftKeys();
                break;
            case 4:
                paintPlay();
                break;
        }
    }

    /**
     * Begins a game (commands 8 and 9): score and lives start over and the loading screen runs.
     */
    private static void startGame() {
        score = 0;
        lives = (byte) (endlessMode ? 1 : 3);
        bonusBase = 0;
        bonusMultiplier = 0;
        hasHighScoreSlot = false;
        highScoreIndex = -1;
        loadProgress = 0;
        loadTotal = 3;
        setGameState((byte) 2);
    }

    // Loading steps 0 to 2: the player's and the tiles' frame sets and the playfield image.
    private static void loadStep(int step) {
        if (step == 0) {
            loadFrameSet(0, "/player");
        } else if (step == 1) {
            loadFrameSet(6, "/tiles");
        } else if (bufferImage == null) {
            bufferImage = Image.createImage(116, 110);
            backBuffer = bufferImage.getGraphics();
        }
    }

    /**
     * Loads level currentLevel and puts the player, balls, background and tiles in place.
     */
    private static void startLevel() {
        readLevel();
        loadBalls();
        resetPlayer();
        for (int i = 0; i < 8; i++) {
            removeShot(i);
        }
        clearActors();
        clearPickups();
        for (int i = 0; i < breakEffects.length; i++) {
            breakEffects[i] = 0;
        }
        freezeTimer = slowTimer = hurtTimer = chainStage = spawnTimer = pickupBits = 0;
        bonusPopupTicks = elapsedTime = pauseDialog = 0;
        bonusReady = 1;
        bossSpawned = showTip = false;
        // Keys let go during the death sequence are not held on the restarted level.
        upHeld = downHeld = leftHeld = rightHeld = 0;
        backgroundImage = loadImage("/Fondo");
        backBuffer.setClip(0, 0, 116, 110);
        backBuffer.drawImage(backgroundImage, 0, 0, 20);
        for (int i = 0; i < cellGrid.length; i++) {
            cellGrid[i] = 0;
        }
        cellBackgroundCount = 0;
        clipMode = false;
        try {
            // Tile layouts: per level a count, then cellX, cellY and flags for each tile.
            DataInputStream in = openDataStream("/tiles.bin");
            for (int level = 0; level < currentLevel; level++) {
                in.skip(in.readUnsignedByte() * 3);
            }
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                drawCell(in.readUnsignedByte(), in.readUnsignedByte(), in.readByte());
            }
        } catch (Exception e) {
        }
        if (!endlessMode) {
            comboCount2 = currentLevel;
        } else {
            ballCount = 0;
        }
        actionCode = 0;
        redrawAll = true;
        levelMusic = 7 + currentLevel / 3 % 2;
        playSound(levelMusic, 0);
    }

    /**
     * Ball i starts at x, y (16.16) moving in direction dir (1 right, -1 left) at its kind's
     * speed, as popBall gives a split ball.
     */
    private static void spawnBall(int i, int x, int y, byte dir, byte kind) {
        ballActive[i] = true;
        ballX[i] = x;
        ballY[i] = y;
        ballPixelX[i] = x >> 16;
        ballPixelY[i] = y >> 16;
        ballKind[i] = kind;
        ballRadius[i] = ballRadii[kind];
        ballVelX[i] = dir * (117000 + kind * 9000);
        ballVelY[i] = 0;
        ballSpin[i] = 0;
        ballBounces[i] = 0;
        ballHitTimer[i] = 0;
        ballDone[i] = 0;
        ballFrozen[i] = false;
        ballBoss[i] = false;
    }

    /**
     * Bounces ball i off a solid tile it overlaps. The test is skipped where the centre's cell
     * holds no tile and no 32768 mark, which drawCell leaves near tiles; ladder bodies (23 to
     * 25) let balls through.
     */
    private static void bounceBall(int i) {
        if (!ballActive[i] || ballDone[i] != 0) {
            return;
        }
        int x = ballX[i] >> 16;
        int y = ballY[i] >> 16;
        int r = ballRadius[i];
        if (x < 0 || x >= 522 || y < 0 || y >= 484 || (cellGrid[y / 22 * 29 + x / 18] & (32768 | 31)) == 0) {
            return;
        }
        for (int col = Math.max(0, (x - r) / 18); col <= Math.min(28, (x + r) / 18); col++) {
            for (int row = Math.max(0, (y - r) / 22); row <= Math.min(21, (y + r) / 22); row++) {
                int tile = cellGrid[row * 29 + col] & 31;
                if (tile == 0 || tile >= 23 && tile <= 25) {
                    continue;
                }
                // Nearest point of the tile to the centre; a hit from above or below turns the
                // vertical speed, one from the side the horizontal speed.
                int nx = Math.max(col * 18, Math.min(x, col * 18 + 17));
                int ny = Math.max(row * 22, Math.min(y, row * 22 + 21));
                if ((nx - x) * (nx - x) + (ny - y) * (ny - y) > r * r) {
                    continue;
                }
                if (Math.abs(ny - y) > Math.abs(nx - x)) {
                    if (ny > y) {
                        ballY[i] = (row * 22 - r) << 16;
                        ballVelY[i] = -Math.abs(ballVelY[i]);
                    } else {
                        ballY[i] = (row * 22 + 22 + r) << 16;
                        ballVelY[i] = Math.abs(ballVelY[i]);
                    }
                } else {
                    ballVelX[i] = nx > x ? -Math.abs(ballVelX[i]) : Math.abs(ballVelX[i]);
                    ballX[i] = (nx > x ? col * 18 - r : col * 18 + 18 + r) << 16;
                }
                ballBounces[i]++;
                ballPixelX[i] = ballX[i] >> 16;
                ballPixelY[i] = ballY[i] >> 16;
                return;
            }
        }
    }

    // Frees shot slot i with all its segments.
    private static void removeShot(int i) {
        shotUsed[i] = false;
        for (int j = 0; j < 4; j++) {
            shotSegments[i][j] = 0;
        }
    }

    /**
     * Shows the pressed soft key frame for a moment before the screen changes.
     */
    private static void softKeyFeedback() {
        runRenderLoop();
        sleep(100);
    }

    /**
     * Fires the current weapon: 0 one harpoon, 1 two harpoons, 2 a wire that stays at the
     * ceiling, 3 a gun whose shot is three bullets. A harpoon keeps its tip in shotY and its
     * foot in shotBottom; gun bullets keep x in 16.16.
     */
    private static void fireShot() {
        if (gameMode != 7 && gameMode != 8 && gameMode != 9 || footing == 2) {
            return;
        }
        int limit = weapon == 1 ? 2 : weapon == 3 ? 4 : 1;
        int free = -1;
        for (int i = 0; i < 8; i++) {
            if (shotUsed[i]) {
                limit--;
            } else if (free < 0) {
                free = i;
            }
        }
        if (limit <= 0 || free < 0) {
            return;
        }
        shotUsed[free] = true;
        shotKind[free] = weapon == 2 ? 1 : weapon == 3 ? 2 : 0;
        shotWait[free] = 0;
        int x = playerX >> 16;
        shotBottom[free] = (playerY >> 16) + (playerFrameSizes[1] >> 1);
        for (int j = 0; j < (shotKind[free] == 2 ? 3 : 1); j++) {
            shotX[free][j] = shotKind[free] == 2 ? x << 16 : x;
            shotY[free][j] = playerY >> 16;
            shotSegments[free][j] = 1;
        }
        gameMode = 9;
        setAnimStage((byte) 127);
    }

    /**
     * Moves the shots, and stops each at a tile, a ball or a creature. A breakable tile breaks
     * with its cluster and drops the pickup its bits hold.
     */
    private static void updateShots() {
        for (int i = 0; i < 8; i++) {
            if (!shotUsed[i]) {
                continue;
            }
            boolean left = false;
            for (int j = 0; j < 4; j++) {
                if (shotSegments[i][j] == 0) {
                    continue;
                }
                int x;
                boolean stop = false;
                if (shotKind[i] == 2) {
                    shotX[i][j] += (j - 1) << 15;
                    x = shotX[i][j] >> 16;
                    shotY[i][j] -= 24;
                } else {
                    x = shotX[i][j];
                    if (shotWait[i] > 0) {
                        stop = --shotWait[i] == 0;
                    } else {
                        shotY[i][j] -= 16;
                    }
                }
                int y = Math.max(0, shotY[i][j]);
                int tile = x < 0 || x >= 522 ? 10 : cellGrid[y / 22 * 29 + x / 18] & 31;
                if (shotY[i][j] <= 0 || tile != 0 && (tile < 23 || tile > 25)) {
                    if (tile != 0 && tile < 10) {
                        pickupBits = 0;
                        popCluster(x / 18, y / 22);
                        if (pickupBits != 0) {
                            spawnPickup((byte) (pickupBits - 1), x, y);
                        }
                        stop = true;
                    } else if (shotKind[i] == 1 && shotWait[i] == 0) {
                        shotWait[i] = 40;
                    } else if (shotKind[i] != 1) {
                        stop = true;
                    }
                    shotY[i][j] = shotKind[i] == 1 ? y / 22 * 22 + (y > 0 ? 22 : 0) : y;
                }
                if (stop || shotHitsBall(x, shotY[i][j], shotKind[i] == 2 ? shotY[i][j] : shotBottom[i])) {
                    shotSegments[i][j] = 0;
                } else if (shotHitsActor(i, j)) {
                    if (shotKind[i] != 2) {
                        break;
                    }
                } else {
                    left = true;
                }
            }
            if (!left) {
                removeShot(i);
            }
        }
    }

    /**
     * Tests the upright line x, top..bottom (world pixels) against each ball, with the circle terms
     * updatePhysics leaves in circleTermX, circleTermY and circleTermC (in sixteenths of a pixel),
     * and pops the first ball it meets.
     */
    private static boolean shotHitsBall(int x, int top, int bottom) {
        for (int b = 0; b < 24; b++) {
            if (!ballActive[b] || ballDone[b] != 0) {
                continue;
            }
            int px = x << 4;
            int py = Math.max(top, Math.min(bottom, ballPixelY[b])) << 4;
            if (px * px + py * py + circleTermX[b] * px + circleTermY[b] * py + circleTermC[b] <= 0) {
                score += 100 + 50 * ballKind[b];
                popBall(b);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the held directions into gameMode: 8 stands, 7 walks, 5 climbs and 6 descends a
     * ladder (bodies 23 to 25, tops 26 to 28).
     */
    private static void updateInput() {
        if (gameMode == 9 && sequenceStep >= sequenceLength - 1) {
            gameMode = 8;
            setAnimStage((byte) 127);
        }
        if (gameMode > 8 || animStage >= 7 || footing == 2) {
            return;
        }
        byte mode = 8;
        boolean onLadder = currentCell >= 23 && currentCell <= 28;
        if (upHeld != 0 && onLadder) {
            mode = 5;
        } else if (downHeld != 0 && (belowCell >= 23 && belowCell <= 28 || onLadder && gameMode >= 5 && gameMode <= 6)) {
            mode = 6;
        } else if (leftHeld != 0) {
            mode = 7;
            lastDirection = 1;
        } else if (rightHeld != 0) {
            mode = 7;
            lastDirection = 2;
        }
        if (mode != gameMode) {
            if ((mode == 5 || mode == 6) && gameMode != 5 && gameMode != 6) {
                adjustPosition(mode == 5 ? currentCell : belowCell);
            }
            gameMode = mode;
            if (mode == 6 && !onLadder) {
                // Steps down onto the ladder top below before descending.
                pendingY = playerY + (22 << 16);
                setAnimStage((byte) 7);
            } else {
                setAnimStage((byte) 127);
            }
        }
    }

    /**
     * One frame of play: the pause dialog, the open tip, then the player, shots, balls,
     * creatures and pickups, the count-downs and the clock, and the end of the level or life.
     */
    private static void tickPlay() {
        if (showTip) {
            // A tip stays until a key; play waits meanwhile.
            if (actionCode != 0 || keySoft != 0 && lastKeySoft == 0) {
                showTip = false;
                actionCode = 0;
                redrawAll = true;
            }
            return;
        }
        handlePauseInput();
        if (gameState != 4 || pauseDialog != 0) {
            return;
        }
        if (actionCode == KEY_NUM5) {
            actionCode = 0;
            fireShot();
        }
        updateInput();
        int result = updatePlayer();
        advanceAnimation();
        if (result >= 0) {
            endPlay(result);
            return;
        }
        updatePhysics();
        updateShots();
        updateChain();
        spawnActor();
        updateActors();
        updatePickups();
        maybeSpawnBonus();
        checkPlayerHit();
        if (freezeTimer > 0) freezeTimer--;
        if (slowTimer > 0) slowTimer--;
        if (hurtTimer > 0) hurtTimer--;
        if (hitTimer > 0) hitTimer--;
        if (spawnTimer > 0) spawnTimer--;
        if (bonusPopupTicks > 0) bonusPopupTicks--;
        if (gameMode < 10) {
            elapsedTime++;
            boolean ballsLeft = false;
            for (int i = 0; i < 24; i++) {
                ballsLeft |= ballActive[i];
            }
            if (timeLimit - elapsedTime / 10 <= 0) {
                // Time is up: the board flashes and the life is lost.
                gameMode = 12;
                modeTimer = 16;
                clearActors();
            } else if (!ballsLeft && !endlessMode) {
                gameMode = 11;
                cooldown = 20;
                setAnimStage((byte) 127);
                playSound(2, 1);
            }
        }
        if (endlessMode && (comboCount2 <= 0 || ballCount <= 0)) {
            nextWave();
        }
        if (claimTip()) {
            // A direction held while walking into a pickup must not close its tip at once.
            showTip = true;
            actionCode = 0;
        }
    }

    /**
     * Endless mode: the next wave drops in from above once comboCount2 hits of the last are used
     * up or its small balls are gone; waves grow to four big balls and the clock starts over.
     */
    private static void nextWave() {
        int count = 0;
        for (int slot = 0; count < Math.min(4, currentLevel / 2 + 1) && slot < 24; slot++) {
            if (!ballActive[slot]) {
                spawnBall(slot, randomRange(40, 482) << 16, -ballRadii[0] << 16, (byte) (count % 2 == 0 ? 1 : -1), (byte) 0);
                count++;
            }
        }
        comboCount2 = Math.max(1, 12 * count);
        ballCount = (byte) Math.min(120, ballCount + 8 * count);
        if (currentLevel < 49) {
            currentLevel++;
        }
        elapsedTime = 0;
    }

    /**
     * After updatePlayer ends a sequence: 0 means the level is cleared, 1 that the life is lost.
     */
    private static void endPlay(int result) {
        stopSound();
        clipMode = false;
        if (result == 0) {
            // Time bonus: a tenth of bonusBase is the time left, times a multiplier that grows
            // with the level.
            bonusBase = (timeLimit - elapsedTime / 10) * 10;
            bonusMultiplier = 10 + currentLevel;
            score += bonusBase / 10 * bonusMultiplier;
            scoreHistory[currentLevel] = score / 100;
            timeHistory[currentLevel] = elapsedTime / 10;
            currentLevel++;
            if (currentLevel > unlockedLevel) {
                unlockedLevel = currentLevel;
            }
            saveHighScores();
            if (currentLevel < 50) {
                // A direction still held from play must not leave the map at once.
                actionCode = 0;
                enterScreen(11);
                return;
            }
        } else if (--lives > 0) {
            startLevel();
            return;
        }
        gameOver();
    }

    /**
     * A score that earns one of the five places moves the lower ones down and asks for a name
     * (screen 13); otherwise, and in endless mode, the game over screen (12) follows.
     */
    private static void gameOver() {
        playSound(3, 1);
        int place = 0;
        while (place < 5 && score <= highScores[place]) {
            place++;
        }
        if (!endlessMode && place < 5) {
            for (int i = 4; i > place; i--) {
                highScores[i] = highScores[i - 1];
                highScoreNames[i] = highScoreNames[i - 1];
            }
            highScores[place] = score;
            highScoreNames[place] = new String(nameBuffer).getBytes();
            highScoreIndex = (byte) place;
            hasHighScoreSlot = true;
            nameCursor = 0;
            saveHighScores();
            enterScreen(13);
            return;
        }
        saveHighScores();
        enterScreen(12);
    }

    /**
     * Draws the play: border, playfield image with balls, shots, player, creatures and pickups
     * clipped to it, the score, lives and time below, then the pause dialog or a tip on top.
     */
    private static void paintPlay() {
        if (pauseDialog != 0 && !redrawAll) {
            return;
        }
        if (redrawAll) {
            fillRect(0, 0, 0, 128, 160);
        }
        drawBoard();
        redrawAll = false;
        updateBreakEffects();
        setClipRect(6, 5, 116, 110);
        drawImage(bufferImage, 6, 5, 20);
        clipMode = true;
        for (int i = 0; i < 24; i++) {
            if (ballActive[i] && ballDone[i] == 0 && (!ballBoss[i] || frameCounter % 4 < 2)) {
                drawFrame(5, ballKind[i], ballPixelX[i] * 116 / 522 + 6, ballPixelY[i] * 110 / 484 + 5, 0, 3);
            }
        }
        setColor(0xffffff);
        setClipRect(6, 5, 116, 110);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; shotUsed[i] && j < 4; j++) {
                if (shotSegments[i][j] != 0) {
                    int x = (shotKind[i] == 2 ? shotX[i][j] >> 16 : shotX[i][j]) * 116 / 522 + 6;
                    int top = shotY[i][j] * 110 / 484 + 5;
                    int bottom = shotKind[i] == 2 ? top + 2 : shotBottom[i] * 110 / 484 + 5;
                    graphics.fillRect(x, top, 1, bottom - top);
                }
            }
        }
        drawPlayer();
        drawActors();
        drawPickups();
        if (bonusPopupTicks > 0) {
            drawMenuText("+" + (2000 + (2000 * currentLevel) / 50), bonusPopupX + 6, bonusPopupY + 5, 17, (byte) 1);
        }
        clipMode = false;
        fillRect(0, 0, 121, 128, 39);
        drawMenuText(Integer.toString(score), 4, 124, 20, (byte) 1);
        drawMenuText("x" + lives, 124, 124, 24, (byte) 1);
        drawMenuText(Integer.toString(Math.max(0, timeLimit - elapsedTime / 10)), 64, 124, 17, (byte) 1);
        drawPauseDialog();
        if (showTip) {
            drawTip();
        }
    }
}
