/*
 * Advances a bounded gauge one step per second for an alert, then strips the alert's buttons and
 * lets it close.
 */
package unnamed;

import javax.microedition.lcdui.Gauge;

final class GaugeCountdownThread extends Thread {

	private final int seconds;
	private final Gauge gauge;
	private final TimedAlert alert;

	GaugeCountdownThread(TimedAlert currentAlert, int maxSeconds, Gauge gauge) {
		this.alert = currentAlert;
		this.seconds = maxSeconds;
		this.gauge = gauge;
	}

	public final void run() {
		// Stops early once timerStopped is set. With 5 seconds the gauge takes the values 0 to 4
		// over about five seconds and never reaches its maximum.
		for (int i = 0; (i < seconds && !TimedAlert.timerStopped); i++) {
			gauge.setValue(i);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
		}
		// Buttons are removed only when Alerts.commands is set; the 10 ms timeout then closes the
		// alert almost at once.
		if (Alerts.commands != null) {
			try {
				for (int i = 0; i < Alerts.commands.length; i++) {
					alert.removeCommand(Alerts.commands[i]);
				}

			} catch (Exception e) {

			}

			alert.setTimeout(10);
		}
	}
}
