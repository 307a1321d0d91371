/*
 * A font drawn from one image. The image holds the glyphs of characters 32 and up side by side in
 * one row; table[c - 32] is the width of character c, and a glyph's x is the sum of the widths
 * before it. Characters without a glyph (outside the table or of width 0) draw nothing and advance
 * by spaceWidth; charSpacing pixels separate neighbouring characters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private final Image glyphs;
    private final byte[] table;
    /** x of each glyph in the image. */
    private final int[] offsets;
    private final int lineHeight;
    private final int charSpacing;
    private final int spaceWidth;

    public BitmapFont(Image glyphs, byte[] table, int lineHeight, int charSpacing, int spaceWidth) {
        this.glyphs = glyphs;
        this.table = table;
        this.lineHeight = lineHeight;
        this.charSpacing = charSpacing;
        this.spaceWidth = spaceWidth;
        offsets = new int[table.length];
        for (int i = 1; i < table.length; i++) {
            offsets[i] = offsets[i - 1] + (table[i - 1] & 0xFF);
        }
    }

    public int getHeight() {
        return lineHeight;
    }

    /** Glyph width of c, 0 when c has no glyph. */
    private int glyphWidth(char c) {
        int i = c - 32;
        return i >= 0 && i < table.length ? table[i] & 0xFF : 0;
    }

    private int advance(char c) {
        int w = glyphWidth(c);
        return (w == 0 ? spaceWidth : w) + charSpacing;
    }

    /** Width of s in pixels, without spacing after the last character. */
    public int measure(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += advance(s.charAt(i));
        }
        return s.length() == 0 ? 0 : w - charSpacing;
    }

    /** Draws s at (x, y) placed by the anchor's LEFT/HCENTER/RIGHT and TOP/VCENTER/BOTTOM bits. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measure(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measure(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int w = glyphWidth(c);
            if (w > 0) {
                // Only the glyph's cell of the image shows, inside the caller's clip.
                g.clipRect(x, y, w, glyphs.getHeight());
                g.drawImage(glyphs, x - offsets[c - 32], y, Graphics.LEFT | Graphics.TOP);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            x += advance(c);
        }
    }
}
