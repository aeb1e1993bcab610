package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Result slots for displaying search results
 */
public final class SearchResultSlots
{
    /** Fixed number of visible slots */
    static final int MAX_SLOTS = 7;

    /** Array of StringItems for displaying client entries */
    StringItem[] items = new StringItem[MAX_SLOTS];

    /** Owner form for adding items */
    Form owner;

    /** Command for selecting a client */
    Command selectCommand;

    /**
     * Constructor - creates slots and adds to form
     * @param owner The form to add slots to
     * @param selectCommand Command for selecting a client
     */
    public SearchResultSlots(Form owner, Command selectCommand)
    {
        // Fixed set of seven StringItems appended to the owner once and reused by every search.
        // The owner must implement ItemCommandListener, since it is cast to one for each slot.
        this.owner = owner;
        this.selectCommand = selectCommand;
        try
        {
            for (int i = 0; i < items.length; i++)
            {
                items[i] = new StringItem("", "");
                items[i].setFont(Font.getDefaultFont());
                items[i].getFont().getHeight();
                items[i].addCommand(selectCommand);
                items[i].setDefaultCommand(selectCommand);
                // Failures while building slots are swallowed by the surrounding try.
                items[i].setItemCommandListener((ItemCommandListener) owner);
                owner.append(items[i]);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Fills slots with clients from array
     * @param found array of ClientRecords to display
     */
    public void setClients(Client[] found)
    {
        // used counts filled slots, while i walks all of found; found must not be null.
        int used = 0;
        for (int i = 0;
                i < found.length && used < MAX_SLOTS; i++)
        {
            Client rec = found[i];
            String lbl = rec.getName();
            int num = rec.getNumber();
            // Entries with number 0 are skipped and take no slot.
            if (num != 0)
            {
                String content = rec.getFormattedNumber();
                items[used].setText(content);
                items[used].setLabel(lbl);
                items[used].addCommand(selectCommand);
                items[used].setDefaultCommand(selectCommand);
                items[used].setItemCommandListener((ItemCommandListener) owner);
                used++;
            }
        }

        // Clear remaining slots
        while (used < MAX_SLOTS)
        {
            items[used].setText("");
            items[used].setLabel("");
            try
            {
                // Guarded so clearing goes on even if removal fails.
                items[used].removeCommand(selectCommand);
            }
            catch (Exception ex)
            {
            }
            items[used].setDefaultCommand(null);
            items[used].setItemCommandListener(null);
            used++;
        }
    }
}
