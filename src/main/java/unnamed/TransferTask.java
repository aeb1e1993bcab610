package unnamed;

/**
 * Sends one transfer off the UI thread. The first value is the client number and the second is the
 * amount.
 */
final class TransferTask
  implements Runnable {
  private final int transferMode;
  private final int clientIndex;

  TransferTask(TransferForm form, int mode, int idx) {
    transferMode = mode;
    clientIndex = idx;
  }

  /**
   * The route is chosen when the task runs: NET if netTransfer is set, otherwise
   * Distributor.sendTransfer.
   */
  public final void run() {
    if (ConfigStore.netTransfer) {
      NetTransfer.startTransfer(transferMode, clientIndex);
    } else {
      Distributor.sendTransfer(transferMode, clientIndex);
    }
  }
}
