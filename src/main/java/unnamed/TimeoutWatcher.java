package unnamed;

// Resets the transfer connection if it is still in progress after about 25 seconds.
final class TimeoutWatcher extends Thread {
   public final void run() {
      NetTransfer.resetElapsed(0);

      while(NetTransfer.getElapsed() < 25) {
         try {
            Thread.currentThread();
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
         }

         NetTransfer.incrementElapsed();
      }

      if (NetTransfer.isInProgress()) {
         NetTransfer.reset();
      }

   }
}
