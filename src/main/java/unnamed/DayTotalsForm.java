/*
 * Shows one UsageSummary as a column of labelled fields that this class only writes and never
 * reads back. The constructor appends every field and adds the return and cancel commands, so the
 * layout is complete before any data arrives. setTotals then writes the summary into the fields
 * and derives the profit line, and setDayCount puts a day count in the title. Both command
 * callbacks go through the item version, where return calls showHistory on the midlet and cancel
 * calls reset.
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

public final class DayTotalsForm extends FormScreen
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
    public DayTotalsForm(MainMidlet midlet)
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
        // The SMS charge field is appended ahead of the operations field, so the on-screen order
        // differs from the order the fields are declared in.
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
    public void setTotals(UsageSummary totals)
    {
        // Every field is written inside one try. Any exception, such as a null totals argument, is
        // swallowed, so fields written before the failure hold new values and the rest keep their
        // old text.
        try
        {
            rechargeField.setText("" + totals.recharges);
            creditsField.setText("" + totals.credits);
            // Cash total comes from totalCash and debt total from totalDebt, matching the profit
            // formula below.
            cashTotalField.setText("" + totals.totalCash);
            debtTotalField.setText("" + totals.totalDebt);
            balanceField.setText("" + totals.transferBalance);
            operationsField.setText("" + totals.operationCount);
            successField.setText("" + totals.successCount);
            smsChargeField.setText("" + totals.charge);
            // Profit is cash plus debt minus transferred balance and SMS charge. For example,
            // totalCash 500, totalDebt 200, transferBalance 450 and charge 30 give 700 - 480 =
            // 220, and the result goes negative when the subtracted pair is larger.
            profitField.setText("" + (totals.totalCash + totals.totalDebt - (totals.transferBalance + totals.charge)));
            // Date and clock are joined with one space, and a null from either getter shows as the
            // text null through string concatenation.
            startDateField.setText("" + totals.getFirstDate() + " " + totals.getFirstClock());
            endDateField.setText("" + totals.getLastDate() + " " + totals.getLastClock());
        }
        catch (Exception ex)
        {
        }
    }

    /** Sets the count of days as the title of this form, for "day totals" */
    public void setDayCount(int count)
    {
        // The title is replaced on each call, so a count of 3 gives "Total 3 Jr" whatever the
        // title was before.
        setTitle("Total " + count + " Jr");
    }

    /** Handles the return and cancel commands */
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

    /** Handles the return and cancel commands */
    public void commandAction(Command c, Item item)
    {
        // Exceptions from the midlet calls are swallowed here and not reported.
        try
        {
            if (c == returnCommand)
            {
                midlet.showHistory();
            }
            // This is a plain if rather than else-if, and at most one branch runs because the two
            // commands are distinct objects.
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
