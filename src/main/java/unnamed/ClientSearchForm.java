package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 *
 * Client search form
 *
 */
public final class ClientSearchForm extends FormScreen implements CommandListener, ItemCommandListener, ItemStateListener
{
    /** Reference to main midlet */
    private MainMidlet midlet;

    /** Labeled search field */
    private TextInputField searchField;

    /** Result slots for displaying found clients */
    private SearchResultSlots resultSlots;

    /** Flag to prevent recursive state updates */
    private boolean updating = false;

    /** Commands */
    private Command selectCommand;
    private Command searchCommand;
    private Command cancelCommand;

    /**
     * Constructor - creates search form with all controls
     * @param midlet Reference to main midlet
     */
    public ClientSearchForm(MainMidlet midlet)
    {
        // One form per search screen; the constructor builds the search field first, so it sits
        // above the seven result slots that SearchResultSlots appends after it.
        super("Recherche Clients");
        this.midlet = midlet;

        // Commands
        selectCommand = new Command("Selectionner", Command.OK, 1);
        // Search re-runs the same filter that itemStateChanged already runs on every edit, so it
        // works even where edits are not reported.
        searchCommand = new Command("Recherche", Command.ITEM, 2);
        cancelCommand = new Command("Annuler", Command.EXIT, 3);
        addCommand(selectCommand);
        addCommand(searchCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(this);

        // Search field
        searchField = new TextInputField(this, "", "", 16, 8, 2, true);
        append(searchField);

        // Result slots
        resultSlots = new SearchResultSlots(this, selectCommand);

        // Initial load of all clients
        resultSlots.setClients(ClientStore.loadClients());
    }

    /**
     * Process commands
     * @param c Command
     * @param d Displayable
     */
    public void commandAction(Command c, Displayable d)
    {
        // A null command is ignored.
        if (c != null)
        {
            if (c == cancelCommand)
            {
                midlet.reset();
            }
            else if (c == searchCommand)
            {
                String part = searchField.getText();
                Vector found = ClientFilter.filterClients(part);
                showResults(found);
            }
        }
    }

    /**
     * Process item state changes - trigger search
     * @param item Item whose state changed
     */
    public void itemStateChanged(Item item)
    {
        // Avoid recursive updates
        if (updating) return;
        // Set before filtering, so a state change raised while the slots are refilled returns
        // early instead of re-entering; it is cleared only after showResults returns.
        updating = true;

        if (searchField.isItem(item))
        {
            String part = searchField.getText();
            Vector found = ClientFilter.filterClients(part);
            showResults(found);
        }

        updating = false;
    }

    /**
     * Process item commands (selection of a search result)
     * @param c Command
     * @param item Item that triggered command
     */
    public void commandAction(Command c, Item item)
    {
        if (c == selectCommand && item != null)
        {
            // Only the result slots carry selectCommand with this listener, so the item is taken
            // to be a StringItem.
            StringItem si = (StringItem) item;
            // The slot text was set from getFormattedNumber() in showResults; it is turned back into
            // the client number for lookup.
            String key = si.getText();
            int num = Distributor.toInt(key);

            // Find client by number
            int idx = ClientStore.indexOfNumber(num);
            Client client = ClientStore.getClient(idx);

            midlet.getTransferForm().showClient(client);
            // lastClientNumber receives the client's number, the same setting the copy command in
            // OperationForm writes.
            ConfigStore.lastClientNumber = client.getNumber();

            // Find distributor that matches the client name
            String clientName = client.getFormattedNumber();
            int distIdx = DistributorRegistry.findIndexByPrefix(clientName);
            // -1 means no distributor matched the name prefix; the current distributor is then
            // left unchanged.
            if (distIdx != -1)
            {
                DistributorRegistry.setCurrentIndex(distIdx);
                midlet.getTransferForm().showTransfer(
                    DistributorRegistry.getCurrentDistributor());
            }

            midlet.reset();
        }
    }

    /**
     * Display search results in slots
     * @param found Vector of ClientRecords
     */
    private void showResults(Vector found)
    {
        SearchResultSlots slots = resultSlots;
        Vector list = found;
        try
        {
            // Fill slots with found clients
            int i = 0;
            Enumeration e = list.elements();
            // At most MAX_SLOTS (7) records are shown, but the title counts every match: 12
            // matches fill 7 slots and show "(12)".
            while (e.hasMoreElements() && i < SearchResultSlots.MAX_SLOTS)
            {
                Client rec = (Client) e.nextElement();
                String label = rec.getName();
                int num = rec.getNumber();
                // Records with number 0 take no slot, yet are still counted in the title.
                if (num != 0)
                {
                    String content = rec.getFormattedNumber();
                    slots.items[i].setText(content);
                    slots.items[i].setLabel(label);
                    slots.items[i].addCommand(slots.selectCommand);
                    slots.items[i].setDefaultCommand(slots.selectCommand);
                    // The owner is this form, so selecting a slot reaches commandAction(Command,
                    // Item).
                    slots.items[i].setItemCommandListener((ItemCommandListener) slots.owner);
                    i++;
                }
            }
            // Clear remaining slots
            while (i < SearchResultSlots.MAX_SLOTS)
            {
                slots.items[i].setText("");
                slots.items[i].setLabel("");
                try
                {
                    // Guarded so one failing slot does not stop the rest from being cleared.
                    slots.items[i].removeCommand(slots.selectCommand);
                }
                catch (Exception ex)
                {
                }
                slots.items[i].setDefaultCommand(null);
                slots.items[i].setItemCommandListener(null);
                i++;
            }
        }
        catch (Exception ex)
        {
        }

        // Update title with result count
        setTitle("Recherche Clients (" + found.size() + ")");
    }

    /**
     * Set search field text programmatically
     * @param text text to set in search field
     */
    public void setSearchText(String text)
    {
        searchField.setText(text);
    }
}
