/*
 * Thread that passes Distributor's pending message and distributor number to Distributor.sendSms.
 */
package unnamed;

final class DeferredSendThread extends Thread {

	public final void run() {
		Distributor.sendSms(Distributor.getDistributorNumber(),
				Distributor.getPendingMessage());
	}

}
