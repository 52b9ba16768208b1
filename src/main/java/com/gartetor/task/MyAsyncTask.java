/*
 * execute may be called once: it runs onPreExecute on the calling thread, runs doInBackground on a
 * shared pool, then posts the outcome to the main looper. cancel sets a flag, can interrupt the
 * worker, and turns the final onPostExecute into onCancelled.
 */
package com.gartetor.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An AsyncTask that runs each task on its own pool thread, so a long task does not hold back the
 * others, and reports whether it has finished. The callbacks run on the main thread.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {

	/**
	 * A cached pool shared by all tasks. It makes a new thread whenever none is idle, so tasks
	 * never queue behind one another.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private volatile boolean cancelled;
	private volatile boolean finished;
	private volatile boolean started;
	/**
	 * Set only while doInBackground runs, so cancel interrupts this task's thread and never
	 * another task reusing it.
	 */
	private volatile Thread worker;

	@SuppressWarnings("unchecked")
	public final MyAsyncTask<Params, Progress, Result> execute(final Params... params) {
		if (started) {
			throw new IllegalStateException("Cannot execute task: the task has already been executed");
		}
		started = true;
		onPreExecute();
		final Handler handler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				worker = Thread.currentThread();
				Result result = null;
				try {
					// A task cancelled before its thread starts skips doInBackground and ends with
					// onCancelled and a null result.
					if (!cancelled) {
						result = doInBackground(params);
					}
				} finally {
					worker = null;
					// Clears any interrupt from cancel, so the pooled thread is not handed to the
					// next task still interrupted.
					Thread.interrupted();
				}
				final Result r = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Set on the main thread just before the final callback; from then on,
						// cancel returns false.
						finished = true;
						if (cancelled) {
							onCancelled();
						} else {
							onPostExecute(r);
						}
					}
				});
			}
		});
		return this;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	@SuppressWarnings("unchecked")
	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	@SuppressWarnings("unchecked")
	protected final void publishProgress(final Progress... values) {
		// Progress published after cancel is dropped. The flag is checked only when posting, so an
		// update already posted still runs.
		if (!cancelled) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Returns true for every call before finished, even when the task was already cancelled.
		if (finished) {
			return false;
		}
		cancelled = true;
		Thread t = worker;
		if (mayInterruptIfRunning && t != null) {
			t.interrupt();
		}
		return true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public boolean isFinished() {
		return finished;
	}
}
