/*
 * Displays one Operation and lets the user go back, leave, or copy its client number and amount
 * into saved settings. The constructor only creates the fields and commands, and nothing is
 * appended until showOperation runs. showOperation clears the form, fills the operation field from
 * its argument through copyFrom, and appends a field set chosen by the operation's state, the user
 * mode and the NET flag. The command handlers then read that stored operation and the field texts,
 * so they depend on showOperation having run first.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Shows one Operation; the set of visible fields is rebuilt on every showOperation call.
 */
public final class OperationForm extends FormScreen
    implements CommandListener, ItemCommandListener, ItemStateListener
{
    /** Reference to main midlet */
    private MainMidlet midlet;
    /** Fields */
    private TextInputField clientNumberField;
    private TextInputField clientIndexField;
    private TextInputField creditField;
    private TextInputField priceField;
    private TextInputField resultField;
    private TextInputField dateField;
    private TextInputField distributorNumberField;
    private TextInputField balanceField;
    private TextInputField distributorChargeField;
    private TextInputField operatorChargeField;
    private CheckBoxField confirmedChoice;
    private CheckBoxField paidChoice;
    /**
     * Holds the values of the operation last passed to showOperation. The return command compares
     * this object, not the caller's, with the paid check box and may save it.
     */
    private Operation operation = new Operation();
    /** Commands for this form */
    private Command returnCommand;
    private Command cancelCommand;
    private Command copyCommand;

    /** Creates the operation form */
    public OperationForm(MainMidlet midlet)
    {
        super("Op\u00e9ration ");
        this.midlet = midlet;
        // Fields are only created here. showOperation chooses which ones to append each time it
        // runs.
        clientNumberField = new TextInputField(this, "N\u00b0 Client : ", 10,
            0, false);
        clientIndexField = new TextInputField(this, "Ind Client : ", 10,
            0, false);
        creditField = new TextInputField(this, "Cr\u00e9dit Tr. : ", 10,
            0, false);
        priceField = new TextInputField(this, "Prix : ", 10,
            0, false);
        resultField = new TextInputField(this, "R\u00e9sultat : ", 128,
            2, false);
        dateField = new TextInputField(this, "Date : ", 20,
            2, false);
        distributorNumberField = new TextInputField(this, "N\u00b0 Distr. : ", 10,
            0, false);
        balanceField = new TextInputField(this, "Solde Dis : ", 10,
            0, false);
        distributorChargeField = new TextInputField(this, "Charge Dis : ", 10,
            1, false);
        operatorChargeField = new TextInputField(this, "Charge Opr : ", 10,
            1, false);
        confirmedChoice = new CheckBoxField(this, "Op\u00e9r Confirm\u00e9e");
        paidChoice = new CheckBoxField(this, "Op\u00e9r Pay\u00e9e");
        returnCommand = new Command("Retour", Command.BACK, 1);
        addCommand(returnCommand);
        cancelCommand = new Command("Annuler", Command.EXIT, 2);
        addCommand(cancelCommand);
        // The copy command starts out present. showOperation then withdraws it for state 90 and
        // restores it for every other state.
        copyCommand = new Command("Copier", Command.ITEM, 3);
        addCommand(copyCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    /** Displays the selected operation details and builds the appropriate field list */
    public void showOperation(Operation op)
    {
        // State 90 gets a reduced layout. The credit and balance fields are recaptioned as new and
        // old balance, and the copy command is withdrawn.
        if (op.state == 90)
        {
            try
            {
                // deleteAll must come first because the same field objects are appended again on
                // every call, and a MIDP Item already placed in a Form cannot be appended a second
                // time.
                deleteAll();
                operation.copyFrom(op);
                creditField.setText("" + op.getAmount());
                creditField.setCaption("New Solde : ");
                resultField.setText("" + op.getStatusText());
                try
                {
                    // If the date or time getter fails, the date field keeps its previous text,
                    // but the rest of the layout is still built.
                    dateField.setText("" + op.getDate() + " " + op.getTime());
                }
                catch (Exception ex)
                {
                }
                balanceField.setText("" + op.getIndex());
                balanceField.setCaption("Old Solde : ");
                distributorNumberField.setText(op.getSourceNumber());
                append(creditField);
                append(resultField);
                append(dateField);
                append(distributorNumberField);
                append(balanceField);
                try
                {
                    removeCommand(copyCommand);
                }
                catch (Exception ex)
                {
                }
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            try
            {
                deleteAll();
                operation.copyFrom(op);
                // The target is written through formatSixDigits, and this text is what the copy
                // command later parses back with getIntValue.
                clientNumberField.setText(Distributor.formatSixDigits(op.getTarget()));
                int sequence = op.getSequence();
                // The index is shown one-based, so a sequence of 0 displays as 1.
                clientIndexField.setText(""
                    + (sequence + 1));
                creditField.setText("" + op.getAmount());
                // Captions are reset here because a state-90 call renames the credit and balance
                // fields, and both layouts share those field objects.
                creditField.setCaption("Cr\u00e9dit Tr. : ");
                resultField.setText("" + op.getStatusText());
                priceField.setText("" + op.getFee());
                distributorChargeField.setText("" + op.getCredit());
                operatorChargeField.setText("" + op.getWeight());
                balanceField.setText("" + op.getIndex());
                balanceField.setCaption("Solde Dis : ");
                distributorNumberField.setText(op.getSourceNumber());
                try
                {
                    dateField.setText("" + op.getDate() + " " + op.getTime());
                }
                catch (Exception ex)
                {
                }
                // Both check boxes are set even when they are not appended. With userMode 0,
                // paidChoice therefore still matches the paid flag, and the return command sees no
                // change and saves nothing.
                confirmedChoice.setChecked(op.completed);
                paidChoice.setChecked(op.paid);
                // userMode 0 hides both groups, 1 shows the confirmed/paid choices, and 2 or
                // more also shows both charge fields.
                boolean showDistPayment = (ConfigStore.userMode > 0);
                boolean showFees = (ConfigStore.userMode > 1);
                append(clientNumberField);
                // A negative sequence, such as -1, leaves the index line off the form.
                if (sequence >= 0)
                {
                    append(clientIndexField);
                }
                append(creditField);
                append(priceField);
                // The result line appears only when the copied record was sent by NET.
                if (operation.byNet)
                {
                    append(resultField);
                }
                append(dateField);
                append(distributorNumberField);
                append(balanceField);
                if (showFees)
                {
                    append(distributorChargeField);
                    append(operatorChargeField);
                }
                if (showDistPayment)
                {
                    append(confirmedChoice);
                    append(paidChoice);
                }
                // Removing and then adding leaves the copy command present once after this branch,
                // whether or not a previous state-90 call withdrew it.
                try
                {
                    removeCommand(copyCommand);
                }
                catch (Exception ex)
                {
                }
                try
                {
                    addCommand(copyCommand);
                }
                catch (Exception ex)
                {
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /** Sets the operation number as the title of this form */
    public void setOperationNumber(int idx)
    {
        // The title is replaced on each call; an index of 12 gives "Opération  12", with two
        // spaces.
        setTitle("Op\u00e9ration  " + idx);
    }

    /** Handles the return, cancel and copy commands */
    public void commandAction(Command c, Displayable d)
    {
        // Sends screen commands through the item handler with a throwaway empty StringItem,
        // because that handler looks only at the command.
        commandAction(c, new StringItem("", ""));
    }

    /** Not used */
    public void itemStateChanged(Item item)
    {
    }

    /** Handles the return, cancel and copy commands */
    public void commandAction(Command c, Item item)
    {
        try
        {
            if (c == returnCommand)
            {
                // paidChoice mirrors the paid flag; it is saved only for completed operations
                // and only when the user changed it.
                if (operation.completed && (operation.paid != paidChoice.isChecked()))
                {
                    operation.paid = paidChoice.isChecked();
                    // update receives the stored operation with its new paid flag. showOperations
                    // runs afterwards whether or not anything was saved.
                    OperationRepository.update(operation);
                }
                midlet.showOperations();
            }
            else if (c == copyCommand)
            {
                // reset runs before the two settings are written, and showSavedValues runs last,
                // after both are stored. The copy command is only offered after a layout other
                // than state 90.
                midlet.reset();
                // If either getIntValue call throws, the exception is swallowed after reset has
                // already run, and any setting written before the failure stays changed.
                ConfigStore.lastClientNumber = clientNumberField.getIntValue();
                ConfigStore.lastAmount = creditField.getIntValue();
                midlet.getTransferForm().showSavedValues();
            }
            else if (c == cancelCommand)
            {
                // Cancel leaves without saving; a changed paid check box is dropped.
                midlet.reset();
            }
        }
        catch (Exception ex)
        {
        }
    }
}
