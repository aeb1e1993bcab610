/*
 * Thread whose run executes NetTransfer.runTransfer, apart from the caller's thread.
 */
package unnamed;

final class NetTransferThread extends Thread {

	public final void run() {
		NetTransfer.runTransfer();
	}
}
