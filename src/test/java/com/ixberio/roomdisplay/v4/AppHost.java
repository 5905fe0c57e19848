package com.ixberio.roomdisplay.v4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.main.RD4MainV4Activity;
import com.ixberio.v4.library.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the tests and the start: starts activities as the system would,
 * fires the alarms the app schedules, lets time pass, and reads what the screen shows.
 */
public class AppHost
{
	private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

	/** The app's context, on a device set to the tests' time zone. */
	public static Context context()
	{
		midday();
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity from an intent, as the system does. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent)
	{
		closeEarlier();
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			CONTROLLERS.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Opens the launcher activity, as the launcher icon does. */
	public static Activity startMain()
	{
		return start(new Intent(context(), RD4MainV4Activity.class));
	}

	private static final int[] SETTINGS_KEYS = { R.id.v4_menusettings_text_key_0, R.id.v4_menusettings_text_key_1,
			R.id.v4_menusettings_text_key_2, R.id.v4_menusettings_text_key_3, R.id.v4_menusettings_text_key_4,
			R.id.v4_menusettings_text_key_5, R.id.v4_menusettings_text_key_6, R.id.v4_menusettings_text_key_7,
			R.id.v4_menusettings_text_key_8, R.id.v4_menusettings_text_key_9 };

	/** Menu -> Settings (before v5 in the amenities slot) -> the settings PIN, if the unit has one, on its pad. */
	public static void openSettings(Activity main, String pin)
	{
		tap(main, R.id.v4_menu_linearlayout_menu);
		tap(main, R.id.v4_menustart_layout_amenities);
		if (!pin.isEmpty()) {
			for (char digit : pin.toCharArray()) {
				tap(main, SETTINGS_KEYS[digit - '0']);
			}
			tap(main, R.id.v4_menusettings_text_key_done);
		}
	}

	/** Ends the activities that earlier tests left running, so that their timers stop. */
	private static void closeEarlier()
	{
		for (Activity activity : new ArrayList<>(CONTROLLERS.keySet())) {
			if (activity.getApplication() != RuntimeEnvironment.getApplication()) {
				try {
					destroy(activity);
				} catch (Throwable ex) {
					CONTROLLERS.remove(activity);
				}
			}
		}
	}

	/**
	 * Lets the app run: idles the main looper for the given time in small steps, and gives the
	 * app's own threads a moment in between.
	 */
	public static void run(long millis)
	{
		long step = 100;
		for (long done = 0; done < millis; done += step) {
			shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (really) until a condition holds, idling the main looper meanwhile. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/**
	 * What the system does next for an activity: the activity it started, else the alarm it
	 * scheduled (fired at once). Null when neither.
	 */
	public static Activity next(Activity from)
	{
		// the system destroys a finished activity (its onDestroy may schedule the restart)
		if (from.isFinishing() && !from.isDestroyed() && CONTROLLERS.containsKey(from)) {
			CONTROLLERS.remove(from).pause().stop().destroy();
		}
		Intent started = shadowOf(from).getNextStartedActivity();
		if (started == null) {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (started == null) {
			started = fireAlarm();
		}
		return started == null ? null : start(started);
	}

	/** The activity goes to the background and comes back: the system pauses and resumes it. */
	public static void pauseAndResume(Activity activity)
	{
		CONTROLLERS.get(activity).pause().resume();
	}

	/** The screen turns off and on: the system stops the activity and starts it again. */
	public static void stopAndStart(Activity activity)
	{
		CONTROLLERS.get(activity).pause().stop().restart().resume();
	}

	/** The system ends the activity (its task is closed): its onDestroy stops its timers and threads. */
	public static void destroy(Activity activity)
	{
		ActivityController<? extends Activity> controller = CONTROLLERS.remove(activity);
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * The device's time zone: the whole-hour zone where it was between 12:00 and 13:00 when the
	 * tests began, so that no test depends on the hour it runs at (bookings, night screen, days).
	 */
	private static final TimeZone MIDDAY = TimeZone.getTimeZone(String.format("Etc/GMT%+d", (int) (System.currentTimeMillis() / 3600000 % 24) - 12));

	/** Sets the device's time zone; the context does so too. */
	public static void midday()
	{
		TimeZone.setDefault(MIDDAY);
	}

	/** The intent of the next scheduled alarm, removed from the schedule; null when none. */
	public static Intent fireAlarm()
	{
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager shadow = shadowOf(alarms);
		ShadowAlarmManager.ScheduledAlarm alarm = shadow.getNextScheduledAlarm();
		if (alarm == null) {
			return null;
		}
		PendingIntent pending = alarm.operation;
		alarms.cancel(pending);
		ShadowPendingIntent shadowPending = shadowOf(pending);
		return shadowPending.getSavedIntent();
	}

	/** The texts of the visible text views of an activity's screen, in layout order. */
	public static List<String> texts(Activity activity)
	{
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts)
	{
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) {
				texts.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** The first shown view with the id (itself and its parents visible), or null. */
	public static View view(Activity activity, int id)
	{
		return find(activity.getWindow().getDecorView(), id);
	}

	private static View find(View view, int id)
	{
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the first shown view with the id, as a user does, and lets the app answer. */
	public static void tap(Activity activity, int id)
	{
		View view = view(activity, id);
		if (view == null) {
			throw new AssertionError("not shown: " + activity.getResources().getResourceEntryName(id));
		}
		view.performClick();
		run(500);
	}

	/** An HTTP server on 127.0.0.1 that answers the files by path (404 for others) and notes each path asked. */
	public static HttpServer serve(int port, Map<String, byte[]> files, List<String> asked) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Draws an activity's screen into a PNG file. */
	public static void savePicture(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
