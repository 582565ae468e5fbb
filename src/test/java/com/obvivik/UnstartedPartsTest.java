/*
 * Covers parts built directly rather than reached through the app's screens: Goods2Fragment's grid
 * with its offline message, retry, paging and a retry that comes due after removal; four fragments
 * rebuilt by an activity recreate; TimelistAdapter's countdown row; and KzjMenuAdapter's cells.
 * Fragments are hosted in a bare FragmentActivity under android.R.id.content, and connectivity is
 * switched through the ConnectivityManager shadow. A failed "more" is forced by a closed proxy
 * port, and ShopServer.start() precedes the retry.
 */
package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.adapter.KzjMenuAdapter;
import com.obvivik.adapter.TimelistAdapter;
import com.obvivik.entity.Goods;
import com.obvivik.pulltorefresh.PullToRefreshListView;
import com.obvivik.fragment.CommentFragment;
import com.obvivik.fragment.DetailFragment;
import com.obvivik.fragment.Goods2Fragment;
import com.obvivik.fragment.GoodsFragment;
import com.obvivik.stub.ShopServer;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class UnstartedPartsTest extends AppCase {

	/**
	 * Idles with idleUntil for at most 5000 until the grid has an adapter holding count cells,
	 * then asserts, so a timeout fails showing the actual count.
	 */
	private static void waitUntil(GridView grid, int count) throws InterruptedException {
		idleUntil(5000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		assertEquals(count, grid.getAdapter().getCount());
	}

	@Test
	public void goods2FragmentRetriesAfterNoNetworkThenPagesTheCategory() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the connected NetworkInfo so it can be restored after the offline start.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the fragment shows its offline text instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, Goods2Fragment.newInstance(5)).commit();
		ShadowLooper.idleMainLooper();
		TextView loadtv = (TextView) host.findViewById(R.id.loadtv);
		assertEquals("网络不给力哦，设置下您的网络吧，\n点我可以刷新！", loadtv.getText().toString());
		// The footer is the grandparent of btn_more; it stays hidden until a page has loaded.
		View footer = (View) host.findViewById(R.id.btn_more).getParent().getParent();
		assertEquals(View.GONE, footer.getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		// With the network back, tapping the load layout retries; the text shows loading at once
		// and the page arrives after the one-second idle.
		host.findViewById(R.id.loadLayout).performClick();
		assertEquals("加载中...", loadtv.getText().toString());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		GridView grid = (GridView) host.findViewById(R.id.gridView);
		// Ten cells make the first page, after which the grid and the footer show.
		waitUntil(grid, 10);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.VISIBLE, footer.getVisibility());

		// A failed "more" shows its toast and adds no cell; the retry gets the same page.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		host.findViewById(R.id.btn_more).performClick();
		waitFor(() -> "加载更多失败了，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, grid.getAdapter().getCount());
		ShopServer.start();
		host.findViewById(R.id.btn_more).performClick();
		// The retry adds one cell, 11 in all, and the footer then hides.
		waitUntil(grid, 11);
		assertEquals(View.GONE, footer.getVisibility());

		// Position 10 is the eleventh cell, the one the second page added.
		grid.performItemClick(null, 10, 10);
		Intent detail = shadowOf(host).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("home", detail.getStringExtra("where"));
		assertTrue(Integer.parseInt(detail.getStringExtra("id")) > 0);

		// A retry that comes due after the user has left the grid does nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		Goods2Fragment left = Goods2Fragment.newInstance(5);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, left).commit();
		ShadowLooper.idleMainLooper();
		// Offline, this tap schedules a retry; the fragment is removed before the one-second idle
		// lets it come due, and the test passes if nothing throws.
		left.getView().findViewById(R.id.loadLayout).performClick();
		host.getSupportFragmentManager().beginTransaction().remove(left).commit();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void fragmentsRecreatedByTheSystemKeepWhatTheyWereMadeWith() throws Exception {
		Goods goods = new Goods();
		goods.setDose("10g*9袋");
		// The dose and this JSON comment list are what the detail and comment tabs must still show
		// after the recreate.
		goods.setComment("[{\"title\":\"王\",\"content\":\"送货很快\"}]");
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		c.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, GoodsFragment.newInstance(2), "list")
				.add(android.R.id.content, Goods2Fragment.newInstance(5), "grid")
				.add(android.R.id.content, DetailFragment.newInstance(goods), "detail")
				.add(android.R.id.content, CommentFragment.newInstance(goods), "comment").commit();
		ShadowLooper.idleMainLooper();
		// Waits for the grid's first page before the recreate, so the counts after it come from
		// the new fragments.
		waitUntil((GridView) view(c, "grid").findViewById(R.id.gridView), 10);
		// A rotation makes each fragment anew through its empty constructor: the category tabs ask
		// for their own category again (7 goods in 6, 10 a page in 2), the detail tabs show the goods.
		c.recreate();
		waitFor(() -> HomeTabTest.rows(((PullToRefreshListView) view(c, "list").findViewById(R.id.pull_refresh_list)).getRefreshableView()) == 7);
		waitUntil((GridView) view(c, "grid").findViewById(R.id.gridView), 10);
		assertEquals("药品规格：10g*9袋", text(view(c, "detail"), R.id.specificationstv));
		// The comment tab shows the content of the first comment in the JSON list.
		assertEquals("送货很快", text(view(c, "comment"), R.id.commenttv));
	}

	/**
	 * Finds the fragment added under tag in the controller's current activity, which after
	 * recreate() is the new one, and returns its view.
	 */
	private static View view(ActivityController<FragmentActivity> c, String tag) {
		return c.get().getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	@Test
	public void timelistRowCountsDownToTheGoodsTime() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Goods goods = new Goods();
		goods.setId("1");
		goods.setName("感冒灵颗粒");
		goods.setNickname("解热镇痛");
		goods.setFactory("华南制药有限公司");
		goods.setShop_price(12.5f);
		goods.setPic("./images/no-picture.gif");
		// 1 h 2 min 5.5 s from now; the time is written to the second.
		goods.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3725500)));
		ListView list = new ListView(host);
		list.setAdapter(new TimelistAdapter(host, Arrays.asList(goods)));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("感冒灵颗粒", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The price is shown with the currency sign and two decimals, 12.5 as "￥12.50".
		assertEquals("￥12.50", ((TextView) row.findViewById(R.id.price)).getText().toString());

		TextView time = (TextView) row.findViewById(R.id.time);
		// After the first tick the row reads "01 02 05" or "01 02 04": 3725500 ms is 1 h 2 min 5.5
		// s, and the written time drops the half second.
		ShadowLooper.idleMainLooper();
		assertTrue(time.getText().toString(), time.getText().toString().matches("01 02 0[45]"));
		// Two seconds later it reads two seconds less.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(time.getText().toString(), time.getText().toString().matches("01 02 0[23]"));
		// A row built again for the position replaces this one, whose timer stops.
		list.getAdapter().getView(0, null, list);
		// Takes the old row's text after the rebuild; it must not change over the next two
		// seconds.
		String stopped = time.getText().toString();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(stopped, time.getText().toString());
	}

	@Test
	public void kzjMenuHasOneCellPerDrawable() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Three drawables must give three cells.
		int[] icons = { R.drawable.ic_back_top, R.drawable.ic_share_top, R.drawable.ic_sort_top };
		GridView menu = new GridView(host);
		host.setContentView(menu);
		menu.setAdapter(new KzjMenuAdapter(host, icons));
		assertEquals(3, menu.getAdapter().getCount());
		for (int i = 0; i < icons.length; i++) {
			ViewGroup cell = (ViewGroup) menu.getAdapter().getView(i, null, menu);
			assertEquals(1, cell.getChildCount());
			ImageView img = (ImageView) cell.getChildAt(0);
			// Each cell's only child is an ImageView whose background was made from the drawable
			// at the same index.
			assertEquals(icons[i], shadowOf(img.getBackground()).getCreatedFromResId());
		}
	}
}
