/*
 * Runnable that calls saveClient on the given TransferForm when run.
 */
package unnamed;

final class SaveClientTask
  implements Runnable {
  private final TransferForm formRef;

  SaveClientTask(TransferForm form) {
    formRef = form;
  }

  public final void run() {
    formRef.saveClient();
  }
}
