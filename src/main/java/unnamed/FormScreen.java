/*
 * A form that, when shown, is recorded as the current screen so that TimedAlert.dismiss returns to
 * it.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.Form;

public class FormScreen extends Form {

	public FormScreen(String title) {
		super(title);
	}

	public final void show() {
		MainMidlet.currentScreen = this;
		MainMidlet.display.setCurrent(this);
	}
}
