package com.welledex.qmf;

import android.os.AsyncTask;

import com.welledex.qmf.dao.DaoSession;

/**
 * A background task that queries the data store through the app's shared data session. The first
 * task to run also opens the data store.
 */
public abstract class DataQueryTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	@Override
	protected Result doInBackground(Params... params)
	{
		return doQuery(DataStoreManager.getInstance().getDataAccessSession(), params);
	}

	/**
	 * Runs the query in the background.
	 */
	protected abstract Result doQuery(DaoSession session, Params... params);
}
