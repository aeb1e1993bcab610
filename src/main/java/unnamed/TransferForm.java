/*
 * Drives the main transfer screen: the client number and amount, the commission, client and
 * distributor pickers, a NET toggle, a balance field and totals fields. The constructor creates
 * the items and all commands. refreshLayout deletes and re-adds the items according to ConfigStore
 * flags, and rebuilds the menu from netTransfer and userMode. itemStateChanged keeps the pickers,
 * the number field and the current client and distributor in step, and a busy flag makes a nested
 * call return at once. commandAction stores the fields into ConfigStore, then dispatches, running
 * transfers and client saves on new threads.
 */
package unnamed;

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
 * Main transfer screen: client number, amount, commission choice, client and distributor pickers,
 * and optional totals. The menu grows with ConfigStore.userMode.
 */
public final class TransferForm extends FormScreen implements CommandListener, ItemCommandListener, ItemStateListener {

  private MainMidlet app;
  private TextInputField numberField = null;
  private String lastNumber = "";
  private TextInputField amountField = null;
  private ChoiceField commissionChoice = null;
  private ChoiceTextField clientChoice = null;
  private ChoiceField distributorChoice = null;
  private TextInputField balanceField = null;
  private CheckBoxField transferToggle;
  private TextInputField creditsField = null;
  private TextInputField transferBalanceField = null;
  private TextInputField totalCashField = null;
  private TextInputField totalDebtField = null;
  private TextInputField operationCountField = null;
  private TextInputField chargeField = null;

  private boolean busy = false;
  private boolean updatingNumber = false;

  private Command transferCommand;
  private Command balanceCommand;
  private Command historyCommand;
  private Command displayCommand;
  private Command settingsCommand;
  private Command tariffCommand;
  private Command quitCommand;
  private Command showClientsCommand;
  private Command saveClientCommand;
  private Command clientsCommand;
  private Command distributorsCommand;

  public TransferForm(MainMidlet app) {
    super("TransNET");
    this.app = app;

    // The screen size goes into ConfigStore here and again in refreshLayout, sizeChanged and
    // updateScreenSize.
    ConfigStore.screenWidth = getWidth();
    ConfigStore.screenHeight = getHeight();
    // When lockEnabled is set, the app starts locked: locked true blocks transfers in
    // commandAction until the PIN code toggles it.
    ConfigStore.locked = ConfigStore.lockEnabled;

    // All eleven commands are added here in priority order 0 to 10; refreshLayout later removes
    // the balance command and five menu commands and re-adds only those that netTransfer and
    // userMode allow.
    transferCommand = new Command("Transférer", Command.ITEM, 0);
    addCommand(transferCommand);
    balanceCommand = new Command("Vér. Solde", Command.ITEM, 1);
    addCommand(balanceCommand);
    historyCommand = new Command("Historique", Command.ITEM, 2);
    addCommand(historyCommand);
    settingsCommand = new Command("Paramètres", Command.ITEM, 3);
    addCommand(settingsCommand);
    clientsCommand = new Command("Cher. Client", Command.ITEM, 4);
    addCommand(clientsCommand);
    saveClientCommand = new Command("Save Client", Command.ITEM, 5);
    addCommand(saveClientCommand);
    showClientsCommand = new Command("Aff Clients", Command.ITEM, 6);
    addCommand(showClientsCommand);
    distributorsCommand = new Command("Distributeurs", Command.ITEM, 7);
    addCommand(distributorsCommand);
    tariffCommand = new Command("Tarification", Command.ITEM, 8);
    addCommand(tariffCommand);
    displayCommand = new Command("Affichage", Command.ITEM, 9);
    addCommand(displayCommand);
    quitCommand = new Command("Quiter", Command.EXIT, 10);
    addCommand(quitCommand);

    setCommandListener(this);
    setItemStateListener(this);

    // The number field also reports its item commands to this form.
    numberField = new TextInputField(this, "", "Numéro de Client", 10, 9, 5, true);
    amountField = new TextInputField(this, "", "Crédit à Transferer", 10, 9, 0, true);
    numberField.setItemCommandListener(this);
     // The commission labels and the first selection come from the current distributor, so the
     // registry must already have one when the form is built.
     Distributor d= DistributorRegistry.getCurrentDistributor();
    commissionChoice = new ChoiceField(this, "Com. Tran : ", d.getCommandLabels(), d.getEffectiveCommand(), this);
    // The client and distributor pickers start at the indexes stored in ConfigStore.
    clientChoice =  new ChoiceTextField(this, "Client ", ClientStore.getClientLabels(), ConfigStore.currentClientIndex, this);
    distributorChoice = new ChoiceField(this, "Distr. N° ", DistributorRegistry.getNumbers(), ConfigStore.currentDistributorIndex, this);;
    // The balance and the totals fields below get their values in showTransfer.
    balanceField = new TextInputField(this, "Solde dist ", "disponible", 10, 0, false);
    transferToggle = new CheckBoxField(this, "Transfer NET", this);
    creditsField = new TextInputField(this, "Crédits Tr ", "Crédits Transférer", 10, 0, false);
    transferBalanceField = new TextInputField(this, "Solde Tran ", "Soldes Transférer", 10, 0, false);
    totalCashField = new TextInputField(this,"Tot. Caiss ", "Total Caisse", 10, 0, false);
    totalDebtField = new TextInputField(this,"Tot. Dette ", "Total Dette", 10, 0, false);
    operationCountField = new TextInputField(this, "Nbr Opérat ", "Nombre Opérations", 10, 0, false);
    chargeField = new TextInputField(this,  "Charge Opr ", "Charge Opr", 10, 1, false);
  }

  /**
   * Rebuilds the whole form. Each optional field gets the setting from DisplaySettingsForm that
   * controls it, e.g. showCredits for credits and showNetChoice for the NET toggle.
   */
  public final void refreshLayout() {
    // One outer try covers the rebuild, so an exception leaves the form partly rebuilt with no
    // message.
    try {
      ConfigStore.screenWidth = getWidth();
      ConfigStore.screenHeight = getHeight();

      // After deleteAll, the number and amount fields and the balance are always re-added; the
      // other items go through attach with the ConfigStore flag set in DisplaySettingsForm.
      deleteAll();

      append(numberField);
      append(amountField);
      commissionChoice.attach(ConfigStore.showCommands);
      clientChoice.attach(ConfigStore.showClientList);
      distributorChoice.attach(ConfigStore.showDistributorNumber);
      append(balanceField);
      transferToggle.attach(ConfigStore.showNetChoice);
      creditsField.attach(ConfigStore.showCredits);
      transferBalanceField.attach(ConfigStore.showTransferBalance);
      totalCashField.attach(ConfigStore.showTotalCash);
      totalDebtField.attach(ConfigStore.showTotalDebt);
      operationCountField.attach(ConfigStore.showOperationCount);
      chargeField.attach(ConfigStore.showCharge);

      // Each removal has its own try, so one failure does not stop the others, and the menu is
      // then rebuilt only from the current flags.
      try {
        removeCommand(displayCommand);
      } catch (Exception e) {}
      try {
        removeCommand(settingsCommand);
      } catch (Exception e) {}
      try {
        removeCommand(tariffCommand);
      } catch (Exception e) {}
      try {
        removeCommand(showClientsCommand);
      } catch (Exception e) {}
      try {
        removeCommand(distributorsCommand);
      } catch (Exception e) {}
      try {
        removeCommand(balanceCommand);
      } catch (Exception e) {}

      // The balance check is offered only while NET transfer is on; commandAction adds or removes
      // it again when the toggle changes.
      if (ConfigStore.netTransfer) {
        addCommand(balanceCommand);
      }

      // The user mode decides which menu commands are offered
      try {
        // Mode 0 adds none of these five commands, mode 1 adds settings, tariff, clients list and
        // distributors, and mode 2 also adds display settings.
        if (ConfigStore.userMode > 1)addCommand(displayCommand); 
        if (ConfigStore.userMode > 0) {
          addCommand(settingsCommand);                
          addCommand(tariffCommand);
          addCommand(showClientsCommand);
          addCommand(distributorsCommand);
        }
      } catch (Exception e) {}

      updateScreenSize();
      System.gc();
    } catch (Exception err) {}
  }

  /**
   * The last client number is formatted through formatSixDigits before it is shown, and the
   * commission follows the current distributor's effective command.
   */
  public final void showSavedValues() {
    numberField.setText(Distributor.formatSixDigits(ConfigStore.lastClientNumber));
    amountField.setText(ConfigStore.lastAmount+"");
     
    Distributor d = DistributorRegistry.getCurrentDistributor();
    commissionChoice.selectIndex(d.getEffectiveCommand());
  }

  public final void setNumber(String number) {
    numberField.setText(number);
  }

  /**
   * The number is reset to the current distributor's operator prefix and the amount to 0, both in
   * ConfigStore and on screen.
   */
  public final void loadCurrentClient() {
    ConfigStore.lastClientNumber = Distributor.toInt(DistributorRegistry.getCurrentDistributor().getOperatorPrefix());
    ConfigStore.lastAmount = 0;
    numberField.setText(DistributorRegistry.getCurrentDistributor().getOperatorPrefix());
    amountField.setText(ConfigStore.lastAmount+"");
    commissionChoice.selectIndex(DistributorRegistry.getCurrentDistributor().getEffectiveCommand());
  }

  /**
   * This is the reverse of showSavedValues. commandAction calls it before handling any non-null
   * command, so ConfigStore holds the latest number, amount, commission and NET flag.
   */
  public final void saveFieldsToState() {
    ConfigStore.lastClientNumber = numberField.getIntValue();
    ConfigStore.lastAmount = amountField.getIntValue();
    DistributorRegistry.getCurrentDistributor().selectCommand(commissionChoice.selectedIndexOrZero());
    ConfigStore.netTransfer = transferToggle.isChecked();
  }

  /**
   * Unlike showClientDetails, this also replaces the number field, so it suits a client picked
   * from a search result.
   */
  public final void showClient(Client c) {
    System.currentTimeMillis();
    ClientStore.setCurrentIndex(c.index);
    clientChoice.setText(c.getName());
    clientChoice.selectIndex(c.index);
    numberField.setText(c.getFormattedNumber());
   }

  /**
   * This leaves the number field alone, so itemStateChanged can call it while the user is still
   * typing the number.
   */
  public final void showClientDetails(Client c) {
    System.currentTimeMillis();
    ClientStore.setCurrentIndex(c.index);
    clientChoice.setText(c.getName());
    clientChoice.selectIndex(c.index);
  }

  /**
   * This runs on a SaveClientTask thread. It reads the picker's name and index and the typed
   * number, and checks that the number is valid. What happens next depends on whether a stored
   * client already has that number and whether it is the selected slot.
   */
  public final void saveClient() {
    System.currentTimeMillis();
    String newName = "";
    String newNum = "";
    int selectedIndex = -1;

    Client current = ClientStore.getCurrentClient();
    String currentNum = current.getFormattedNumber();
    String currentName = current.getName();

    // If a read fails, the name and number stay empty and the index stays -1.
    try {
      newName = clientChoice.getText();
      newNum = numberField.getText();
      selectedIndex = clientChoice.selectedIndexOrZero();
    } catch (Exception e) {}

    // The lookup uses the parsed number; -1 means no stored client has it.
    int idx = ClientStore.indexOfNumber(Distributor.parseIntOrZero(newNum));
    // An invalid number only shows an OK alert, and nothing is saved.
    if (!Distributor.isValidPhone(newNum)) {
      Alerts.askOk("Save client", "Le Numéro : " + newNum+", Est invalide !",3);
      return;
    }

    if (idx!=-1) {
      Client exist = ClientStore.getClient(idx);
      String existNum = exist.getFormattedNumber();
      String existName = exist.getName();
      // The number belongs to the selected slot, so an update is offered only if the name or
      // number text differs, ignoring case.
      if (idx == selectedIndex) {
        if (!existName.equalsIgnoreCase(newName) || !existNum.equalsIgnoreCase(newNum)){
          if (Alerts.askYesNo("Save client", "Vous voulez mettre à jour ? Nom    : " + existName + ", Numéro : " + existNum + "\nPar Nom : " + newName + ", Numéro : " + newNum +", Index  : " + (selectedIndex+1)+" ?",60)) {
            // The new values are written into the current client, not into the matching one, and
            // saveAll then writes the whole store.
            current.setName(newName);
            current.setNumber(newNum);
            ClientStore.saveAll();
          }
        }
      } else {
           // The number is already stored in another slot, so nothing is saved. The alert shows
           // that slot one-based, so a match at index 4 reads "Index : 5".
           Alerts.askOk("Save client", "Le Numéro : " + newNum + ", Existe dans votre liste :\nNom    : " + existName + ", Numéro : " + existNum + ", Index  : " + (idx+1),3);
      }
    }else {
      // A current slot whose number is not a valid phone is treated as empty and offered for
      // registration; otherwise the user is asked to overwrite it.
      if (!Distributor.isValidPhone(currentNum)){
      if (Alerts.askYesNo("Save client", "Vous voulez enregistrer ? Nom : " + newName + ", Numéro : " + newNum +", Index : "+ (selectedIndex+1)+" ?",60)) {
         current.setName(newName);
         current.setNumber(newNum);
         ClientStore.saveAll();
       }        
      }else {
        if (Alerts.askYesNo("Save client", "Vous voulez mettre ajour ? Nom : " + currentName + ", Numéro : " + currentNum + "\nPar Nom : " + newName + ", Numéro : " + newNum +", Index  : " + (selectedIndex+1)+" ?",60)) {
          current.setName(newName);
          current.setNumber(newNum);
          ClientStore.saveAll();
        }
      }
    }
 }

  /**
   * This shows a distributor: the caption gets its name and one-based index, the title and
   * commission list are refreshed, the picker is selected, and the balance and totals are filled.
   * An exception stops the rest with no message.
   */
  public final void showTransfer(Distributor d) {
    try {
      System.currentTimeMillis();

      String displayName = d.getName();
      distributorChoice.setCaption(displayName + " (" + (d.distributorIndex+1) + ")");
      // The commission is reselected before updateTitle, because updateTitle reads the picker's
      // selection into the distributor.
      commissionChoice.selectIndex(d.getEffectiveCommand());
      updateTitle();

      String[] options = d.getCommandLabels();
      try {
        commissionChoice.replaceChoices(options);
        System.gc();
      } catch (Exception ignored) {}

      distributorChoice.selectIndex(d.distributorIndex);
      numberField.getText();

      // The NET toggle shows the stored flag rather than a value per distributor.
      transferToggle.setChecked(ConfigStore.netTransfer);

      balanceField.setText(d.getBalance() + "");
       // loadTotals is called once for each figure, so the six fields are filled by six separate
       // loads.
       creditsField.setText(OperationRepository.loadTotals().credits+"");
       transferBalanceField.setText(OperationRepository.loadTotals().transferBalance + "");
       totalCashField.setText( OperationRepository.loadTotals().totalCash+"" );
       totalDebtField.setText( OperationRepository.loadTotals().totalDebt+"" );
       operationCountField.setText( OperationRepository.loadTotals().operationCount+"" );
       chargeField.setText( OperationRepository.loadTotals().charge+"" );
    } catch (Exception err) {}
  }

  /**
   * Pushes the picker selection into the current distributor, then builds the title from
   * getSelectedCommand. For example, 2 appends " F3", 99 appends " Gro", and 0 adds no suffix. The
   * caption then shows the name of the effective command.
   */
  private void updateTitle() {
    try {
      int sel = commissionChoice.selectedIndexOrZero();
       Distributor d = DistributorRegistry.getCurrentDistributor();
       d.selectCommand(sel);
       int cmd = d.getSelectedCommand();
       String name = d.getName();
      if ((cmd > 0) && (cmd != 99)) {
        setTitle("TransNET " + name + " F" + (cmd + 1));
      } else if (cmd == 99) {
        setTitle("TransNET " + name + " Gro");
      } else {
        setTitle("TransNET " + name);
      }

      String selString = d.getCommandNames()[d.getEffectiveCommand()];
      commissionChoice.setCaption(selString);
    } catch (Exception err) {}
  }

  /**
   * Used by DisplaySettingsForm.applySettings after the client store is resized.
   */
  public final void setClientItems(String[] items) {
    try {
      clientChoice.replaceChoices(items);
      System.gc();
    } catch (Exception err) {}    
   }

  public final void setDistributorItems(String[] items) {
    try {
      distributorChoice.replaceChoices(items);
      System.gc();
    } catch (Exception err) {}
  }

  public final void itemStateChanged(Item item) {
    // busy stays true for the whole handler, so a state change raised while it runs is dropped.
    if (busy) {
      return;
    }
    busy = true;
    System.currentTimeMillis();

    // When a different distributor is picked, it becomes current and is shown. A number shorter
    // than 6 characters, such as "05", is replaced by the new operator prefix.
    if (distributorChoice.isItem(item)) {
      int currentDist = DistributorRegistry.getCurrentIndex();
      int selectedDist = distributorChoice.selectedIndexOrZero();
      if (currentDist != selectedDist) {
	DistributorRegistry.setCurrentIndex(selectedDist);
	showTransfer(DistributorRegistry.getCurrentDistributor());
	if (numberField.getText().length()<6) {
	numberField.setText(DistributorRegistry.getCurrentDistributor().getOperatorPrefix());
	}
	updateScreenSize();
      }
    } else if (clientChoice.isItem(item)) {
      int oldIndex = ClientStore.getCurrentIndex();
      int newIndex = clientChoice.selectedIndexOrZero();
      // When a different client is picked, its name and number are shown, and the distributor
      // whose prefix matches that number becomes current.
      if (oldIndex != newIndex) {
	ClientStore.setCurrentIndex(newIndex);
	Client c = ClientStore.getCurrentClient();
	System.currentTimeMillis();
	clientChoice.setText(c.getName());
	numberField.setText(c.getFormattedNumber());
	int distIdx = DistributorRegistry.findIndexByPrefix(numberField.getText());
	if (distIdx != -1) {
	  DistributorRegistry.setCurrentIndex(distIdx);
	  showTransfer(DistributorRegistry.getCurrentDistributor());
	}
      }
    } else if (commissionChoice.isItem(item)) {
      updateTitle();
    } else if (numberField.isItem(item)) {
      // updatingNumber keeps the number branch from starting again while it runs.
      if (!updatingNumber) {
	updatingNumber = true;
	String txt = numberField.getText();
	if (txt != lastNumber) {
	  lastNumber = txt;
	  // The parsed number is kept in ConfigStore on every accepted change, before the length
	  // check.
	  ConfigStore.lastClientNumber = numberField.getIntValue();
	  // A complete number selects the matching distributor and client
	  if (txt.length() == 10) {
	    // For a 10-character number, a matching prefix switches the distributor. A known client is
	    // then shown; otherwise the first free slot is shown, so a later save stores the number
	    // there.
	    int distIdx = DistributorRegistry.findIndexByPrefix(txt);
	    if (distIdx != -1) {
	      DistributorRegistry.setCurrentIndex(distIdx);
	      showTransfer(DistributorRegistry.getCurrentDistributor());
	    }
	    int clientNum = Distributor.toInt(txt);
	    int clientIdx = ClientStore.indexOfNumber(clientNum);
	    if (clientIdx != -1) {
	      showClientDetails(ClientStore.getClient(clientIdx));
	    } else {
	      int freeIdx = ClientStore.findFreeIndex();
	      if (freeIdx != -1) {
	        showClientDetails(ClientStore.getClient(freeIdx));
	      }
	    }
	  }
	}
	updatingNumber = false;
      }
    } else {
      // Any other item, such as the NET toggle, is passed on with a null command; in commandAction
      // only the toggle branch acts on it.
      commandAction(null, item);
    }
    busy = false;
  }

  public final void commandAction(Command cmd, Item picked) {
    try{
    // The toggle is handled before the null check: it syncs netTransfer, shows the balance command
    // only when NET is on, and returns without saving the fields.
    if (transferToggle.isItem(picked)) {
             
      ConfigStore.netTransfer = transferToggle.isChecked();
      try {
        removeCommand(balanceCommand);}
      catch(Exception e) {}
      try {
      if (ConfigStore.netTransfer){
        addCommand(balanceCommand);}
      } catch(Exception e) {}
      return;
    }

    // Clearing busy here also ends the guard when itemStateChanged forwards an item.
    busy = false;
    if (cmd == null) {
      return;
    }
    saveFieldsToState();
    System.gc();

    // Without NET transfer, the balance command only shows an alert.
    if (cmd == balanceCommand) {
      if (ConfigStore.netTransfer) {
        BalanceCheck.launch();
      } else {
          Alerts.askOk("TransNet","Le Transfert Net n'est pas activé",3);
      }
    } else if (cmd == transferCommand) {
      try {
        System.currentTimeMillis();
 	// The chosen commission is pushed into the distributor before the amount is read.
 	int selCmd = commissionChoice.selectedIndexOrZero();
	Distributor d = DistributorRegistry.getCurrentDistributor();
	d.selectCommand(selCmd);
	int amount = amountField.getIntValue();
        int clientNum = numberField.getIntValue();
        String txt = amountField.getText();
        // Special codes typed as amount with an empty number switch the mode or the lock
        if (txt.equalsIgnoreCase(ConfigStore.pinCode)& (clientNum == 0)) {
          // Typing the PIN code as the amount with number 0 cycles the mode 0, 1, 2 and back to 0,
          // then saves it and rebuilds the menu. For example, mode 2 becomes 0, the simple mode.
          ConfigStore.userMode++;
          if (ConfigStore.userMode>2) ConfigStore.userMode=0;
          String message ="";
          if (ConfigStore.userMode == 0) message = "Le Mode Simple est Activé";
          if (ConfigStore.userMode == 1) message = "Le Mode Normal est Activé";
          if (ConfigStore.userMode == 2) message = "Le Mode Expert est Activé"; 
          Alerts.askOk("Mode",message,1);
          ConfigStore.saveOptionsRecord();
 	  refreshLayout();
        } else if (txt.equalsIgnoreCase(ConfigStore.lockCode)&(clientNum == 0)&ConfigStore.lockEnabled) {
          // The lock code toggles the lock only when lockEnabled is set. The amount is reset to
          // "0", the number field's predictive setting is the opposite of locked, and the state
          // record is saved.
          ConfigStore.locked=!ConfigStore.locked;
          if (ConfigStore.locked) {
            Alerts.askOk("Verrouillage :","Transfert désactivé",1);
          }
          else {
            Alerts.askOk("Verrouillage :","Transfert Activé",1);
          }
          numberField.setPredictive(!ConfigStore.locked);
          amountField.setText("0");
          ConfigStore.saveStateRecord();
 	  refreshLayout();
        } else if (ConfigStore.locked) {
          // While locked, both fields are reset to "0" and no transfer starts.
          Alerts.askOk("Verrouillage :","Transfert désactivé !",1);
          numberField.setText("0");
          amountField.setText("0");          
        }else {
          // The typed client number and amount go to a TransferTask on a new thread, which chooses
          // the route when it runs.
          Thread th = new Thread(new TransferTask(this, clientNum, amount));
          th.start();
        }
      } catch (Exception err) {}
    } else if (cmd == saveClientCommand) {
      Thread th=new Thread(new SaveClientTask(this));
      th.start();
    } else if (cmd == clientsCommand) {
      // Searches when the picker name or the number differs from the current client. A changed
      // name longer than 3 characters is tried first; otherwise a changed number longer than 2
      // characters is tried. Exactly one match is shown directly and its prefix selects the
      // distributor. Any other result count opens the search form with the text filled in.
      try {
        System.currentTimeMillis();
        String newName = "";
        String newPhone = "";
        String currentName = "";
        String currentPhone = "";
        Client c = ClientStore.getCurrentClient();
        try {
          newName = clientChoice.getText();
          newPhone = numberField.getText();
          ConfigStore.lastClientNumber = Distributor.toInt(newPhone);
          clientChoice.selectedIndexOrZero();
          currentPhone = c.getFormattedNumber();
          currentName = c.getName();
        } catch (Exception e) {}
        // The filter cache is cleared before searching, so results reflect the current store.
        ClientFilter.clearCache();
        if (!currentName.equalsIgnoreCase(newName) || !currentPhone.equalsIgnoreCase(newPhone)){

	  if (!currentName.equalsIgnoreCase(newName) && newName.length()>3) {
            Vector result = ClientFilter.filterClients(newName);
    	    if (result.size()==1) {
              showClient((Client)result.firstElement());
              int distIdx = DistributorRegistry.findIndexByPrefix(numberField.getText());
              if (distIdx != -1){
                DistributorRegistry.setCurrentIndex(distIdx);
                showTransfer(DistributorRegistry.getCurrentDistributor());
              }
            } else {
              app.getClientSearchForm().setSearchText(newName);
              app.showClientSearch();
              System.gc();              
            }
	  }

	  else if (!currentPhone.equalsIgnoreCase(newPhone) && newPhone.length()>2) {
            // Searching by number happens only when the name has not changed or is 3 characters or
            // fewer; "Ali" is too short, so the number is tried.
            Vector result = ClientFilter.filterClients(newPhone);
    	    if (result.size()==1) {
              showClient((Client)result.firstElement());
              int distIdx = DistributorRegistry.findIndexByPrefix(numberField.getText());
              if (distIdx != -1){
                DistributorRegistry.setCurrentIndex(distIdx);
                showTransfer(DistributorRegistry.getCurrentDistributor());
              }
            } else {
              app.getClientSearchForm().setSearchText(newPhone);
              app.showClientSearch();
              System.gc();              
            }
	  }

          else{
            // The changed text is too short to search, so the search form opens without text.
            app.showClientSearch();
            System.gc();
          }
        }else {
          app.showClientSearch();
          System.gc();
        }
      } catch (Exception err) {}
    } else if (cmd == showClientsCommand) {
      app.showClients();
    } else if (cmd == distributorsCommand) {
      app.showDistributors();
    } else if (cmd == settingsCommand) {
      app.showSettings();
    } else if (cmd == tariffCommand) {
      app.showTariff();
    } else if (cmd == displayCommand) {
      app.showDisplaySettings();
    } else if (cmd == historyCommand) {
      app.showHistory();
    } else if (cmd == quitCommand) {
      app.exit();
    }

    // Every command that reaches the end, including navigation, is followed by a garbage
    // collection hint.
    System.currentTimeMillis();
    System.gc();
        } catch(Exception e) {}
}

  protected final void sizeChanged(int w, int h) {
    super.sizeChanged(w, h);
    // The new size is stored, then updateScreenSize overwrites it with getWidth and getHeight.
    ConfigStore.screenWidth = w;
    ConfigStore.screenHeight = h;
    updateScreenSize();
    System.currentTimeMillis();
    System.gc();
  }

  private void updateScreenSize() {
    ConfigStore.screenWidth = getWidth();
    ConfigStore.screenHeight = getHeight();
  }

  public final void commandAction(Command cmd, Displayable d) {
    // Screen-level commands are forwarded with a new blank StringItem, so they go through the same
    // handler as item commands.
    commandAction(cmd, new StringItem("", ""));
  }
}
