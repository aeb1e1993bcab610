/*
 * Runnable that passes its stored DisplaySettingsForm to the static
 * DisplaySettingsForm.applySettings when run.
 */
package unnamed;

final class ConnectTask
implements Runnable {
    private final DisplaySettingsForm target;

    ConnectTask(DisplaySettingsForm target) {
        this.target = target;
    }

    public final void run() {
        DisplaySettingsForm.applySettings(this.target);
    }
}
