/*
 * Lists the text files in ConfigStore.exportFolder and imports the chosen one as configuration,
 * clients or distributors. loadList sets the mode (2 config, 0 clients, 1 distributors) and the
 * name filter, and both the title and the later import read them, so loadList must run before the
 * form is shown. Choosing an entry starts an ImportTask thread that calls importSelected.
 * importSelected imports the file, shows the imported count and returns to the screen that matches
 * the mode.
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

public final class ImportListForm
extends ListScreen
implements CommandListener,
ItemCommandListener,
ItemStateListener {
    private MainMidlet midlet;
    private Command searchCommand;
    private Command cancelCommand;
    private Command selectCommand;
    private Command deleteCommand;
    private String title;
    /**
     * Name filter passed to FileStorage.listTextFiles. Only loadList sets it, so the search
     * command lists again with the filter given there.
     */
    private String searchText = "";
    /**
     * Stays -1 until loadList runs. With -1 no import branch matches, and importSelected falls
     * back to midlet.reset().
     */
    private int mode = -1;

    public ImportListForm(MainMidlet midlet) {
        super("", 3);
        this.midlet = midlet;
        this.selectCommand = new Command("Selectionner", 4, 1);
        this.addCommand(this.selectCommand);
        this.searchCommand = new Command("Recherche", 8, 2);
        this.addCommand(this.searchCommand);
        this.cancelCommand = new Command("Annuler", 7, 3);
        this.addCommand(this.cancelCommand);
        this.deleteCommand = new Command("Effacer", 7, 3);
        this.addCommand(this.deleteCommand);
        this.setCommandListener(this);
        // The select command also serves as the list's selection action, so picking an entry takes
        // the same import path as the menu item.
        this.setSelectCommand(this.selectCommand);
    }

    public final void loadList(int newMode, String filter) {
        this.mode = newMode;
        this.searchText = filter;
        this.updateTitle();
        super.deleteAll();
        // Example: loadList(2, "Cfg") from the settings screen gives the title "Charger CFG" and
        // lists the files matching "Cfg".
        this.fillList(FileStorage.listTextFiles(ConfigStore.exportFolder, this.searchText));
    }

    /**
     * Mode 2 gives "Charger CFG", 0 gives "Charger Clients" and 1 gives "Charger Dist"; any other
     * value leaves just "Charger ".
     */
    private void updateTitle() {
        this.title = "Charger ";
        if (this.mode == 2) {
            this.title = new StringBuffer().append(this.title).append("CFG").toString();
        } else if (this.mode == 0) {
            this.title = new StringBuffer().append(this.title).append("Clients").toString();
        } else if (this.mode == 1) {
            this.title = new StringBuffer().append(this.title).append("Dist").toString();
        }
        this.setTitle(this.title);
    }

    private void fillList(String[] names) {
        super.deleteAll();
        for (int i = 0; i < names.length; ++i) {
            super.append(names[i], null);
        }
        // Preselects the first name so importSelected finds an index. With no names the selection
        // stays -1.
        if (names.length > 0) {
            super.setSelectedIndex(0, true);
        }
        this.updateTitle();
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Passes menu commands to the item handler with a blank StringItem, so one method serves
        // both listener interfaces.
        this.commandAction(command, new StringItem("", ""));
    }

    @Override
    public void itemStateChanged(Item item) {
        // Item changes arrive with a null command and are dropped by the first check in the
        // handler.
        this.commandAction(null, item);
    }

    @Override
    public void commandAction(Command command, Item item) {
        if (command == null) {
            return;
        }
        if (command == this.cancelCommand) {
            this.midlet.reset();
        } else if (command == this.searchCommand) {
            this.fillList(FileStorage.listTextFiles(ConfigStore.exportFolder, this.searchText));
        } else if (command == this.selectCommand) {
            // The import runs on a new thread through ImportTask rather than inside this callback.
            Thread thread = new Thread(new ImportTask(this));
            thread.start();
        } else if (command == this.deleteCommand) {
            try {
                String name = this.getString(this.getSelectedIndex());
                // exportFolder is joined to the name with no separator added, so it must already
                // end with one. Any exception, such as one from an empty list, is swallowed and
                // the list is not refreshed.
                FileStorage.deleteFile(new StringBuffer().append(ConfigStore.exportFolder).append(name).toString());
                this.fillList(FileStorage.listTextFiles(ConfigStore.exportFolder, this.searchText));
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }

    static void importSelected(ImportListForm importList) {
        ImportListForm formRef = importList;
        // An empty list has nothing selected (-1), so nothing is imported.
        int index = formRef.listSelectedIndex();
        String fileName = index < 0 ? null : importList.listString(index);
        if (fileName != null) {
            // Each mode passes the full path to its own importer and reports the count it returns.
            // For example, 12 from importClients shows "12 Clients sont importés a votre liste des
            // Clients".
            if (formRef.mode == 2) {
                int count = ConfigStore.importConfigFile(new StringBuffer().append(ConfigStore.exportFolder).append(fileName).toString());
                Alerts.showMessage("Info", new StringBuffer().append(count).append(" param\u00e8tres sont import\u00e9s").toString());
            } else if (formRef.mode == 0) {
                int count = ClientStore.importClients(new StringBuffer().append(ConfigStore.exportFolder).append(fileName).toString());
                Alerts.showMessage("Info", new StringBuffer().append(count).append(" Clients sont import\u00e9s a votre liste des Clients").toString());
            } else if (formRef.mode == 1) {
                int count = DistributorRegistry.importDistributors(new StringBuffer().append(ConfigStore.exportFolder).append(fileName).toString());
                Alerts.showMessage("Info", new StringBuffer().append(count).append(" Distributeurs sont import\u00e9s a votre liste des Distributeurs").toString());
            }
        }
        ImportListForm formRef2 = formRef;
        // Navigation runs even when no file was selected: mode 2 returns to settings, 0 to
        // clients, 1 to distributors, and any other value calls reset.
        if (formRef.mode == 2) {
            formRef2.midlet.showSettings();
        } else if (formRef2.mode == 0) {
            formRef2.midlet.showClients();
        } else if (formRef2.mode == 1) {
            formRef2.midlet.showDistributors();
        } else {
            formRef2.midlet.reset();
        }
    }

    /**
     * Private wrappers over the inherited list calls, used by the static importSelected.
     */
    private int listSelectedIndex() {
        return super.getSelectedIndex();
    }

    private String listString(int index) {
        return super.getString(index);
    }
}
