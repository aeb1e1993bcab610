/*
 * An implicit list that records itself as the current screen when shown, so a dismissed alert
 * returns to it.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.List;

public class ListScreen extends List {

	public ListScreen(String s, int listType) {

		super(s, List.IMPLICIT);
	}

	public final void show() {
		MainMidlet.display.setCurrent(this);
		MainMidlet.currentScreen = this;
	}

}
