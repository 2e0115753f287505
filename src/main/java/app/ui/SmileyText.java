/*
 * A Label whose text is drawn with smiley codes replaced by images. Both drawing and measuring
 * split the text at the earliest code that findSmiley reports. Each handles the part before the
 * code as font text, then adds the image plus a 1-pixel gap, and recurses on the rest until no
 * code is left. The code-to-image table is built once, from the static initializer.
 */
package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SmileyText extends Label {
    /**
     * Maps each string in smileyCodes to its image; cinitclone fills it.
     */
    public static Hashtable smileyImages;
    public static String[] smileyCodes;

    static {
        Static.regClass(57);
        cinitclone();
    }
    
    public SmileyText(final String s) {
        super(s, (byte) 0);
    }
    
    /**
     * With no code in s, the whole string is drawn, put into visual order first when the
     * right-to-left setting is on; anchor 20 is TOP | LEFT.
     */
    final void drawSmileyText(final Graphics g, final String s, final int x, final int y) {
        final Object[] smiley;
        if ((smiley = findSmiley(s, 0, s.length())) == null) {
            Settings.getInstance();
            if (Settings.isRightToLeft()) {
                g.drawString(HebrewText.toVisualOrder(s), x, y, 20);
            }
            else {
                g.drawString(s, x, y, 20);
            }
            return;
        }
        final int index = (int)smiley[0];
        final String code = (String)smiley[1];
        final Image image = (Image)SmileyText.smileyImages.get(code);
        // Stays 0 when the image is as tall as the font or taller.
        int dy = 0;
        final String rest = s.substring(index + code.length());
        g.drawSubstring(s, 0, index, x, y, 20);
        if (g.getFont().getHeight() > image.getHeight()) {
            // Centres the image on the text line, e.g. a 16-pixel font and a 12-pixel image give
            // dy = 2.
            dy = (g.getFont().getHeight() - image.getHeight()) / 2;
        }
        final int prefixWidth = g.getFont().substringWidth(s, 0, index);
        g.drawImage(image, x + prefixWidth, y + dy, 20);
        final int savedTranslateX = g.getTranslateX();
        // The rest is drawn at x = 0 after shifting the origin past the prefix, the image and a
        // 1-pixel gap.
        g.translate(x + prefixWidth + image.getWidth() + 1, 0);
        drawSmileyText(g, rest, 0, y);
        // Undoes only the shift added above, so the caller's translation is restored.
        g.translate(savedTranslateX - g.getTranslateX(), 0);
    }
    
    /**
     * The code that occurs earliest in the text wins, so smileys are found in the order of the
     * text; at the same position the code listed first wins.
     */
    private static Object[] findSmiley(final String s, final int start, final int length) {
        // The index found in the slice is turned back into an index in s by adding start.
        final String slice = s.substring(start, start + length);
        int earliest = 0;
        String code = null;
        for (int i = 0; i < SmileyText.smileyCodes.length; ++i) {
            final int index = slice.indexOf(SmileyText.smileyCodes[i]);
            if (index >= 0 && (code == null || index < earliest)) {
                earliest = index;
                code = SmileyText.smileyCodes[i];
            }
        }
        if (code != null) {
            final Object[] smiley = new Object[2];
            smiley[0] = new Integer(earliest + start);
            smiley[1] = code;
            return smiley;
        }
        return null;
    }
    
    /**
     * Width of s from start for length characters, with images in place of codes: for "hi:)x" with
     * start 0 and length 5, ":)" is at 2, giving width("hi") + image + 1 + the width of "x".
     */
    public final int measureText(final String s, final Font font, final int start, final int length) {
        final Object[] smiley;
        if ((smiley = findSmiley(s, start, length)) == null) {
            return font.substringWidth(s, start, length);
        }
        final int index = (int)smiley[0];
        final String code = (String)smiley[1];
        final Image image = (Image)SmileyText.smileyImages.get(code);
        final int end = index + code.length();
        final int restLength;
        // restLength is the characters left after the code, length - (end - start), clamped to 0.
        return font.substringWidth(s, start, index - start) + image.getWidth() + 1 + this.measureText(s, font, end, ((restLength = length - end + start) < 0) ? 0 : restLength);
    }
    
    public static void cinitclone() {
        SmileyText.smileyImages = new Hashtable();
        SmileyText.smileyCodes = new String[] { ":-S", "B-)", ":D", ":O", "O:)", ">:)", "|-)", ";-)", ":-/", ":-@", ":-&", ":'(", ":(", ":)", ":*", ":P", ";)", ":d", ":o", "o:)", ":p" };
        // Codes 0 to 15 get images /0.png to /15.png by position.
        for (int i = 0; i < 16; ++i) {
            SmileyText.smileyImages.put(SmileyText.smileyCodes[i], Display2.loadImage("/" + i + ".png"));
        }
        // Each of the last five codes shares a listed variant's image, e.g. ";)" uses /7.png like
        // ";-)" and ":p" uses /15.png like ":P".
        SmileyText.smileyImages.put(SmileyText.smileyCodes[16], Display2.loadImage("/7.png"));
        SmileyText.smileyImages.put(SmileyText.smileyCodes[17], Display2.loadImage("/2.png"));
        SmileyText.smileyImages.put(SmileyText.smileyCodes[18], Display2.loadImage("/3.png"));
        SmileyText.smileyImages.put(SmileyText.smileyCodes[19], Display2.loadImage("/4.png"));
        SmileyText.smileyImages.put(SmileyText.smileyCodes[20], Display2.loadImage("/15.png"));
    }
}
