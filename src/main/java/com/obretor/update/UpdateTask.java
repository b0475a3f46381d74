package com.obretor.update;

import android.os.AsyncTask;

final class UpdateTask extends AsyncTask<Object, Object, Object> {

    @Override
    protected Object doInBackground(Object... params) {
        UpdateManager.checkUpdate(false);
        return null;
    }
}
