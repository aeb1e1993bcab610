/*
 * Acts as the application's screen controller. The MIDlet wrapper builds one instance, which
 * stores the MIDlet, the Display and itself in static fields so other classes can reach it through
 * getInstance and getDisplay. Each screen is created lazily on first request and cached in a
 * field. On every later request the screen is reloaded from the stores (ConfigStore, ClientStore,
 * DistributorRegistry) before being shown. showHome is the start-up entry point and loads the
 * stored configuration the other screens read, reset later discards most cached screens so they
 * are rebuilt, and exit saves state before ending the MIDlet.
 */
package abbn.j2me.trsms;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.HistoryList;
import unnamed.ClientEditForm;
import unnamed.ClientListScreen;
import unnamed.ClientStore;
import unnamed.ConfigStore;
import unnamed.OperationForm;
import unnamed.DisplaySettingsForm;
import unnamed.DistributorEditForm;
import unnamed.DistributorInfoForm;
import unnamed.DistributorListForm;
import unnamed.DistributorRegistry;
import unnamed.ImportListForm;
import unnamed.ClientSearchForm;
import unnamed.OperationListScreen;
import unnamed.Operation;
import unnamed.TotalsForm;
import unnamed.RecordManager;
import unnamed.DayTotalsForm;
import unnamed.SettingsForm;
import unnamed.SmsTransport;
import unnamed.SplashCanvas;
import unnamed.TariffForm;
import unnamed.UsageSummary;
import unnamed.TransferForm;

public final class MainMidlet 
{
    public static Display display;
    private static MIDlet midlet;
    private static MainMidlet instance;
    
    /**
     * In this class only showHome assigns it, to the splash canvas.
     */
    public static Displayable currentScreen = null;
    
    /**
     * Stays -1 until the first setState call. After that it holds the distributor short index
     * passed in by showHome and reset.
     */
    private int state = -1;

    /**
     * Each of these fields caches one screen of its declared type and is null until first
     * requested. reset sets most of them back to null.
     */
    private TransferForm messageScreen;
    private SplashCanvas homeScreen;
    private SettingsForm statusScreen;  
    private TariffForm reportScreen;
    private DisplaySettingsForm menuScreen;
    private DistributorInfoForm resultScreen;
    private DistributorEditForm inputScreen;
    private DistributorListForm choiceScreen;
    private ClientEditForm searchScreen;
    private ClientListScreen progressScreen;
    private HistoryList aboutScreen;
    private OperationListScreen helpScreen;
    private OperationForm detailScreen;
    private TotalsForm optionScreen;
    private DayTotalsForm selectScreen;
    private ClientSearchForm logScreen;
    private ImportListForm infoScreen;
    
    
    /*==============================================
     * Constructor
     *
     *===============================================
     */
    public MainMidlet(MIDlet midlet, Display display)
    {
        // These are static so screens and stores can reach the MIDlet and Display without holding
        // a reference to the controller.
        MainMidlet.midlet=midlet;
        MainMidlet.display=display;
        // getInstance returns this reference, and reset goes through it as well.
        instance = this;
        new SmsTransport(midlet,display);
    }
    
    
    
    /*==============================================
     * Get the controller instance
     * 
     *===============================================
     */
    public static MainMidlet getInstance()
    {
        return instance;
    }
    
    
    
    /*==============================================
     * Get the display
     * 
     *===============================================
     */
    public static Display getDisplay()
    {
        return display;
    }
    
    
    
    /*==============================================
     * Close the application
     * 
     *===============================================
     */
    public final void exit()
    {
        // Saving the transfer form's fields has its own try so exit still reaches the state save
        // and shutdown when messageScreen was never created and the call throws.
        try
        {
            messageScreen.saveFieldsToState();
        }
        catch (Exception e) {;}
        
        
        // The state record is written before notifyDestroyed, while the MIDlet is still running.
        ConfigStore.saveStateRecord();
        
        // notifyDestroyed tells the platform the MIDlet is ending, and System.exit(0) then stops
        // the VM as well.
        midlet.notifyDestroyed();
	System.exit(0);
    }
    
    
    /*==============================================
     * Set the state
     *
     *===============================================
     */
    public final void setState(int newState)
    {
        // Only a differing value is stored, so repeating the same index changes nothing.
        if( this.state != newState )
        {
            try
            {
                this.state = newState;
            }
            catch (Exception e)
            {
               this.state = 0;
            }
        }
    }
    
    
protected final void showHome()
{
    
    // The configuration is loaded first because setState below and the splash screen read values
    // from it.
    ConfigStore.loadFromStore();
    
    //state
    setState(ConfigStore.distributorShortIndex);
            
    // The canvas is built once, and later calls reuse the cached one.
    if( homeScreen == null )
        homeScreen = new SplashCanvas(this);
    
    currentScreen = homeScreen;
   
    display.setCurrent( homeScreen );
    
    //record
    RecordManager.init();
}


/**
 * Expects messageScreen to exist already, so getTransferForm or reset must have run first. It
 * redraws the current distributor and reloads the current client.
 */
public final void refreshTransferForm()
{
    
    messageScreen.showTransfer(DistributorRegistry.getCurrentDistributor());
    messageScreen.loadCurrentClient();
}    

public final TransferForm getTransferForm()
{
    if( messageScreen == null )
    {
       // The lock flag is seeded from lockEnabled only when the form is first created, so later
       // calls keep whatever lock state is current.
       ConfigStore.locked = ConfigStore.lockEnabled;
       messageScreen = new TransferForm(this);
    }
    
    return messageScreen;
}

public final void reset()
{
    
    // Called only to build the transfer form if needed, because the lines below use messageScreen
    // directly.
    getTransferForm();
    //state
    instance.setState(ConfigStore.distributorShortIndex);
            
    //refresh messagescreen
    messageScreen.refreshLayout();
    messageScreen.showTransfer(DistributorRegistry.getCurrentDistributor());
    messageScreen.showClientDetails(ClientStore.getCurrentClient());
    messageScreen.showSavedValues();
    messageScreen.show();
    
    //clear
    homeScreen = null;
    // Dropping the cached screens makes every later show call rebuild them from current data.
    // messageScreen, reportScreen and inputScreen are kept.
    statusScreen = null;
    menuScreen = null;
    resultScreen = null;
    choiceScreen = null;
    searchScreen = null;
    progressScreen = null;
    aboutScreen = null;
    helpScreen = null;
    detailScreen = null;
    optionScreen = null;
    selectScreen = null;
    logScreen = null;
    infoScreen = null;
   
    // Asks the VM to reclaim the released screens; the platform may treat this only as a hint.
    System.gc();
}

public final SettingsForm getSettingsForm()
{
    if( statusScreen == null )
        statusScreen = new SettingsForm(this);
    
    return statusScreen;
}


public final void showSettings()
{
    // Ensures statusScreen exists before loadSettings uses it.
    getSettingsForm();
    
    // Settings are loaded on every visit, not only when the form is created.
    statusScreen.loadSettings();
    statusScreen.show();
}

public final void showTariff()
{
    
    if ( reportScreen == null ) 
        reportScreen = new TariffForm(this);
    
    
    // The fields are refilled on every visit, including the first.
    reportScreen.loadFields();        
    reportScreen.show();
}



public final void showDisplaySettings()
{
    if ( menuScreen == null ) 
        menuScreen = new DisplaySettingsForm(this);
    
    menuScreen.loadSettings();        
    menuScreen.show();
}

public final void showClients()
{
    
    // On first creation the list is shown without a reloadItems call; later visits reload it
    // first.
    if( progressScreen == null )
    {
        progressScreen = new ClientListScreen(this);
        progressScreen.refreshCommands();
        progressScreen.show();
    }
    else
    {       
        // A failed reload is swallowed so the list is still shown with its previous items.
        try
        {
        progressScreen.reloadItems();
        }
        catch (Exception e)
        {;}
        
        progressScreen.refreshCommands();
        System.gc();        
        progressScreen.show();
    }
    
}


public final void showClientEditor()
{
    
    if( searchScreen == null )
        searchScreen = new ClientEditForm(this);
    
    // Items are rebuilt before the current client is filled in, on every visit.
    searchScreen.rebuildItems();
    searchScreen.showClient(ClientStore.getCurrentClient());
    searchScreen.show();
}


public final void showDistributors()
{
    
    
    if( choiceScreen == null )
    {
        choiceScreen = new DistributorListForm(this);
        choiceScreen.refreshCommands();
        // Moves the selection to the distributor stored as current in ConfigStore.
        choiceScreen.selectIndex(ConfigStore.currentDistributorIndex);
        choiceScreen.show();
        
    }
    else
    {
        try
        {
        // As with the client list, a reload failure is ignored and the form is still shown.
        choiceScreen.reloadItems();
        }
        catch (Exception e)
        {;}
        
        choiceScreen.refreshCommands();
        choiceScreen.selectIndex(ConfigStore.currentDistributorIndex);
        System.gc();
        choiceScreen.show();
    }
    
}


public final DistributorInfoForm getDistributorInfoForm()
{
    if( resultScreen == null )
        resultScreen = new DistributorInfoForm(this);
    
    return resultScreen;

}

public final void showDistributorInfo()
{
    // Builds the same cached instance that getDistributorInfoForm returns, so both paths share one
    // form.
    if( resultScreen == null )
        resultScreen = new DistributorInfoForm(this);
    
    resultScreen.showDistributor( DistributorRegistry.getCurrentDistributor() );            
    resultScreen.show();
}

public final DistributorEditForm getDistributorEditForm()
{
    if( inputScreen == null )
        inputScreen = new DistributorEditForm(this);
    
    return inputScreen;
}


public final void showDistributorEditor()
{

    getDistributorEditForm();
    
    // The editor is filled from the current distributor each time it opens.
    inputScreen.showDistributor( DistributorRegistry.getCurrentDistributor() );           
    inputScreen.show();
}


public final void showHistory()
{
    
    // A new HistoryList is shown directly, while an existing one calls redisplay before show.
    if( aboutScreen == null )
    {
        aboutScreen = new HistoryList(this);
        aboutScreen.show();
    }
    else
    {
        aboutScreen.redisplay();
        System.gc();
        aboutScreen.show();
    }
}

public final void showOperations()
{
    if( helpScreen == null )
    {
        helpScreen = new OperationListScreen(this);
        helpScreen.show();
    }
    else
    {
        System.gc();
        // Only an existing list refreshes its operations; a new one is shown as constructed.
        helpScreen.refreshOperations();
        helpScreen.show();
    }
}


public final void showOperation(Operation record)
{
    
    if (detailScreen == null)
    {
        detailScreen = new OperationForm(this);
        System.gc();
    }   
    // Shares detailScreen with showOperationNumber, so both act on the same form.
    detailScreen.showOperation(record);
    detailScreen.show();
}


/**
 * Sets the operation number on the shared detail form but does not show it.
 */
public final void showOperationNumber(int index)
{
    if (detailScreen == null)
    {
        detailScreen = new OperationForm(this);
        System.gc();
    }  
    detailScreen.setOperationNumber(index);
}


public final void showDayTotals(UsageSummary totals)
{
    if (selectScreen == null)
    {
        selectScreen = new DayTotalsForm(this);
        System.gc();
    }
        
    // The totals are set before show on every call, whether the form is new or cached.
    selectScreen.setTotals(totals);
    selectScreen.show();
}


/**
 * Requires showDayTotals to have built selectScreen first; otherwise selectScreen is null and the
 * call throws.
 */
public final void setDayCount(int index)
{
    selectScreen.setDayCount(index);
}

public final void showTotals(UsageSummary totals)
{
    
    if (optionScreen == null)
    {
        optionScreen = new TotalsForm(this);
        System.gc();
    }
    // Like the day totals form, the form is created once and then refilled with the given totals
    // on each call.
    optionScreen.setTotals(totals);
    optionScreen.show();
}



public final ClientSearchForm getClientSearchForm()
{
  
    if( logScreen == null )
        logScreen = new ClientSearchForm(this);
    
    return logScreen;
}

public final void showClientSearch()
{
    // Ensures logScreen exists; the search form is shown without any reload step.
    getClientSearchForm();
    
    logScreen.show();
}

public final ImportListForm getImportList()
{  
    if( infoScreen == null )
        infoScreen = new ImportListForm(this);
    
    return infoScreen;
}

/**
 * Builds the import list on first use and shows it, with no reload step on later visits.
 */
public final void showImportList()
{
    getImportList();           
    infoScreen.show();
}
    
}
