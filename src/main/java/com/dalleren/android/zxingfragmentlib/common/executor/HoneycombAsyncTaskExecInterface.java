/*
 * Implements the executor interface by handing the task and its arguments straight to
 * AsyncTask.execute.
 */
package com.dalleren.android.zxingfragmentlib.common.executor;

import android.os.AsyncTask;

public final class HoneycombAsyncTaskExecInterface implements AsyncTaskExecInterface {

	@Override
	public <T> void execute(final AsyncTask<T, ?, ?> task, T... args) {
		task.execute(args);
	}
}
