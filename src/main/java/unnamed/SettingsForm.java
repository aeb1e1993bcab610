/*
 * Edits the device number, PIN, transfer and network settings held in ConfigStore. loadSettings
 * copies ConfigStore into the fields and calls refreshItems, which picks the visible items and
 * menu commands; OK writes them back through saveSettings. Choice changes arrive through
 * itemStateChanged: the mode choice goes through a SimpleModeTask thread to confirmSimpleMode, and
 * the other two rebuild the layout. MAJ IP saves, then either reports the current address or
 * starts an IpUpdateThread, whose result comes back through showUpdateStatus.
 */
package unnamed;

import abbn.j2me.trsms.MainMidlet;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Settings screen. Which items it shows depends on userMode, the transfer choice and the IP
 * mode, so every change to these goes through refreshItems.
 */
public final class SettingsForm
extends FormScreen
implements CommandListener,
ItemCommandListener,
ItemStateListener {
    private MainMidlet midlet;
    private TextInputField monNumero;
    private TextInputField pinCode;
    private TextInputField distKey;
    private CheckBoxField ipUpdateCheck;
    /**
     * Index 0 is Mode Simple, 1 Normal and 2 Expert. It reaches ConfigStore.userMode only through
     * confirmSimpleMode or a save.
     */
    private SingleChoiceField modeChoice;
    private CheckBoxField wapConnect;
    /**
     * Index 0 is Net transfer and 1 is SMS; refreshItems offers the network items only for 0.
     */
    private SingleChoiceField transferChoice;
    /**
     * Index 0 is IP FIX, 1 IP Dynamique and 2 SERVEUR 3G. The same order names
     * ConfigStore.connectionMode in the MAJ IP messages.
     */
    private SingleChoiceField ipChoice;
    private TextInputField netIp;
    private TextInputField netServer;
    private TextInputField netDistId;
    private TextInputField netPassword;
    private TextInputField netDate;
    private Command okCommand;
    private Command cancelCommand;
    private Command updateIpCommand;
    private Command exportCommand;
    private Command importCommand;

    public SettingsForm(MainMidlet midlet) {
        super("Param\u00e8tres");
        this.midlet = midlet;
        this.monNumero = new TextInputField(this, "Mon Num\u00e9ro : ", "Mon Num\u00e9ro", "0", 10, 5, true);
        this.pinCode = new TextInputField(this, "Code : ", "Code PIN", "0000", 8, 4, true);
        this.distKey = new TextInputField(this, "Cl\u00e9 Dist: ", "Cl\u00e9 Distribureur", "", 128, 2, true);
        this.modeChoice = new SingleChoiceField(this, new String[]{"Mode Simple", "Mode Normal", "Mode Expert"}, this);
        this.modeChoice.selectIndex(0);
        this.transferChoice = new SingleChoiceField(this, new String[]{"Transfert Net", "Transfert SMS"}, this);
        this.transferChoice.selectIndex(0);
        this.ipChoice = new SingleChoiceField(this, new String[]{"IP FIX", "IP Dynamique", "SERVEUR 3G"}, this);
        this.ipChoice.selectIndex(0);
        this.netIp = new TextInputField(this, "Net IP : ", "myhost.example", "192.168.1.2", 24, 2, true);
        this.netServer = new TextInputField(this, "Net Srv : ", "Net Server", "server.example", 24, 2, true);
        this.netDistId = new TextInputField(this, "Net Dis ID : ", "Net Distribureur", "Distrib", 12, 0, true);
        this.netPassword = new TextInputField(this, "Net Pas : ", "Net Password", "", 8, 4, true);
        this.wapConnect = new CheckBoxField(this, "Connexion WAP");
        this.ipUpdateCheck = new CheckBoxField(this, "MAJ IP Aut");
        this.netDate = new TextInputField(this, "Net Date : ", "Date Dern. MAJ.", 20, 2, false);
        this.okCommand = new Command("OK", 4, 1);
        this.addCommand(this.okCommand);
        this.cancelCommand = new Command("Annuler", 7, 2);
        this.addCommand(this.cancelCommand);
        this.updateIpCommand = new Command("MAJ IP", 8, 3);
        this.addCommand(this.updateIpCommand);
        this.exportCommand = new Command("Exporter", 8, 4);
        this.addCommand(this.exportCommand);
        this.importCommand = new Command("Importer", 8, 5);
        this.addCommand(this.importCommand);
        // No append calls are made here. The set of items on the form is built by refreshItems
        // when loadSettings runs.
        this.setCommandListener(this);
        this.setItemStateListener(this);
    }

    public final void loadSettings() {
        // An exception anywhere in this outer block skips refreshItems and keeps the previous
        // layout.
        try {
            this.monNumero.setText(ConfigStore.getFormattedOwnNumber());
            this.pinCode.setText(ConfigStore.pinCode);
            this.distKey.setText(ConfigStore.distributorKey);
            this.wapConnect.setChecked(ConfigStore.wapConnection);
            this.ipUpdateCheck.setChecked(ConfigStore.autoIpUpdate);
            // The choices are set before refreshItems below, because it reads their indexes.
            this.transferChoice.selectIndex(ConfigStore.getTransferChoice());
            this.modeChoice.selectIndex(ConfigStore.userMode);
            this.ipChoice.selectIndex(ConfigStore.getConnectionMode());
            this.netIp.setText(ConfigStore.serverHost);
            this.netDistId.setText(DistributorRegistry.getCurrentDistributor().getSerialNumber());
            this.netServer.setText(ConfigStore.networkServer);
            this.netPassword.setText(ConfigStore.networkPassword);
            // This has its own try so that a timestamp that fails to format leaves only netDate
            // unchanged; the title and layout refresh still run.
            try {
                this.netDate.setText(DateStrings.formatDisplay(ConfigStore.getTimestamp()));
            }
            catch (Exception e) {
                // empty catch block
            }
            this.setTitle("Param\u00e8tres");
            this.refreshItems();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Normal (1) and Expert (2) are applied without asking. Simple (0) asks first, and on No the
     * choice goes back to the current userMode. The new value lands in ConfigStore.userMode at
     * once, before OK, and the loadSettings call made by Cancel reads it back.
     */
    public final void confirmSimpleMode() {
        try {
            byte value = (byte)this.modeChoice.currentIndex();
            if (!(value > 0 || Alerts.askYesNo("Attention", "Vous voulez activer le Mode simple ?\nPour le d\u00e9sactiver : faire une op\u00e9ration de transfert\nNum\u00e9ro=0 \nCr\u00e9dit=Votre Code", 60))) {
                this.modeChoice.selectIndex(ConfigStore.userMode);
                return;
            }
            ConfigStore.userMode = value;
            this.refreshItems();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Rebuilds the form from nothing: the number and PIN, then the mode and transfer choices, the
     * rest by condition. The layout follows ConfigStore.userMode, not modeChoice, so a new mode
     * shows only after confirmSimpleMode stores it.
     */
    private void refreshItems() {
        try {
            this.deleteAll();
            this.append(this.monNumero);
            this.append(this.pinCode);
            boolean netTransfer = this.transferChoice.currentIndex() == 0;
            int ipMode = this.ipChoice.currentIndex();
            boolean autoIpUpdate = this.ipUpdateCheck.isChecked();
            // The flags use non-short-circuit & and |. Comparisons bind tighter, so this reads
            // netTransfer & (userMode > 1).
            this.distKey.attach(netTransfer & ConfigStore.userMode > 1);
            this.append(this.modeChoice);
            this.append(this.transferChoice);
            this.ipChoice.attach(netTransfer & ConfigStore.userMode > 0);
            // Example: Normal mode (1), Net, IP FIX, auto update off. ipChoice and netIp get true.
            // netServer, netDistId and netPassword need a non-fixed mode or auto update, and the
            // rest need userMode > 1, so all of them get false.
            this.netIp.attach(ipMode != 2 & netTransfer & ConfigStore.userMode > 0);
            // With IP Dynamique or SERVEUR 3G, or with auto update checked, netDistId appears from
            // userMode 1, and the server and password from userMode 2.
            this.netServer.attach((ipMode != 0 | autoIpUpdate) & netTransfer & ConfigStore.userMode > 1);
            this.netDistId.attach((ipMode != 0 | autoIpUpdate) & netTransfer & ConfigStore.userMode > 0);
            this.netPassword.attach((ipMode != 0 | autoIpUpdate) & netTransfer & ConfigStore.userMode > 1);
            // SERVEUR 3G (index 2) drops both netIp and the WAP option.
            this.wapConnect.attach(ipMode != 2 & netTransfer & ConfigStore.userMode > 1);
            this.ipUpdateCheck.attach(netTransfer & ConfigStore.userMode > 1);
            this.netDate.attach(ipMode != 0 & netTransfer & ConfigStore.userMode > 1);
            // Each optional command is removed and re-added in its own try, so one failure does
            // not stop the others. MAJ IP follows Net transfer; export and import need userMode >
            // 1.
            try {
                this.removeCommand(this.updateIpCommand);
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                this.removeCommand(this.exportCommand);
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                this.removeCommand(this.importCommand);
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                if (netTransfer) {
                    this.addCommand(this.updateIpCommand);
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            try {
                if (ConfigStore.userMode > 1) {
                    this.addCommand(this.exportCommand);
                    this.addCommand(this.importCommand);
                }
            }
            catch (Exception e) {
                // empty catch block
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Reads every field, hidden ones included, and writes them to ConfigStore. lockCode is cleared
     * and lockEnabled is reset on every save. An exception part-way through leaves the earlier
     * assignments in memory but unsaved.
     */
    private void saveSettings() {
        try {
            ConfigStore.distributorKey = this.distKey.getText();
            boolean netTransfer = this.transferChoice.currentIndex() == 0;
            byte ipMode = (byte)this.ipChoice.currentIndex();
            String string = this.netServer.getText();
            String string2 = this.netDistId.getText();
            String string3 = this.netPassword.getText();
            // The mode choice index is passed here as well, so a save stores whatever mode the
            // choice currently shows.
            ConfigStore.applyProfile(this.monNumero.getIntValue(), this.pinCode.getText(), string, string2, string3, netTransfer, (byte)this.modeChoice.currentIndex(), this.wapConnect.isChecked());
            ConfigStore.autoIpUpdate = this.ipUpdateCheck.isChecked();
            ConfigStore.lockCode = "";
            ConfigStore.lockEnabled = false;
            String string4 = this.netIp.getText();
            // IP FIX stamps the current time; the other modes pass the stored timestamp back
            // unchanged.
            if (ipMode == 0) {
                ConfigStore.setConnection(ipMode, string4, System.currentTimeMillis());
            } else {
                ConfigStore.setConnection(ipMode, string4, ConfigStore.getTimestamp());
            }
            ConfigStore.dirty = true;
            ConfigStore.saveDeviceRecord();
            ConfigStore.saveOptionsRecord();
            ConfigStore.saveStateRecord();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        this.commandAction(command, new StringItem("", ""));
    }

    @Override
    public void itemStateChanged(Item item) {
        this.commandAction(null, item);
    }

    @Override
    public void commandAction(Command command, Item item) {
        try {
            // Only ChoiceGroup items end here, with return. The blank StringItem from the
            // Displayable handler is not a ChoiceGroup, so commands fall through.
            if (item instanceof ChoiceGroup) {
                if (this.modeChoice.matches(item)) {
                    // A mode change goes to confirmSimpleMode on its own thread through
                    // SimpleModeTask, not inside this callback.
                    Thread thread = new Thread(new SimpleModeTask(this));
                    thread.start();
                } else if (this.transferChoice.matches(item)) {
                    this.refreshItems();
                } else if (this.ipChoice.matches(item)) {
                    this.refreshItems();
                }
                return;
            }
            if (command == null) {
                return;
            }
            if (command == this.okCommand) {
                // Save, then reload so the fields show what ConfigStore now holds, then leave the
                // screen.
                this.saveSettings();
                this.loadSettings();
                this.midlet.reset();
            } else if (command == this.updateIpCommand) {
                // Saves first so the checks below work on the form's current entries.
                this.saveSettings();
                SettingsForm formRef = this;
                try {
                    if (ServerClient.checkConfig()) {
                        // A timestamp less than 30000 ms (30 s) old counts as current, and only a
                        // message is shown. With IP FIX the save above just stored the current
                        // time, so if getTimestamp returns that time, no query starts.
                        if (System.currentTimeMillis() - ConfigStore.getTimestamp() < 30000L) {
                            String msg = new StringBuffer("Adresse IP de Distributeur(s) est Ajour, IP : ").append(ConfigStore.serverHost).toString();
                            msg = new StringBuffer().append(msg).append(", Mode : ").toString();
                            // The mode names follow the ipChoice labels. A mode outside 0 to 2
                            // leaves the message ending in "Mode : ".
                            switch (ConfigStore.connectionMode) {
                                case 0: {
                                    msg = new StringBuffer().append(msg).append("IP FIX").toString();
                                    break;
                                }
                                case 1: {
                                    msg = new StringBuffer().append(msg).append("IP Dynamique").toString();
                                    break;
                                }
                                case 2: {
                                    msg = new StringBuffer().append(msg).append("SERVEUR 3G").toString();
                                    break;
                                }
                            }
                            Alerts.askOk("MAJ IP", new StringBuffer().append(msg).append(", Veuillez patienter").toString(), 1);
                        } else {
                            // These ServerClient flags are set before the query: no wait message,
                            // errors shown.
                            ServerClient.showWaitMessage = false;
                            ServerClient.showErrors = true;
                            Thread thread = new IpUpdateThread(formRef);
                            // The alert goes up before the thread starts. If the query succeeds,
                            // showUpdateStatus replaces it with the result.
                            Alerts.showAlert("MAJ IP", "Interrogation du Serveur en cours, Veuillez patienter", 1);
                            thread.start();
                        }
                    }
                }
                catch (Exception e) {
                    // empty catch block
                }
            } else if (command == this.cancelCommand) {
                // Cancel reloads from ConfigStore, so unsaved edits are dropped; any mode already
                // stored by confirmSimpleMode stays.
                this.loadSettings();
                this.midlet.reset();
            } else if (command == this.exportCommand) {
                String fileName = ConfigStore.exportConfigFile();
                // An empty file name from exportConfigFile means the export failed.
                if (fileName.length() <= 0) {
                    Alerts.askOk("Info", "\u00c9chec d\u2019enregistrement des param\u00e8tres !", 3);
                } else {
                    Alerts.askOk("Info", new StringBuffer().append("Les param\u00e8tres sont enregistr\u00e9s sous : ").append(fileName).toString(), 1);
                }
            } else if (command == this.importCommand) {
                // Mode 2 lists the config files matching "Cfg". After the import, ImportListForm
                // returns to this settings screen.
                this.midlet.getImportList().loadList(2, "Cfg");
                this.midlet.showImportList();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Called by IpUpdateThread after a successful query. It copies the host, timestamp and
     * connection mode that ConfigStore now holds into the form and reports them. Setting ipChoice
     * from code does not fire itemStateChanged, so the layout is not rebuilt here. Any exception
     * dismisses the pending alert.
     */
    static void showUpdateStatus(SettingsForm formRef) {
        try {
            formRef.netIp.setText(ConfigStore.serverHost);
            formRef.netDate.setText(DateStrings.formatDisplay(ConfigStore.getTimestamp()));
            formRef.ipChoice.selectIndex(ConfigStore.getConnectionMode());
            String msg = new StringBuffer("Adresse IP de Distributeur(s) est Ajour IP : ").append(ConfigStore.serverHost).toString();
            msg = new StringBuffer().append(msg).append(", Mode : ").toString();
            switch (ConfigStore.connectionMode) {
                case 0: {
                    msg = new StringBuffer().append(msg).append("IP FIX").toString();
                    break;
                }
                case 1: {
                    msg = new StringBuffer().append(msg).append("IP Dynamique").toString();
                    break;
                }
                case 2: {
                    msg = new StringBuffer().append(msg).append("SERVEUR 3G").toString();
                    break;
                }
            }
            Alerts.askOk("MAJ IP", msg, 2);
        }
        catch (Exception e) {
            Alerts.dismiss();
        }
    }
}
