/*
 * Keeps an indefinite gauge moving once per second until timerStopped is set, then strips the
 * alert's buttons and sets a short timeout so it closes.
 */
package unnamed;

import javax.microedition.lcdui.Gauge;

final class IndefiniteGaugeThread extends Thread {

	private final Gauge gauge;
	private final TimedAlert alert;

	IndefiniteGaugeThread(TimedAlert currentAlert, Gauge gauge) {
		this.alert = currentAlert;
		this.gauge = gauge;
	}

	public final void run() {
		while (true) {
			if (TimedAlert.timerStopped) {
				break;
			}
			// 3 is Gauge.INCREMENTAL_UPDATING, which moves an incremental indefinite gauge on by
			// one step.
			gauge.setValue(3);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
		}
		if (Alerts.commands != null) {
			try {
				for (int i = 0; i < Alerts.commands.length; i++) {
					alert.removeCommand(Alerts.commands[i]);
				}
			} catch (Exception e) {

			}
			// 10 ms, so the alert leaves the screen right after the loop ends.
			alert.setTimeout(10);
		}
	}
}
