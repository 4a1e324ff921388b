/*
 * Wraps one check of an external subscription in an AsyncTask: the listener hears of the start on
 * the main thread, check() runs on a worker thread, and its status comes back with the same
 * subscription on the main thread. The listener must not be null.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.p4p.model.ExternalAbo;

/** Runs the check of an external subscription in the background; the listener is called on the main thread. */
public class ExternalAboTask extends AsyncTask<Void, Void, ExternalAbo.EXT_ABO_STATUS> {

    public interface ExternalAboTaskListener {
        void externalAboTaskStarts(ExternalAbo ea);

        void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS checkResult, ExternalAbo ea);
    }

    private final ExternalAbo mAbo;
    private final ExternalAboTaskListener mListener;

    public ExternalAboTask(ExternalAbo abo, ExternalAboTaskListener listener) {
        mAbo = abo;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mListener.externalAboTaskStarts(mAbo);
    }

    @Override
    protected ExternalAbo.EXT_ABO_STATUS doInBackground(Void... params) {
        return mAbo.check();
    }

    /**
     * If the task is cancelled, AsyncTask calls onCancelled instead, so the listener then gets no
     * result.
     */
    @Override
    protected void onPostExecute(ExternalAbo.EXT_ABO_STATUS status) {
        mListener.externalAboTaskDone(status, mAbo);
    }
}
