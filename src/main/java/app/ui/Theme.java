/*
 * Holds the app-wide palette, fonts and soft-key captions as static fields, set once by the static
 * initializer through cinitclone. Base colours are assigned first, and init() then copies them
 * into the role fields below them. A base colour changed later reaches the role fields only when
 * init() is called again.
 */
package app.ui;

import javax.microedition.lcdui.Font;

public final class Theme {
    public static int colorDark;
    public static int colorSurface;
    public static int colorBorder;
    public static int colorAccent;
    public static int colorText;
    public static int colorHighlight;
    public static int colorMuted;
    public static int colorSelected;
    public static int colorHeader;
    public static int colorLight;
    public static int colorWhite;
    public static int colorGray;
    public static int colorPanel;
    public static int colorLine;
    public static int colorBlack;
    public static int colorAccentDark;
    public static int colorTint;
    public static int colorTintAlt;
    public static int colorShadow;
    public static int colorLightGray;
    public static int colorBase;
    public static int colorDisabled;
    public static boolean smallScreen;
    public static Font fontPlain;
    public static Font fontBold;
    /**
     * Private, read through getDefaultFont; ChoiceBox builds its bold caption font from this
     * font's face and size.
     */
    private static Font fontDefault;
    public static String textCancel;
    public static String textSelect;
    public static String textActions;
    public static String textMenu;
    // The names SMidlet.applyTheme sets and the roster reads; init() derives them from the
    // colours above.
    public static int textColor, backgroundColor, baseColor, borderColor, accentColor, highlightColor,
            barColor, selectionColor, selectionBorderColor, selectedTextColor, frameColor, headerColor,
            titleBarColor, menuBarColor, gradientDark, gradientLight, selectedGradientDark,
            selectedGradientLight, shadowColor, itemBackground, indent;
    /**
     * Not assigned here, so they keep Java's default of false.
     */
    public static boolean gradientEnabled, doubleSeparator;

    static {
        Static.regClass(56);
        cinitclone();
    }
    
    public static Font getDefaultFont() {
        return Theme.fontDefault;
    }
    
    public static void cinitclone() {
        // Colours are ints in the 0xRRGGBB form that Graphics.setColor takes.
        colorDark = 2241399;
        colorSurface = 2241399;
        colorBorder = 2241399;
        colorAccent = 4346775;
        colorText = 2241399;
        colorHighlight = 4346775;
        colorMuted = 2361307;
        colorSelected = 4466683;
        colorHeader = 11584200;
        colorLight = 14540287;
        colorWhite = 16777215;
        colorGray = 8947848;
        colorPanel = 14540287;
        colorBlack = 0;
        colorAccentDark = 3889559;
        colorTint = 14542828;
        colorTintAlt = 14542828;
        colorShadow = 4473924;
        colorLightGray = 11184810;
        colorBase = 2241399;
        colorDisabled = 11322072;
        smallScreen = false;
        // All three fonts are small and proportional; the bold one differs only in style.
        Theme.fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Theme.fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Theme.fontDefault = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Theme.textCancel = "CANCEL";
        Theme.textSelect = "SELECT";
        Theme.textActions = "ACTIONS";
        Theme.textMenu = "MENU";
        // Must run after the base colours above, because it reads them.
        init();
    }

    public static void init() {
        // Several role fields share one base colour, e.g. accent, header and selection-border all
        // take colorAccent.
        textColor = selectedTextColor = colorText;
        backgroundColor = itemBackground = colorPanel;
        baseColor = colorBase;
        borderColor = frameColor = colorBorder;
        accentColor = headerColor = selectionBorderColor = colorAccent;
        highlightColor = selectionColor = colorHighlight;
        barColor = titleBarColor = menuBarColor = colorAccentDark;
        shadowColor = colorShadow;
        // The gradient ends are baseColor offset by -50 and +50 through ColorUtil.adjust, and the
        // selected-state gradient reuses the same two values.
        gradientDark = selectedGradientDark = ColorUtil.adjust(baseColor, -50);
        gradientLight = selectedGradientLight = ColorUtil.adjust(baseColor, 50);
        indent = 4;
    }
}
