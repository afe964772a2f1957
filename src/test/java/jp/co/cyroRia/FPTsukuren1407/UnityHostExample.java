/*
 * Holds the helpers the tests share and a walk-through that can be run on its own. launch builds
 * the activity from its manifest launcher entry; call invokes public methods that take only
 * Strings, by reflection; plugBroadcast and pressKey feed the activity system input; and idle
 * drains the main looper so posted work runs. received reads back the UnitySendMessage lines that
 * the stub logs, so every check goes through the log. Helpers that post work, plugBroadcast and
 * pop, idle before they return, so callers can assert right away.
 */
package jp.co.cyroRia.FPTsukuren1407;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/*
 * Unity's part, for a try without a game: starts the activity named by -Dactivity from the manifest's
 * launcher entry, calls its public methods by name as Unity's scripts do, and prints what
 * SoundEnvInterface receives. Surefire's default pattern leaves it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void runAsUnityWould() throws ClassNotFoundException
	{
		// Defaults to AndroidInterface1407; asSubclass throws ClassCastException if the named
		// class is not an Activity.
		Class<? extends Activity> type =
			Class.forName(System.getProperty("activity", AndroidInterface1407.class.getName())).asSubclass(Activity.class);
		Activity activity = launch(type).get();
		AudioManager audio = activity.getSystemService(AudioManager.class);
		System.out.println("package " + activity.getPackageName() + ", activity " + type.getName());

		call(activity, "setAudioFocus");
		call(activity, "SetMuteOFF");
		// Clicking the positive button adds SetResult(0) to the lines printed below.
		pop(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		plugBroadcast(activity, 1000, true);
		pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
		call(activity, "restoreAudioFocus");

		for (String line : received()) {
			System.out.println("SoundEnvInterface received " + line);
		}
		System.out.println("music volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC)
			+ ", alarm volume " + audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	/** Starts the activity as Android does from the manifest's launcher entry, and gives its window focus. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> type)
	{
		// Resolves as the launcher would, with MAIN plus LAUNCHER limited to this app's package,
		// so an activity from another package is never picked.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(type.getName())) {
				// setup takes the activity through create, start, resume and becoming visible, and
				// focus is given after that, so every test step starts with a focused window.
				return Robolectric.buildActivity(type, main.setClassName(info.activityInfo.packageName, info.activityInfo.name))
					.setup().windowFocusChanged(true);
			}
		}
		// Reached when the class has no launcher filter, so a test cannot run an activity the app
		// could not start.
		throw new AssertionError(type.getName() + " has no launcher entry in the manifest");
	}

	/** Calls a public method by name, as Unity's scripts do. */
	public static void call(Activity activity, String name, String... args)
	{
		// Every parameter is taken as String, so only a public method with exactly args.length
		// String parameters matches, and no args finds the no-argument method.
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		try {
			activity.getClass().getMethod(name, types).invoke(activity, (Object[]) args);
		} catch (ReflectiveOperationException e) {
			// Covers a missing method, no access, and an exception thrown inside the method, which
			// invoke wraps; each one fails the test with the method name.
			throw new AssertionError(name, e);
		}
	}

	/**
	 * Plugs headphones in or out the given time after the last event: sets the wired-headset state and
	 * sends the system's headset-plug broadcast with it, then delivers it.
	 */
	public static void plugBroadcast(Activity activity, long millisLater, boolean plugged)
	{
		// The clock moves first so the activity measures this gap from the previous event: 1000 ms
		// is well past the 50 ms rule, while 30 ms falls inside it.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millisLater));
		// Set before sending, so a read of the headset state during delivery agrees with the
		// broadcast's state extra, which is 1 for plugged and 0 for unplugged.
		activity.getSystemService(AudioManager.class).setWiredHeadsetOn(plugged);
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
		// The broadcast is delivered on the main looper, so without idle the receiver would not
		// yet have run.
		idle();
	}

	/** Calls GeneratePop with five texts, as Unity does, and returns the dialog it shows. */
	public static AlertDialog pop(Activity activity)
	{
		call(activity, "GeneratePop", "Title", "Message", "Yes", "No", "Next");
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a key on the activity, as the system does. */
	public static void pressKey(Activity activity, int keyCode)
	{
		// Only a down event is sent, with no up, so the tests count on the activity acting on key
		// down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Runs what waits on the main thread. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What Unity has received so far, as the stand-in logged it. */
	public static List<String> received()
	{
		List<String> messages = new ArrayList<>();
		// Builds a new list on each call, in logging order; lines under other tags, such as
		// AndroidInterface, are left out.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
