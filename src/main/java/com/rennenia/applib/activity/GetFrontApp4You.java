/*
 * Builds a FrontApp4YouDialog in the constructor, on the calling thread. doInBackground does no
 * work and only passes that dialog through, so the caller's onPostExecute receives it on the UI
 * thread.
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.os.AsyncTask;

import com.rennenia.applib.fa4u.FrontApp4YouDialog;

/**
 * Hands a front-app dialog to onPostExecute, which the caller overrides to show it.
 */
public class GetFrontApp4You extends AsyncTask<Void, Void, FrontApp4YouDialog> {

    private final FrontApp4YouDialog dialog;

    public GetFrontApp4You(Activity activity) {
        // A Dialog must be built on the UI thread, so it is made here and not in doInBackground.
        dialog = new FrontApp4YouDialog(activity);
    }

    @Override
    protected FrontApp4YouDialog doInBackground(Void... params) {
        // The same instance the constructor made is returned unchanged; calling execute() more
        // than once on the task is not possible.
        return dialog;
    }
}
