/*
 * Text field bound to a form, set up by a numeric type code that picks the input constraints and
 * by a flag that makes it editable or read-only. Every constructor goes through configure; the
 * setters cut text to the maximum size and swallow errors, and the numeric readers give 0 on text
 * they cannot parse.
 */
package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class TextInputField extends TextField {

	private FormScreen form;

	/**
	 * Steps run in order: label, start text, constraints, maximum size, editability. Under MIDP,
	 * setConstraints empties text that breaks the new constraints, so a "0" start text survives
	 * types 0, 1 and 5, while types 2 to 4 empty it explicitly.
	 */
	private void configure(String name, String val, String hint, int maxSize, int type, boolean predictive) {
		// Without a name the hint is the label.
		super.setLabel(name.length() > 0 ? name : hint);

		if (val.length() > 0) {
			// Text longer than maxSize is cut to maxSize characters. With maxSize 4, "12345"
			// becomes "1234".
			if (val.length() > maxSize) {
				val = val.substring(0, maxSize);
			}
			super.setString(val);
		}
		// the type code selects the input constraints
		switch (type) {
		case 0: {
			super.setConstraints(TextField.NUMERIC);
			break;
		}
		case 1: {
			super.setConstraints(TextField.DECIMAL);
			break;
		}
		case 2: {
			super.setConstraints(TextField.ANY);
			super.setString("");
			break;
		}
		case 3: {
			super.setConstraints(TextField.PASSWORD);
			super.setString("");
			break;
		}
		case 4: {
			super.setConstraints(TextField.NUMERIC | TextField.PASSWORD);
			super.setString("");
			break;
		}
		case 5: {
			super.setConstraints(TextField.NUMERIC);
			break;
		}
		case 7: {
			super.setConstraints(TextField.ANY);
			break;
		}
		default: {
			super.setConstraints(TextField.ANY);
			break;
		}
		}

		// The text was already cut to maxSize above, so this does not clip it further.
		super.setMaxSize(maxSize);
		// Called last so the editability bit is added on top of the constraints chosen by type.
		setPredictive(predictive);
	}

	public TextInputField(FormScreen form, String name, int maxSize, int type, boolean predictive) {
		super("", "", maxSize, TextField.ANY);
		// Passes a null hint and false, so the field starts with "0" and is read-only; an empty
		// name leaves no label.
		configure(name, "0", null, maxSize, type, false);
		this.form = form;
	}

	public TextInputField(FormScreen form, String name, String val, int maxSize, int row, int type, boolean predictive) {
		super("", "", maxSize, TextField.ANY);
		// val is passed as the hint, so it becomes the label when name is empty; the start text is
		// "0" and the field is editable.
		configure(name, "0", val, maxSize, type, true);
		this.form = form;
	}

	public TextInputField(FormScreen form, String name, String val, int maxSize, int type, boolean predictive) {
		super("", "", maxSize, TextField.ANY);
		// Same as the constructor above, but the field is read-only.
		configure(name, "0", val, maxSize, type, false);
		this.form = form;
	}

	public TextInputField(FormScreen form, String name, String hint, String val, int maxSize, int type,
			boolean predictive) {
		super("", "", maxSize, TextField.ANY);
		// Only this constructor uses val as start text and hint as label fallback, and the field
		// is editable.
		configure(name, val, hint, maxSize, type, true);
		this.form = form;
	}

	public final String getText() {
		return super.getString();
	}

	/**
	 * Empty or unparsable text gives 0: both "" and "12a" return 0.
	 */
	public final int getIntValue() {
		int result = 0;
		try {
			result = Integer.parseInt(super.getString());
		} catch (Exception nil) {
		}

		return result;
	}

	/**
	 * Same fallback: text that is not a float reads as 0.0.
	 */
	public final float getFloatValue() {
		float result = 0;
		try {
			result = Float.parseFloat(super.getString());
		} catch (Exception nil) {
		}

		return result;
	}

	/**
	 * A null value, or text the constraints reject, is swallowed and the old text is kept.
	 */
	public final void setText(String value) {
		try {
			int maxSize = getMaxSize();
			// Like configure, this keeps exactly maxSize characters.
			if (value.length() > maxSize) {
				value = value.substring(0, maxSize);
			}
			super.setString(value);
		} catch (Exception nil) {
		}
	}

	/**
	 * Characters are cut from the right: -12345 with maxSize 4 becomes "-123".
	 */
	public final void setIntValue(int value) {
		try {
			String newValue = Integer.toString(value);
			int maxSize = getMaxSize();
			if (newValue.length() > maxSize) {
				newValue = newValue.substring(0, maxSize);
			}
			super.setString(newValue);
		} catch (Exception nil) {
		}
	}

	public final void setCaption(String value) {

		super.setLabel(value);
	}

	public final void attach(boolean attach) {

		if (attach) {
			form.append((Item) this);
		}
	}

	/**
	 * Only the UNEDITABLE bit changes: false sets it and makes the field read-only, true clears
	 * it; the other constraint bits are kept.
	 */
	public final void setPredictive(boolean predictive) {

		if (!predictive) {
			super.setConstraints(TextField.UNEDITABLE | super.getConstraints());

		} else {
			super.setConstraints(~TextField.UNEDITABLE & super.getConstraints());
		}

	}

	public final boolean isItem(Item item) {

		if (this == item) {
			return true;
		}
		return false;
	}
}
