package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SmileyText extends Label {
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
     * Text is drawn up to the first smiley found, then the image, then the rest by recursion. The
     * origin is shifted to the new x, and the shift is undone afterwards.
     */
    final void drawSmileyText(final Graphics g, final String s, final int x, final int y) {
        final Object[] array;
        if ((array = findSmiley(s, 0, s.length())) == null) {
            Settings.getInstance();
            if (Settings.isRightToLeft()) {
                g.drawString(HebrewText.toVisualOrder(s), x, y, 20);
            }
            else {
                g.drawString(s, x, y, 20);
            }
            return;
        }
        final int intValue = (int)array[0];
        final String s2 = (String)array[1];
        final Image image = (Image)SmileyText.smileyImages.get(s2);
        int n = 0;
        final String substring = s.substring(intValue + s2.length());
        g.drawSubstring(s, 0, intValue, x, y, 20);
        // The image is centred vertically when the font is taller than it.
        if (g.getFont().getHeight() > image.getHeight()) {
            n = (g.getFont().getHeight() - image.getHeight()) / 2;
        }
        final int substringWidth = g.getFont().substringWidth(s, 0, intValue);
        g.drawImage(image, x + substringWidth, y + n, 20);
        final int translateX = g.getTranslateX();
        g.translate(x + substringWidth + image.getWidth() + 1, 0);
        drawSmileyText(g, substring, 0, y);
        g.translate(translateX - g.getTranslateX(), 0);
    }
    
    /**
     * The code that occurs earliest in the text wins, so smileys are found in the order of the
     * text; at the same position the code listed first wins.
     */
    private static Object[] findSmiley(final String s, final int n, final int n2) {
        final String substring = s.substring(n, n + n2);
        int n3 = 0;
        String anObject = null;
        for (int i = 0; i < SmileyText.smileyCodes.length; ++i) {
            final int index = substring.indexOf(SmileyText.smileyCodes[i]);
            if (index >= 0 && (anObject == null || index < n3)) {
                n3 = index;
                anObject = SmileyText.smileyCodes[i];
            }
        }
        if (anObject != null) {
            final Object[] array = new Object[2];
            // The returned position is absolute in s, not relative to the searched slice.
            array[0] = new Integer(n3 + n);
            array[1] = anObject;
            return array;
        }
        return null;
    }
    
    public final int measureText(final String s, final Font font, final int n, final int n2) {
        final Object[] array;
        if ((array = findSmiley(s, n, n2)) == null) {
            return font.substringWidth(s, n, n2);
        }
        final int intValue = (int)array[0];
        final String s2 = (String)array[1];
        final Image image = (Image)SmileyText.smileyImages.get(s2);
        final int n3 = intValue + s2.length();
        final int n4;
        // Width is the text before the smiley, plus the image width, plus 1 px gap, plus the
        // remainder. The remaining length is clamped to at least 0.
        return font.substringWidth(s, n, intValue - n) + image.getWidth() + 1 + this.measureText(s, font, n3, ((n4 = n2 - n3 + n) < 0) ? 0 : n4);
    }
    
    public static void cinitclone() {
        SmileyText.smileyImages = new Hashtable();
        SmileyText.smileyCodes = new String[] { ":-S", "B-)", ":D", ":O", "O:)", ">:)", "|-)", ";-)", ":-/", ":-@", ":-&", ":'(", ":(", ":)", ":*", ":P", ";)", ":d", ":o", "o:)", ":p" };
        // Codes 0 to 15 map to images /0.png to /15.png. Codes 16 to 20 are case or spelling
        // variants that reuse existing images.
        for (int i = 0; i < 16; ++i) {
            SmileyText.smileyImages.put(SmileyText.smileyCodes[i], Display2.loadImage("/" + i + ".png"));
        }
        SmileyText.smileyImages.put(SmileyText.smileyCodes[16], Display2.loadImage("/7.png"));
        SmileyText.smileyImages.put(SmileyText.smileyCodes[17], Display2.loadImage("/2.png"));
        SmileyText.smileyImages.put(SmileyText.smileyCodes[18], Display2.loadImage("/3.png"));
        SmileyText.smileyImages.put(SmileyText.smileyCodes[19], Display2.loadImage("/4.png"));
        SmileyText.smileyImages.put(SmileyText.smileyCodes[20], Display2.loadImage("/15.png"));
    }
}
