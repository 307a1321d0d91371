/*
 * Runs a full-screen game canvas: it buffers key events, drives a blocking repaint loop, builds
 * menu screens, picks the language, watches for cheat sequences and draws screen transitions, all
 * through shared static state. Key presses and releases go into small ring buffers, and
 * handleKeyAction and updateHeldKeys turn them into direction, soft-key and action codes.
 * enterScreen fills the menu for a screen id, and handleCommand runs packed commands whose low 16
 * bits pick the action and whose high bits carry its argument. paint draws only when runRenderLoop
 * asks for it. It draws either a one-off view chosen by pendingScreen or the normal state. A sound
 * stopped in hideNotify is remembered in savedState and restarted by restorePause.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main <code>Canvas</code> class. It implements the game and screen logic and draw every aspect
 * of the game.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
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
	 * Marks that no sound is saved in savedState; restorePause puts it back after restarting a
	 * sound, so that sound is restarted only once.
	 */
	private static final int IDX_NONE = -1;

	public static final int[] widths;
	public static final int[] colorPalette;
	public static final byte[][] textData;
	public static final byte[] menuItemCounts;
	public static final int[] intTable;
	public static final byte[] byteTable;
	public static final short[] shortTable;
	public static final byte[] byteValues;
	public static final short[] shortValues;
	public static final int[] intValues;
	public static final byte[] byteData;
	public static final byte[][] byteMatrix;
	public static final byte[] byteEntries;
	public static final byte[][] byteGrid;
	private static boolean gameStartPending;
	private static boolean layoutDone;
	public static boolean musicEnabled;
	private static boolean wasRunning;
	private static int savedState;
	public static GameCanvas instance;
	private static boolean hasHighScoreSlot;
	private static byte highScoreIndex;
	private static byte aimLimit;
	private static byte gameMode;
	private static byte cooldown;
	private static byte bounceTimer;
	private static short currentCell;
	private static byte lastAction;
	private static byte cursorMode;
	private static byte anchorFlagX;
	private static byte anchorFlagY;
	private static byte anchorFlagW;
	private static byte actorCount;
	private static byte choice;
	private static byte bonusFlag;
	/**
	 * Even entries 0..24 are per-row flags, where -1 means free for claimFreeRow; the odd entry
	 * after a claimed row, rowStates[choice + 1], gives the line count used by drawListMenu.
	 */
	public static byte[] rowStates;
	private static int animTimer;
	private static int animTarget;
	/**
	 * Position inside the cheat sequence being typed; checkCheatCode uses 31 to mean that no
	 * sequence is in progress.
	 */
	private static int comboIndex;
	private static int comboRow;
	private static int cheatToggle;
	public static final int[][] cheatCodes;
	public static final int[] defaultScores;
	public static final String[] labels;
	private static int autoTimer;
	private static int[] highScores;
	private static byte[][] highScoreNames;
	private static byte[] nameBuffer;
	private static byte blinkState;
	private static long lastTime;
	private static int difficulty2;
	private static int comboCount2;
	private static boolean attractMode;
	public static MainClass midlet;
	private static byte gameState;
	private static byte menuDelay;
	private static byte pageIndex;
	private static Image backgroundImage;
	private static Image bottomBanner;
	private static byte pendingFlag;
	private static byte inputState;
	private static int actionCode;
	private static byte hitPending;
	private static byte prevBubble;
	private static byte fireHeld;
	private static byte downHeld;
	private static byte langIndex;
	private static byte langCount;
	private static byte[] langAvailable;
	private static byte langSelected;
	private static String resourcePath;
	private static byte fontSize;
	private static int remaining;
	private static byte cellWidth;
	private static byte bubbleSpawned;
	private static byte keyState;
	private static byte fireState;
	private static String timeStamp;
	/**
	 * Ring buffer of released key codes, with the matching game actions in recentActions; keyHead
	 * is masked with k_EVENTLIMIT - 1 before each write.
	 */
	private static int[] recentKeys;
	private static int[] recentActions;
	private static int keyHead;
	/**
	 * Ring buffer of pressed key codes, with the matching game actions in pressedActions, written
	 * by keyPressed in the same way as the release buffer.
	 */
	private static int[] pressedKeys;
	private static int[] pressedActions;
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
	private static int pendingScreen;
	private static int transitionArg;
	private static int drawFrame;
	private static int loadTotal;
	private static int screenId;
	private static int fireHeld2;
	private static int dirX;
	private static int dirY;
	private static int softKey;
	private static int menuCount;
	private static int currentScreen;
	private static boolean menuDirty;
	private static boolean dirty;
	private static int cursorIndex;
	private static int menuSpriteWidth;
	private static int barHeight3;
	private static String title;
	private static int cursorX;
	private static int cursorY;
	private static Image menuBackground;
	private static int textOffset;
	private static int bottomArrowAnim;
	private static int hintY;
	private static int textY;
	private static BitmapFont[] fontArray;
	private static int boxY;
	private static int barHeight;
	private static int barHeight2;
	public static int selectedDifficulty;
	public static int selectedVolume;
	public static int currentSound;
	public static int levelSelectorIndex;
	
	
	/**
	 * Draws one step of a wipe built from a 5x5 grid of tiles over the 128x160 screen;
	 * textData[fireState] gives the order in which the cells are visited, and remaining is the
	 * progress counter, which grows by 9 per call.
	 */
	private static void drawTileTransition() {
        int i;

        if (remaining == 0) {
            return;
        }

        // Resets the clip to the whole screen so tiles are not cut by a clip left over from
        // earlier drawing.
        setClipRect(0, 0, 128, 160);

        setColor(0);

        // In forward mode, tiles before max are no longer drawn, tiles from max onward are drawn
        // shrunk by m, and tiles more than min steps past max are drawn full, so black tiles
        // shrink away in order. Example: keyState 16 and remaining 20 give max 4 and min 16, so
        // tiles 0..3 are gone, tile 4 is inset by 8 on each side and tiles 21 and up are full.
        if (fontSize == 0) {
            int max = 0;
            int min = remaining;

            if (min > keyState) {
                max = remaining - keyState;
                min = keyState;
            }

            for (i = 0; i < 25; i++) {

                // Cell numbers are row-major: cell 7 is column 2 and row 1, which gives x =
                // 2*128/5 = 51 and y = 1*160/5 = 32.
                int x = (textData[fireState][i] % 5) * 128 / 5;
                int y = (textData[fireState][i] / 5) * 160 / 5;

                if (i >= max) {
                    int m;

                    if ((m = min - (i - max)) >= 0) {
                        graphics.fillRect(x + (m >> 1), y + (m >> 1), cellWidth - m, bubbleSpawned - m);
                    } else {
                        graphics.fillRect(x, y, cellWidth, bubbleSpawned);
                    }
                }

            }

            remaining += 9;

            // The wipe ends once every one of the 25 tiles is past max; remaining becomes 0, and
            // later calls return at once.
            if (max >= 25) {
                remaining = 0;
            }
        } else { // Inverse.

            int max = 0;
            int min = remaining;

            if (min > keyState) {
                max = remaining - keyState;
                min = keyState;
            }

            for (i = 0; i < 25; i++) {

                int n;
                int x = (textData[fireState][i] % 5) * 128 / 5;
                int y = (textData[fireState][i] / 5) * 160 / 5;

                if (i < max) {
                    graphics.fillRect(x, y, cellWidth, bubbleSpawned);
                } else {
                    if ((n = min - (i - max)) >= 0) {
                        n = keyState - n;
                        graphics.fillRect(x + (n >> 1), y + (n >> 1), cellWidth - n, bubbleSpawned - n);
                    }
                }
            }

            remaining += 9;

            if (max >= 25) {
                remaining = 0;
            }

        }

    }
	
	/**
	 * Resets the clip to the whole screen and draws text with fontArray[f]; m is passed on to
	 * BitmapFont.drawString unchanged.
	 */
	private static void drawMenuText(String text, int x, int y, int m, byte f) {
        setClipRect(0, 0, 128, 160);
        fontArray[f].drawString(graphics, text, x, y, m);
    }
	
	/**
	 * Draws a panel at y 32 holding rowStates[choice + 1] lines, 9 pixels each: a black frame of
	 * height n*9+8 with a grey inner area 1 pixel smaller on each edge. Example: 3 lines give a
	 * 35-pixel frame, and the text comes from table choice/2 + 10.
	 */
	private static void drawListMenu() {
        int y = 32;

        setClipRect(0, 0, 128, 160);

        setColor(0);
        graphics.fillRect(0, y, 128, rowStates[choice + 1] * 9 + 8);
        setColor(0xff404040);
        graphics.fillRect(0, y + 1, 128, rowStates[choice + 1] * 9 + 6);

        y += 3;

        for (int i = 0; i < rowStates[choice + 1]; i++) {

            drawMenuText(GameCanvas.localizedText((byte) i, (byte) ((choice / 2) + 10)), 64, y, 1, (byte) 1);

            y += 9;

        }

    }

	/**
	 * Claims the first free even row (-1), setting it to 1 and storing its index in choice; never
	 * claims in attract mode, and returns false when no row is free.
	 */
	private static boolean claimFreeRow() {
        if (attractMode) {
            return false;
        }

        // bonusFlag is the bitwise AND of all even row entries, worked out before the claim; it
        // stays -1 only if every row was -1, and any 0 entry clears it.
        bonusFlag = rowStates[0];

        int row;

        for (row = 0; row < 26; row += 2) {
            bonusFlag = (byte) (bonusFlag & rowStates[row]);
        }

        for (row = 0; row < 26; row += 2) {
            if (rowStates[row] == -1) {
                choice = (byte) row;
                rowStates[choice] = 1;
                return true;
            }
        }

        return false;
    }

	/**
	 * When music is on: in state 4 the animation timer is set to -1 and its target to 0; otherwise
	 * the playing sound is remembered, if levelSelectorIndex is 0, for restorePause to restart.
	 * The sound is then stopped in both cases.
	 */
	public final void hideNotify() {
        if (musicEnabled) {
            if (gameState == 4) {
                animTimer = -1;
                animTarget = 0;
            } else if (currentSound >= 0 && levelSelectorIndex == 0) {
                savedState = currentSound;
            }
            stopSound();
        }
    }
	
	public final void showNotify() {
        wasRunning = musicEnabled;
        // Clears every held-direction flag and the pending action, and resets both ring-buffer
        // heads, so presses from before the canvas was hidden do not carry over.
        downHeld = fireHeld = prevBubble = hitPending = 0;
        actionCode = 0;
        pressHead = keyHead = 0;
    }
	
	/**
	 * Undoes the effects of hideNotify: state 4 gets a forced re-layout, the dirty flag is
	 * restored from menuDirty, and outside state 4 the saved sound restarts once.
	 */
	private static void restorePause() {
        wasRunning = false;

        if (gameState == 4) {
            layoutDone = true;
        }

        dirty = menuDirty;

        if (gameState != 4 && savedState >= 0) {
            playSound(savedState, 0);
            savedState = IDX_NONE;
        }
    }
	
	public final void keyReleased(int m) {
		// The head is masked before the write, so it wraps 8 to 0: with keyHead 8 the key is
		// stored at index 0 and keyHead becomes 1. More than 8 events between reads overwrite the
		// oldest ones.
		recentKeys[keyHead = keyHead & (k_EVENTLIMIT - 1)] = m;
		recentActions[keyHead++] = getGameAction(m);
	}
	
	public final void keyPressed(int m) {
		pressedKeys[pressHead = pressHead & (k_EVENTLIMIT - 1)] = m;
		pressedActions[pressHead++] = getGameAction(m);	
	}
	
	/**
	 * Handles a key release: it clears the soft key, the direction and the action, and outside
	 * state 4, or in gameMode 10, stops there. hitPending, prevBubble, fireHeld and downHeld mark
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
			hitPending = 0;
		} else if (act == Canvas.DOWN || key == KEY_NUM8) {
			prevBubble = 0;
		} else if (act == Canvas.LEFT || key == KEY_NUM4) {
			fireHeld = 0;
		} else if (act == Canvas.RIGHT || key == KEY_NUM6) {
			downHeld = 0;
		}
		// Fall back to a direction that is still held.
		if (hitPending != 0) {
			actionCode = KEY_NUM2;
		} else if (prevBubble != 0) {
			actionCode = KEY_NUM8;
		} else if (fireHeld != 0) {
			actionCode = KEY_NUM4;
		} else if (downHeld != 0) {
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
		// FIRE becomes action 5 only in state 4 with no animation running; otherwise it falls
		// through to the later tests.
		if (action == Canvas.FIRE && gameState == 4 && animTimer == 0) {
			actionCode = KEY_NUM5;
		} else if (action == Canvas.UP || key == KEY_NUM2) {
			dirY = -1;
			actionCode = KEY_NUM2;
			hitPending = 1;
			downHeld = 0;
			fireHeld = 0;
			prevBubble = 0;
		} else if (action == Canvas.DOWN || key == KEY_NUM8) {
			dirY = 1;
			actionCode = KEY_NUM8;
			downHeld = 0;
			fireHeld = 0;
			hitPending = 0;
			prevBubble = 1;
		} else if (action == Canvas.LEFT || key == KEY_NUM4) {
			dirX = -1;
			actionCode = KEY_NUM4;
			downHeld = 0;
			prevBubble = 0;
			hitPending = 0;
			fireHeld = 1;
		} else if (action == Canvas.RIGHT || key == KEY_NUM6) { 
			dirX = 1;
			actionCode = KEY_NUM6;
			fireHeld = 0;
			prevBubble = 0;
			hitPending = 0;
			downHeld = 1;
		} else if (key == KEY_NUM1 || key == KEY_NUM3 || key == KEY_NUM5) {
			actionCode = KEY_NUM5;
		} else {
			// Any other key is kept as its raw code cut to a byte, so codes above 127 wrap.
			actionCode = (byte) key;
		}
	}

	/**
	 * Follows two key sequences, rows 0 and 1 of cheatCodes, only in state 1 with inputState 1 and
	 * no pendingFlag. If both rows begin with the same key, row 0 wins.
	 */
	private static void checkCheatCode(int key) {
		if (gameState != 1 || inputState != 1 || pendingFlag != 0) {
			return;
		}
		// 31 means that no code sequence is in progress.
		if (comboIndex == 31) {
			if (key == cheatCodes[0][0]) {
				comboRow = 0;
				comboIndex = 1;
			} else if (key == cheatCodes[1][0]) {
				comboRow = 1;
				comboIndex = 1;
			}
			return;
		}
		if (key == cheatCodes[comboRow][comboIndex]) {
			++comboIndex;
			if (comboIndex == cheatCodes[comboRow].length) {
				if (comboRow == 0) {
					// The byte cast makes this toggle between 0 and -1: 0 ^ 0xFF is 255, which is
					// -1 as a byte, and -1 ^ 0xFF cuts back to 0.
					cheatToggle = (byte) (cheatToggle ^ 0xFF);
				} else if (comboRow == 1) {
					autoTimer = 50;
				}
				comboIndex = 31;
			}
		} else {
			// A wrong key cancels the sequence, and that key is not tried as the start of a new
			// one.
			comboIndex = 31;
		}
	}

	/**
	 * Checks each of the 6 language files, marking which exist in langAvailable and counting them,
	 * and then picks the language. The loop reuses langIndex, so the earlier value is saved in
	 * index and put back afterwards.
	 */
	private static void loadLanguages() {		
		resourcePath = "/lang.txt";

		byte index = langIndex;

		langAvailable = new byte[6];
		langCount = 0;
		for (langIndex = 0; langIndex < 6; ++langIndex) {
			langAvailable[langIndex] = 1;
			tryLoadLanguage();
			if (langAvailable[langIndex] == 1) {
				langCount++;
			}
		}

		langIndex = index;
		// A language chosen earlier (index >= 0) is kept and marked as chosen.
		if (langIndex >= 0) {
			langSelected = 1;
		} else {
			String s = System.getProperty("microedition.locale");

			if (s == null) {
				langIndex = 0;
			} else {
				// Walks the tags localizedText(i, 0) until one is a prefix of the device locale:
				// each miss moves langIndex on by one and fetches the next tag. If the tag at
				// index 2 matches, the loop stops with langIndex 2.
				String tag = GameCanvas.localizedText(0, 0);
				for (langIndex = 0; langIndex < 6 && !s.startsWith(tag); tag = GameCanvas.localizedText(langIndex, 0)) {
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
            resourcePath = "/text_" + GameCanvas.localizedText(langIndex, 0) + ".txt";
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
            fillRectColor(0, 0, 160, getWidth(), getHeight() - 160);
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
	 * Draws a single frame with pendingScreen i, then sets it back to -1 so later frames use
	 * paintState.
	 */
	private static void paintFrame(int i)
    {
        pendingScreen = i;
        runRenderLoop();
        pendingScreen = -1;
    }
	
	private static void drawPendingView() {
        switch (pendingScreen) {
            case 0:
                fillRectColor(transitionArg, 0, 0, 128, 160);
                break;
            case 1:
                // On the first loading frame the screen is cleared, and in state 2 the menu
                // background is drawn once and then released.
                if(drawFrame == 0)
                {
                    fillRectColor(0, 0, 0, 128, 160);
                    if(gameState == 2 && menuBackground != null)
                    {
                        drawImage(menuBackground, 0, 0, 20);
                        menuBackground = null;
                    }
                }
                setFont(1);
                drawBox(0, 159 - barHeight2, 128, barHeight2);
                String s;
                drawText(s = localizedText(2, 0), 6, 0, textY, 6);
                // The bar's full width is 110 less the label width and it begins at 122 - j: a
                // 40-pixel label gives j 70 and a bar from x 52. Its current width comes from
                // scaleValue, given drawFrame, loadTotal and j. The bar is 4 pixels high, centred
                // in the box.
                int j = 110 - getTextWidth(s);
                int k = scaleValue(drawFrame++, loadTotal, j);
                fillRectColor(0xffff00, 122 - j, boxY + ((barHeight - 4) / 2), k, 4);
                break;
            case 2:
                // Forward mode draws the live screen under the shrinking tiles on every frame,
                // forcing a re-layout, and in state 20 a full redraw; inverse mode only adds tiles
                // over what is already shown.
                if(fontSize == 0)
                {
                    if(gameState == 20)
                        dirty = true;
                    layoutDone = true;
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
	private static String readAppProperty(String s) {
        String s1 = ((MIDlet)MainClass.instance).getAppProperty(s);
        return s1 == null || s1.length() == 0 ? " " : s1;
    }

	private static void loadMenuGraphics() {
        loadFrameSet(7, "/menuGfx");
        menuSpriteWidth = getTileWidth(7, 1);
        barHeight3 = getTileHeight(7, 1);
        cursorX = 58;
        cursorY = 146;
        hintY = 144;
    }
	/**
	 * Puts the game in the menu state (20), resets scrolling and fills the menu for screen i. Item
	 * commands use the packed format of handleCommand: 589825 is 0x90001, which is command 1 with
	 * screen 9.
	 */
	private static void enterScreen(int i) {
        gameState = 20;
        int previous = currentScreen;
        currentScreen = i;
        textOffset = 0;
        bottomArrowAnim = 0;
        clearMenu();
        switch (i) {
            case 0:
                highScoreIndex = -1;
                // Leaving the options screen (1) for the main menu calls resetProgress.
                if (previous == 1) {
                    resetProgress();
                }
                addStringItem(256, 589825);
                addStringItem(257, 65537);
                addStringItem(258, 131073);
                addStringItem(259, 196609);
                addStringItem(260, 262145);
                addStringItem(261, 393217);
                initScreen(1, 0, 393217);
                setHints(-3, -1);
                if (currentSound != 0) {
                    playSound(0, 0);
                    break;
                }
                break;
            case 10:
                menuBackground = null;
                backgroundImage = loadImage("/Mapa_Pang0");
                bottomBanner = loadImage("/Mapa_Pang1");
                initScreen(4, 9, 1);
                setHints(-3, -2);
                initGame((byte) 0, (byte) 0);
                break;
            case 12:
                boolean flag = difficulty2 < 50;
                initScreen(5, flag ? 9 : 0, 10);
                setHints(flag ? 25 : 0, 26);
                break;
            case 13:
                initScreen(6, 11, 11);
                setHints(27, 37);
                break;
            case 11:
                menuBackground = null;
                backgroundImage = loadImage("/Mapa_Pang0");
                bottomBanner = loadImage("/Mapa_Pang1");
                menuCount = 4;
                setHints(0, 0);
                initGame((byte) 0, (byte) 0);
                break;
            case 16:
                // The timestamp and the page are reset only when coming from another screen, so
                // moving between pages keeps pageIndex.
                if (previous != 16) {
                    timeStamp = Long.toString(System.currentTimeMillis());
                    pageIndex = 0;
                }
                title = localizedText(35, 0);
                if (pageIndex != 3) {
                    for (int l = 0; l < menuItemCounts[pageIndex]; l++) {
                        addMenuEntry(0, new String[] {
                            GameCanvas.localizedText((byte) l, (byte) (5 + pageIndex))
                        }, 0, 0);
                    }

                } else {
                    addMenuEntry(0, new String[] {
                        " "
                    }, 0, 0);
                }
                initScreen(2, 0, 1);
                setHints(pageIndex != 0 && pageIndex != 4 ? 0 : -3, pageIndex != 1 && pageIndex != 2 ? -2 : 0);
                break;
            case 1:
                stopSound();
                String s = localizedText(20, 1);
                String s1 = localizedText(21, 1);
                // The three option rows start at their saved values; their codes 3, 4 and 5 match
                // the handleCommand cases that store the chosen index.
                addMenuEntry(0, new String[] {
                    (new StringBuffer()).append(localizedText(7, 1)).append(": ").append(s).toString(), (new StringBuffer()).append(localizedText(7, 1)).append(": ").append(s1).toString()
                }, 3, selectedVolume);
                String s2 = localizedText(8, 1);
                addMenuEntry(0, new String[] {
                    (new StringBuffer()).append(s2).append(": 0").toString(), (new StringBuffer()).append(s2).append(": 1").toString(), (new StringBuffer()).append(s2).append(": 2").toString(), (new StringBuffer()).append(s2).append(": 3").toString(), (new StringBuffer()).append(s2).append(": 4").toString(), (new StringBuffer()).append(s2).append(": 5").toString()
                }, 4, selectedDifficulty);
                String s3 = localizedText(9, 1);
                addMenuEntry(0, new String[] {
                    (new StringBuffer()).append(s3).append(": ").append(s).toString(), (new StringBuffer()).append(s3).append(": ").append(s1).toString()
                }, 5, blinkState);
                addStringItem(266, 524289);
                addStringItem(267, 458753);
                initScreen(1, 0, 1);
                setHints(-3, -2);
                break;
            case 4:
                title = localizedText(31, 0);
                addLines(0, new String[] {
                    readAppProperty("MIDlet-Name"), readAppProperty("MIDlet-Version"), " ", localizedText(32, 0), readAppProperty("MIDlet-Vendor"), " ", localizedText(33, 0), localizedText(34, 0), " ", readAppProperty("Support")
                });
                initScreen(2, 0, 1);
                setHints(0, -2);
                break;
            case 3:
                if (readAppProperty("AllowRecords").compareTo("Y") != 0) {
                    hasHighScoreSlot = false;
                }
                hasHighScoreSlot = false;
                title = localizedText(6, 0);
                for (int i1 = 0; i1 < highScores.length; i1++) {
                    // Each name is shown as exactly 5 bytes, so every entry of highScoreNames must
                    // hold at least 5 bytes.
                    addMenuEntry(0, new String[] {
                        (new StringBuffer()).append(i1 + 1).append(". ").append((new String(highScoreNames[i1], 0, 5))).toString(), (new StringBuffer()).append("").append(highScores[i1]).toString()
                    }, 0, 0);
                }

                initScreen(2, hasHighScoreSlot ? 0x100001 : 0, 1);
                setHints(hasHighScoreSlot ? 28 : 0, 1);
                break;
            case 5:
                addMenuEntry(0, new String[] {
                    localizedText(0, 23), localizedText(1, 23), localizedText(2, 23)
                }, 0, 0);
                initScreen(3, 6, 6);
                setHints(277, 276);
                break;
            case 6:
                addMenuEntry(0, new String[] {
                    localizedText(0, 26), localizedText(1, 26), localizedText(2, 26)
                }, 0, 0);
                initScreen(3, 2, 1);
                setHints(277, 276);
                break;
            case 7:
                addMenuEntry(0, new String[] {
                    localizedText(0, 24), localizedText(1, 24), localizedText(2, 24)
                }, 0, 0);
                initScreen(3, 7, 0x10001);
                setHints(277, 276);
                break;
            case 8:
                // Lists only the languages found; command 12 maps the cursor back by counting
                // available slots in the same order.
                for (int j1 = 0; j1 < 6; j1++) {
                    if (langAvailable[j1] != 0) {
                        addStringItem(270 + j1, 12);
                    }
                }

                // With no language chosen yet there is no back command, so the user must pick one.
                initScreen(1, 0, langSelected == 0 ? 0 : 0x10001);
                setHints(-3, langSelected != 0 ? -2 : 0);
                break;
            case 9:
                addStringItem(268, 8);
                addStringItem(269, 8);
                initScreen(1, 0, 1);
                setHints(-3, -2);
                break;
            case 2:
                title = localizedText(7, 0);
                int k1 = 0;
                int i2 = 0;
                for (int j2 = 0; j2 < widths.length; j2++) {
                    for (int k2 = 0; k2 < widths[j2]; k2++) {
                        String s4;
                        // Lines holding a '$' are replaced by a numbered placeholder.
                        if ((s4 = localizedText((byte) i2++, 2)).indexOf(36) != -1) {
                            if (colorPalette[k1] < 0) {
                                addLines(0, new String[] {
                                    " "
                                });
                            }
                            addLines(0, new String[] {
                                (new StringBuffer()).append("$").append(k1++).toString(), " "
                            });
                        } else {
                            addLines(0, new String[] {
                                s4
                            });
                        }
                    }
                    // Each section of widths[j2] lines ends with a blank line.
                    addLines(0, new String[] {
                        " "
                    });
                }
                initScreen(2, 0, 1);
                setHints(0, -2);
                break;
        }
    }
	
	/**
	 * Clears the menu, the flags, the title and the images, so the old screen leaves nothing
	 * behind.
	 */
	private static void resetScreenState() {
        menuDirty = false;
        dirty = false;
        menuCount = 0;
        title = null;
        bottomBanner = null;
        backgroundImage = null;
        clearMenu();
    }
	
	/**
	 * Splits i into the action (low 16 bits) and its argument j (high bits). Example: 65537 is
	 * 0x10001, which is action 1 with j 1, and so enterScreen(1).
	 */
	private static void handleCommand(int i)
    {
        int j = i >> 16;
        switch(i & 0xFFFF)
        {
        case 1:
            resetScreenState();
            resetScreenState();
            enterScreen(j);
            break;

        case 8:
            initGame((byte)1, (byte)1);
            // Attract mode is on only when started from screen 9 with an item past the first
            // chosen.
            attractMode = currentScreen == 9 && cursorIndex > 0;
            difficulty2 = 0;
            comboCount2 = -1;
            // Outside attract mode, a running autoTimer (set by the second cheat sequence) sends
            // the game to screen 10 (0xA0001) instead of starting it; otherwise control falls into
            // case 9.
            if(!attractMode
               && autoTimer != 0)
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
            menuDelay = 4;
            break;

        case 4:
            selectedDifficulty = getSelectedValue();
            // Plays sound 6 right after a change, as a preview of the new setting.
            playSound(6, 1);
            break;

        case 3:
            selectedVolume = getSelectedValue();
            vibrate(400);
            break;

        case 5:
            // Writes 1 - blinkState into every even row entry 0..24: a value of 1 makes them all
            // 0, and 0 makes them all 1. Either way none is left at -1 for claimFreeRow.
            blinkState = (byte)getSelectedValue();
            for(int k = 0; k < 13; k++)
                rowStates[k << 1] = (byte)(1 - blinkState);

            break;

        case 2:
            // Draws one black frame before stopping the sound and quitting.
            transitionArg = 0;
            paintFrame(0);
            stopSound();
            MainClass.quit();
            break;

        case 6:
            // With fireHeld2 above 0, the difficulty is kept, or set to 3 if it was 0; otherwise
            // it becomes 0.
            selectedDifficulty = fireHeld2 > 0 ? selectedDifficulty != 0 ? selectedDifficulty : 3 : 0;
            menuDelay = 2;
            resetProgress();
            break;

        case 7:
            // Restores the default scores and names (getBytes uses the platform default encoding),
            // then goes back to screen 1.
            for(int l = 0; l < highScoreNames.length; l++)
            {
                highScores[l] = defaultScores[l];
                highScoreNames[l] = labels[l].getBytes();
            }

            resetProgress();
            handleCommand(65537);
            break;

        case 10:
            // In attract mode, or with no score slot, goes to screen 0; otherwise to the score
            // table (0x30001, screen 3).
            if(attractMode
               || !hasHighScoreSlot)
                handleCommand(1);
            else
                handleCommand(196609);
            break;

        case 12:
            byte slot = 0;
            // Turns the cursor position into the nth available language: with availability
            // 1,0,1,1,0,0 and cursor 2, langIndex becomes 3.
            for(int i1 = 0; i1 < 6; i1++)
                if(langAvailable[i1] != 0)
                {
                    if(cursorIndex == slot++)
                        langIndex = (byte)i1;
                }

            tryLoadLanguage();
            resetProgress();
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
            // Stores the typed name in the slot at highScoreIndex only when fireHeld2 is above 0,
            // then goes to screen 12 (0xC0001).
            if(fireHeld2 > 0)
            {
                highScoreNames[highScoreIndex] = (new String(nameBuffer, 0, nameBuffer.length)).getBytes();
                resetProgress();
            }
            handleCommand(786433);
            break;
        }
    }
}
