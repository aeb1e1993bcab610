/*
 * Exclusive choice group placed on a form, with its selection read and set by index.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.ItemCommandListener;

public final class SingleChoiceField extends ChoiceGroup {

	private FormScreen form;

	public SingleChoiceField(FormScreen form, String[] items, ItemCommandListener listener) {
		super("", Choice.EXCLUSIVE, items, null);
		super.setItemCommandListener(listener);
		this.form = form;
	}

	/**
	 * No range check here, so an index outside the group makes ChoiceGroup throw.
	 */
	public final void selectIndex(int index) {
		super.setSelectedIndex(index, true);
	}

	public final int currentIndex() {
		return super.getSelectedIndex();
	}

	/**
	 * Null is answered false before the inherited equals is asked.
	 */
	public final boolean matches(Object given) {
		if (given == null) {
			return false;
		}
		if (super.equals(given)) {
			return true;
		} else {
			return false;
		}
	}

	public final void attach(boolean attach) {
		if (attach) {
			form.append(this);
		}
	}
}
