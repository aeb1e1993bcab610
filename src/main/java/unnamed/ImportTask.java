/*
 * Runnable that calls ImportListForm.importSelected on its stored form, so the import runs on its
 * own thread.
 */
package unnamed;

final class ImportTask
implements Runnable {
    private final ImportListForm form;

    ImportTask(ImportListForm form) {
        this.form = form;
    }

    @Override
    public final void run() {
        ImportListForm.importSelected(this.form);
    }
}
