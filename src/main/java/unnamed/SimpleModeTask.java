/*
 * Runnable that calls confirmSimpleMode on its settings form, so the mode confirmation runs
 * outside the item-state callback.
 */
package unnamed;

final class SimpleModeTask
implements Runnable {
    private final SettingsForm form;

    SimpleModeTask(SettingsForm form) {
        this.form = form;
    }

    @Override
    public final void run() {
        this.form.confirmSimpleMode();
    }
}
