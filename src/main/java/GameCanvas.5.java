/*
 * Runs the game's menu screens on a full-screen Nokia canvas, with all state held in static
 * fields. A menu is built with clearMenu and the add…Item methods, then laid out by openMenu.
 * After that, updateMenu is called each frame: it reads the current and previous key states, moves
 * the selection or animation, and dispatches targets through doAction. paintMenu and paintSoftKeys
 * redraw only when their dirty flags are set. The remaining helpers draw bars, rectangles,
 * translucent fills and sprite frames through the shared graphics object.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * The static fields below are shared by every menu and drawing method, so only one menu is active
 * at a time. keyX, keyY and keySoft hold this frame's input. The matching last* fields hold the
 * previous frame's input, and a key counts as newly pressed only when its current value is nonzero
 * and its last value is zero.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    public static final int[] primaryTable;
    // Values shown in menu lines written as "$<index>"; a negative value selects the other number font
    public static final int[] menuValues;
    public static final byte[][] byteGrid;
    public static final int[] pages;
    public static final byte[] scrollState;
    public static final short[] shortTable;
    public static final int[] secondaryTable;
    public static final int[] tertiaryTable;
    public static final short[] secondShortTable;
    public static final byte[][] secondByteGrid;
    public static final byte[][] thirdByteGrid;
    // Pairs of x and y offsets of the level markers on the map
    public static final int[] levelPositions;
    private static boolean extraFlag;
    private static Image[] images;
    /**
     * Index of the list row that blinks in menu 3; updateMenu keeps that menu redrawing only while
     * this is zero or more.
     */
    private static byte highlightRow;
    /**
     * Position in nameChars being edited, wrapped to 0..4.
     */
    private static int nameCursor;
    private static byte firstByte;
    private static byte secondByte;
    private static byte thirdByte;
    private static byte fourthByte;
    private static byte fifthByte;
    private static byte sixthByte;
    private static int score;
    private static int bonusBase;
    public static final String[] texts;
    private static int unlockedLevel;
    private static byte[] nameChars;
    /**
     * Level chosen on the map, wrapped to 0..49; it can be played only when it is not above
     * unlockedLevel.
     */
    private static int selectedLevel;
    private static int frameCounter;
    public static MainClass midlet;
    private static byte gameState;
    private static byte scoreStep;
    private static int topScore;
    private static int rank;
    private static char recordMark;
    private static String recordText;
    private static Image mapImage;
    private static Image mapFooter;
    private static int anyKey;
    private static byte seventhByte;
    private static byte eighthByte;
    private static byte ninthByte;
    private static int bonusMultiplier;
    public static Graphics graphics;
    private static int repeatX;
    private static int repeatY;
    private static int keyX;
    private static int keyY;
    private static int keySoft;
    private static int lastKeyX;
    private static int lastKeyY;
    private static int lastKeySoft;
    /**
     * Layout and input mode set by openMenu: 1 is the sliding button list, 2 the scrolling text
     * box, 3 the small message box, 4 the level map, and 5 and 6 the result and name screens.
     */
    private static int menuType;
    private static int menuId;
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
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int leftSoftLabel;
    private static int rightSoftLabel;
    private static int leftSoftFrame;
    private static int rightSoftFrame;
    private static int softKeyY;
    private static Image menuBackground;
    /**
     * Set by setSoftKeys and pressSoftKey; paintSoftKeys redraws the soft key area only while this
     * is true.
     */
    private static boolean softKeysDirty;
    private static int textStyle;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textSpacing;
    // Sprite frame data, six bytes per frame
    private static byte[][] frameData;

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
        boxX = 0;
        boxY = 22;
        boxWidth = 128;
        boxHeight = 100;
        switch (newType) {
            case 1:
                {
                    animPhase = 0;
                    // Starts the buttons one bar height above the box; updateMenu then adds 16 per
                    // frame until paintMenu sees the bottom line reached.
                    animOffset = -barHeight;
                    selectFont(0);
                    lineHeight = barHeight + 1;
                    listWidth = boxWidth - boxWidth / 4;
                    listHeight = barHeight;
                    listX = boxX + (boxWidth - listWidth) / 2;
                    int offset;
                    if ((offset = (boxHeight - lineHeight * menuItems.length) / 2) < 0) {
                        offset *= 2;
                    }
                    listY = boxY + offset;
                    if (listY < 0) {
                        visibleLines = 122 / lineHeight;
                        listY += (menuItems.length - visibleLines) * lineHeight;
                        break;
                    }
                    visibleLines = menuItems.length;
                    break;
                }
            case 2:
                boxWidth = 116;
                boxHeight = 132;
                boxX = 6;
                boxY = 6;
                if (menuTitle != null) {
                    boxHeight -= barHeight;
                    boxY += barHeight;
                }
                selectFont(1);
                lineHeight = fontHeight();
                // All items fit when visibleLines reaches the item count, and the count is capped
                // there. Only menu 3 then spreads the spare height over the rows by enlarging
                // lineHeight.
                visibleLines = (boxHeight - 0 - 2) / lineHeight;
                if (visibleLines >= menuItems.length) {
                    visibleLines = menuItems.length;
                    if (menuId == 3) {
                        lineHeight += (boxHeight - menuItems.length * fontHeight()) / (menuItems.length + 3);
                    }
                }
                listWidth = boxWidth - 2;
                listHeight = visibleLines * lineHeight;
                // Centres the list inside the box; the shift by 1 halves the leftover width or
                // height.
                listX = boxX + (boxWidth - listWidth >> 1);
                listY = boxY + 0 + (boxHeight - 0 - listHeight >> 1);
                break;
            case 3:
                {
                    // Keeps the bottom of the default 22..122 box so the smaller box can be raised
                    // if it would end lower.
                    int bottom = boxY + boxHeight;
                    boxWidth = 96;
                    boxHeight = 80;
                    boxX = 16;
                    boxY = 40;
                    int shift;
                    if ((shift = bottom - (boxY + boxHeight)) < 0) {
                        boxY += shift;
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
                            doAction(menuItemData[selectedItem][1]);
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
                            doAction(menuTarget);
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
                // Menu 16 hands input to updateScoreEntry and rebuilds the screen whenever the
                // score step changes.
                if (menuId == 16) {
                    byte previousStep = scoreStep;
                    updateScoreEntry();
                    if (previousStep != scoreStep) {
                        showScreen(16);
                    }
                    menuDirty = true;
                    return;
                }
                if (keySoft != 0 && lastKeySoft == 0) {
                    pressSoftKey(keySoft);
                    doAction(keySoft > 0 ? okTarget : backTarget);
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
                if (menuId == 3) {
                    menuDirty = highlightRow >= 0;
                    return;
                }
                return;
            case 3:
                if (keySoft != 0 && lastKeySoft == 0) {
                    pressSoftKey(keySoft);
                    doAction(keySoft > 0 ? okTarget : backTarget);
                    return;
                }
                return;
            case 4:
                // Menu 10 is the level picker. Left and right get the same hold-to-repeat as
                // vertical keys, and soft keys are accepted only for unlocked levels.
                if (menuId == 10) {
                    if (keyX == 0) {
                        repeatX = 0;
                    } else if (keyX == lastKeyX && ++repeatX > 6) {
                        lastKeyX = 0;
                        repeatX--;
                    }
                    if (keySoft != 0 && lastKeySoft == 0) {
                        if (selectedLevel <= unlockedLevel) {
                            pressSoftKey(keySoft);
                            playSound((byte) 1, (byte) 1);
                            doAction(keySoft > 0 ? okTarget : backTarget);
                            return;
                        }
                        // A soft key press on a locked level only hides both labels.
                        setSoftKeys(0, 0);
                    } else if (keyX != 0 && lastKeyX == 0) {
                        // Wraps over 50 levels, so level 0 moved left becomes 49. The soft key
                        // labels are shown only when the new level is unlocked.
                        selectedLevel = (selectedLevel + keyX + 50) % 50;
                        if (selectedLevel <= unlockedLevel) {
                            setSoftKeys(-3, -2);
                        } else {
                            setSoftKeys(0, 0);
                        }
                    }
                } else if (anyKey != 0 || keySoft != 0 && lastKeySoft == 0) {
                    playSound((byte) 1, (byte) 0);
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
                        nameChars[nameCursor]--;
                        if (nameChars[nameCursor] == 64) {
                            nameChars[nameCursor] = 45;
                            break;
                        }
                        if (nameChars[nameCursor] == 44) {
                            nameChars[nameCursor] = 90;
                        }
                        break;
                    }
                    if (keyY > 0) {
                        nameChars[nameCursor]++;
                        if (nameChars[nameCursor] == 91) {
                            nameChars[nameCursor] = 45;
                            break;
                        }
                        if (nameChars[nameCursor] == 46) {
                            nameChars[nameCursor] = 65;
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
            doAction(keySoft > 0 ? okTarget : backTarget);
            return;
        }
        menuDirty = true;
    }

    /**
     * Redraws the whole screen only when menuDirty is set; the flag is cleared first. Every type
     * except the map paints the loaded menu background. Many steps call setTextBox and then pass
     * textX, textY, textWidth and textHeight on to the drawing helpers.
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
                selectFont(0);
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
                    textY = listY + line * lineHeight;
                    if (animPhase == 0) {
                        if (textY > animOffset) {
                            textY = animOffset;
                        } else if (line == visibleLines - 1) {
                            animPhase++;
                        }
                    } else if (animPhase >= 3) {
                        // During the slide-out every button is shifted left by the offset.
                        textX = listX - animOffset;
                    }
                    selectFont(0);
                    int style = 0;
                    // The selected button is highlighted in phase 1, and in phase 2 only on odd
                    // offsets, which makes it blink.
                    if ((animPhase == 1 || animPhase == 2 && (animOffset & 1) != 0) && selectedItem == scrollTop + line) {
                        selectFont(2);
                        style = 1;
                        fillAlpha(-1996488960, 0, textY - 1, 128, textHeight + 2);
                    }
                    drawBar(textX, textY, textWidth, textHeight, style);
                    String text = menuItems[scrollTop + line][menuItemData[scrollTop + line][2]];
                    // The highlighted option cycler is wrapped in "< " and " >" to show that left
                    // and right change it.
                    if (style == 1 && menuItems[scrollTop + line].length > 1) {
                        text = new StringBuffer().append("< ").append(text).append(" >").toString();
                    }
                    drawBoxText(text, 0, 0, textStyle, 3);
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
                    drawBar(textX, textY, textWidth, textHeight, 1);
                    selectFont(2);
                    drawBoxText(menuTitle, 0, 0, textStyle, 3);
                }
                setTextBox(boxX, boxY, boxWidth, boxHeight);
                fillAlpha(-872415232, textX, textY, textWidth, textHeight);
                drawRect(16777215, textX, textY, textWidth, textHeight);
                if (pageImages != null && pageImages[pageIndex] != null) {
                    int imageX = (128 - pageImages[pageIndex].getWidth()) / 2;
                    setClip(0, 0, 128, 160);
                    // The page image is centred horizontally, and vertically in the gap between
                    // the top of the box and the top of the list.
                    drawImage(pageImages[pageIndex], imageX, textY + (listY - boxY - pageImages[0].getHeight()) / 2, 20);
                }
                selectFont(1);
                setTextBox(listX, listY, listWidth, listHeight);
                for (int line = 0; line < visibleLines; line++) {
                    if (menuId == 3) {
                        // Menu 3 draws two columns, with text aligned left and right and inset by
                        // 6. The highlighted row is hidden on alternate pairs of frames so that it
                        // blinks.
                        if (scrollTop + line != highlightRow || (frameCounter >> 1) % 2 == 0) {
                            drawBoxText(menuItems[scrollTop + line][0], 6, line * lineHeight, textStyle, 4);
                            drawBoxText(menuItems[scrollTop + line][1], -6, line * lineHeight, textStyle, 8);
                        }
                    } else {
                        String text;
                        if ((text = menuItems[scrollTop + line][0]).indexOf(36) == -1) {
                            drawBoxText(text, 0, line * lineHeight, textStyle, 1);
                        } else {
                            // A line such as "$2" is replaced by menuValues[2], drawn centred. A
                            // negative value is drawn as its absolute value in font 3.
                            int value = menuValues[Integer.parseInt(text.substring(1, text.length()))];
                            int font = 1;
                            if (value < 0) {
                                value *= -1;
                                font = 3;
                            }
                            drawClipped(font, 128 - numberWidth(font, value) >> 1,
                                    textY + (line + 1) * lineHeight + fontHeight() / 2 - numberHeight(font, value),
                                    value, 24576, textX, textY, textWidth, textHeight);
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
                if (menuId == 16 && scoreStep == 3) {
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
                            drawText(getText(0, 8), 64, 73, 1, (byte) 1);
                        }
                        for (byte i = 1; i < 4; i++) {
                            drawText(getText(i, 8), 64, 160 * (53 + i * 5) / 100, 1, (byte) 1);
                        }
                        drawText(recordText, 64, 120, 1, (byte) 1);
                    }
                    drawLabel(getText(29, 0), 160 * topLabelY / 100, 96, (byte) 1, 2);
                    drawText("1.", 32, 160 * topScoreY / 100, 1, (byte) 1);
                    drawText(Integer.toString(topScore), 96, 160 * topScoreY / 100, 1, (byte) 1);
                    drawLabel(getText(30, 0), 160 * ownLabelY / 100, 96, (byte) 1, 2);
                    drawText(new StringBuffer().append(Integer.toString(rank)).append(".").toString(), 32,
                            160 * ownScoreY / 100, 1, (byte) 1);
                    drawText(Integer.toString(score), 96, 160 * ownScoreY / 100, 1, (byte) 1);
                    return;
                }
                break;
            case 3:
                selectFont(1);
                setTextBox(boxX, boxY, boxWidth, boxHeight);
                fillAlpha(-872415232, textX, textY, textWidth, textHeight);
                drawRect(16777215, textX, textY, textWidth, textHeight);
                drawBoxLines(menuItems[0], 0, 0, textStyle, 3);
                return;
            case 4:
                {
                    int height = mapImage.getHeight();
                    int scrollY = 0;
                    // Scrolls the map up just enough for the footer to fit below it. Example: a
                    // 150-pixel map and a 30-pixel footer give scrollY = 150 - 160 + 30 = 20, so
                    // the footer ends at the bottom of the screen.
                    if (160 - height < mapFooter.getHeight()) {
                        scrollY = height - 160 + mapFooter.getHeight();
                    }
                    drawImage(mapImage, 0, -scrollY, 20);
                    drawImage(mapFooter, 0, mapImage.getHeight() - scrollY, 20);
                    int baseY = height - scrollY;
                    // levelPositions holds x and y pairs, with y measured up from the map bottom.
                    // Each marker covers three levels. Markers before the current one use frame
                    // 12, the current one shows on two frames out of four, and later ones use
                    // frame 11.
                    for (int i = 0; i < levelPositions.length >> 1; i++) {
                        if (i < selectedLevel / 3) {
                            drawSprite(2, 12, levelPositions[i << 1], baseY - levelPositions[(i << 1) + 1], 0, 3);
                        } else if (i == selectedLevel / 3 && frameCounter % 4 > 1) {
                            drawSprite(2, 11, levelPositions[i << 1], baseY - levelPositions[(i << 1) + 1], 0, 3);
                        } else if (i > selectedLevel / 3) {
                            drawSprite(2, 11, levelPositions[i << 1], baseY - levelPositions[(i << 1) + 1], 0, 3);
                        }
                    }
                    selectFont(2);
                    setTextBox(12, Math.max(0, (baseY - 89 - barHeight) / 2), 103, barHeight);
                    drawBar(textX, textY, textWidth, textHeight, 1);
                    // The heading is the area text for selectedLevel / 3 plus a sub-level of 1 to
                    // 3; for example, level 7 shows area 2 with the number 2.
                    drawBoxText(new StringBuffer().append(getText((byte) (selectedLevel / 3), 4)).append(" ")
                            .append(selectedLevel % 3 + 1).toString(), 0, 0, textStyle, 3);
                    if (menuId == 10) {
                        // space is the height left below the map and footer; the level number and
                        // hint lines are placed in it with scale.
                        int space = 160 - (baseY + 16);
                        setTextBox(52, baseY + scale(25, 57, space), 24, barHeight);
                        drawBar(textX, textY, textWidth, textHeight, 1);
                        drawBoxText(new StringBuffer().append("").append(selectedLevel + 1).toString(), 0, 0, textStyle, 3);
                        selectFont(1);
                        textX -= 12;
                        textWidth += 24;
                        drawBoxText("<", 0, 0, textStyle, 6);
                        drawBoxText(">", 0, 0, textStyle, 10);
                        setTextBox(0, baseY + scale(6, 57, space) - 1, 128, fontHeight());
                        drawBoxText(getText(19, 0), 0, 0, textStyle, 3);
                        // The hint for a locked level blinks above the bottom edge.
                        if (selectedLevel > unlockedLevel && frameCounter / 2 % 2 == 0) {
                            setTextBox(0, 160 - barHeight, 128, fontHeight());
                            drawBoxText(getText(21, 0), 0, 0, textStyle, 17);
                            return;
                        }
                        break;
                    }
                    selectFont(1);
                    setTextBox(0, baseY + (144 - baseY) / 2, 128, 16);
                    // The bonus line shows a tenth of bonusBase, the multiplier and their product.
                    drawBoxText(new StringBuffer().append(getText(23, 0)).append(bonusBase / 10).append("x")
                            .append(bonusMultiplier).append(" = ").append(bonusBase / 10 * bonusMultiplier).toString(),
                            0, 0, textStyle, 1);
                    drawBoxText(getText(10, 0), 0, 8, textStyle, 1);
                    return;
                }
            case 5:
            case 6:
                {
                    fillRect(0, 0, 0, 128, 160);
                    // The random sprites are shifted by a fraction of scrollState[0] and redrawn
                    // at new random places every frame.
                    int offsetX = scrollState[0] * 116 / 522;
                    int offsetY = scrollState[0] * 110 / 484;
                    for (int i = 0; i < 15; i++) {
                        drawSprite(5, 0, (randomInt(0, 64) << 1) - offsetX + 6, (randomInt(0, 80) << 1) - offsetY + 5, 0, 0);
                    }
                    if (menuId == 12) {
                        drawLabel(getText(14, 0), 40, 96, (byte) 1, 2);
                        if (score > 0) {
                            drawText(getText(22, 0), 64, 72, 1, (byte) 1);
                            drawText(new StringBuffer().append("").append(score).toString(), 64, textSpacing + 72, 1, (byte) 1);
                        }
                    } else if (menuId == 13) {
                        drawLabel(getText(17, 0), 32, 96, (byte) 1, 2);
                        if ((frameCounter >> 2) % 2 == 0) {
                            drawText(getText(11, 0), 64, 72 - textSpacing, 1, (byte) 1);
                        }
                        drawText(new StringBuffer().append("").append(score).toString(), 64, 72, 1, (byte) 1);
                        drawText(getText(12, 0), 64, 96, 1, (byte) 1);
                        for (int i = 0; i < nameChars.length; i++) {
                            // The five letter boxes start at 30% of the width and are spaced 10%
                            // apart, e.g. 128*30/100 = 38 minus the cap width for the first. The
                            // box under the cursor blinks.
                            setTextBox(128 * (30 + i * 10) / 100 - barCapWidth, 109, barCapWidth << 1, barHeight);
                            if (i != nameCursor || (frameCounter >> 1) % 2 == 0) {
                                drawBar(textX, textY, textWidth, textHeight, 0);
                            }
                            selectFont(1);
                            drawBoxText(new String(nameChars, i, 1), 0, 0, textStyle, 3);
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
        drawClipped(7, 0, 0, frame, 68, x, y, width, height);
        for (int i = 0; i < segments; i++) {
            drawClipped(7, scale(i, segments, innerWidth) + barCapWidth, 0, frame + 1, 68, x, y, width, height);
        }
        drawClipped(7, 0, 0, frame + 2, 72, x, y, width, height);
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
            drawClipped(7, 0, 0, 19 + leftSoftFrame, 68, 0, softKeyY, 56, 16);
            if (leftSoftLabel < 0) {
                drawClipped(7, 0, 0, 19 + leftSoftLabel, 67, 0, softKeyY, 56, 16);
            } else {
                selectFont(1);
                setTextBox(0, softKeyY, 56, 16);
                drawBoxText(getText(leftSoftLabel & 0xff, leftSoftLabel >> 8), 0, 0, textStyle, 3);
            }
        }
        if (rightSoftLabel != 0) {
            drawClipped(7, 0, 0, 19 + rightSoftFrame, 68, 72, softKeyY, 56, 16);
            if (rightSoftLabel < 0) {
                drawClipped(7, 0, 0, 19 + rightSoftLabel, 67, 72, softKeyY, 56, 16);
                return;
            }
            selectFont(1);
            setTextBox(72, softKeyY, 56, 16);
            drawBoxText(getText(rightSoftLabel & 0xff, rightSoftLabel >> 8), 0, 0, textStyle, 3);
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
        return Math.abs(frameData[set][frame * 6 + 2]);
    }

    private static int frameHeight(int set, int frame) {
        return Math.abs(frameData[set][frame * 6 + 3]);
    }

    private static void drawIcon(int set, int x, int y, int frame) {
        // Draws a frame clipped only to the 128x160 screen.
        drawClipped(set, x, y, frame, 0, 0, 0, 128, 160);
    }
}
