/*
 * Startup screen. It builds a three-slot strip with the logo, loading and credits images, then
 * schedules a timer task to leave after two seconds. The next screen is the language screen when
 * at least two languages exist and no language is stored; otherwise it is the register screen. The
 * timer path calls openNextScreen, which also opens the startup record, prepares the display and
 * replaces this screen. The FIRE game action in handleKey instead shows the next screen and closes
 * this one.
 */
package app.ui;

import b.msonar.SMidlet;

import javax.microedition.lcdui.Image;

/**
 * Splash screen showing the logo, loading and credits images, then opening
 * the next screen after a delay.
 */
public final class SplashScreen extends MenuScreen {
    public static StringTable resources;
    private AppSettings profile;

    public SplashScreen() {
        profile = AppSettings.getInstance();
        this.setupContents();
    }

    private void setupContents() {
        String[] languageCodes = new String[] { "1112220000", "1112220001",
                "1112220002", "1112220003" };
        Label menuPlaceholder = new Label(resources.getString(4), (byte)0);
        Gauge progressBar = new Gauge(resources.getString(4), false, -1, 2);
        SMidlet.setState(1);

        // Each image is optional: a missing resource leaves its slot empty. Any exception is
        // printed, and the timer is still scheduled.
        try {
            Theme.textCancel = resources.getString(18);
            Theme.textSelect = resources.getString(38);
            Theme.textMenu = resources.getString(36);
            Theme.textActions = resources.getString(37);
            ItemStrip accordion = new ItemStrip(3, -1);
            Image splashImage;
           
            if ((splashImage = Display2.loadImage("/_logo.png")) != null) {
                accordion.setItem(ColorUtil.wrap(new Label(splashImage), splashImage.getWidth()), 0, splashImage.getHeight());
            }
            
            if ((splashImage = Display2.loadImage("/loading.png")) != null) {
                // Example: preferredHeight 300 and a 40-pixel image give a y of 120, which is
                // centered and raised by 10.
                accordion.setItem(ColorUtil.wrap(new Label(splashImage), splashImage.getWidth()), 1, (this.preferredHeight - splashImage.getHeight()) / 2 - 10);
            }
            
            if ((splashImage = Display2.loadImage("/credits.png")) != null) {
                // Example: preferredHeight 300 and a 40-pixel image give a y of 240, which is 20
                // above the bottom.
                accordion.setItem(ColorUtil.wrap(new Label(splashImage), splashImage.getWidth()), 2, this.preferredHeight - splashImage.getHeight() - 20);
            }
            
            this.addMenuItem(accordion);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
        Scheduler.timer.schedule(new SplashTimerTask(this), 2000L);
    } 

    /**
     * A null selection is turned into a FIRE key press, using the key code mapped to game action
     * 8.
     */
    public final void onItemSelected(Component item) {
        if (item == null) {
            this.handleKey(Display2.getCanvas().getKeyCode(8));
        }
    }

    public final boolean handleKey(int keyCode) {
        switch (Display2.getCanvas().getGameAction(keyCode)) {
            // 8 is Canvas.FIRE.
            case 8:
                MenuScreen nextScreen;
                this.removePopup(null);
                AppSettings accountProfile = AppSettings.getInstance();
                LanguageStrings languageProvider = LanguageStrings.getInstance();
                if (languageProvider.size() >= 2 && (accountProfile.language == null || accountProfile.language.equals(""))) {
                    nextScreen = LanguageScreen.getInstance();
                } else {
                    nextScreen = RegisterScreen.getInstance();
                }
                Display2.getCanvas().show(nextScreen, true);
                Display2.getCanvas().close(this);
                return true;
            default:
                return super.handleKey(keyCode);
        }
    }

    public final void onResume() {
    } 

    /**
     * Called by SplashTimerTask under the display lock.
     */
    static void openNextScreen(SplashScreen splashScreen) {
        MenuScreen nextScreen;
        Settings.getInstance().open(Settings.startupRecord);
        String splashCoords = "-6,-7";
        int comma;
        if ((comma = splashCoords.indexOf(',')) != -1) {
            int x = Integer.parseInt(splashCoords.substring(0, comma));
            int y = Integer.parseInt(splashCoords.substring(comma + 1));
            Display2.prepare();
            LanguageStrings languageProvider = LanguageStrings.getInstance();
            if (languageProvider.size() >= 2 && (splashScreen.profile.language == null || splashScreen.profile.language.equals(""))) {
                nextScreen = LanguageScreen.getInstance();
            } else {
                nextScreen = RegisterScreen.getInstance();
            }
            // Swaps the next screen into this screen's place.
            Display2.getCanvas().replace(splashScreen, nextScreen);
        }
    }

    static {
        Static.regClass(33);
        cinitclone();
    }

    public static void cinitclone() {
        resources = StringTable.getInstance();
    }
}
