/*
 * Drives the adult and child BMI screens the way a user reaches them: from the tools tab of a
 * fresh MainActivity, a user types values, presses show and reads either the result or a toast.
 * fromTools(int) captures the intent that a tools entry starts. The class-taking overload checks
 * that intent's target and builds the screen from it. show fills the fields and returns the latest
 * toast, and assertResult checks the texts, colours and visibility of the result. Each test goes
 * from valid values to reset to rejected inputs, and its last check shows that rejected input
 * leaves the result layout hidden.
 */
package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BmiTest extends AppCase {

	/** The intent that a tools-tab entry of a new MainActivity starts. */
	static Intent fromTools(int entry) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// textView3 switches to the tools tab. Idling the main looper lets the switch finish
		// before the entry is clicked. Clearing the started activities drops anything launched so
		// far, so only the entry's intent is returned.
		main.findViewById(R.id.textView3).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(entry).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private Activity fromTools(Class<? extends Activity> cls, int entry) {
		Intent next = fromTools(entry);
		// Fails early when the entry opens a different screen than expected, and only then builds
		// the screen from that same intent.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Types the values (age on the child screen), presses show and gives the latest toast. */
	private String show(Activity a, String age, String height, String weight) {
		// The adult screen is driven with a null age, so its age field is never touched.
		if (age != null) ((TextView) a.findViewById(R.id.age)).setText(age);
		((TextView) a.findViewById(R.id.height)).setText(height);
		((TextView) a.findViewById(R.id.weight)).setText(weight);
		a.findViewById(R.id.show).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private void assertResult(Activity a, String bmi, String status, int colour) {
		TextView num = (TextView) a.findViewById(R.id.bminum), st = (TextView) a.findViewById(R.id.status);
		// Both texts are compared as one joined string, so a failure shows the number and the band
		// together; the two colours are joined the same way below.
		assertEquals("您的BMI指数为：" + bmi + "|您的体重状况为：" + status, num.getText() + "|" + st.getText());
		int c = a.getResources().getColor(colour);
		assertEquals(c + " " + c, num.getCurrentTextColor() + " " + st.getCurrentTextColor());
		assertEquals(View.VISIBLE, a.findViewById(R.id.resultLayout).getVisibility());
	}

	@Test
	public void adultBmiShowsValueBandAndColourResetsAndChecksInput() {
		Activity a = fromTools(BMIActivity.class, R.id.adultBMI);
		// 170 cm and 65 kg give 65 / 1.7² = 65 / 2.89 ≈ 22.49, shown as 22.5 in the normal band.
		// 50 kg gives 50 / 2.89 ≈ 17.30, shown as 17.3 and underweight.
		show(a, null, "170", "65");
		assertResult(a, "22.5", "正常", R.color.bmi_green);
		show(a, null, "170", "50");
		assertResult(a, "17.3", "偏瘦", R.color.bmi_blue);

		a.findViewById(R.id.reset).performClick();
		assertEquals("", text(a, R.id.height) + text(a, R.id.weight));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.resultLayout).getVisibility());

		// Each bad input is answered by a toast: an empty weight, a height of 50 (under 55), a
		// weight of 300 (over 255), and a lone dot that is not a number.
		assertEquals("请输入正确的身高和体重。", show(a, null, "170", ""));
		assertEquals("身高有误，请输入55~255之间的数值。", show(a, null, "50", "60"));
		assertEquals("体重有误，请输入5~255之间的数值。", show(a, null, "170", "300"));
		assertEquals("请输入正确的身高和体重。", show(a, null, ".", "60"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.resultLayout).getVisibility());
	}

	@Test
	public void childBmiUsesTheTableOfTheAgeResetsAndChecksInput() {
		Activity a = fromTools(ChildBMIActivity.class, R.id.childBMI);
		// 18.8 kg at 110 cm is 15.5: normal for ages 1 to 5, underweight for 6 to 11
		show(a, "3", "110", "18.8");
		// 18.8 / 1.1² = 18.8 / 1.21 ≈ 15.54, so both calls show 15.5 and only the age moves the
		// band and colour.
		assertResult(a, "15.5", "正常", R.color.bmi_green);
		show(a, "8", "110", "18.8");
		assertResult(a, "15.5", "偏瘦", R.color.bmi_blue);

		a.findViewById(R.id.reset).performClick();
		assertEquals("", text(a, R.id.age));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.resultLayout).getVisibility());

		// The child checks are a missing age, age 12 (past the 11 limit), height 20 (under 24),
		// weight 0.5 (under 1), and a weight of a lone dot.
		assertEquals("请输入测试儿童的信息。", show(a, "", "110", "20"));
		assertEquals("年龄有误，请输入1~11之间的数值。", show(a, "12", "110", "20"));
		assertEquals("身高有误，请输入24~255之间的数值。", show(a, "5", "20", "20"));
		assertEquals("体重有误，请输入1~255之间的数值。", show(a, "5", "110", "0.5"));
		assertEquals("请输入测试儿童的信息。", show(a, "5", "110", "."));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.resultLayout).getVisibility());
	}
}
