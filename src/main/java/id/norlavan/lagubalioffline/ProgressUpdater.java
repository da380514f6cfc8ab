package id.norlavan.lagubalioffline;

import android.os.AsyncTask;

/**
 * A track info lookup that runs in the background while the activity shows its progress dialog.
 * The activity keeps the running lookup as a ProgressUpdater and cancels it when the dialog is
 * cancelled; a cancelled lookup calls no callback.
 *
 * @param <P> the type of the task's input
 * @param <R> the type of the task's result
 */
@SuppressWarnings("deprecation")
public abstract class ProgressUpdater<P, R> extends AsyncTask<P, Void, R> {
}
