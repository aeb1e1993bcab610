/*
 * Runnable that passes its list form to DistributorListForm.deleteDistributor when run.
 */
package unnamed;

final class DistributorDeleteTask implements Runnable {

    private final DistributorListForm form;

    DistributorDeleteTask(DistributorListForm form) {
        this.form = form;
    }

    public void run() {
        DistributorListForm.deleteDistributor(form);
    }
}
