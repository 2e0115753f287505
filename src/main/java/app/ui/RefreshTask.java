package app.ui;

import java.util.TimerTask;

/**
 * A task that advances the gauge's progress value on each tick.
 */
public final class RefreshTask extends TimerTask {
    private final Gauge owner;

    RefreshTask(final Gauge owner) {
        this.owner = owner;
    }

    public final void run() {
        // The gauge only advances in state 2. Each tick adds 10, and going past 100 restarts at
        // resetValue.
        if (this.owner.state == 2) {
            // The display lock is held for the update and released in finally, even when
            // updateFrame throws.
            Display2.lock();
            try {
                // increase the value of the progress bar, wrapping past 100
                owner.value += 10;

                if (owner.value > 100) {
                    owner.value = owner.resetValue;
                }

                owner.needsRepaint = true;
                owner.updateFrame();
            } catch (Exception e) {
                return;
            } finally {
                Display2.unlock();
            }
        }
    }
}
