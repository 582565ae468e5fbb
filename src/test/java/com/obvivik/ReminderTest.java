package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.obvivik.entity.Alarm;
import com.obvivik.util.DBUtil;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

public class ReminderTest extends AppCase {
	private final Application app = RuntimeEnvironment.getApplication();

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private Alarm save(String title, String time, String begin, String end) {
		Alarm a = new Alarm();
		a.setTitle(title);
		a.setContent("饭后服用两粒");
		a.setPhone("13800138000");
		a.setTime(time);
		a.setBeginTime(begin);
		a.setEndTime(end);
		a.setStatus(1);
		DBUtil.addAlarm(app, a);
		return a;
	}

	/** EatActivity as the tools tab's alarm entry opens it. */
	private ActivityController<EatActivity> eatFromTools() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.textView3).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.alarm).performClick();
		return Robolectric.buildActivity(EatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private String click(View v) {
		v.performClick();
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Answers the date picker that the button opens with the day offset days from today. */
	private void pickDate(Activity a, int button, int offset) {
		a.findViewById(button).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void pickTime(View button, int hour, int minute) {
		button.performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Plays the picker that the activity started, answering with data. */
	private void answer(Activity a, String action, Intent data) {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(action, r.intent.getAction());
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
	}

	private void pickContact(Activity a, String number) {
		a.findViewById(R.id.telbtn).performClick();
		Uri uri = Uri.parse("content://com.android.contacts/data/" + number);
		RoboCursor c = new RoboCursor();
		c.setColumnNames(Arrays.asList("number"));
		c.setResults(new Object[][] { { number } });
		shadowOf(a.getContentResolver()).setCursor(uri, c);
		answer(a, Intent.ACTION_GET_CONTENT, new Intent().setData(uri));
	}

	@Test
	public void listShowsTipThenRemindersToSwitchEditAndDelete() {
		ActivityController<EatActivity> eat = eatFromTools();
		assertEquals(View.VISIBLE, eat.get().findViewById(R.id.txt_tip).getVisibility());
		save("早餐后", "08:00,20:00", day(0), day(7));
		save("午餐后", "12:30", day(0), day(7));
		eat.pause().resume();
		EatActivity a = eat.get();
		assertEquals(View.GONE, a.findViewById(R.id.txt_tip).getVisibility());
		ListView list = (ListView) a.findViewById(R.id.eatlist);
		assertEquals(2, list.getAdapter().getCount());
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(0), bar = row.findViewById(R.id.editLayout);
		assertEquals(View.GONE, bar.getVisibility());
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("早餐后", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("时间:" + day(0) + " 到 " + day(7), ((TextView) row.findViewById(R.id.time)).getText().toString());
		int id = DBUtil.getAlarm(app).get(0).getId();

		assertEquals("提醒关闭成功", click(row.findViewById(R.id.able)));
		assertEquals(0, DBUtil.getAlarm(app, id).getStatus());
		assertEquals("提醒开启成功", click(row.findViewById(R.id.able)));
		assertEquals(1, DBUtil.getAlarm(app, id).getStatus());

		// edit: the reminder comes back with its second time as a removable row
		row.findViewById(R.id.edit).performClick();
		SetAlarmActivity edit = next(a, SetAlarmActivity.class);
		assertEquals("早餐后", text(edit, R.id.titleet));
		assertEquals("13800138000", text(edit, R.id.phone));
		assertEquals(day(7), text(edit, R.id.end));
		assertEquals("08:00", text(edit, R.id.time1));
		ViewGroup times = (ViewGroup) edit.findViewById(R.id.timeLayout);
		assertEquals("20:00", ((TextView) times.getChildAt(1).findViewById(R.id.timebtn)).getText().toString());
		times.getChildAt(1).findViewById(R.id.minusTime).performClick();
		((TextView) edit.findViewById(R.id.titleet)).setText("早饭后");
		assertEquals("功能开启成功", click(edit.findViewById(R.id.ok)));
		Alarm edited = DBUtil.getAlarm(app, id);
		assertEquals("早饭后", edited.getTitle());
		assertEquals("08:00", edited.getTime());
		assertEquals(2, DBUtil.getAlarm(app).size());

		row.findViewById(R.id.delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, DBUtil.getAlarm(app).size());
		assertEquals("午餐后", DBUtil.getAlarm(app).get(0).getTitle());
	}

	@Test
	public void newReminderIsSavedAndStartsTheAlarmService() {
		EatActivity eat = eatFromTools().get();
		eat.findViewById(R.id.home).performClick();
		SetAlarmActivity a = next(eat, SetAlarmActivity.class);
		((TextView) a.findViewById(R.id.titleet)).setText("降压药");
		((TextView) a.findViewById(R.id.content)).setText("早晚各一片");
		pickContact(a, "13912345678");
		assertEquals("13912345678", text(a, R.id.phone));

		a.findViewById(R.id.setmusic).performClick();
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.TITLE, "晨光");
		v.put(MediaStore.Audio.Media.DISPLAY_NAME, "morning.ogg");
		Uri tone = app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
		answer(a, RingtoneManager.ACTION_RINGTONE_PICKER, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals("晨光", text(a, R.id.musicuri));

		pickDate(a, R.id.begin, 0);
		pickDate(a, R.id.end, 30);
		pickTime(a.findViewById(R.id.time1), 8, 5);
		ViewGroup times = (ViewGroup) a.findViewById(R.id.timeLayout);
		a.findViewById(R.id.addTime).performClick();
		a.findViewById(R.id.addTime).performClick();
		assertEquals(3, times.getChildCount());
		pickTime(times.getChildAt(1).findViewById(R.id.timebtn), 20, 30);
		times.getChildAt(2).findViewById(R.id.minusTime).performClick();
		assertEquals(2, times.getChildCount());

		assertEquals("功能开启成功", click(a.findViewById(R.id.ok)));
		assertTrue(a.isFinishing());
		assertEquals(AlarmService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		List<Alarm> all = DBUtil.getAlarm(app);
		assertEquals(1, all.size());
		Alarm s = all.get(0);
		assertEquals("降压药|早晚各一片|13912345678|" + day(0) + "|" + day(30) + "|08:05,20:30|" + tone + "|1|-1",
				s.getTitle() + "|" + s.getContent() + "|" + s.getPhone() + "|" + s.getBeginTime() + "|" + s.getEndTime()
						+ "|" + s.getTime() + "|" + s.getMusic() + "|" + s.getStatus() + "|" + s.getUserId());
	}

	@Test
	public void reminderChecksDatesAndTimes() {
		SetAlarmActivity a = Robolectric.buildActivity(SetAlarmActivity.class,
				new Intent(app, SetAlarmActivity.class).putExtra("where", "new")).setup().get();
		View ok = a.findViewById(R.id.ok);
		assertEquals("请您设置用药的开始日期和结束日期！", click(ok));
		pickDate(a, R.id.begin, 0);
		pickDate(a, R.id.end, 1);
		assertEquals("请设置您用药的时间！", click(ok));
		pickTime(a.findViewById(R.id.time1), 9, 0);
		pickDate(a, R.id.begin, 2);
		assertEquals("您用药的开始日期晚于结束日期哦！", click(ok));
		pickDate(a, R.id.begin, -3);
		pickDate(a, R.id.end, -1);
		assertEquals("您用药的结束日期不正确哦！", click(ok));
		assertFalse(a.isFinishing());
		assertTrue(DBUtil.getAlarm(app).isEmpty());
		assertNull(shadowOf(a).getNextStartedService());
	}

	@Test
	public void tickAtAReminderTimeOpensTheAlarmThatRingsAndTexts() throws Exception {
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer s) -> player[0] = s);
		// this minute and the next, so that the tick matches even across a minute's turn
		long now = System.currentTimeMillis();
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		save("午餐后", hm.format(new Date(now)) + "," + hm.format(new Date(now + 60000)), day(-1), day(1));

		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class).create();
		assertTrue(app.getSharedPreferences("alarm_info", 0).getBoolean("open", false));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());
		AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
		assertEquals("午餐后", text(a, R.id.titletv));
		assertEquals("饭后服用两粒", text(a, R.id.contentet));
		assertEquals(R.raw.gold, player[0].getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

		((TextView) a.findViewById(R.id.phoneet)).setText("1380013");
		assertEquals("电话号码不正确！", click(a.findViewById(R.id.send)));
		pickContact(a, "13912345678");
		assertEquals("13912345678", text(a, R.id.phoneet));
		// the phone's SMS service, which prefers subscription 1
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (p, m, args) -> m.getName().equals("asBinder") ? new Binder()
						: m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null));
		a.findViewById(R.id.send).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("正在发送", click(confirm.findViewById(R.id.surebtn)));
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13912345678|饭后服用两粒", sms.getDestinationAddress() + "|" + sms.getText());
		app.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
		ShadowLooper.idleMainLooper();
		assertEquals("短信发送成功！", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.stop).performClick();
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		assertTrue(a.isFinishing());

		// a chosen ringtone plays from its uri
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		Robolectric.buildActivity(AlarmActivity.class, new Intent(open).putExtra("music", tone.toString())).setup();
		assertEquals(tone, player[0].getSourceUri());

		service.destroy();
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bootStartsTheAlarmServiceOnlyOnceRemindersAreOpen() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		Robolectric.buildService(AlarmService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
