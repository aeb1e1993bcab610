/*
 * Shows the totals of one UsageSummary as a column of labelled fields and titles the form with
 * that summary's first code. The constructor builds and appends every field and both commands up
 * front. setTotals fills the fields and derives the profit line. The screen command callback is
 * forwarded to the item callback, where return calls showOperations on the midlet and cancel calls
 * reset.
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

public final class TotalsForm extends FormScreen
    implements CommandListener, ItemCommandListener, ItemStateListener
{
    /** Reference to main midlet */
    private MainMidlet midlet;
    /** Fields */
    private TextInputField rechargeField;
    private TextInputField creditsField;
    private TextInputField balanceField;
    private TextInputField cashTotalField;
    private TextInputField debtTotalField;
    private TextInputField operationsField;
    private TextInputField successField;
    private TextInputField profitField;
    private TextInputField smsChargeField;
    private TextInputField startDateField;
    private TextInputField endDateField;

    /** Commands for this form */
    private Command returnCommand;
    private Command cancelCommand;

    /** Creates the totals form */
    public TotalsForm(MainMidlet midlet)
    {
        super("Total ");
        this.midlet = midlet;
        rechargeField = new TextInputField(this, "Recharge.t : ", 10,
            0, false);
        append(rechargeField);
        creditsField = new TextInputField(this, "Cr\u00e9dits Tr : ", 10,
            0, false);
        append(creditsField);
        balanceField = new TextInputField(this, "Solde Tran : ", 10,
            0, false);
        append(balanceField);
        cashTotalField = new TextInputField(this, "Tot Caiss  : ", 10,
            0, false);
        append(cashTotalField);
        debtTotalField = new TextInputField(this, "Tot Dette  : ", 10,
            0, false);
        append(debtTotalField);
        // The SMS charge field is appended ahead of the operations field, so the screen shows it
        // earlier than the declaration order suggests.
        smsChargeField = new TextInputField(this, "Charge SMS : ", 10,
            1, false);
        append(smsChargeField);
        operationsField = new TextInputField(this, "Tot Op\u00e9rat : ", 10,
            0, false);
        append(operationsField);
        successField = new TextInputField(this, "R\u00e9ussite   : ", 10,
            0, false);
        append(successField);
        profitField = new TextInputField(this, "B\u00e9n\u00e9fice  : ", 10,
            1, false);
        append(profitField);
        startDateField = new TextInputField(this, "Date D\u00e9p : ", 20,
            2, false);
        append(startDateField);
        endDateField = new TextInputField(this, "Date Fin : ", 20,
            2, false);
        append(endDateField);
        returnCommand = new Command("Retour", Command.BACK, 1);
        addCommand(returnCommand);
        cancelCommand = new Command("Annuler", Command.EXIT, 2);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    /** Displays the current totals */
    public void setTotals(UsageSummary stats)
    {
        // All writes share one try. An exception, for instance from a null stats argument, is
        // swallowed, so fields written before the failure show new values and later ones keep
        // their old text.
        try
        {
            rechargeField.setText("" + stats.recharges);
            creditsField.setText("" + stats.credits);
            // Cash total comes from totalCash and debt total from totalDebt; the profit line below
            // depends on this pairing.
            cashTotalField.setText("" + stats.totalCash);
            debtTotalField.setText("" + stats.totalDebt);
            balanceField.setText("" + stats.transferBalance);
            operationsField.setText("" + stats.operationCount);
            successField.setText("" + stats.successCount);
            smsChargeField.setText("" + stats.charge);
            // For example, totalCash 300, totalDebt 100, transferBalance 350 and charge 20 give
            // 400 - 370 = 30, and the profit turns negative when balance plus charge exceed cash
            // plus debt.
            profitField.setText("" + (stats.totalCash + stats.totalDebt - (stats.transferBalance + stats.charge)));
            startDateField.setText("" + stats.getFirstDate() + " " + stats.getFirstClock());
            // A null date or clock shows as the text null through string concatenation.
            endDateField.setText("" + stats.getLastDate() + " " + stats.getLastClock());
            // The title is set last, so a failure earlier in the block keeps the previous title.
            // Otherwise a first code of 7 gives "Total 7".
            setTitle("Total " + stats.getFirstCode());
        }
        catch (Exception ex)
        {
        }
    }

    /** Handles the return and cancel commands */
    public void commandAction(Command c, Displayable d)
    {
        // Sends screen commands through the item handler with a throwaway empty StringItem,
        // because that handler only compares the command.
        commandAction(c, new StringItem("", ""));
    }

    /** Not used */
    public void itemStateChanged(Item item)
    {
    }

    /** Handles the return and cancel commands */
    public void commandAction(Command c, Item item)
    {
        // Exceptions from the midlet calls are swallowed and not reported.
        try
        {
            // Return calls showOperations rather than going back to the history list.
            if (c == returnCommand)
            {
                midlet.showOperations();
            }
            // This is a plain if rather than else-if, and only one branch can match because the
            // two commands are distinct objects.
            if (c == cancelCommand)
            {
                midlet.reset();
            }
        }
        catch (Exception ex)
        {
        }
    }
}
