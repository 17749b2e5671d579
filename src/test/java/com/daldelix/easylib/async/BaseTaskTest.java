/*
 * Drives BaseTask under Robolectric, with EchoTask as the task and Recorder as a callback that
 * logs each call it gets as a string. The worker thread produces the value, while started, the
 * result and stopped arrive on the main looper, which the tests run through idle() and waitDone().
 * The go and ran latches let a test hold the worker so it can watch the running stage, or cancel
 * the task partway through. Each test compares a callback's whole event log, so both the order and
 * the number of calls are checked.
 */
package com.daldelix.easylib.async;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {

	/** Notes every call it gets; EchoTask adds "result ...". */
	static class Recorder implements BaseCallback {
		final List<String> events = new ArrayList<String>();
		public void started() { events.add("started"); }
		public void stopped(boolean cancelled) { events.add("stopped " + cancelled); }
	}

	/** Returns its value from the background, once go is counted down. */
	static class EchoTask extends BaseTask<BaseCallback, Void, String> {
		final String value;
		/**
		 * While held is true, go keeps doInBackground waiting until the test counts it down; ran
		 * shows that the background body actually executed, which a cancelled task may never
		 * reach.
		 */
		final CountDownLatch go = new CountDownLatch(1), ran = new CountDownLatch(1);
		/**
		 * Volatile because the worker writes it and the test thread reads it.
		 */
		volatile Thread thread;

		EchoTask(String value, boolean held) {
			this.value = value;
			if (!held) go.countDown();
		}

		@Override
		protected String doInBackground() {
			thread = Thread.currentThread();
			// The wait is capped at 5 seconds, so a held task whose test never releases it still
			// returns.
			try { go.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			ran.countDown();
			return value;
		}

		@Override
		protected void onExecuteCallbacks(List<BaseCallback> callbacks, String result) {
			for (BaseCallback c : callbacks)
				if (c instanceof Recorder) ((Recorder) c).events.add("result " + result);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the task's result has arrived. */
	static void waitDone(BaseTask<?, ?, ?> task) throws InterruptedException {
		// Polls every 2 ms for up to 5 seconds and runs the main looper on each pass, because the
		// result is delivered through messages on that looper, not on the worker.
		for (long end = System.currentTimeMillis() + 5000; !task.isDone() && System.currentTimeMillis() < end; Thread.sleep(2))
			idle();
		assertTrue(task.isDone());
	}

	/** Lets a cancelled task's background finish, then runs whatever it posted. */
	static void finishCancelled(EchoTask task) throws InterruptedException {
		task.go.countDown();
		task.ran.await(1, TimeUnit.SECONDS); // a task cancelled before its worker took it never runs
		// The sleep gives a worker that did run time to post its outcome before idle() drains the
		// queue.
		Thread.sleep(50);
		idle();
	}

	@Test
	public void executeRunsInBackgroundThenDeliversStartedResultStopped() throws Exception {
		for (boolean parallel : new boolean[] { true, false }) {
			EchoTask task = new EchoTask("a", false);
			Recorder r = new Recorder();
			// Added to a task that has not been executed, the recorder gets stopped false at once,
			// which is why each expected log starts with it.
			task.addAndCallNow(r);
			if (parallel) task.executeParallel();
			else task.executeSerialAPI11();
			waitDone(task);
			assertNotSame(Looper.getMainLooper().getThread(), task.thread);
			assertEquals("[stopped false, started, result a, stopped false]", r.events.toString());
		}
	}

	@Test
	public void nullResultThrows() throws Exception {
		EchoTask task = new EchoTask(null, false);
		task.executeParallel();
		assertTrue(task.ran.await(5, TimeUnit.SECONDS));
		try {
			// Up to 1000 passes of 2 ms each; the null check fires while the main looper handles
			// the finished background work, so the exception comes out of idle().
			for (int i = 0; i < 1000; i++, Thread.sleep(2))
				idle();
			fail();
		} catch (RuntimeException e) {
			assertEquals("doInBackground method cannot return null", e.getMessage());
		}
	}

	@Test
	public void addAndCallNowAtEachStage() throws Exception {
		EchoTask task = new EchoTask("a", true);
		Recorder pending = new Recorder(), running = new Recorder(), finished = new Recorder(), removed = new Recorder();
		task.addAndCallNow(pending);
		task.addAndCallNow(removed);
		task.remove(removed);
		task.executeParallel();
		// The task is already running, so the new callback gets started straight away.
		task.addAndCallNow(running);
		assertEquals("[started]", running.events.toString());
		task.go.countDown();
		waitDone(task);
		task.addAndCallNow(finished);

		assertEquals("[stopped false, started, result a, stopped false]", pending.events.toString());
		assertEquals("[started, result a, stopped false]", running.events.toString());
		// Added after completion, a callback gets the result replayed and then stopped false, but
		// no started.
		assertEquals("[result a, stopped false]", finished.events.toString());
		assertEquals("[stopped false]", removed.events.toString());

		EchoTask cancelled = new EchoTask("b", false);
		cancelled.cancel();
		Recorder late = new Recorder();
		cancelled.addAndCallNow(late);
		// A task cancelled before execution answers a new callback with stopped true alone.
		assertEquals("[stopped true]", late.events.toString());
	}

	@Test
	public void addRemoveOrCancelInsideStartedThrows() {
		for (int call = 0; call < 3; call++) {
			final int which = call;
			final EchoTask task = new EchoTask("a", false);
			task.addAndCallNow(new Recorder() {
				public void started() {
					if (which == 0) task.addAndCallNow(new Recorder());
					else if (which == 1) task.remove(this);
					else task.cancel();
				}
			});
			// Started is sent synchronously inside executeParallel, so adding, removing or
			// cancelling from within it throws out of executeParallel itself.
			try {
				task.executeParallel();
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().startsWith("Use a handler."));
			}
		}
	}

	@Test
	public void cancelStopsWithoutResultAndStatusTellsStages() throws Exception {
		EchoTask task = new EchoTask("a", true);
		Recorder r = new Recorder();
		assertFalse(task.isRunning() || task.isDone() || task.isCancelled());
		task.executeParallel();
		task.addAndCallNow(r);
		assertTrue(task.isRunning());
		assertFalse(task.isDone() || task.isCancelled());

		task.cancel();
		assertTrue(task.isCancelled());
		assertFalse(task.isRunning() || task.isDone());
		finishCancelled(task);
		// The cancelled task may still run its background work, yet no result is delivered and
		// isDone stays false.
		assertEquals("[started, stopped true]", r.events.toString());
		assertFalse(task.isDone());

		EchoTask done = new EchoTask("b", false);
		Recorder d = new Recorder();
		done.addAndCallNow(d);
		done.executeParallel();
		waitDone(done);
		// Cancelling a finished task changes nothing: no status flag flips and no stopped true is
		// logged.
		done.cancel();
		assertFalse(done.isCancelled() || done.isRunning());
		assertEquals("[stopped false, started, result b, stopped false]", d.events.toString());
	}
}
