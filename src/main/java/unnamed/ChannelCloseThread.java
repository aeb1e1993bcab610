package unnamed;

/**
 * Runs NetTransfer.runTransfer on its own thread.
 */
final class ChannelCloseThread extends Thread {

	public final void run() {
		NetTransfer.runTransfer();
	}
}
