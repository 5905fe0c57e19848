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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the tests and the start: starts activities as the system would,
 * fires the alarms the app schedules, lets time pass, and reads what the screen shows.
 */
public class AppHost
{
	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity from an intent, as the system does. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent)
	{
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			return controller.get();
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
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
		Intent started = shadowOf(from).getNextStartedActivity();
		if (started == null) {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (started == null) {
			started = fireAlarm();
		}
		return started == null ? null : start(started);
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
