package com.daldelix.easylib.async;

/**
 * Receives a BaseTask's start and stop notifications. stopped may arrive without started when the
 * task is pending or absent.
 */
public interface BaseCallback {
	/**
	 * Called from the UI thread when the task starts running, or when the callback is added to a task that is already running.
	 * 
	 * It always comes before the task's result callbacks, so any progress display shown here can be removed once a result arrives.
	 */
	public void started();

	/**
	 * Called from the UI thread when the task is finished executing, when it was cancelled, or when there is no running task.
	 * 
	 *  @param cancelled set to true if the task was cancelled, or false otherwise.
	 */
	public void stopped(boolean cancelled);
}
