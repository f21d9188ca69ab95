/*
 * Services started by the code stay queued by Robolectric until run or runStartedServices takes
 * them. Each one is run whole on the test thread, and the main looper is then idled so that the
 * local broadcasts it sent reach the lists made by listen.
 */
package com.evretec.airhorn.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part in the tests: runs the services that the code starts and hands
 * on local broadcasts.
 */
final class Host {

	private Host() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	// As Android does at an app's start, point the temporary files folder at the app's cache folder
	static void startApp() {
		System.setProperty("java.io.tmpdir", context().getCacheDir().getPath());
	}

	// Hand the local broadcasts of the given actions to the receiver
	static void listen(BroadcastReceiver receiver, String... actions) {
		IntentFilter filter = new IntentFilter();
		// The default category is added so that broadcasts carrying it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions)
			filter.addAction(action);
		LocalBroadcastManager.getInstance(context()).registerReceiver(receiver, filter);
	}

	// The local broadcasts of the given actions, as they arrive
	static List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<>();
		listen(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, actions);
		return received;
	}

	static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents)
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	// Run an intent service with the intent, as its worker thread would, and deliver what it sent
	static void run(Intent intent) throws ClassNotFoundException {
		Class<? extends IntentService> service =
				Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		// handleIntent runs the service's work on the test thread, so the work is done when this
		// call returns.
		Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
		// Local broadcasts are posted to the main thread and reach their receivers only when that
		// thread idles.
		idle();
	}

	// Run every service that the code started, and those that they start, until none is left
	static void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		// getNextStartedService removes the intent it returns, so each start runs once, and
		// services started along the way join the queue.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			run(intent);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Deliver what the main thread is sent until the condition holds, for work on other threads
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Tries at most 500 times with a 10 ms wait, about five seconds in all; on timeout it
		// returns quietly and leaves the caller's assertions to report the failure.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}
}
