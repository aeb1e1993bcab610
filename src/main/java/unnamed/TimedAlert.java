/*
 * Shows an alert whose buttons and progress gauge are tied to static state shared with Alerts and
 * the gauge threads. addButtons fills Alerts.commands, which the threads later strip;
 * startCountdown clears timerStopped and starts a thread; dismiss sets the flag again, which ends
 * that thread, and returns to MainMidlet.currentScreen.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

/**
 * Alert with optional buttons and a progress gauge. The timer flag is shared by all instances; each
 * gauge thread strips the buttons of its own alert.
 */
public final class TimedAlert extends Alert implements CommandListener {
	private boolean returnOnCommand;
	/**
	 * Starts true, so no gauge thread keeps running until startCountdown clears it.
	 */
	protected static boolean timerStopped = true;

	public TimedAlert(String title, String description) {

		super(title);
		returnOnCommand = true;
		super.setString(description);
	}

	public final void addButtons(String[] choices) {

		// Replaces the shared command array; every button gets type BACK and priority 0.
		Alerts.commands = new Command[choices.length];
		for (int i = 0; i < choices.length; i++) {
			Alerts.commands[i] = new Command(choices[i], Command.BACK, 0);
		}
		if (Alerts.commands != null)
			for (int i = 0; i < Alerts.commands.length; i++) {
				addCommand(Alerts.commands[i]);
			}
		setCommandListener(this);
	}

	public static void dismiss() {
		timerStopped = true;
		MainMidlet.getDisplay().setCurrent(MainMidlet.currentScreen);
	}

	/**
	 * Only whole seconds count: 5000 gives a gauge of 5 steps, while 999 gives 0, so the thread
	 * strips the buttons and closes the alert at once. Zero or less gives an indefinite gauge, -1
	 * being Gauge.INDEFINITE and 1 INCREMENTAL_IDLE. FOREVER keeps the alert up until the thread
	 * shortens the timeout.
	 */
	public final void startCountdown(int timeoutMillis) {
		try {
			timerStopped = false;
			if (timeoutMillis > 0) {
				int guageMax = timeoutMillis / 1000;
				Gauge gauge = new Gauge(null, false, guageMax, 0);
				(new GaugeCountdownThread(this, guageMax, gauge)).start();
				super.setTimeout(Alert.FOREVER);
				super.setIndicator(gauge);
			} else {
				Gauge gauge = new Gauge(null, false, -1, 1);
				(new IndefiniteGaugeThread(this, gauge)).start();
				super.setTimeout(Alert.FOREVER);
				super.setIndicator(gauge);
			}
		} catch (Exception exception) {

		}
	}

	/**
	 * The chosen command is left in Alerts.command for the caller to read; dismissing is skipped
	 * after setReturnOnCommand(false).
	 */
	public final void commandAction(Command command, Displayable displayable) {

		Alerts.command = command;
		if (returnOnCommand)
			dismiss();
	}

	final void setReturnOnCommand(boolean shouldReturn) {

		returnOnCommand = shouldReturn;
	}
}
