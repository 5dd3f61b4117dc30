package com.welmevan.babyfunny.collections.list;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.welmevan.babyfunny.collections.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs a repository call off the main thread and hands the result to the fragment, only if the
 * fragment still shows its view. Uses the thread pool so it does not wait behind the start-up
 * config task on the serial executor.
 */
class LoadTask<T> extends AsyncTask<Void, Void, List<T>> {

    interface Result<T> {
        void onLoaded(List<T> items);
    }

    private final Fragment fragment;
    private final Callable<List<T>> source;
    private final Result<T> result;

    private LoadTask(Fragment fragment, Callable<List<T>> source, Result<T> result) {
        this.fragment = fragment;
        this.source = source;
        this.result = result;
    }

    static <T> void run(Fragment fragment, Callable<List<T>> source, Result<T> result) {
        new LoadTask<>(fragment, source, result).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected List<T> doInBackground(Void... params) {
        try {
            List<T> items = source.call();
            return items != null ? items : new ArrayList<>();
        } catch (Exception e) {
            CommonUtils.logError(e);
            return new ArrayList<>();
        }
    }

    @Override
    protected void onPostExecute(List<T> items) {
        if (fragment.isAdded() && fragment.getView() != null) {
            result.onLoaded(items);
        }
    }
}
