package unnamed;

// Ends the relay exchange if it is still waiting after about 120 seconds.
final class RelayTimeoutWatcher extends Thread
{

    public final void run()
    {
        SmsTransport.resetCounter(0);
        while (SmsTransport.getCounter() < 120)
        {
            try
            {
                sleep(1000L);
            }
            catch (InterruptedException e) {;}
            
            SmsTransport.incrementCounter();
        }

        if (SmsTransport.isWaiting())
            SmsTransport.finish();
    }
}
