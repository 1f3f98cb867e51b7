/*
 * Robolectric test support that builds the app's environment once per AppHost. It marks storage as
 * mounted, gives every media source the same length, and registers each service's onBind result so
 * binds reach one real instance. That same instance also receives start intents later. settle()
 * alternates looper idling, delivery of started-service intents and checks of AsyncTask's pool
 * until nothing has changed for several rounds. The other helpers open screens and menus, capture
 * broadcasts and read shares, and rely on settle() or on looper idling to see the results.
 */
package com.garvalix.anak12345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What a device does for the app and Robolectric leaves undone, for the tests and the start command: the stand-in
 * server, mounted storage, media the shadow MediaPlayer knows, the app's services bound and run as real instances,
 * screens opened from the main screen, and waiting until the app's background work has settled.
 */
final class AppHost {

	/** Every track plays for this long under the shadow MediaPlayer. */
	static final int TRACK_MILLIS = 5000;

	/**
	 * One StandInServer is shared by all instances in the JVM; it is started at most once, under
	 * the class lock.
	 */
	private static StandInServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, created lazily, so the bound instance and the started
	 * instance are the same object.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Increases with every delivered start, giving each onStartCommand a distinct id.
	 */
	private int startId;

	AppHost() {
		synchronized (AppHost.class) {
			if (server == null) {
				try {
					// After a BindException server stays null, so each later AppHost tries to
					// start it again.
					server = StandInServer.start();
				} catch (BindException e) {
					// Another run on this machine serves the same stand-in already.
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// Mounted storage makes StorageUtils report it as both readable and writable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports a length of TRACK_MILLIS and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		String audio = "com.garvalix.anak12345.audio.action.";
		// The null first action also registers the bind for an intent that names only the
		// component and has no action.
		bindable(AudioService.class, null, audio + "START", audio + "PLAY", audio + "PAUSE", audio + "STOP",
				audio + "NEXT", audio + "PREVIOUS");
		bindable(AudioCacheService.class, null, "com.garvalix.anak12345.AudioCache.action.START");
	}

	/**
	 * Opens the main screen, as the app starts, and taps the section of this name (its screen's class name, as
	 * MainActivity lists it) as a user does; null taps none. Returns the main screen's list of sections.
	 */
	static ListView tapSection(String section) {
		// setup() takes the activity through create, start and resume before it is used.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The section list is taken to be the first child of the content view.
		ListView sections = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		if (section == null) {
			return sections;
		}
		// The section "Foo" is looked up as the string resource "Foo_activity_title", and that
		// text is matched against the list rows.
		String title = main.getString(main.getResources().getIdentifier(section + "_activity_title", "string", main.getPackageName()));
		for (int i = 0; i < sections.getCount(); i++) {
			if (title.equals(sections.getItemAtPosition(i))) {
				// A click with no view is enough for the list to call its item click listener.
				sections.performItemClick(null, i, i);
				return sections;
			}
		}
		throw new AssertionError("not listed: " + title);
	}

	/** Shows the app's screen that the intent starts, as the system does. */
	static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
		// The intent must name a component; its class must be an Activity of the app, or
		// ClassNotFoundException is thrown.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup();
	}

	/** Opens the screen of a section from the main screen, as a user does, and lets it settle. */
	ActivityController<? extends Activity> open(String section) throws ClassNotFoundException {
		tapSection(section);
		// The tap's started intent is consumed here. If the tap started nothing, launch receives
		// null and fails.
		ActivityController<? extends Activity> screen = launch(shadowOf(app).getNextStartedActivity());
		settle();
		return screen;
	}

	/** The running instance of a service of the app, created at the first bind or start. */
	<S extends Service> S service(Class<S> type) {
		return type.cast(controller(type).get());
	}

	private ServiceController<? extends Service> controller(Class<? extends Service> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			// create() runs onCreate exactly once per class for the life of this host.
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return controller;
	}

	private void bindable(Class<? extends Service> type, String... actions) {
		ComponentName name = new ComponentName(app, type);
		for (String action : actions) {
			Intent intent = new Intent(action).setComponent(name);
			// service(type) creates the instance now, so its onBind result exists before any bind.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
		}
	}

	/**
	 * Runs the main looper, delivers the intents the app started its services with and waits for the background
	 * work (services' worker threads, tasks, the server) until nothing more happens for a while.
	 */
	void settle() {
		// Settling gives up after 15 s even if work never stops.
		long deadline = System.currentTimeMillis() + 15000;
		int quiet = 0;
		// The loop stops after five rounds in a row with nothing to do, each followed by a 30 ms
		// sleep.
		while (quiet < 5 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent started;
			// Started services are delivered until none remain, including starts made by the
			// services they just ran.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				try {
					Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
					controller(type).withIntent(started).startCommand(0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Loopers of live threads other than the main one, such as services' worker
				// threads, get their queued messages run.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			// Tasks on AsyncTask's pool (cache files, deletions, ringtones, track info) that are still working.
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// An active worker or a queued task means the pool is still busy.
			boolean working = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
			if (busy) {
				quiet = 0;
			} else {
				// A round counts as quiet only when no start was delivered and the pool is idle;
				// anything else resets the count.
				quiet = working ? 0 : quiet + 1;
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the final main-looper idle is skipped.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		// A last idle runs results that background work posted to the main thread during the final
		// round.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets playback run on for the given time, as the shadow MediaPlayer counts it. */
	void play(long millis) {
		// Advances the main looper's clock by millis, running due callbacks such as playback
		// completion, then settles.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	/**
	 * Settles until done holds, for work on a thread of the app's own that settle does not see (FileDownloader's
	 * downloads); tells whether it came to hold.
	 */
	boolean settleUntil(java.util.function.BooleanSupplier done) {
		// Up to 100 settles, each capped at 15 s, before done is checked one last time.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			settle();
		}
		return done.getAsBoolean();
	}

	/** Catches the app's broadcasts of these actions into heard, as a screen's registered receiver does. */
	void listen(final List<Intent> heard, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Broadcasts from SetRingtoneService carry CATEGORY_DEFAULT, and every category on an
		// intent must appear in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	/** The entries of the view's context menu, opened by a long press as a user does. */
	static List<String> contextMenuEntries(View view) {
		ListView items = contextMenu(view);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
		}
		// Dismissing the menu means the next long press opens a new dialog, and that dialog is the
		// one returned as the latest.
		ShadowDialog.getLatestDialog().dismiss();
		return titles;
	}

	/** Long-presses the view and picks the entry of its context menu; fails when it is not offered. */
	static void chooseFromContextMenu(View view, String title) {
		ListView items = contextMenu(view);
		for (int i = 0; i < items.getCount(); i++) {
			// contentEquals compares the CharSequence title, styled or not, with the plain string.
			if (title.contentEquals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
				items.performItemClick(items.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError(title + " not offered");
	}

	private static ListView contextMenu(View view) {
		// Fails the test when the view does not handle the long press.
		assertTrue(view.performLongClick());
		// Idling shows the menu dialog before it is fetched as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** The text of the share the app started last. */
	static String sharedText() {
		// The next started activity is consumed, so a second call reads the share after it.
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}
}
