package com.daldelix.easylib.async;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import java.util.LinkedHashMap;

/**
 * Container that runs a single asynchronous task at a time and keeps a set of keyed callbacks
 * that are automatically added to every task started through it.
 */
public class TaskContainer<C extends BaseCallback> {
	/**
	 * Framework-fragment version. activityOrFragment must be an Activity or android.app.Fragment;
	 * the public overloads guarantee that.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static BaseCallback callbackShowOrHideModalDialog(final Object activityOrFragment, final android.app.DialogFragment dialog, final String fragmentTag) { 
		return new BaseCallback() {

			@Override
			public void started() {
				// A fragment already under the tag is left showing instead of stacking a second
				// dialog.
				android.app.Fragment d = getFragmentManager().findFragmentByTag(fragmentTag);
				if (d != null) {
					// don't open another one
				} else dialog.show(getFragmentManager(), fragmentTag);
			}
			
			@Override
			public void stopped(boolean cancelled) {
				// stopped can arrive without started; if nothing is under the tag, nothing is
				// dismissed.
				android.app.Fragment d = getFragmentManager().findFragmentByTag(fragmentTag);
				if (d != null) {
					if (d == dialog) dialog.dismiss();
					else if (d instanceof android.app.DialogFragment) {
						// a different dialog is shown under the same tag; dismiss it anyway and log it
						String originalArgs = dialog.getArguments() + "";
						String dismissingArgs = d.getArguments() + "";
						Log.i("CallbackTaskContainer.TaskRunListener", "Stopping: findFragmentByTag dialog " + d + " different to original dialog " + dialog + (originalArgs.equals(dismissingArgs) ? "" : " originalArgs " + originalArgs + " dismissingArgs " + dismissingArgs));
						((android.app.DialogFragment) d).dismiss();
					} else Log.e("CallbackTaskContainer.TaskRunListener", "Incorrect fragment tags: findFragmentByTag dialog " + d + " is not a android.app.DialogFragment");
				} 
			}
			private android.app.FragmentManager getFragmentManager() {
				if (activityOrFragment instanceof Activity) return ((Activity) activityOrFragment).getFragmentManager();
				else if (activityOrFragment instanceof android.app.Fragment) return ((android.app.Fragment) activityOrFragment).getActivity().getFragmentManager(); 
				else throw new RuntimeException("Never happen case");
			}
		};
	}
	
	
	/**
	 * Support-library twin of the method above.
	 */
	private static BaseCallback callbackShowOrHideModalDialog(final Object fragmentActivityOrFragment, final DialogFragment dialog, final String fragmentTag) {
		return new BaseCallback() {

			@Override
			public void started() {
				Fragment d = getSupportFragmentManager().findFragmentByTag(fragmentTag);
				if (d != null) {
					// don't open another one
				} else dialog.show(getSupportFragmentManager(), fragmentTag);
			}
				
			@Override
			public void stopped(boolean cancelled) {
				Fragment d = getSupportFragmentManager().findFragmentByTag(fragmentTag);
				if (d != null) {
					if (d == dialog) dialog.dismiss();
					else if (d instanceof DialogFragment) {
						// a different dialog is shown under the same tag; dismiss it anyway and log it
						String originalArgs = dialog.getArguments() + "";
						String dismissingArgs = d.getArguments() + "";
						Log.i("CallbackTaskContainer.TaskRunListener", "Stopping: findFragmentByTag dialog " + d + " different to original dialog " + dialog + (originalArgs.equals(dismissingArgs) ? "" : " originalArgs " + originalArgs + " dismissingArgs " + dismissingArgs));
						((DialogFragment) d).dismiss();
					} else Log.e("CallbackTaskContainer.TaskRunListener", "Incorrect fragment tags: findFragmentByTag dialog " + d + " is not a android.support.v4.app.DialogFragment");
				} 
			}
			
			private FragmentManager getSupportFragmentManager() {
				if (fragmentActivityOrFragment instanceof FragmentActivity) return ((FragmentActivity) fragmentActivityOrFragment).getSupportFragmentManager();
				else if (fragmentActivityOrFragment instanceof Fragment) return ((Fragment) fragmentActivityOrFragment).getActivity().getSupportFragmentManager(); 
				else throw new RuntimeException("Never happen case");
			}
		};
	}
	
	/** 
	 * Creates a callback that shows the given dialog while the task runs and dismisses it when the task stops.
	 */
	public static BaseCallback callbackShowOrHideModalDialog(FragmentActivity activity, DialogFragment dialog, String fragmentTag) {
		// The Object cast selects the private overload. Without it, this call would resolve to
		// itself and recurse.
		return callbackShowOrHideModalDialog((Object) activity, dialog, fragmentTag);
	}

	public static BaseCallback callbackShowOrHideModalDialog(Fragment fragment, DialogFragment dialog, String fragmentTag) {
		return callbackShowOrHideModalDialog((Object) fragment, dialog, fragmentTag);
	}

	public static BaseCallback callbackShowOrHideModalDialog(Activity activity, android.app.DialogFragment dialog, String fragmentTag) {
		return callbackShowOrHideModalDialog((Object) activity, dialog, fragmentTag);
	}

	public static BaseCallback callbackShowOrHideModalDialog(android.app.Fragment fragment, android.app.DialogFragment dialog, String fragmentTag) {
		return callbackShowOrHideModalDialog((Object) fragment, dialog, fragmentTag);
	}

	/**
	 * TASK_RESULT_IMPORTANT keeps a finished task so later callbacks still get its result.
	 * TASK_RESULT_NORMAL drops it when the result arrives.
	 */
	public static enum Type { TASK_RESULT_IMPORTANT, TASK_RESULT_NORMAL }
	private Type type;
	
	public TaskContainer(Type type) {
		this.type = type;
	}
	
	/**
	 * Stored under the null key, which addAndCall and remove reject. With no task yet it gets
	 * stopped(false) immediately.
	 */
	public <X extends C> TaskContainer(Type type, X callbackToAdd) {
		this(type);
		_addAndCall(null, callbackToAdd);
	}
	

	
	/**
	 * Also false while a finished TASK_RESULT_IMPORTANT task is kept.
	 */
	public boolean isTaskStopped() {
		return internalTask == null;
	}
	
	public BaseTask<C, ?, ?> getOngoingTask() {
		if (internalTask == null) return null;
		else return internalTask.isDone() ? null : internalTask;
	}
	
	/**
	 * Also discards a kept finished task; BaseTask.cancel does nothing for it.
	 */
	public void cancel() {
		if (isTaskStopped()) return;
		else {
			internalTask.cancel();
			internalTask = null;
		}
	}
	
	
	private BaseTask<C, ?, ?> internalTask = null;
	public <T extends BaseTask<C, ?, ?>> void startTask(T task) {
		// A kept finished task also counts as running; cancel() clears it.
		if (!isTaskStopped()) throw new IllegalArgumentException("Attempted to start already running (or saved) task, either deal with the case when its running or call cancel()");
		Log.i("TaskContainer", task + " starting");
		internalTask = task;
		// With false, pending tasks store these without a stopped call; they get started() when
		// the task executes.
		if (autoAddCallbacks != null) for (C c : autoAddCallbacks.values()) internalTask.addAndCallNow(c, false); 	// dont pre announce the callbacks, they are started when the task executes
		
		final T runnableTask = task;
		
		Log.e("TaskContainer", "pending");
		// Execution waits for the next message on this thread's looper. Until then, callbacks can
		// be added or the task cancelled.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				Log.e("TaskContainer", "here");
				if (internalTask != runnableTask) return; // the task was cancelled or replaced before it could execute

				// Not pending means the task was already executed outside this container.
				if (!internalTask.isStatusPending()) 
					throw new IllegalArgumentException("Cannot execute task: the task is already running (" + internalTask.getClass().getName() + ")");
				else {
					internalTask.executeParallel(new BaseTask.OnPreExecuteCallbacksListener() {
						@Override
						public void onPreExecuteCallbacks() {
							// Runs before the result callbacks, so they see isTaskStopped() true
							// and may start a new task.
							if (type == Type.TASK_RESULT_NORMAL) internalTask = null;
						}
						
						@Override
						public void onCancelled() {
							// Also covers cancel() called directly on the task from
							// getOngoingTask().
							internalTask = null;
						}
					});
				}
			}});
	}
	
	private LinkedHashMap<String, C> autoAddCallbacks = null;		// LinkedHashMap used to order callback execution order
	
	// if cKey already exists the new callback will override it
	public void addAndCall(String cKey, C c) {
		// The null key is used only by the constructor's callback, which this method can't replace
		// or remove.
		if (cKey == null) throw new IllegalArgumentException("cKey == null");
		_addAndCall(cKey, c);
	}
	
	// throws exception if c == null
	// replaces any current callback with the same key
	private void _addAndCall(String cKeyOrNull, C c) {
		if (c == null) throw new IllegalArgumentException("c == null");
		if (autoAddCallbacks == null) autoAddCallbacks = new LinkedHashMap<String, C>();
		
		// Re-putting an existing key keeps its original position in the order.
		C replacedOrNull = autoAddCallbacks.put(cKeyOrNull, c);	// if we're replacing 
		if (replacedOrNull != null) {							// make sure to remove the replaced one
			if (!isTaskStopped()) {
				// The replaced callback gets no stopped call.
				internalTask.remove(replacedOrNull);
			}
		}

		// A task still waiting for its Handler post gets stopped(false) now and started() at
		// execute. A finished kept task delivers its result at once.
		if (isTaskStopped()) c.stopped(false); 					// if task isnt running call stopped 
		else internalTask.addAndCallNow(c);						// otherwise add it to the task
	}
	
		
	/**
	 * simple method to call the callback, being started\stopped accordingly
	 */
	public void call(C c) {
		if (c == null) throw new IllegalArgumentException("c == null");
		if (isTaskStopped()) c.stopped(false);						// if task isnt running call stopped 		
		else if (internalTask.isDone()) internalTask.addAndCallNow(c);
		else c.started();											// this way the ordering is maintained, dont immediately put it on the end of the list
		
	}

	
	// doesn't throw exception if mapkey not found
	public void remove(String cKey) {
		if (cKey == null) throw new IllegalArgumentException("cKey == null");
		if (autoAddCallbacks == null) return;
		
		C removedOrNull = autoAddCallbacks.remove(cKey);
		// The removed callback gets no stopped call.
		if (removedOrNull != null && !isTaskStopped()) internalTask.remove(removedOrNull);	// if we deleted a callback and the task is running, remove the callback there
		
		// Dropped when empty; _addAndCall recreates it.
		if (autoAddCallbacks.size() == 0) autoAddCallbacks = null;
	}
}
