/*
 * Exercises TaskContainer, which runs one BaseTask at a time and forwards its stages to callbacks
 * given at construction, kept under a string key, or passed once to call(). Starting a task is
 * posted to the main looper, so the task stays pending until idle() runs. With TASK_RESULT_NORMAL
 * a finished task is dropped, while TASK_RESULT_IMPORTANT keeps its result for late callbacks
 * until cancel(). Further tests tie a modal dialog callback to the running stage for both fragment
 * libraries, and map a web-style task's result to success or failure.
 */
package com.daldelix.easylib.async;

import static com.daldelix.easylib.async.BaseTaskTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskContainerTest {

	@Test
	public void runsOneTaskWithKeyedCallbacks() throws Exception {
		Recorder first = new Recorder(), replaced = new Recorder(), keyed = new Recorder(), called = new Recorder();
		TaskContainer<BaseCallback> container = new TaskContainer<BaseCallback>(TaskContainer.Type.TASK_RESULT_NORMAL, first);
		// Adding under a key that is already in use replaces the earlier callback, so replaced
		// keeps only the stopped false it got when it was added.
		container.addAndCall("k", replaced);
		container.addAndCall("k", keyed);
		// call() reports the current stage to the callback without keeping it, so called never
		// sees the result.
		container.call(called);

		EchoTask task = new EchoTask("a", true);
		container.startTask(task);
		assertTrue(task.isStatusPending());
		assertSame(task, container.getOngoingTask());
		// startTask only queues the start; running the looper moves the task from pending to
		// running.
		idle();
		assertTrue(task.isRunning());
		try {
			// A second startTask while a task is ongoing throws IllegalArgumentException.
			container.startTask(new EchoTask("b", false));
			fail();
		} catch (IllegalArgumentException e) { }
		container.call(called);
		// Removing the key before the result arrives leaves keyed with only stopped false and
		// started.
		container.remove("k");
		task.go.countDown();
		waitDone(task);

		assertTrue(container.isTaskStopped());
		assertNull(container.getOngoingTask());
		assertEquals("[stopped false, started, result a, stopped false]", first.events.toString());
		assertEquals("[stopped false]", replaced.events.toString());
		assertEquals("[stopped false, started]", keyed.events.toString());
		assertEquals("[stopped false, started]", called.events.toString());
	}

	@Test
	public void importantResultIsKeptUntilCancel() throws Exception {
		TaskContainer<BaseCallback> container = new TaskContainer<BaseCallback>(TaskContainer.Type.TASK_RESULT_IMPORTANT);
		EchoTask task = new EchoTask("a", false);
		container.startTask(task);
		waitDone(task);
		// The finished result stays held: the container does not count as stopped even though no
		// task is ongoing, and late callbacks get the result replayed.
		assertFalse(container.isTaskStopped());
		assertNull(container.getOngoingTask());
		Recorder late = new Recorder(), called = new Recorder();
		container.addAndCall("late", late);
		container.call(called);
		assertEquals("[result a, stopped false]", late.events.toString());
		assertEquals("[result a, stopped false]", called.events.toString());
		try {
			// A held result blocks a new task just as a running one does.
			container.startTask(new EchoTask("b", false));
			fail();
		} catch (IllegalArgumentException e) { }

		container.cancel();
		assertTrue(container.isTaskStopped());
		EchoTask next = new EchoTask("b", false);
		container.startTask(next);
		// The cancel comes before idle() can run the queued start, so the worker never runs and
		// next.thread stays null; late, still registered, ends with a single stopped true.
		container.cancel();
		idle();
		assertNull(next.thread);
		assertEquals("[result a, stopped false, stopped true]", late.events.toString());
	}

	/** Runs one task to its result and one to cancel() with the dialog callback, idling as an app's looper would. */
	private void showsDialogWhileRunning(BaseCallback dialogCallback, Object dialog, Callable<Object> underTag) throws Exception {
		for (boolean cancel : new boolean[] { false, true }) {
			TaskContainer<BaseCallback> container = new TaskContainer<BaseCallback>(TaskContainer.Type.TASK_RESULT_NORMAL, dialogCallback);
			// Fragment transactions commit on the main looper, hence an idle() before each look-up
			// of the tag.
			idle();
			assertNull(underTag.call());
			EchoTask task = new EchoTask("a", true);
			container.startTask(task);
			idle();
			assertSame(dialog, underTag.call());
			// Calling the dialog callback again while the task runs leaves the same single dialog
			// under the tag.
			container.call(dialogCallback);
			idle();
			assertSame(dialog, underTag.call());

			if (cancel) container.cancel();
			task.go.countDown();
			if (!cancel) waitDone(task);
			idle();
			assertNull(underTag.call());
		}
	}

	@Test
	public void supportDialogShownWhileTaskRuns() throws Exception {
		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment fragment = new Fragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commit();
		idle();
		DialogFragment dialog = new DialogFragment();
		// Both dialog variants are looked up through the activity's fragment manager, so the one
		// given the hosted fragment must also show its dialog there.
		Callable<Object> underTag = () -> activity.getSupportFragmentManager().findFragmentByTag("dialog");
		showsDialogWhileRunning(TaskContainer.callbackShowOrHideModalDialog(activity, dialog, "dialog"), dialog, underTag);
		showsDialogWhileRunning(TaskContainer.callbackShowOrHideModalDialog(fragment, dialog, "dialog"), dialog, underTag);
	}

	@Test
	public void frameworkDialogShownWhileTaskRuns() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		android.app.Fragment fragment = new android.app.Fragment();
		activity.getFragmentManager().beginTransaction().add(fragment, "host").commit();
		idle();
		android.app.DialogFragment dialog = new android.app.DialogFragment();
		Callable<Object> underTag = () -> activity.getFragmentManager().findFragmentByTag("dialog");
		showsDialogWhileRunning(TaskContainer.callbackShowOrHideModalDialog(activity, dialog, "dialog"), dialog, underTag);
		showsDialogWhileRunning(TaskContainer.callbackShowOrHideModalDialog(fragment, dialog, "dialog"), dialog, underTag);
	}

	static class Response implements WebResponse { }

	/** A web request as a caller writes one: its result is the response or the exception. */
	static class WebTask extends BaseTask<SimpleCallback<Response>, Void, Object> {
		final Object outcome;
		WebTask(Object outcome) { this.outcome = outcome; }

		@Override
		protected Object doInBackground() { return outcome; }

		@Override
		@SuppressWarnings("unchecked")
		protected void onExecuteCallbacks(List<SimpleCallback<Response>> callbacks, Object result) {
			for (SimpleCallback<Response> c : callbacks)
				if (result instanceof Exception) c.failure(new WebFailedData((Exception) result));
				else c.success(new WebSuccessData<Response>((Response) result));
		}
	}

	@Test
	public void webRequestDeliversSuccessOrFailure() throws Exception {
		Response response = new Response();
		Exception error = new Exception("offline");
		for (Object outcome : new Object[] { response, error }) {
			final List<Object> events = new ArrayList<Object>();
			TaskContainer<SimpleCallback<Response>> container = new TaskContainer<SimpleCallback<Response>>(TaskContainer.Type.TASK_RESULT_NORMAL);
			container.addAndCall("web", new SimpleCallback<Response>() {
				public void started() { events.add("started"); }
				public void stopped(boolean cancelled) { events.add("stopped " + cancelled); }
				public void success(WebSuccessData<Response> data) { events.add(data.getResponse()); }
				public void failure(WebFailedData data) { events.add(data.getException()); }
			});
			WebTask task = new WebTask(outcome);
			container.startTask(task);
			waitDone(task);
			// The outcome object itself comes back through getResponse or getException; equals is
			// identity here, since neither type overrides it.
			assertEquals(List.of("stopped false", "started", outcome, "stopped false"), events);
		}
	}
}
