/*
 * Shows message dialogs through TimedAlert and plays sound cues. Every public dialog method goes
 * through show. show replaces any open dialog, starts its countdown, and then either hands the
 * display to a DisplayTask and returns true after about 300 ms, or, when the policy value is 0,
 * blocks the calling thread until a command is recorded or the timer stops. The static fields
 * command, commands and dialog carry the result between the alert and the waiting thread, so only
 * one dialog is tracked at a time.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import abbn.j2me.trsms.MainMidlet;

public final class Alerts {

	/**
	 * Cleared before each dialog; waitForCommand treats a non-null value as the user's answer.
	 */
	protected static Command command;
        /**
         * waitForCommand returns true only when command is the same object as commands[0].
         */
        protected static Command[] commands;
	
	private static TimedAlert dialog;
        
        static {
                AlertType[] alertTypes = new AlertType[]{
                     AlertType.ALARM,
                     AlertType.CONFIRMATION,
                     AlertType.ERROR,
                     AlertType.INFO,
                     AlertType.WARNING
                };
        }
        
        /**
         * Maps a policy value to an alert type: 0 and 4 give ALARM, 1 gives INFO, 2 CONFIRMATION,
         * 3 WARNING and 5 ERROR, and any other value keeps the ALARM default. For example,
         * askOk(t, m, 3) shows a WARNING alert.
         */
        private static AlertType alertTypeFor(int index) {
            AlertType type = AlertType.ALARM;
            
            switch (index)
            {
                case 0:
                    type = AlertType.ALARM;
                break;
                    
                case 1:
                    type = AlertType.INFO;
                break;
                    
                case 2:
                    type = AlertType.CONFIRMATION;
                break;
                    
                case 3:
                    type = AlertType.WARNING;
                break;
                    
                case 4:
                    type = AlertType.ALARM;
                break;
                    
                case 5:
                    type = AlertType.ERROR;
                break;
            }
            
            return type;
        }
	
	private static boolean waitForCommand() {
            command=null;
            // CurrentDisplayRunner runs on its own thread so this thread can keep polling.
            Thread runner = new Thread( new CurrentDisplayRunner() );
            runner.start();
            
            // Polls every 250 ms and ends either on an answer or when TimedAlert reports that its
            // timer has stopped.
            while( command == null && !TimedAlert.timerStopped )
            {
                try
                {
                    Thread.sleep(250);
                }
                catch (Exception e)
                {;}
            }
            
            dialog = null;
            System.gc();
            // The comparison is by identity with commands[0]; any other command gives false.
            if( commands[0]==command )
                return true;
            else
                return false;
	}
		
	/**
	 * The seconds value is multiplied by 1000 for the countdown, so 30 gives 30000 ms. A negative
	 * value, such as showAlert's -60, also turns off return on command.
	 */
	private static boolean show(String title, String msg, String[] titles, int seconds, int resultPolicy) {
            // Only one dialog is tracked, so an open one is dismissed before the new one replaces
            // it.
            if (dialog != null )
            {
                TimedAlert alert = dialog;
                TimedAlert.dismiss();
                dialog = null;
            }
            
            dialog = new TimedAlert( title, msg );
            dialog.addButtons(titles);
            dialog.startCountdown( seconds * 1000 );
            
            if( seconds < 0 )
                dialog.setReturnOnCommand(false);
            else
                dialog.setReturnOnCommand(true);
            
            command=null;
            System.gc();
            
            // A non-zero resultPolicy shows the alert asynchronously without waiting for an
            // answer, while 0 blocks in waitForCommand.
            if( resultPolicy != 0)
            {
                
                //set type
                AlertType countdownType = alertTypeFor(resultPolicy);
                dialog.setType(countdownType);
                                                   
                //call async
                DisplayTask task = new DisplayTask();
                // callSerially queues the task on the UI event thread, so the alert appears
                // without blocking this caller.
                MainMidlet.getDisplay().callSerially( task );
                
                // Gives the queued task three 100 ms pauses, about 300 ms in all, before returning
                // true regardless of what the user does.
                for( int counter=0; counter < 3; counter++)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {;}
                }
                
                return true;
            }
            else
            {
                //set type
                AlertType confirmType = alertTypeFor(2);
                dialog.setType(confirmType);
                return waitForCommand();                
            }
        }
	
        
	/**
	 * Takes resultPolicy before seconds and passes them to show in the reverse order.
	 */
	private static boolean showSwapped(String title, String msg, String[] titles, int resultPolicy, int seconds) {
            return show( title, msg, titles, seconds, resultPolicy );
	}
        
        public static boolean askOk(String title, String msg, int secs) {
            // Here secs becomes the result policy and the countdown is fixed at 30 s. A secs of 0
            // waits for the answer; any other value returns true at once, with the type from
            // alertTypeFor(secs).
            return showSwapped( title, msg, new String[]{ "OK" }, secs, 30);           
        }
        
	public static void showAlert(String title, String msg, int i) { 
            // Policy 1 gives an INFO alert shown without waiting, and the -60 countdown turns off
            // return on command.
            showSwapped(title, msg, new String[]{ "OK" }, 1, -60);
        }
        
        public static void showMessage(String title, String msg) { 
            // Policy 0 makes this call block until the OK command arrives or the 30 s countdown
            // ends.
            showSwapped(title , msg, new String[]{ "OK" }, 0, 30 );            
        }
        
	public static boolean askYesNo(String title, String msg, int seconds  ) { 
            // Blocks until answered or timed out, and returns true when the recorded command is
            // commands[0].
            return showSwapped(title, msg, new String[]{"Oui", "Non"}, 0, seconds );
        }
        
	public static void dismiss() {
            if(dialog != null)
            {
                TimedAlert alert = dialog;
                TimedAlert.dismiss();
                dialog = null;
            }
        }
	
        /*
         * Builds the path of a sound resource for the configured
         * soundMode, or null when that mode has no sounds
         */
         private static String soundPath(String name) {
             // Only sound modes 1 and 2 map to files. For example, mode 2 with name ok1 gives
             // /res/2/ok1.amr, and any other mode gives null.
             if( ConfigStore.soundMode > 0 && ConfigStore.soundMode < 3)
                 return "/res/" + ConfigStore.soundMode + "/" + name + ".amr";
             else
                 return null;
         }
        
        public static void playOk() {
            // The player is created but not kept, so any playback depends on the SoundPlayer
            // constructor, including when the path is null.
            SoundPlayer player = new SoundPlayer( soundPath("ok1") );
        }
        
        public static void playError() {
            SoundPlayer player = new SoundPlayer( soundPath( "err" ) );
        }
        
        public static void playCredit() {
            SoundPlayer player = new SoundPlayer( soundPath( "crd" ) );
        }
	
        /**
         * Package-private accessor for the dialog currently tracked, or null when none is open.
         */
        static TimedAlert getDialog(){
		return dialog;
	}
}
