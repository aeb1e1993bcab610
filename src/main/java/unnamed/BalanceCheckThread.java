/*
 * Worker thread whose run executes BalanceCheck.runBalanceCheck, apart from the caller's thread.
 */
package unnamed;

final class BalanceCheckThread extends Thread {

	public final void run() {

		BalanceCheck.runBalanceCheck();
	}
}
