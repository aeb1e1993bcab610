/*
 * Runnable that, when run, makes the dialog from Alerts.getDialog the MIDlet's current screen.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;

final class DisplayTask
implements Runnable {
    DisplayTask() {
    }

    @Override
    public final void run() {
        MainMidlet.getDisplay().setCurrent(Alerts.getDialog());
    }
}
