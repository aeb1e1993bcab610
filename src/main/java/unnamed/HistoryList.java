package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 *
 * Monitor history list
 *
 */
public final class HistoryList extends ListScreen implements CommandListener
{
    /** Reference to main midlet */
    private MainMidlet midlet;
    /** Command to clear selected history entry */
    private Command clearCommand;
    /** Cancel command */
    private Command cancelCommand;
    /** Display day's total command */
    private Command totalCommand;
    /** Show stats command */
    private Command showCommand;
    /** Stats corresponding to the history list */
    private UsageSummary[] records;

    /**
     * Creates the history list.
     * @param midlet Reference to main midlet
     */
    public HistoryList(MainMidlet midlet)
    {
        // One row per UsageSummary, in the same order as records, so a selected row index is also
        // the index into records.
        super("Historiques",
            List.IMPLICIT);
        this.midlet = midlet;
        cancelCommand = new Command("Annuler", Command.EXIT, 1);
        addCommand(cancelCommand);
        clearCommand = new Command("Effacer", Command.ITEM, 2);
        addCommand(clearCommand);
        totalCommand = new Command("Total", Command.ITEM, 3);
        addCommand(totalCommand);
        showCommand = new Command("Afficher", Command.OK, 4);
        addCommand(showCommand);
        setCommandListener(this);
        setSelectCommand(showCommand);
        // Records are read once here; redisplay reuses them without reading the store again.
        loadRecords();
    }

    /** Retrieves the monitor statistics for the list. */
    private void loadRecords()
    {
        try
        {
            deleteAll();
            // The order given by sortedStats fixes the row numbers.
            records = RecordManager.sortedStats();
            for (int i = 0; i < records.length; ++i)
            {
                // Rows look like "1. date ( 12 )    Nb.Opr : 10/12/3 , T.S : 450", which is
                // successCount/operationCount/balanceCheckCount, then transferBalance.
                String s1 = "" + (1 + i)
                    + ". " + records[i].getFirstDate()
                    + " ( " + records[i].operationCount + " )";
                String s2 = "    Nb.Opr : " + records[i].successCount
                    + "/" + records[i].operationCount + "/"
                    + records[i].balanceCheckCount
                    + " , T.S : " + records[i].transferBalance;
                append(s1 + s2, null);
            }
            if (records.length > 0)
            {
                setTitle("Historiques (" + records.length + " Jr)");
            }
            else
            {
                setTitle("Historiques");
            }
        }
        catch (Exception ex)
        {
        }
    }

    /** Rebuilds the list from the loaded records, loading them if there are none yet */
    public void redisplay()
    {
        try
        {
            // records is null only until a load succeeds; in that case a full load runs instead.
            if (records != null)
            {
                deleteAll();
                for (int i = 0; i < records.length; ++i)
                {
                    String s1 = "" + (1 + i)
                        + ". " + records[i].getFirstDate()
                        + " ( " + records[i].operationCount + " )";
                    String s2 = "    Nb.Opr : " + records[i].successCount
                        + "/" + records[i].operationCount + "/"
                        + records[i].balanceCheckCount
                        + " , T.S : " + records[i].transferBalance;
                    append(s1 + s2, null);
                }
                if (records.length > 0)
                {
                    setTitle("Historiques (" + records.length + " Jr)");
                }
                else
                {
                    setTitle("Historiques");
                }
            }
            else
            {
                loadRecords();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Handles all events for the form.
     * @param c Command
     * @param d Displayable
     */
    public void commandAction(Command c, Displayable d)
    {
        StringItem si = new StringItem("", "");
        Command command = c;
        HistoryList list = this;
        int selected = -1;
        if (command == null)
        {
            return;
        }
        try
        {
            if (command == list.clearCommand)
            {
                // Clears the selected history entry
                Thread thread = new Thread(new ClearHistoryTask(list));
                thread.start();
            }
            else if (command == list.showCommand)
            {
                if (list.size() > 0)
                {
                    if ((selected = list.getSelectedIndex()) >= 0)
                    {
                        // Show details for the selected day
                        UsageSummary stats = list.records[selected];
                        // Selects the day by its date before the totals screen is shown.
                        RecordManager.selectStats(stats.getFirstDate());
                        list.midlet.showOperations();
                    }
                }
                else
                {
                    list.midlet.reset();
                }
            }
            else if (command == list.totalCommand)
            {
                if (list.size() > 0)
                {
                    if ((selected = list.getSelectedIndex()) >= 0)
                    {
                        // Displays totals for the displayed records
                        list.midlet.showDayTotals(EntryStore.totals);
                        list.midlet.setDayCount(list.size());
                    }
                }
                else
                {
                    list.midlet.reset();
                }
            }
            else
            {
                if (command == list.cancelCommand)
                {
                    list.midlet.reset();
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Clears the selected history entry after prompting the user.
     * @param list the history list
     */
    static void clearRecord(HistoryList list)
    {
        // The selection is read on the worker thread, at the moment the task runs.
        int idx = -1;
        if (list.size() > 0)
        {
            if ((idx = list.getSelectedIndex()) >= 0)
            {
                UsageSummary stats = list.records[idx];
                try
                {
                    String date = stats.getFirstDate();
                    if (Alerts.askYesNo("Confirmation",
                            "Voulez vous supprimer l'historique du :\n"
                            + date + " ?",
                            60))
                    {
                        // When exportBeforeDelete is set, the entries for this day are exported by
                        // OperationRepository before the day is deleted.
                        if (ConfigStore.exportBeforeDelete)
                        {
                            OperationRepository.exportOperations(RecordManager.getEntries(stats.getFirstCode()));
                        }
                        RecordManager.deleteStats(date);
                        Alerts.askOk("Info",
                            "l'historique du : " + date + " supprim\u00e9", 1);
                        // Reloaded so that the rows and records line up again after the deletion.
                        list.loadRecords();
                    }
                }
                catch (Exception ex)
                {
                }
            }
        }
    }
}
