/*
 * Static drawing, resource and sound support for a full-screen canvas, with all state in static
 * fields and all drawing through the shared static graphics. Resources come either straight from
 * the JAR (readResource, loadImage) or from a .pck pack that loadResourcePack reads into parallel
 * arrays keyed by String.hashCode. Fonts, palettes and frame data are all looked up in that pack,
 * so the pack must be loaded before loadFonts or loadFrameSet run. A frame set is one image, a
 * .dat table of 6-byte chunk records and a .siz table of frame sizes, and drawFrame and
 * drawSpriteClipped read these to blit plain, mirrored or clipped regions. Text uses its own box
 * and font fields, set by setClip and setFont, and MIDI sound runs through one Player that
 * playerUpdate can restart.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own PlayerListener, so every player made by createPlayer reports to the single
 * instance.
 */
public final class MainCanvas extends FullCanvas implements Runnable, PlayerListener {

    public static final int[] colorTable;
    public static final int[] colorPalette;
    public static final int[] colorTable2;
    public static final short[] angleTable;
    public static final int[] accelTable;
    public static final short[] bubbleSize;
    public static final byte[] animData;
    public static final String[] labels;
    private static boolean paused;
    /**
     * When set, drawFrame limits every blit to the fixed 6,5,116,110 box as well as to the chunk.
     */
    private static boolean clipMode;
    public static MainCanvas instance;
    /**
     * Unused field.
     */
    private static short currentCell;
    private static byte anchorFlagX;
    private static byte anchorFlagY;
    private static byte anchorFlagW;
    private static byte actorCount;
    private static RecordStore recordStore;
    private static long timestamp;
    private static boolean[] bubbleActive;
    public static MainClass midlet;
    private static String[][] textTable;

    public static Graphics graphics;

    private static int fireHeld2;
    /**
     * Unused field.
     */
    private static int moveDirY;
    private static int frameCounter2;
    private static int textY;
    /**
     * Index of the font last chosen by setFont; a request for the same index does nothing.
     */
    private static int fontIndex;
    private static BitmapFont[] fontArray;
    private static int boxX;
    private static int boxY;
    private static int barWidth;
    private static int barHeight;
    /**
     * Font that drawTextLines and getTextWidth measure and draw with.
     */
    private static BitmapFont currentFont;
    /**
     * Line height of currentFont, refreshed whenever the font changes.
     */
    private static int barHeight2;


    /**
     * Read by playSound as the sound level out of 5; 0 means no sound is started.
     */
    public static int selectedDifficulty;
    /**
     * Vibration is only attempted when this is nonzero.
     */
    public static int selectedVolume;
    public static Player player;
    public static String[] soundNames;
    /**
     * Index of the playing sound, or -1 when stopSound has released the player.
     */
    public static int currentSound;
    /**
     * Loop count as passed to playSound before it is normalised; 0 marks an endless track that
     * playerUpdate may restart.
     */
    public static int levelSelectorIndex;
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
     * Per frame set, the .dat chunk records; indexed in step with images and frameSizes2.
     */
    private static byte[][] dataChunks;
    /**
     * Per frame set, the .siz table of two bytes (width, height) per frame.
     */
    private static byte[][] frameSizes2;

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
                        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, dx, dy, 20);
                break;
            case 2:
                graphics.drawRegion(images[set], srcX, srcY, w, h,
                        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, dx, dy, 20);
                break;
            case 3:
                graphics.drawRegion(images[set], srcX, srcY, w, h,
                        javax.microedition.lcdui.game.Sprite.TRANS_ROT180, dx, dy, 20);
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
        // One RGB value per font index, stored in textY.
        int[] textYTable = {0x206020, 0xFFFFFF, 0x000000};
        textY = textYTable[index];
    }

    /**
     * Sets the text box used by drawTextLines for alignment and clipping; the Graphics clip is not
     * touched here.
     */
    private static void setClip(int x, int y, int w, int h) {
        boxX      = x;
        boxY      = y;
        barWidth  = w;
        barHeight = h;
    }

    private static void setCurrentFont(BitmapFont font) {
        currentFont  = font;
        barHeight2 = currentFont.getHeight();
    }

    private static void drawText(String text, int x, int y, int color, int anchor) {
        drawTextLines(new String[]{text}, x, y, color, anchor);
    }

    private static void drawTextLines(String[] lines, int x, int y, int color, int anchor) {
        // Vertical alignment places the whole block in the box; e.g. barHeight 40, line height 13
        // and two lines give y += (40 - 26) >> 1 = 7.
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (barHeight - barHeight2 * lines.length) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += barHeight - barHeight2 * lines.length;
        }

        int startX = x + boxX;
        int startY = y + boxY;

        for (int i = 0; i < lines.length; i++) {
            int lineX = startX;
            int lineY = startY + i * barHeight2;

            // Horizontal alignment is worked out per line from its measured width, so lines of
            // different length centre separately.
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX += (barWidth - getTextWidth(lines[i])) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += barWidth - getTextWidth(lines[i]);
            }

            // With 0x4000 set, lines draw only when the whole block fits vertically in the box;
            // the test uses the block top, so it is all lines or none.
            if ((anchor & 0x4000) == 0 ||
                    startY >= boxY && startY + barHeight2 * lines.length <= boxY + barHeight) {

                // Without 0x4000 or 0x2000 the clip is the full 128x160 screen; otherwise drawing
                // is confined to the text box.
                if ((anchor & 0x6000) == 0) {
                    graphics.setClip(0, 0, 128, 160);
                } else {
                    graphics.setClip(boxX, boxY, barWidth, barHeight);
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
        return barHeight2;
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
            InputStream is = instance.getClass().getResourceAsStream(name);
            p = Manager.createPlayer(is, "audio/midi");
            p.addPlayerListener(instance);
        } catch (Exception ignored) {
        }
        return p;
    }

    private static void playSound(int index, int loopCount) {
        levelSelectorIndex = loopCount;
        // Any playing sound is always released first, even when sound is off and nothing new
        // starts.
        stopSound();
        if (selectedDifficulty == 0) return;
        // Counts below 1 become -1, which Player.setLoopCount treats as looping forever.
        if (loopCount < 1) loopCount = -1;
        try {
            player = createPlayer(soundNames[index]);
            player.realize();
            player.prefetch();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                // Maps the 0..5 level onto VolumeControl's 0..100 scale.
                vc.setLevel(scaleValue(selectedDifficulty, 5, 100));
            }
            player.setLoopCount(loopCount);
            player.start();
            // Set only after start succeeds, so a failed start leaves currentSound at -1.
            currentSound = index;
        } catch (Exception ignored) {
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

    private static void vibrate2(int duration) {
        if (selectedVolume == 0) return;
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
        if (event.equals("deviceAvailable") && currentSound >= 0 && levelSelectorIndex == 0) {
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
        String pngPath = base + ".png";
        byte[] pngData = null;
        byte[] palData = null;
        pngData = readResource(pngPath);
        palData = getResourceBytes(palPath);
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
        int result = crc; int i = 0;
        // The lookup table is built on first use.
        if (crcTable == null) initCrcTable();
        for (i = 0; i < length; i++)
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

    private static void drawImage2(Image img, int x, int y, int anchor) {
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
        frameSizes2[index] = getResourceBytes(name + ".siz");
        images[index]      = loadImage(name);
    }

    private static int getFrameWidth(int index, int frameIdx) {
        // Masked with 0xFF so sizes read as 0..255.
        return frameSizes2[index][frameIdx * 2] & 0xFF;
    }

    private static int getFrameHeight(int index, int frameIdx) {
        return frameSizes2[index][frameIdx * 2 + 1] & 0xFF;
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
        int actualFrame = variant & 7;
        int baseChunk   = frame;
        int chunkIndex  = frame + frameSizes2[set].length / 2 * actualFrame;

        // When the variant's chunk lies past the end of the .dat table, the base frame's chunk is
        // used instead.
        if (chunkIndex * 6 < dataChunks[set].length) {
            baseChunk += frameSizes2[set].length / 2 * actualFrame;
        }

        // Anchoring always uses the base frame's size, whatever variant chunk is drawn.
        int sizeIdx = frame * 2;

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

        if ((anchor & Graphics.BOTTOM) != 0) {
            // Bottom anchoring subtracts height minus 1, so y names the frame's last row.
            dy -= frameSizes2[set][sizeIdx + 1] - 1;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            dy -= frameSizes2[set][sizeIdx + 1] / 2;
        }

        if ((anchor & Graphics.RIGHT) != 0) {
            // Variant 7 aligns right by the frame height rather than its width.
            dx -= (actualFrame != 7) ? frameSizes2[set][sizeIdx]
                    : frameSizes2[set][sizeIdx + 1];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            dx -= frameSizes2[set][sizeIdx] / 2;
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


}
