/*
 * Runs every test once per activity under Robolectric and checks what the activity sends to Unity.
 * The helpers in UnityHostExample launch the activity with window focus, drive it with broadcasts,
 * key presses and calls by name, and read back the UnitySendMessage lines that the stub logs.
 * Broadcasts are spaced 1000 ms apart except where a test is about the 50 ms gap, so that rule
 * never hides a message elsewhere. Each expected list holds every message since launch, in order,
 * so a stray message at start or on resume fails the assertion.
 */
package jp.co.cyroRia.FPTsukuren1407;

import static java.util.Arrays.asList;
import static jp.co.cyroRia.FPTsukuren1407.UnityHostExample.call;
import static jp.co.cyroRia.FPTsukuren1407.UnityHostExample.idle;
import static jp.co.cyroRia.FPTsukuren1407.UnityHostExample.launch;
import static jp.co.cyroRia.FPTsukuren1407.UnityHostExample.plugBroadcast;
import static jp.co.cyroRia.FPTsukuren1407.UnityHostExample.pop;
import static jp.co.cyroRia.FPTsukuren1407.UnityHostExample.pressKey;
import static jp.co.cyroRia.FPTsukuren1407.UnityHostExample.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.Collection;
import java.util.Collections;

import jp.co.melvinor.android.mistrain.AndroidInterfaceCapTsukuren1407;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

/* What the activities do for Unity, and the rules it rests on, run against both activities. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundEnvInterfaceTest
{
	/**
	 * Each is the log line the stub UnityPlayer writes, object.method(message), for one callback
	 * on SoundEnvInterface.
	 */
	private static final String OUT = "SoundEnvInterface.OnHeadPhonePluggedOut()";
	private static final String IN = "SoundEnvInterface.OnHeadPhonePluggedIn()";
	private static final String VOLUME = "SoundEnvInterface.OnVolumeButtonPressed()";

	@Parameters(name = "{0}")
	public static Collection<Object[]> activities()
	{
		// Each row is one constructor argument, so every test runs once for each activity, and {0}
		// puts the class in the test name.
		return asList(new Object[][] {{AndroidInterface1407.class}, {AndroidInterfaceCapTsukuren1407.class}});
	}

	private final Class<? extends Activity> type;

	public SoundEnvInterfaceTest(Class<? extends Activity> type)
	{
		this.type = type;
	}

	private static void setHeadset(boolean on)
	{
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setWiredHeadsetOn(on);
	}

	private static ShadowAudioManager audio(Activity activity)
	{
		return shadowOf(activity.getSystemService(AudioManager.class));
	}

	// Start
	@Test
	public void startRegistersReceiverWithFlagFromHeadsetState()
	{
		// The headset is plugged at launch, so the flag starts true and the unplug broadcast below
		// is a change that must reach Unity.
		setHeadset(true);
		Activity activity = launch(type).get();
		plugBroadcast(activity, 1000, false);
		assertEquals(asList(OUT), received());
		if (type == AndroidInterface1407.class) {
			// Only AndroidInterface1407 is checked for this log line; the other activity is
			// checked by its message alone.
			assertEquals("first false", ShadowLog.getLogsForTag("AndroidInterface").get(0).msg);
		}
	}

	// Resume
	@Test
	public void resumeAndUnityCallRereadHeadsetState()
	{
		setHeadset(false);
		ActivityController<? extends Activity> controller = launch(type);
		// This changes the state after launch and sends no broadcast, so only a fresh read on
		// resume can set the flag to true.
		setHeadset(true);
		controller.pause().resume().windowFocusChanged(true);
		plugBroadcast(controller.get(), 1000, false);
		// The unplug broadcast left the shadow unplugged; plugging it back without a broadcast
		// leaves the flag false until initHeadPhonePluggedOut reads the state again.
		setHeadset(true);
		call(controller.get(), "initHeadPhonePluggedOut");
		plugBroadcast(controller.get(), 1000, false);
		// Two OUTs show that each unplug met a true flag; without either re-read, the flag would
		// already be false and that unplug would send nothing.
		assertEquals(asList(OUT, OUT), received());
	}

	// Headset plug broadcast
	@Test
	public void plugBroadcastSetsFlagFromItsStateAndTellsUnity()
	{
		setHeadset(false);
		Activity activity = launch(type).get();
		// Both broadcasts change the flag, so each one is reported: false to true gives IN, and
		// true to false gives OUT.
		plugBroadcast(activity, 1000, true);
		plugBroadcast(activity, 1000, false);
		assertEquals(asList(IN, OUT), received());
		// A broadcast that repeats the state, as the sticky one on registration does, changes nothing.
		plugBroadcast(activity, 1000, false);
		plugBroadcast(activity, 1000, true);
		assertEquals(asList(IN, OUT, IN), received());
	}

	@Test
	public void broadcastLessThan50msAfterThePreviousIsIgnored()
	{
		setHeadset(false);
		Activity activity = launch(type).get();
		plugBroadcast(activity, 1000, true);
		// Comes 30 ms after IN and is dropped; if it were taken, the flag would go false and OUT
		// would be sent.
		plugBroadcast(activity, 30, false);
		plugBroadcast(activity, 30, true);
		assertEquals(asList(IN), received());
		// This is 50 ms after the previous broadcast, which is not less than 50, so OUT is sent;
		// the dropped pair left the flag true for this change.
		plugBroadcast(activity, 50, false);
		assertEquals(asList(IN, OUT), received());
	}

	@Test
	public void withoutFocusFlagFollowsBroadcastSilently()
	{
		setHeadset(false);
		ActivityController<? extends Activity> controller = launch(type);
		// Losing focus stops the messages but not the flag, which still takes the state from the
		// plug broadcast without telling Unity.
		controller.windowFocusChanged(false);
		plugBroadcast(controller.get(), 1000, true);
		assertEquals(Collections.emptyList(), received());
		controller.windowFocusChanged(true);
		// OUT here proves that the silent broadcast set the flag to true; if it had been dropped,
		// false would be no change and nothing would be sent.
		plugBroadcast(controller.get(), 1000, false);
		assertEquals(asList(OUT), received());
	}

	// Volume keys
	@Test
	public void volumeKeysSetAlarmOneStepFromMusicAndTellUnity()
	{
		Activity activity = launch(type).get();
		AudioManager manager = activity.getSystemService(AudioManager.class);
		// Music is at 3, so up sets the alarm to 3 + 1 = 4, and down, still reading music at 3,
		// sets 3 - 1 = 2 rather than 4 - 1.
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, manager.getStreamVolume(AudioManager.STREAM_ALARM));
		pressKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, manager.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(asList(VOLUME, VOLUME), received());
	}

	@Test
	public void alarmVolumeStopsAtMusicMaximumAndOtherKeysSendNothing()
	{
		Activity activity = launch(type).get();
		AudioManager manager = activity.getSystemService(AudioManager.class);
		int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The shadow's setter gives this maximum to every stream, so the alarm stream can reach
		// the music maximum without being cut lower.
		audio(activity).setStreamMaxVolume(max);
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		// Starting at the maximum, the one-step-up value is held at the maximum.
		pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(max, manager.getStreamVolume(AudioManager.STREAM_ALARM));
		manager.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
		// For a key that is not a volume key, the alarm stays at 2 and no message is added, so
		// only the one VOLUME from the up press is received.
		pressKey(activity, KeyEvent.KEYCODE_A);
		assertEquals(2, manager.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(asList(VOLUME), received());
	}

	// Audio focus
	@Test
	public void audioFocusIsRequestedForMusicAndGivenUp()
	{
		Activity activity = launch(type).get();
		ShadowAudioManager shadow = audio(activity);
		call(activity, "setAudioFocus");
		assertEquals(AudioManager.STREAM_MUSIC, shadow.getLastAudioFocusRequest().streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadow.getLastAudioFocusRequest().durationHint);
		assertNull(shadow.getLastAudioFocusRequest().listener);
		AudioManager.OnAudioFocusChangeListener other = change -> {};
		// Abandoning with a listener first makes the shadow's last abandoned listener non-null, so
		// the null after restoreAudioFocus shows that it abandoned focus with a null listener.
		activity.getSystemService(AudioManager.class).abandonAudioFocus(other);
		assertSame(other, shadow.getLastAbandonedAudioFocusListener());
		call(activity, "restoreAudioFocus");
		assertNull(shadow.getLastAbandonedAudioFocusListener());
	}

	// Unmute
	@Test
	public void setMuteOffUnmutesMusic()
	{
		Activity activity = launch(type).get();
		// Music is muted first through the shadow, so the assertion fails unless SetMuteOFF itself
		// unmutes it.
		audio(activity).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
		call(activity, "SetMuteOFF");
		assertFalse(activity.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
	}

	// Dialog
	@Test
	public void generatePopFromAnotherThreadShowsDialogAndSendsChoice() throws InterruptedException
	{
		Activity activity = launch(type).get();
		// GeneratePop runs off the main thread; after join, idle runs what the activity posted to
		// the main looper, and only then is the dialog checked.
		Thread unity = new Thread(() -> call(activity, "GeneratePop", "Title", "Message", "Yes", "No", "Next"));
		unity.start();
		unity.join();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		// The third text labels the positive button, the fourth the neutral and the fifth the
		// negative.
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Next", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The positive button sends 0, and the click also closed the dialog.
		assertEquals(asList("SoundEnvInterface.SetResult(0)"), received());
	}

	@Test
	public void eachButtonSendsItsCodeAndDialogCannotBeCancelled()
	{
		Activity activity = launch(type).get();
		AlertDialog dialog = pop(activity);
		// Neither back nor a touch outside closes the dialog, so here only the buttons below close
		// it.
		dialog.onBackPressed();
		idle();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Each pop opens a new dialog, and codes arrive in click order: neutral 1, negative 2,
		// positive 0.
		pop(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		pop(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(asList("SoundEnvInterface.SetResult(1)", "SoundEnvInterface.SetResult(2)",
			"SoundEnvInterface.SetResult(0)"), received());
	}
}
