/*
 * When run, puts the dialog held by Alerts on the display.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;

final class CurrentDisplayRunner implements Runnable {

	public final void run() {
		MainMidlet.getDisplay().setCurrent(Alerts.getDialog());
	}
}
