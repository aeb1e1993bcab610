/*
 * Pairs a pop-up choice group with a free text field, with the same selection rules as
 * ChoiceField. The text field is not a choice element: it is created here, filled and read through
 * setText and getText, and placed on the form directly after the group when attach is called with
 * true.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class ChoiceTextField extends ChoiceGroup {

	private FormScreen form;
	private TextField textField;

	public ChoiceTextField(FormScreen form, String caption, String[] items, int selectedIndex,
			ItemCommandListener listener) {
		super(caption, Choice.POPUP, items, null);
		super.setItemCommandListener(listener);
		// Empty label, empty start text, at most 16 characters of any kind.
		textField = new TextField("", "", 16, TextField.ANY);
		selectIndex(selectedIndex);
		this.form = form;
	}

	public final void setText(String text) {
		textField.setString(text);
	}

	public final String getText() {
		return textField.getString();
	}

	/**
	 * As in ChoiceField, the old index survives only while it is below the new item count; -1 from
	 * an empty group is ignored by selectIndex.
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

	/**
	 * The group is appended first so the text field appears right below it.
	 */
	public final void attach(boolean attach) {

		if (attach) {
			form.append((Item) this);
			form.append(textField);
		}
	}

	public final int selectedIndexOrZero() {
		int selectedIndex = super.getSelectedIndex();
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		return selectedIndex;
	}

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
