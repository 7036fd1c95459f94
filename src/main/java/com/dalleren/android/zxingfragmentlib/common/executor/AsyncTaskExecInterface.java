package com.dalleren.android.zxingfragmentlib.common.executor;

import android.os.AsyncTask;

/**
 * Starts an AsyncTask with the given arguments.
 */
public interface AsyncTaskExecInterface {

	<T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
