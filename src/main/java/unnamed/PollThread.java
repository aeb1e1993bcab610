/*
 * Resets the shared idle counter in Distributor, then sleeps one second per step and increments it
 * until it reaches 20, ignoring interrupts.
 */
package unnamed;

final class PollThread extends Thread {

    public final void run() {
        Distributor.resetIdleCounter(0);
        while (Distributor.getIdleCounter() < 20) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            Distributor.incrementIdleCounter();
        }
    }
}
