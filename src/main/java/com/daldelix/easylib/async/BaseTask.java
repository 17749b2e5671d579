package com.daldelix.easylib.async;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Wraps an AsyncTask and dispatches its started, result and stopped notifications to a set of callbacks.
 * 
 * The task can only be executed once. Callbacks added after the task has finished are called directly with the stored result.
 */
public abstract class BaseTask<CallbackType extends BaseCallback, ProgressType, ResultType> {
	/**
	 * Lets TaskContainer drop its task reference. Only one of the two methods is called, at most
	 * once, before any result or stopped callbacks.
	 */
	interface OnPreExecuteCallbacksListener {
		public void onPreExecuteCallbacks();
		public void onCancelled();
	}
	
	/**
	 * Launched from the UI thread with the task's result, right before the stopped callbacks are fired.
	 * Also used to call a single callback that is added after the task has finished.
	 */
	protected abstract void onExecuteCallbacks(List<CallbackType> callbacks, ResultType result);
	/**
	 * Launched when the task is started, or when a callback is added to a task that is already running.
	 * 
	 * Adding, removing or cancelling from within these callbacks throws an exception.
	 */
	protected void onExecuteStartedCallbacks(List<CallbackType> callbacks) {
		for (CallbackType c : callbacks)
			c.started();
	}

	/**
	 * Launched when the task is cancelled, or after onExecuteCallbacks when the task completes execution
	 */
	protected void onExecuteStoppedCallbacks(List<CallbackType> callbacks, boolean cancelled) {
		for (CallbackType c : callbacks)
			c.stopped(cancelled);
	}

	/*
	 * Useful wrappers for the above methods
	 */
	private void singleStopped(CallbackType c, boolean cancelled) {
		LinkedList<CallbackType> list = new LinkedList<CallbackType>();
		list.add(c);
		onExecuteStoppedCallbacks(list, cancelled);
	}

	private void singleStarted(CallbackType c) {
		LinkedList<CallbackType> list = new LinkedList<CallbackType>();
		list.add(c);
		onExecuteStartedCallbacks(list);
	}

	/**
	 * AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread.
	 * onPostExecute is skipped once cancelled, so result stays null after cancel.
	 */
	private final AsyncTask<Void, ProgressType, ResultType> actualTask = new AsyncTask<Void, ProgressType, ResultType>() {
		@Override
		protected ResultType doInBackground(Void... params) {
			return BaseTask.this.doInBackground();
		}

		@Override
		protected void onPostExecute(ResultType result) {
			BaseTask.this.onPrivatePostExecute(result);
		}
	};

	private OnPreExecuteCallbacksListener onPreExecuteCallbackListener = null;
	/**
	 * Insertion-ordered, and adding the same callback twice keeps a single entry.
	 */
	private final LinkedHashSet<CallbackType> callbacks = new LinkedHashSet<CallbackType>();
	/**
	 * Stays null until the task finishes. isDone and addAndCallNow use null to mean "not
	 * finished".
	 */
	private ResultType result = null;
	/**
	 * Set only while started callbacks run. Add, remove and cancel throw while it is set.
	 */
	private boolean firingStartedCallbacks;

	/**
	 * The set is emptied first, so nothing stays registered once the task has stopped.
	 */
	private List<CallbackType> cloneCallbacksAndClear() {
		List<CallbackType> beforeClear = new LinkedList<CallbackType>(callbacks);
		callbacks.clear();
		return beforeClear;
	}

	/**
	 * Order matters: store result, empty the set, notify the listener, then result callbacks, then
	 * stopped(false).
	 */
	private void onPrivatePostExecute(ResultType result) {
		// A null result would be indistinguishable from "not finished yet".
		if (result == null)
			throw new RuntimeException("doInBackground method cannot return null");

		// the result is stored before the callbacks run, so callbacks added from within them are called directly
		this.result = result;
		List<CallbackType> clearedCallbacks = cloneCallbacksAndClear();

		// Cleared before the call so the listener can fire only once.
		OnPreExecuteCallbacksListener p = onPreExecuteCallbackListener;
		onPreExecuteCallbackListener = null;
		if (p != null)
			p.onPreExecuteCallbacks();
		
		onExecuteCallbacks(clearedCallbacks, result);
		onExecuteStoppedCallbacks(clearedCallbacks, false);
	}

	/**
	 * Simple wrapper to clean up implementations of the onExecuteCallbacks
	 * method
	 */
	protected ResultType getResult() {
		return result;
	}

	protected abstract ResultType doInBackground(); // runs on the background thread; must not return null

	/**
	 * Adds if we haven't finished yet, calls directly with the result if we have.
	 */
	public void addAndCallNow(CallbackType c) {
		addAndCallNow(c, true);
	}
	
	/**
	 * Used by the TaskContainer to add callbacks to a pending task without firing their stopped callback.
	 */
	void addAndCallNow(CallbackType c, boolean fireNotStartedYetCallbackIfPending) {
		if (firingStartedCallbacks)
			throw new RuntimeException(fireStartedReentrantError);
		if (c == null)
			throw new IllegalArgumentException("can't add a null callback");

		// A cancelled task never stores the callback; it only gets stopped(true).
		if (actualTask.isCancelled())
			singleStopped(c, true);
		else if (actualTask.getStatus() == AsyncTask.Status.PENDING) {
			callbacks.add(c);
			if (fireNotStartedYetCallbackIfPending)
				singleStopped(c, false);
		} else if (result == null) {
			callbacks.add(c);
			singleStarted(c);
		} else {
			// just call it as it is directly
			LinkedList<CallbackType> singleCallback = new LinkedList<CallbackType>();
			singleCallback.add(c);
			
			onExecuteCallbacks(singleCallback, result);
			onExecuteStoppedCallbacks(singleCallback, false);
		}
	}

	/**
	 * A removed callback gets no stopped notification.
	 */
	public void remove(CallbackType callback) {
		if (firingStartedCallbacks)
			throw new RuntimeException(fireStartedReentrantError);
		callbacks.remove(callback);
	}

	/**
	 * Calling cancel after the task is done or cancelled will do nothing
	 */
	public void cancel() {
		if (firingStartedCallbacks)
			throw new RuntimeException(fireStartedReentrantError);
		if (isDone())
			return;

		if (!actualTask.isCancelled()) {
			// false lets doInBackground keep running, but its result is never delivered.
			actualTask.cancel(false);
			List<CallbackType> clearedCallbacks = cloneCallbacksAndClear();
			
			OnPreExecuteCallbacksListener p = onPreExecuteCallbackListener;
			onPreExecuteCallbackListener = null;
			if (p != null)
				p.onCancelled();
			
			onExecuteStoppedCallbacks(clearedCallbacks, true);
		}
	}

	public boolean isCancelled() {
		return actualTask.isCancelled();
	}

	public boolean isRunning() {
		return !isDone() && !isCancelled() && actualTask.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	/**
	 * True until one of the execute methods has been called.
	 */
	boolean isStatusPending() {
		return actualTask.getStatus() == AsyncTask.Status.PENDING;
	}

	// the result is never null once the task has finished
	public boolean isDone() {
		return result != null;
	}

	/**
	 * The listener is kept until the result arrives or the task is cancelled.
	 */
	void executeParallel(OnPreExecuteCallbacksListener onPreExecuteCallbacks) {
		this.onPreExecuteCallbackListener = onPreExecuteCallbacks;
		executeParallel();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void executeSerialAPI11() {
		// Throws IllegalStateException if the task was already executed, so started callbacks fire
		// only for a real start. onPostExecute is posted to the UI thread, so it can't run before
		// these started callbacks.
		actualTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);

		firingStartedCallbacks = true;
		onExecuteStartedCallbacks(new LinkedList<CallbackType>(callbacks));
		firingStartedCallbacks = false;
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	public void executeParallel() {
		// Before API 11, execute() already used a thread pool. From API 11 its default is serial,
		// so the pool executor is named explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			actualTask.execute();
		else
			actualTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

		firingStartedCallbacks = true;
		onExecuteStartedCallbacks(new LinkedList<CallbackType>(callbacks));
		firingStartedCallbacks = false;
	}

	private final static String fireStartedReentrantError = "Use a handler. Callbacks are forbidden from this method while within a started() callback";
}
