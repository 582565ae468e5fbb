/*
 * Robolectric tests of medicine reminders: the list in EatActivity, creating and editing in
 * SetAlarmActivity, its date and time checks, the AlarmService tick that opens AlarmActivity, and
 * the boot broadcast. save writes an Alarm straight through DBUtil, running from yesterday to a
 * week ahead, so screens and the service find it without the UI. pick, answer and pickContact play
 * what a button opens: pick sets a date picker by days from today or a time picker by hour and
 * minute and presses OK; answer checks the started action and returns RESULT_OK with given data;
 * pickContact serves a one-row cursor for the picked contact URI. Reminder times are stored as one
 * comma-separated string, such as "08:05,20:30".
 */
package com.obvivik;

import static com.obvivik.BmiTest.fromTools;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.obvivik.entity.Alarm;
import com.obvivik.util.DBUtil;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

public class ReminderTest extends AppCase {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Today moved by offset days, as yyyy-MM-dd: an offset of 7 gives the date a week ahead,
	 * matching the form the screens show and store.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private void save(String title, String time) {
		Alarm a = new Alarm();
		a.setTitle(title);
		a.setContent("饭后服用两粒");
		a.setTime(time);
		a.setBeginTime(day(-1));
		a.setEndTime(day(7));
		// Status 1 is the enabled state, as the switch test below shows by reading 1 after turning
		// a reminder back on.
		a.setStatus(1);
		DBUtil.addAlarm(app, a);
	}

	private <T extends Activity> T next(Intent i, Class<T> cls) {
		// Checks the started intent's target before building that activity from it.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private String click(View v) {
		v.performClick();
		idleMainLooper();
		// Returns the latest toast after idling, which may be an older one if the click showed
		// none.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Answers the date (days from today) or time picker that the button opens. */
	private void pick(View button, int... value) {
		button.performClick();
		// Both picker dialogs are AlertDialogs, so one cast covers both before the type is told
		// apart.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// For a time picker, value holds hour then minute.
		if (d instanceof TimePickerDialog) ((TimePickerDialog) d).updateTime(value[0], value[1]);
		else {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, value[0]);
			((DatePickerDialog) d).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Plays the picker that the button starts. */
	private void answer(Activity a, int button, String action, Intent data) {
		a.findViewById(button).performClick();
		// The button must start an activity for result with the expected action; its result is
		// then delivered as if the picker had returned.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(action, r.intent.getAction());
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
	}

	private void pickContact(Activity a, String number) {
		Uri uri = Uri.parse("content://com.android.contacts/data/1");
		RoboCursor c = new RoboCursor();
		c.setColumnNames(Arrays.asList("number"));
		c.setResults(new Object[][] { { number } });
		// Reading the picked URI returns one row with a "number" column holding the given number.
		shadowOf(a.getContentResolver()).setCursor(uri, c);
		answer(a, R.id.telbtn, Intent.ACTION_GET_CONTENT, new Intent().setData(uri));
	}

	@Test
	public void listShowsTipThenRemindersToSwitchEditAndDelete() {
		ActivityController<EatActivity> eat = Robolectric.buildActivity(EatActivity.class, fromTools(R.id.alarm)).setup();
		// With no reminders stored, the tip shows.
		assertEquals(View.VISIBLE, eat.get().findViewById(R.id.txt_tip).getVisibility());
		save("早餐后", "08:00,20:00");
		save("午餐后", "12:30");
		// Pausing and resuming reloads the list with the two saved reminders.
		EatActivity a = eat.pause().resume().get();
		assertEquals(View.GONE, a.findViewById(R.id.txt_tip).getVisibility());
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.eatlist);
		idleMainLooper();
		// The row's editLayout toolbar stays hidden until the row is tapped.
		View row = list.getChildAt(0), bar = row.findViewById(R.id.editLayout);
		assertEquals("早餐后", ((Alarm) list.getItemAtPosition(0)).getTitle());
		assertEquals(View.GONE, bar.getVisibility());
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		int id = DBUtil.getAlarm(app).get(0).getId();
		// Toast and stored status joined: the first tap turns the reminder off (0), the second
		// back on (1).
		assertEquals("提醒关闭成功0", click(row.findViewById(R.id.able)) + DBUtil.getAlarm(app, id).getStatus());
		assertEquals("提醒开启成功1", click(row.findViewById(R.id.able)) + DBUtil.getAlarm(app, id).getStatus());

		row.findViewById(R.id.edit).performClick();
		SetAlarmActivity edit = next(shadowOf(a).getNextStartedActivity(), SetAlarmActivity.class);
		ViewGroup times = (ViewGroup) edit.findViewById(R.id.timeLayout);
		// The edit screen is filled from the stored reminder: title, end date, first time, and the
		// second time in child 1 of timeLayout.
		assertEquals("早餐后|" + day(7) + "|08:00|20:00", text(edit, R.id.titleet) + "|" + text(edit, R.id.end) + "|"
				+ text(edit, R.id.time1) + "|" + ((TextView) times.getChildAt(1).findViewById(R.id.timebtn)).getText());
		// Removing the second time row makes the saved time "08:00" alone.
		times.getChildAt(1).findViewById(R.id.minusTime).performClick();
		((TextView) edit.findViewById(R.id.titleet)).setText("早饭后");
		assertEquals("功能开启成功", click(edit.findViewById(R.id.ok)));
		Alarm edited = DBUtil.getAlarm(app, id);
		// Still two reminders after saving, so editing updates the row rather than adding one.
		assertEquals("早饭后|08:00|2", edited.getTitle() + "|" + edited.getTime() + "|" + DBUtil.getAlarm(app).size());

		row.findViewById(R.id.delete).performClick();
		// Deleting from the row removes it from both the list and the database.
		assertEquals(1, list.getCount());
		assertEquals("午餐后|1", DBUtil.getAlarm(app).get(0).getTitle() + "|" + DBUtil.getAlarm(app).size());

		// A tap on a row further down opens that row's toolbar.
		for (int i = 0; i < 30; i++) save("晚餐后" + i, "19:00");
		eat.pause().resume();
		list.setSelection(20);
		idleMainLooper();
		int first = list.getFirstVisiblePosition();
		// The first visible position is larger than any child index, so the toolbar checked below
		// is found in child 0 at that position.
		assertTrue(first >= list.getChildCount());
		list.performItemClick(list.getChildAt(0), first, first);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.editLayout).getVisibility());
	}

	@Test
	public void newReminderIsSavedAndStartsTheAlarmService() {
		EatActivity eat = Robolectric.buildActivity(EatActivity.class, fromTools(R.id.alarm)).setup().get();
		// The home button opens a blank SetAlarmActivity.
		eat.findViewById(R.id.home).performClick();
		SetAlarmActivity a = next(shadowOf(eat).getNextStartedActivity(), SetAlarmActivity.class);
		((TextView) a.findViewById(R.id.titleet)).setText("降压药");
		((TextView) a.findViewById(R.id.content)).setText("早晚各一片");
		pickContact(a, "13912345678");
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.TITLE, "晨光");
		// A tone with a title is inserted into internal audio; the picker returns its URI and the
		// screen shows the title.
		Uri tone = app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
		answer(a, R.id.setmusic, RingtoneManager.ACTION_RINGTONE_PICKER,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals("晨光", text(a, R.id.musicuri));

		// Begin today, end in 30 days.
		pick(a.findViewById(R.id.begin), 0);
		pick(a.findViewById(R.id.end), 30);
		pick(a.findViewById(R.id.time1), 8, 5);
		ViewGroup times = (ViewGroup) a.findViewById(R.id.timeLayout);
		// Two more time rows are added; the second is set to 20:30 and the third removed, leaving
		// two rows.
		a.findViewById(R.id.addTime).performClick();
		a.findViewById(R.id.addTime).performClick();
		pick(times.getChildAt(1).findViewById(R.id.timebtn), 20, 30);
		times.getChildAt(2).findViewById(R.id.minusTime).performClick();
		assertEquals(2, times.getChildCount());
		assertEquals("功能开启成功", click(a.findViewById(R.id.ok)));
		assertTrue(a.isFinishing());
		assertEquals(AlarmService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		Alarm s = DBUtil.getAlarm(app).get(0);
		// All saved fields joined: times in row order separated by a comma, music as the tone URI
		// and status 1.
		assertEquals("降压药|早晚各一片|13912345678|" + day(0) + "|" + day(30) + "|08:05,20:30|" + tone + "|1",
				s.getTitle() + "|" + s.getContent() + "|" + s.getPhone() + "|" + s.getBeginTime() + "|" + s.getEndTime()
						+ "|" + s.getTime() + "|" + s.getMusic() + "|" + s.getStatus());
	}

	@Test
	public void reminderChecksDatesAndTimes() {
		SetAlarmActivity a = Robolectric.buildActivity(SetAlarmActivity.class,
				new Intent(app, SetAlarmActivity.class).putExtra("where", "new")).setup().get();
		View ok = a.findViewById(R.id.ok), begin = a.findViewById(R.id.begin), end = a.findViewById(R.id.end);
		// Dates are checked first, then the time.
		assertEquals("请您设置用药的开始日期和结束日期！", click(ok));
		pick(begin, 0);
		pick(end, 1);
		assertEquals("请设置您用药的时间！", click(ok));
		pick(a.findViewById(R.id.time1), 9, 0);
		// A begin two days ahead and an end one day ahead put the begin after the end.
		pick(begin, 2);
		assertEquals("您用药的开始日期晚于结束日期哦！", click(ok));
		// Begin three days ago and end yesterday order correctly, but an end date in the past is
		// refused.
		pick(begin, -3);
		pick(end, -1);
		assertEquals("您用药的结束日期不正确哦！", click(ok));
		// None of the refused attempts saved a reminder.
		assertTrue(DBUtil.getAlarm(app).isEmpty());
	}

	@Test
	public void tickAtAReminderTimeOpensTheAlarmThatRingsAndTexts() {
		// An array lets the create listener lambda hand out the player's shadow.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Every data source gets a 60000 ms length, so the player can prepare and start whatever
		// it plays.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer s) -> player[0] = s);
		// this minute and the next, so that the tick matches even across a minute's turn
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		save("午餐后", hm.format(new Date()) + "," + hm.format(new Date(System.currentTimeMillis() + 60000)));

		// Creating the service comes before the tick broadcast, which then opens AlarmActivity for
		// the reminder due this minute.
		Robolectric.buildService(AlarmService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idleMainLooper();
		Intent open = shadowOf(app).getNextStartedActivity();
		AlarmActivity a = next(open, AlarmActivity.class);
		assertEquals("午餐后|饭后服用两粒", text(a, R.id.titletv) + "|" + text(a, R.id.contentet));
		// With no music set on the reminder, the raw "gold" sound plays.
		assertEquals(R.raw.gold, player[0].getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

		((TextView) a.findViewById(R.id.phoneet)).setText("1380013");
		assertEquals("电话号码不正确！", click(a.findViewById(R.id.send)));
		pickContact(a, "13912345678");
		// the SMS service
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (p, m, args) -> m.getName().equals("asBinder") ? new Binder()
						: m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null));
		a.findViewById(R.id.send).performClick();
		assertEquals("正在发送", click(ShadowDialog.getLatestDialog().findViewById(R.id.surebtn)));
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13912345678|饭后服用两粒", sms.getDestinationAddress() + "|" + sms.getText());
		// RESULT_OK as the initial result code plays the sent report, which the screen turns into
		// its success toast.
		app.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
		idleMainLooper();
		assertEquals("短信发送成功！", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.stop).performClick();
		// Stop releases the player, whose state becomes END, and finishes the screen.
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		assertTrue(a.isFinishing());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// A "music" extra makes the screen play that URI instead of the raw sound.
		ActivityController<AlarmActivity> again = Robolectric.buildActivity(AlarmActivity.class,
				new Intent(open).putExtra("music", tone.toString())).setup();
		assertEquals(tone, player[0].getSourceUri());
		// A screen ended otherwise than by stop or back (e.g. turned) leaves no SMS receiver behind.
		long receivers = smsReceivers();
		// Ended by pause, stop and destroy with no stop button, the screen still leaves one
		// receiver fewer.
		again.pause().stop().destroy();
		assertEquals(receivers - 1, smsReceivers());
		// The screen's wake lock lasts the alarm's minute.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// 61 seconds runs past the alarm's minute, after which the wake lock is released.
		idleMainLooper(61, TimeUnit.SECONDS);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private long smsReceivers() {
		// Counts registered receivers whose filter has the SMS sent action.
		return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction("SENT_SMS_ACTION")).count();
	}

	@Test
	public void bootStartsTheAlarmServiceOnlyOnceRemindersAreOpen() {
		// Before the service has been created, the boot broadcast starts nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		// The second boot broadcast differs only in that AlarmService has been created once in
		// between; it then starts the service.
		Robolectric.buildService(AlarmService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idleMainLooper();
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
