/*
 * Wraps a pop-up choice group that belongs to a form, keeping the selection across changes of its
 * choices and guarding indexes. Out-of-range selections are ignored rather than thrown, and a
 * missing selection reads as 0.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class ChoiceField extends ChoiceGroup {

	private FormScreen form;

	public ChoiceField(FormScreen form, String caption, String[] items, int selectedIndex,
			ItemCommandListener listener) {
		super(caption, Choice.POPUP, items, null);
		super.setItemCommandListener(listener);
		selectIndex(selectedIndex);
		this.form = form;
	}

	public final void setCaption(String value) {
		super.setLabel(value);
	}

	/**
	 * Keeps the old selection only when its index still exists: with 3 selected and two new items,
	 * the index is dropped and ChoiceGroup's own selection stays. An empty group gives -1, which
	 * selectIndex ignores.
	 */
	public final void replaceChoices(String[] items) {
		int selected;
		selected = super.getSelectedIndex();
		super.deleteAll();
		for (int i = 0; i < items.length; i++) {
			super.append(items[i], null);
		}
		if (selected < items.length)
			selectIndex(selected);
	}

	public final void attach(boolean attach) {

		if (attach) {
			form.append((Item) this);
		}
	}

	/**
	 * An empty group reports -1, which comes back as 0, so callers can index the choices without a
	 * check.
	 */
	public final int selectedIndexOrZero() {
		int selectedIndex = super.getSelectedIndex();
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		return selectedIndex;
	}

	/**
	 * Both bounds are checked, so a negative or too-large index does nothing instead of throwing.
	 */
	public final void selectIndex(int index) {
		if (index < super.size() & index >= 0) {
			super.setSelectedIndex(index, true);
		}
	}

	public final boolean isItem(Item item) {

		if (this == item) {
			return true;
		} else {
			return false;
		}
	}
}
