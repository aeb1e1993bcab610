/*
 * Presents one checkbox as a multiple-choice group with a single element whose text is the
 * caption, so the checked state is the selection of element 0. attach(true) appends the group to
 * the owning form.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class CheckBoxField extends ChoiceGroup {

	private FormScreen form;

	public CheckBoxField(FormScreen form, String caption) {

		super("", Choice.MULTIPLE, new String[] { caption }, null);
		this.form = form;
	}

	/**
	 * Unlike the other constructor, this one also wires a command listener and starts explicitly
	 * unchecked.
	 */
	public CheckBoxField(FormScreen form, String caption, ItemCommandListener listener) {

		super("", Choice.MULTIPLE, new String[] { caption }, null);
		super.setItemCommandListener(listener);
		super.setSelectedIndex(0, false);
		this.form = form;
	}

	public final void attach(boolean attach) {

		if (attach) {
			form.append((Item) this);
		}
	}

	public final boolean isChecked() {

		return super.isSelected(0);
	}

	public final void setChecked(boolean checked) {

		super.setSelectedIndex(0, checked);
	}

	/**
	 * Identity test, so a command listener can tell which field raised an event.
	 */
	public final boolean isItem(Item item) {

		if (this == item) {
			return true;
		} else {
			return false;
		}
	}
}
