package com.obnomex.p4p;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A background task without parameters that reports a Boolean. Run it with
 * executeOnExecutor(executor) or on the shared p4p thread with executeOnP4PExecutor().
 */
public abstract class P4PSimpleAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final Executor P4P_EXECUTOR = Executors.newSingleThreadExecutor();

    protected abstract Boolean doInBackground();

    @Override
    protected final Boolean doInBackground(Void... params) {
        return doInBackground();
    }

    public void executeOnP4PExecutor() {
        executeOnExecutor(P4P_EXECUTOR);
    }
}
