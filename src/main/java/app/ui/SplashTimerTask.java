package app.ui;

import java.util.TimerTask;

/**
 * Timer task triggered after the splash display duration to open the next screen.
 */
public final class SplashTimerTask extends TimerTask {
    private final SplashScreen owner;

    SplashTimerTask(SplashScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            // The lock is held around the screen switch so it does not race the UI thread; the
            // finally releases it even on failure.
            Display2.lock();
            SplashScreen.openNextScreen(this.owner);
        } catch (Exception e) {
            // A failure is reported; the splash stays on screen, and its FIRE key opens the next
            // screen again.
            e.printStackTrace();
            return;
        } finally {
            Display2.unlock();
        }
    }
}
