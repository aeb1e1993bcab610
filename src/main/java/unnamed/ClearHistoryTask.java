/*
 * Runnable that calls HistoryList.clearRecord on the stored list when run.
 */
package unnamed;

final class ClearHistoryTask implements Runnable
{
    private final HistoryList list;

    ClearHistoryTask(HistoryList list)
    {
        this.list = list;
    }

    public void run()
    {
        HistoryList.clearRecord(list);
    }
}
