/*
 * Serves as the MIDlet entry point. The constructor builds the single MainMidlet controller with
 * this MIDlet's Display, and startApp opens the home screen only on its first call.
 */
package abbn.j2me.trsms;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MidTransNET extends MIDlet
{
    private static MainMidlet controller = null;
    private static boolean started = false;
    
    public MidTransNET() {
        try
        {
            // The controller is static, so it is built only once even if the constructor runs
            // again.
            if ( controller == null )
            {
                Display display = Display.getDisplay(this);
                controller = new MainMidlet(this, display);
            }
        }
        catch(Exception e)
        {;}
    }

    public void startApp() {
        if( !started )
        {
            controller.showHome();
            started = true;
        }
    }

    /**
     * Does nothing, so started stays true and resuming after a pause does not reopen the home
     * screen.
     */
    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
        started = false;
        controller = null;
    }
    
}
