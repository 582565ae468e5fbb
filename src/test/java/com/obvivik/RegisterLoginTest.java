/*
 * Robolectric tests of registration and login: the field checks and their toasts, registering once
 * per email, where LoginActivity goes next by its "where" extra, and auto-login through Splash.
 * The package-visible helpers type, info and where build inputs and read the "kzj_info"
 * preferences. register opens RegisterActivity from the login screen's register link and fills all
 * fields validly, so each check changes only the field it tests. assertStoredUser checks what a
 * login leaves behind: the flag, email and id in the preferences and the addresses and orders read
 * back through DBUtil.
 */
package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.obvivik.entity.Address;
import com.obvivik.entity.Goods;
import com.obvivik.fragment.MoreFragment;
import com.obvivik.util.DBUtil;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RegisterLoginTest extends AppCase {

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static SharedPreferences info() {
		// The preferences file the app keeps its login state and auto-login settings in.
		return RuntimeEnvironment.getApplication().getSharedPreferences("kzj_info", Activity.MODE_PRIVATE);
	}

	static Intent where(String where) {
		// A login intent whose "where" extra picks the screen LoginActivity goes on to.
		return new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("where", where);
	}

	private static void toastAfterTap(Activity a, int button, String toast) {
		a.findViewById(button).performClick();
		// Reads the latest toast, which is an older one if the tap showed none.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private RegisterActivity register(String email) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, where("user")).setup().get();
		login.findViewById(R.id.registertv).performClick();
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		// Valid values: matching six-character passwords and an 11-digit phone.
		type(r, R.id.usernameet, email);
		type(r, R.id.passwordet, "abc123");
		type(r, R.id.repasswordet, "abc123");
		type(r, R.id.phoneet, "13800138000");
		return r;
	}

	@Test
	public void registerChecksFieldsThenRegistersOnceOnTheStub() throws Exception {
		RegisterActivity r = register("new.user@example.com");
		// A phone of one space gets the empty-fields toast, so blank input counts as empty.
		type(r, R.id.phoneet, " ");
		toastAfterTap(r, R.id.ok, "账号、密码、手机号不能为空");
		// A 10-digit phone stays in place so the phone check fails last, after the checks traced
		// below.
		type(r, R.id.phoneet, "1380013800");
		// Checks run in this order: empty fields, passwords match, length 6 to 18 ("abc12" has 5),
		// email format, phone number.
		type(r, R.id.repasswordet, "abc124");
		toastAfterTap(r, R.id.ok, "密码与确认密码不一致");
		type(r, R.id.passwordet, "abc12");
		type(r, R.id.repasswordet, "abc12");
		toastAfterTap(r, R.id.ok, "密码应为6-18位");
		type(r, R.id.passwordet, "abc123");
		type(r, R.id.repasswordet, "abc123");
		type(r, R.id.usernameet, "new.user");
		toastAfterTap(r, R.id.ok, "邮箱格式不正确");
		type(r, R.id.usernameet, "new.user@example.com");
		toastAfterTap(r, R.id.ok, "手机号码不正确");
		type(r, R.id.phoneet, "13800138000");
		r.findViewById(R.id.ok).performClick();
		// Registration goes to the server, so the test waits for the screen to finish.
		waitFor(r::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

		// The same email with an upper-case first letter is refused as already used, so the screen
		// stays open.
		RegisterActivity again = register("New.User@example.com");
		again.findViewById(R.id.ok).performClick();
		waitFor(() -> "邮箱已使用".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!again.isFinishing());
		// A reply that is not JSON closes the dialog with the connection error.
		tapOnErrorPage(again.findViewById(R.id.ok), "连接错误，请检查网络后重试!");

		// textView5 opens the agreement screen from the register form.
		again.findViewById(R.id.textView5).performClick();
		Activity agreement = Robolectric.buildActivity(RegisterUserActivity.class,
				shadowOf(again).getNextStartedActivity()).setup().get();
		assertEquals("注册协议", ((TextView) agreement.findViewById(R.id.title)).getText().toString());

		// The account registered above can log in.
		login(where("user"), "new.user@example.com", "abc123");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginChecksFieldsAndStoresTheUsersData() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, where("user")).setup().get();
		toastAfterTap(login, R.id.login, "账号、密码不能为空");
		type(login, R.id.emailet, "zhangwei");
		type(login, R.id.passwordet, "zw123456");
		// "zhangwei" has no "@", so the email check fails before the password is checked.
		toastAfterTap(login, R.id.login, "邮箱格式不正确");
		type(login, R.id.emailet, "zhangwei@example.com");
		type(login, R.id.passwordet, "zw123");
		toastAfterTap(login, R.id.login, "密码应为6-18位");

		login = login(where("user"), "zhangwei@example.com", "zw999999");
		assertEquals("密码或账号错误", ShadowToast.getTextOfLatestToast());
		// A wrong password keeps the screen open and sets no login flag.
		assertTrue(!login.isFinishing() && !info().getBoolean("isLogin", false));

		login = login(where("user"), "zhangwei@example.com", "zw123456");
		assertTrue(login.isFinishing());
		assertStoredUser();
		// Without auto-login the password is not stored.
		assertTrue(!info().contains("password"));
	}

	private static void assertStoredUser() {
		SharedPreferences info = info();
		assertTrue(info.getBoolean("isLogin", false));
		assertEquals("zhangwei@example.com", info.getString("username", ""));
		assertEquals(1, info.getInt("userId", -1));
		// Address ids 1 and 1 read back with the name, region names, street and region ids joined
		// into one string, so a single assert checks them all.
		Address a = DBUtil.getAddress(RuntimeEnvironment.getApplication(), 1, 1);
		assertEquals("张伟 广东深圳市南山区科技园南路18号 4/10/27", a.getName() + " " + a.getProvinceName() + a.getCityName()
				+ a.getDistrictName() + a.getAddress() + " " + a.getProvinceId() + "/" + a.getCityId() + "/" + a.getDistrictId());
		// Two addresses and one order were stored for user 1; the order queries with a third
		// argument of 0 and of 2 return one row each.
		assertEquals(2, DBUtil.getAddress(RuntimeEnvironment.getApplication(), 1).size());
		assertEquals(1, DBUtil.getOrder(RuntimeEnvironment.getApplication(), 1).size());
		assertEquals(1, DBUtil.getOrder(RuntimeEnvironment.getApplication(), 1, 0).size());
		assertEquals(1, DBUtil.getOrder(RuntimeEnvironment.getApplication(), 1, 2).size());
	}

	@Test
	public void eachWhereGoesOnToItsScreen() throws Exception {
		// Each row holds the where sent, the screen expected next and the where extra that screen
		// is expected to get.
		Object[][] wheres = { { "shoppingcar", SubmitOrderActivity.class, "shoppingcar" },
				{ "buynow", SubmitOrderActivity.class, "buynow" }, { "address", AddressActivity.class, null },
				{ "order", OrderManagerActivity.class, "user" } };
		for (Object[] w : wheres) {
			LoginActivity login = login(where((String) w[0]).putExtra("goods", new Goods()), "lina@example.com", "ln654321");
			Intent next = shadowOf(login).getNextStartedActivity();
			assertTrue(login.isFinishing());
			assertEquals(((Class<?>) w[1]).getName(), next.getComponent().getClassName());
			assertEquals(w[2], next.getStringExtra("where"));
			// Only "buynow" passes its goods extra on.
			assertEquals(w[0].equals("buynow"), next.getSerializableExtra("goods") != null);
		}
		// jump is a static flag, so it is reset before and after to keep other tests from seeing
		// it.
		MoreFragment.jump = false;
		LoginActivity login = login(where("more"), "lina@example.com", "ln654321");
		assertTrue(login.isFinishing() && MoreFragment.jump);
		// "more" starts no activity; it finishes the login screen and sets the flag.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		MoreFragment.jump = false;
	}

	@Test
	public void autoLoginOnTheNextStartStoresTheSameData() throws Exception {
		// The credentials go over https: plain http reaches no shop here.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, where("user")).setup().get();
		// Checking the box stores autoLogin true.
		login.findViewById(R.id.autoLogincb).performClick();
		assertTrue(info().getBoolean("autoLogin", false));
		login(where("user"), "zhangwei@example.com", "zw123456");
		// With auto-login on, the password is stored for later starts.
		assertEquals("zw123456", info().getString("password", ""));
		// Clearing the login flag, user id and both tables makes the next start look like a first
		// one, so only auto-login can restore them.
		info().edit().putBoolean("isLogin", false).putInt("userId", -1).commit();
		DBUtil.clearTable(RuntimeEnvironment.getApplication(), "address");
		DBUtil.clearTable(RuntimeEnvironment.getApplication(), "ordermsg");

		// Building Splash starts the auto-login, which runs in the background, so the test waits
		// for the flag.
		Robolectric.buildActivity(Splash.class).setup();
		waitFor(() -> info().getBoolean("isLogin", false));
		assertStoredUser();
		// Turning auto-login off drops the password.
		start(LoginActivity.class, where("user")).findViewById(R.id.autoLogincb).performClick();
		assertTrue(!info().getBoolean("autoLogin", true) && !info().contains("password"));
	}
}
