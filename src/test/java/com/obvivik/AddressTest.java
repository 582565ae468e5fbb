/*
 * Robolectric tests of the address list and editor against the stub shop server: adding an address
 * through the region picker with its checks, editing and deleting it; a long list where the
 * toolbar opens on a scrolled row and failed deletes remove nothing; and picking an address for an
 * order. pick drives the region dialog, save hands an editor's result back to the list, tap
 * scrolls to a row and clicks it, and stubAddresses reads the stub's stored addresses back through
 * its login answer.
 */
package com.obvivik;

import static com.obvivik.RegisterLoginTest.info;
import static com.obvivik.RegisterLoginTest.type;
import static com.obvivik.RegisterLoginTest.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.entity.Address;
import com.obvivik.stub.ShopServer;
import com.obvivik.util.DBUtil;
import com.obvivik.util.NetUtil;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AddressTest extends AppCase {

	/** Taps field in the region dialog and picks name from the list it opens. */
	private static void pick(Dialog picker, int field, String name) {
		picker.findViewById(field).performClick();
		// The latest dialog is the list that tapping field has just opened.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.regionlist);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are built from the adapter, not taken from the ListView's children, so a
			// matching row is found wherever it sits.
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.regionname)).getText().toString().equals(name)) {
				list.performItemClick(row, i, i);
			}
		}
		assertEquals(name, ((TextView) picker.findViewById(field)).getText().toString());
	}

	/** Saves the editor that intent opens and hands its result back to the list. */
	private static void save(Activity list, Intent intent, EditAddressActivity edit) throws Exception {
		edit.findViewById(R.id.addbtn).performClick();
		waitFor(edit::isFinishing);
		// Delivers the editor's result as the list's answer for request code 1, then idles so the
		// list can refresh.
		shadowOf(list).receiveResult(intent, 1, shadowOf(edit).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** The user's addresses as the stub's login answer lists them. */
	private static String stubAddresses(String user, String pwd) throws Exception {
		// Logs in by a direct request, outside any activity, and returns the answer's address_list
		// as JSON text.
		Map<String, String> attr = new HashMap<String, String>();
		attr.put("act", "login");
		attr.put("username", user);
		attr.put("pwd", pwd);
		return new JSONObject(NetUtil.doConn("http://www.shop.example/plugins/zywx/rpc/user.php?", attr))
				.get("address_list").toString();
	}

	@Test
	public void addEditAndDeleteAnAddressThroughTheStub() throws Exception {
		login(where("user"), "lina@example.com", "ln654321");
		AddressActivity list = Robolectric.buildActivity(AddressActivity.class).setup().get();
		// The tip is shown while the user has no addresses.
		assertTrue(list.findViewById(R.id.txt_tip).isShown());
		list.findViewById(R.id.home).performClick();
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class, add).setup().get();
		type(edit, R.id.nameet, "李娜");
		type(edit, R.id.phoneet, "13900139000");
		type(edit, R.id.addresset, "科技园1号");
		edit.findViewById(R.id.addbtn).performClick();
		// Saving with no region yet is rejected with a toast.
		assertEquals("请完善您的地址信息", ShadowToast.getTextOfLatestToast());

		edit.findViewById(R.id.regiontv).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.citytv).performClick();
		// With no province chosen, tapping the city opens no list, so the picker is still the
		// latest dialog.
		assertSame(picker, ShadowDialog.getLatestDialog());
		picker.findViewById(R.id.addbtn).performClick();
		// Confirming the picker with no region picked is rejected with its own toast.
		assertEquals("请完善您的区域信息", ShadowToast.getTextOfLatestToast());
		pick(picker, R.id.provincetv, "广东");
		pick(picker, R.id.citytv, "深圳市");
		pick(picker, R.id.districttv, "南山区");
		picker.findViewById(R.id.addbtn).performClick();
		// The editor shows the picked region joined by dashes.
		assertEquals("广东-深圳市-南山区", text(edit, R.id.regiontv));
		tapOnErrorPage(edit.findViewById(R.id.addbtn), "请检查您的网络");
		save(list, add, edit);
		// The stub gives the new address id 3, which the app then keeps as the default.
		assertEquals(3, info().getInt("default", -1));
		assertTrue(stubAddresses("lina@example.com", "ln654321").matches(
				".*\"3\":\\{.*\"address\":\"科技园1号\".*\"province\":\"广东\",\"city\":\"深圳市\",\"district\":\"南山区\".*"));

		ListView lv = (ListView) list.findViewById(R.id.addresslv);
		assertEquals(1, lv.getCount());
		View row = lv.getChildAt(0);
		// The list row shows the region without dashes, followed by the street.
		assertEquals("地址：广东深圳市南山区科技园1号", ((TextView) row.findViewById(R.id.address)).getText().toString());
		// Clicking the row opens its toolbar, which holds the edit and delete buttons.
		lv.performItemClick(row, 0, 0);
		row.findViewById(R.id.edit).performClick();
		Intent change = shadowOf(list).getNextStartedActivityForResult().intent;
		edit = Robolectric.buildActivity(EditAddressActivity.class, change).setup().get();
		// The editor opens filled from the chosen address.
		assertEquals("李娜 广东深圳市南山区", text(edit, R.id.nameet) + " " + text(edit, R.id.regiontv));
		type(edit, R.id.addresset, "科技园2号");
		save(list, change, edit);
		row = lv.getChildAt(0);
		assertEquals("地址：广东深圳市南山区科技园2号", ((TextView) row.findViewById(R.id.address)).getText().toString());
		assertTrue(stubAddresses("lina@example.com", "ln654321").contains("\"address\":\"科技园2号\""));

		lv.performItemClick(row, 0, 0);
		row.findViewById(R.id.delete).performClick();
		// Deleting runs in the background, so the test waits for the empty-list tip.
		waitFor(() -> list.findViewById(R.id.txt_tip).isShown());
		assertEquals(0, lv.getCount());
		assertEquals("[]", stubAddresses("lina@example.com", "ln654321"));
	}

	/** Scrolls lv to position and taps that row. */
	private static View tap(ListView lv, int position) {
		// setSelection scrolls the list; idling lets it lay out before the row is looked up.
		lv.setSelection(position);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Children are numbered from the first visible row, so position 11 with first visible 3 is
		// child 8.
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		lv.performItemClick(row, position, position);
		return row;
	}

	@Test
	public void scrolledRowOpensItsToolbarAndOnlyADeleteTheShopTookDeletes() throws Exception {
		login(where("user"), "zhangwei@example.com", "zw123456");
		// Ten more addresses for user 1 in the local database make the list longer than the
		// screen, so row 11 is reached only by scrolling.
		for (int id = 10; id < 20; id++) {
			Address a = new Address();
			a.setId(id);
			a.setUserId(1);
			DBUtil.addAddress(RuntimeEnvironment.getApplication(), a, true);
		}
		AddressActivity list = Robolectric.buildActivity(AddressActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.addresslv);
		// Checks that the toolbar opens on the tapped row even though its child index differs from
		// its position.
		View row = tap(lv, 11);
		assertTrue(lv.getFirstVisiblePosition() > 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.toolbar).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.select).getVisibility());

		tap(lv, 10).findViewById(R.id.delete).performClick();
		// The first delete reaches the stub and removes the row.
		waitFor(() -> lv.getCount() == 11);
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Port 0 gets a free port; once closed nothing listens there, and making it the HTTP proxy
		// port turns the next delete into a connection failure.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		tap(lv, 10).findViewById(R.id.delete).performClick();
		// A refused connection can take longer to report, hence the 10 s wait.
		waitFor(10000, () -> "请检查您的网络".equals(ShadowToast.getTextOfLatestToast()));
		ShopServer.start();
		ShopServer.setErrorPage(true);
		// The next delete gets an error page instead of JSON; the toast is reset so the wait sees
		// only this delete's toast.
		ShadowToast.reset();
		tap(lv, 10).findViewById(R.id.delete).performClick();
		waitFor(() -> "请检查您的网络".equals(ShadowToast.getTextOfLatestToast()));
		// Neither failed delete leaves the progress dialog open or removes a row.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(11, lv.getCount());
	}

	@Test
	public void pickingAnAddressForAnOrderShowsItThere() throws Exception {
		// A login started from the cart goes on to SubmitOrderActivity, whose intent is taken from
		// the login screen.
		LoginActivity login = login(where("shoppingcar"), "zhangwei@example.com", "zw123456");
		SubmitOrderActivity order = Robolectric.buildActivity(SubmitOrderActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		// The order starts with the user's first address shown.
		assertEquals("地址：北京北京市海淀区中关村大街27号", text(order, R.id.address));
		order.findViewById(R.id.addressLayout).performClick();
		Intent intent = shadowOf(order).getNextStartedActivityForResult().intent;
		// The "form" extra of 1 opens the list for picking, so clicking a row returns it and
		// finishes.
		assertEquals(1, intent.getIntExtra("form", 0));
		AddressActivity list = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		ListView lv = (ListView) list.findViewById(R.id.addresslv);
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertTrue(list.isFinishing());
		shadowOf(order).receiveResult(intent, 1, shadowOf(list).getResultIntent());
		assertEquals("地址：广东深圳市南山区科技园南路18号", text(order, R.id.address));
		// Picking an address for an order does not store a default.
		assertEquals(-1, info().getInt("default", -1));
		// Opened again, the list marks the pick; its row, reused for another address, loses the mark.
		order.findViewById(R.id.addressLayout).performClick();
		list = Robolectric.buildActivity(AddressActivity.class, shadowOf(order).getNextStartedActivityForResult().intent).setup().get();
		ShadowLooper.idleMainLooper();
		lv = (ListView) list.findViewById(R.id.addresslv);
		View marked = lv.getChildAt(1);
		// The row's tag is the very address object at its position, and its mark is shown.
		assertSame(marked.getTag(), lv.getItemAtPosition(1));
		assertEquals(View.VISIBLE, marked.findViewById(R.id.select).getVisibility());
		// Rebinding the same row view to position 0 hides the mark again.
		lv.getAdapter().getView(0, marked, lv);
		assertEquals(View.INVISIBLE, marked.findViewById(R.id.select).getVisibility());
	}
}
