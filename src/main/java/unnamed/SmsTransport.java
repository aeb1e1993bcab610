/*
 * Sends transfer messages to a relay server over HTTP and reads its short replies. prepare must
 * run first: it fixes the URL and the common form parameters (message, six-digit own number,
 * optional password) in static fields that every later request reuses. verify posts the
 * hex-encoded message and reports whether the reply is 11. poll repeats a request until the reply
 * is longer than two characters and then decodes it. finish sends a closing request when one was
 * prepared and releases the connection. All state is static and shared across calls, and counter
 * and waiting are exposed to other classes through package-private accessors.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The relay server's transport (connection mode 2, "SERVEUR 3G"): each message goes by HTTP POST to
 * /t3g/s3g11.php on Net Srv. It sends no SMS.
 */
public class SmsTransport {
    
    /**
     * Set by prepare and cleared by finish, so finish sends its closing request at most once per
     * prepare.
     */
    private static boolean active = false;
    
    private static InputStream input;
    private static HttpConnection connection;
    private static OutputStream output;
    
    private static String baseParams;
    private static String body;
    private static String message;
    
    private static String url;
    private static String deviceId;
    private static String password;
    
    /**
     * Reset to 0 while poll sleeps and set to 121 by finish; other classes read and advance it
     * through the accessors at the end of the class.
     */
    private static int counter = 0;
    /**
     * True while post waits for a reply; isWaiting exposes it.
     */
    private static boolean waiting = false;
    
    public static void prepare(String sms)
    {
        active = true;
        
        StringBuffer urlBuff = new StringBuffer();
        urlBuff.append("http://").append(ConfigStore.networkServer).append("/t3g/s3g11.php");
        url = urlBuff.toString();
        
        message = sms;
        deviceId = Distributor.formatSixDigits(ConfigStore.ownNumber);        
        password = ConfigStore.networkPassword;    
        
        // These form parameters are shared by every request; each request appends its own extra
        // fields to them.
        baseParams = "s=" + message;
        baseParams += "&c=" + deviceId;
        // The p parameter is added only when the password is non-empty.
        if( password.length() > 0 )
            baseParams += "&p=" + password;
    }
    
    
    /**
     * Each close has its own try, so a failure on one stream does not stop the others from
     * closing. input and output are nulled here, and connection is nulled by finish.
     */
    private static void closeStreams()
    {
        try
        {
            if( input != null )
                input.close();
        }
        catch (Exception e) {;}  
        
        if( input != null )
            input = null;
        
        try
        {
            if( output != null )
                output.close();
        }
        catch (Exception e) {;}
        
        if( output != null )
            output = null;
        
        try
        {
            if( connection != null )
                connection.close();
        }
        catch (Exception e) {;}
        
        System.gc();
    }
    
    public static void finish()
    {
        
        // The closing f=7 request is sent only if prepare has run since the last finish.
        if( active )
        {
            sendCheck();
            active = false;
        }
        
        
        closeStreams();
        
        if( connection != null )
            connection = null;
        
        // Leaves waiting false and counter at 121 for the classes that read them through the
        // accessors.
        waiting = false;
        counter = 121;
        System.gc();
    }
    
    
    
    /**
     * Returns true only when the server replies exactly 11, ignoring case. An encoding failure, a
     * failed post (which returns an empty string) or any other reply gives false.
     */
    public static boolean verify(String buff)
    {
        try
        {
            
            //encode the message and write it in hex
            byte[] encoded = Distributor.encodeMessage( buff );
            final char[] familyHex = new char[] { '0', '1', '2', '3',
		'4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
            
            // Writes each encoded byte as two lowercase hex digits, high nibble first; the buffer
            // is sized at twice the byte count.
            StringBuffer wgsmBuff = new StringBuffer( (encoded.length) << 1);
            for (int i = 0; i < encoded.length; i++) {
		// The unsigned shift and mask keep negative bytes in range, so the byte 0xA5 (-91) becomes
		// "a5".
		wgsmBuff.append(familyHex[(encoded[i] >>> 4) & 0x0F]);
		wgsmBuff.append(familyHex[encoded[i] & 0x0F]);
            }
            
            buff = wgsmBuff.toString();
            
            // Adds the hex message and f=6 to the prepared parameters. post reads the shared body
            // field.
            body = baseParams + "&m=" + buff + "&f=6";
            buff = post(false);
            
            if( buff.equalsIgnoreCase("11") )
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    
    private static boolean sendCheck()
    {
        try
        {
            // Sends only the prepared parameters with f=7, and post(true) asks for the connection
            // to be closed afterwards.
            body = baseParams + "&f=7";
            String buff = post(true);
            
            if( buff.equalsIgnoreCase("11") )
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    
    
    /**
     * Sends body to url and returns the reply as text of at most 1024 characters, or an empty
     * string on any exception.
     */
    private static String post(boolean isLastMessage)
    {
        try
        {            
            // A new RelayTimeoutWatcher thread starts for every request.
            RelayTimeoutWatcher timeoutThread = new RelayTimeoutWatcher();
            timeoutThread.start();
            
            waiting = true;
            
            // Releases any streams left from the previous request before opening a new connection.
            closeStreams();
            
            // getBytes() uses the platform default encoding.
            byte[] bufferArray = body.getBytes();            
            
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("POST");
            
            try
            {                
                // The last request asks the server to close the connection; every other request
                // asks for keep-alive.
                if( isLastMessage )
                    connection.setRequestProperty("Connection","close");
                else
                    connection.setRequestProperty("Connection","keep-alive");                 
        
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("Cache-control", "No-cache");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");                  
                connection.setRequestProperty("Content-Length", "" + bufferArray.length);
            }
            catch (Exception e)
            {;}
            
            output = connection.openOutputStream();                        
            output.write( bufferArray );
                        
            input = connection.openInputStream();

            
            try
            {
                Thread.currentThread().sleep(250);
            }
            catch (InterruptedException e)
            {;}
             
            StringBuffer buffer  = null;
            // getLength returns -1 when the server sends no length.
            int length = (int) connection.getLength();
                
            // Unknown, zero or large lengths (1024 or more) are read until end of stream, after a
            // second 250 ms pause, and reading stops at 1024 characters.
            if( length <= 0 || length >=1024 )
            {
                try
                {
                    Thread.currentThread().sleep(250);
                }
                catch (InterruptedException e)
                {;}
                
                buffer = new StringBuffer(1024);
                int c = 0;
                while ((c = input.read()) != -1)
                {
                    //convert illegal
                    if( c <= 32 )
                        c=32;
                    
                    if (c != -1)
                    {
                        buffer.append((char)c);
                        
                        if( buffer.length() >=1024 )
                            break;
                    }
                } 
            }
            else //known length
            {
                // With a known length from 1 to 1023, exactly that many reads are made. A read
                // that returns -1 is skipped, so the reply can come out shorter than the length.
                buffer  = new StringBuffer(length);
                for(int i=0; i < length; i++)
                {                    
                    int charByte = input.read();
                    
                    if( charByte != -1 )
                    {
                        //convert illegal
                        if( charByte <= 32 )
                            charByte=32;
                        
                        buffer.append((char)charByte);
                        if( buffer.length() >=1024 )
                            break;
                    }
                }
            }
                                                                   
            waiting = false;        
            return buffer.toString();
        }
        catch(Exception e)
        {
            // Any failure returns an empty string, which every caller in this class treats as a
            // failed reply.
            waiting = false;
            return "";                      
        }
    }
    
    
    /**
     * Waits the given number of seconds, then posts f=5 until the reply is longer than two
     * characters, giving up after 16 attempts. Returns the decoded reply, or an empty string.
     */
    public static String poll(int seconds)
    {
        try
        {
            //initial delay
            for(int counter = 0; counter < seconds; counter++)
            {
                // counter is kept at 0 on each one-second step of the initial wait.
                SmsTransport.counter = 0;
                try
                {
                    //sleep
                    Thread.currentThread().sleep(1000);
                }
                catch(Exception e) {;}
            }
            
            String result = "";        
            body = baseParams + "&f=5";
            
            // Starts with a two-character value so the check at the top of the loop does not stop
            // it before any request is made.
            String buff = "11";
            for(int counter =0; counter <= 15; counter++)
            {
                if( buff.length() >=3 )
                    break;
                
                buff = post(false);
                // && binds tighter than ||, so the loop continues only when the reply is exactly
                // 10 (ignoring case). An empty reply, any other short reply, or a long one ends
                // it.
                if( buff.length() < 3 && !buff.equalsIgnoreCase("10") || buff.length() > 2 )
                    break;
                
                // Between retries it waits seconds*5 steps of 200 ms, which is the same number of
                // seconds; for example, seconds 2 gives ten 200 ms steps. With seconds 0 the posts
                // follow each other without any delay.
                for(int counter2 = 0; counter2 < seconds * 5; counter2++)
                {
                    SmsTransport.counter = 0;
                    try
                    {
                        //sleep
                        Thread.currentThread().sleep(200);
                    }
                    catch(Exception e) {;}
                }
            }
            
            // Only a reply of three or more characters is treated as hex and decoded. A final 10
            // or any other short reply returns an empty string.
            if( buff.length() > 2 )
            {
                byte[] bytes = Distributor.hexToBytes(buff);
                result = Distributor.decodeMessage(bytes);            
            }
            
            System.gc();
            return result;
        }        
        catch (Exception e)
        {
            return "";
        }
    }
    
    /**
     * Sets counter to 0 and returns 0, whatever value is passed.
     */
    static int resetCounter(int counterVal) {
        counter = 0;
        return 0;
    }
    
    static int getCounter() {
        return counter;
    }
    
    /**
     * Returns the value before the increment.
     */
    static int incrementCounter() {
        return counter++;
    }
    
    static boolean isWaiting() {
        return waiting;
    }
    
    /**
     * The body is empty and all members are static, so creating an instance changes no state.
     */
    public SmsTransport(MIDlet midlet, Display display) {
    }
    
}
