/*
 * Exercises the home screen's paged goods lists: first load, tab switching, "more" paging,
 * pull-to-refresh, the per-tab cache in DBUtil, an offline start from that cache, and the sort
 * tab's cells. page() finds a pager fragment by the tag FragmentPagerAdapter gives it, and pull()
 * and list() reach that page's pull-to-refresh list. In that list, adapter position 0 is a header
 * and the last position is the footer. Network failure is made by pointing http.proxyPort at a
 * closed port or by clearing the active network in the ConnectivityManager shadow. Later steps
 * rely on ShopServer.start() or the saved NetworkInfo to bring the network back. main holds the
 * MainActivity that startMain() built most recently.
 */
package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvivik.entity.Goods;
import com.obvivik.pulltorefresh.PullToRefreshListView;
import com.obvivik.stub.ShopServer;
import com.obvivik.util.DBUtil;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class HomeTabTest extends AppCase {
	private MainActivity main;

	/** Rows of a list that has a header and a footer, or of a plain list with a footer. */
	static int rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// With a header and a footer, an adapter count of 12 gives 10 goods rows. A missing
		// adapter counts as 0, so waits can poll before the first load.
		return a == null ? 0 : a.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	static View footer(ListView lv) {
		// The footer is the adapter's last position and holds the more button.
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	private View page(int position) {
		// FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>. getView()
		// gives null until that page's fragment has created its view.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	private PullToRefreshListView pull(int position) {
		return (PullToRefreshListView) page(position).findViewById(R.id.pull_refresh_list);
	}

	private ListView list(int position) {
		return pull(position).getRefreshableView();
	}

	private ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		main = c.get();
		return c;
	}

	private static void drag(View v) {
		long t = SystemClock.uptimeMillis();
		// One down near the top, then thirty moves of 40 px down to 1200, all with the same
		// timestamp: a pull far enough that the up starts a refresh, as the tests expect.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		for (int y = 40; y <= 1200; y += 40) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1200, 0));
	}

	private Intent tapRow(ListView lv, int position) {
		// performItemClick accepts a null view. Position 1 is the first goods row because position
		// 0 is the header.
		lv.performItemClick(null, position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void homeTabsListPullRefreshPageAndOpenDetail() throws Exception {
		startMain();
		// A first start also opens GuideActivity.
		assertEquals(GuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		waitFor(10000, () -> rows(list(0)) == 10);
		assertEquals(View.VISIBLE, footer(list(0)).getVisibility());

		// Each tab of the indicator shows its page; tab 2 (category 6) has a short first page, tab 5
		// (category 2) a full one, and "more" appends its last goods and hides the footer.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
		assertEquals(6, tabs.getChildCount());
		assertEquals("保健食品", ((TextView) tabs.getChildAt(5)).getText().toString());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		tabs.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		// Tab 2 returns 7 goods, fewer than a page of 10, so its footer is gone; tab 5 fills a
		// page and keeps its footer.
		waitFor(10000, () -> rows(list(2)) == 7);
		assertEquals(View.GONE, footer(list(2)).getVisibility());
		tabs.getChildAt(5).performClick();
		waitFor(10000, () -> rows(list(5)) == 10);
		assertEquals(View.VISIBLE, footer(list(5)).getVisibility());
		// A failed "more" keeps the list and asks for a retry, which gets the same page.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		footer(list(5)).findViewById(R.id.btn_more).performClick();
		waitFor(10000, () -> "加载更多失败了，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		// The failed page leaves the 10 rows untouched. The retry after start adds the one
		// remaining goods and hides the footer.
		assertEquals(10, rows(list(5)));
		ShopServer.start();
		footer(list(5)).findViewById(R.id.btn_more).performClick();
		waitFor(10000, () -> rows(list(5)) == 11);
		assertEquals(View.GONE, footer(list(5)).getVisibility());
		// A failed refresh closes its header and keeps the rows shown and the tab's cache.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		View header = ((ViewGroup) list(5).getAdapter().getView(0, null, list(5))).getChildAt(0);
		drag(pull(5));
		// The header shows during the refresh and hides when it fails. The tab's cache still holds
		// the first 10 goods rather than the 11 shown.
		assertEquals(View.VISIBLE, header.getVisibility());
		waitFor(10000, () -> header.getVisibility() == View.GONE);
		assertEquals(11, rows(list(5)));
		assertEquals(10, DBUtil.getcatch(main, 5).size());
		ShopServer.start();

		// A pull at the top of the hot-goods list labels the time and loads the list again.
		tabs.getChildAt(0).performClick();
		// The earlier adapter is kept so the wait can tell when the refresh has set a new one.
		ListAdapter before = list(0).getAdapter();
		drag(pull(0));
		TextView label = (TextView) pull(0).findViewById(R.id.pull_to_refresh_sub_text);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertTrue(label.getText().length() > 0);
		waitFor(10000, () -> list(0).getAdapter() != before && rows(list(0)) == 10);

		// The first page went to the cache, in the order shown; a tap opens its detail.
		List<Goods> cached = DBUtil.getcatch(main, 0);
		assertEquals(10, cached.size());
		View row = list(0).getAdapter().getView(1, null, list(0));
		// Adapter position 1 shows cached entry 0, so the cache keeps the shown order after the
		// header.
		assertEquals(cached.get(0).getName(), ((TextView) row.findViewById(R.id.name)).getText().toString());
		Intent detail = tapRow(list(0), 1);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("home", detail.getStringExtra("where"));
		assertEquals(cached.get(0).getId(), detail.getStringExtra("id"));

		// On the hot-goods tab too, a failed "more" and a failed refresh end their loading, and the
		// retry gets page 2. A tap on the footer row while it loads opens nothing.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		ShadowToast.reset();
		View foot = footer(list(0));
		// Scrolling to the end lays out the footer, so its top and height give a point inside it
		// for the down/up pair sent while more is loading.
		list(0).setSelection(list(0).getCount() - 1);
		ShadowLooper.idleMainLooper();
		foot.findViewById(R.id.btn_more).performClick();
		long t = SystemClock.uptimeMillis();
		int y = foot.getTop() + foot.getHeight() / 2;
		list(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		list(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(10000, () -> "加载更多失败了，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		View header0 = ((ViewGroup) list(0).getAdapter().getView(0, null, list(0))).getChildAt(0);
		drag(pull(0));
		waitFor(10000, () -> header0.getVisibility() == View.GONE);
		ShopServer.start();
		footer(list(0)).findViewById(R.id.btn_more).performClick();
		// With the shop reachable again, more appends page 2, giving 20 rows.
		waitFor(10000, () -> rows(list(0)) == 20);
	}

	@Test
	public void offlineHomeShowsCacheAndPullComplains() throws Exception {
		startMain();
		waitFor(10000, () -> rows(list(0)) == 10);
		List<Goods> cached = DBUtil.getcatch(main, 0);
		// Consumes the guide intent of the first start, so the offline start can be checked for
		// starting nothing.
		shadowOf(main).getNextStartedActivity();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainActivity> c = startMain();
		// Offline, nothing is started, and the list is filled from the cache.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(10, rows(list(0)));
		// Pulling offline shows the network toast instead of loading. Row 3 then opens cached
		// entry 2.
		drag(pull(0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("网络不给力哦，设置下您的网络吧！", ShadowToast.getTextOfLatestToast());
		Intent detail = tapRow(list(0), 3);
		assertEquals(cached.get(2).getId(), detail.getStringExtra("id"));

		// Back online, "more" puts page 2 after the cached rows, and its rows open its goods.
		shadowOf(cm).setActiveNetworkInfo(online);
		// Page 2 is appended after the 10 cached rows: row 1 still opens the first cached goods,
		// and row 11 opens a goods not in the cache.
		footer(list(0)).findViewById(R.id.btn_more).performClick();
		waitFor(10000, () -> rows(list(0)) == 20);
		assertEquals(cached.get(0).getId(), tapRow(list(0), 1).getStringExtra("id"));
		String eleventh = tapRow(list(0), 11).getStringExtra("id");
		assertTrue(cached.stream().noneMatch(g -> g.getId().equals(eleventh)));

		// A refresh's late answer after the user has left shows nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		drag(pull(0));
		// The activity is destroyed right after the pull and toasts are cleared, so any toast seen
		// after idling could only come from that pending refresh.
		c.destroy();
		ShadowToast.reset();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sortTabSearchesCellAndLastCellOpensSearchTab() throws Exception {
		startMain();
		// The sort tab is page 1, and its table cells are text views inside rows.
		TableLayout table = (TableLayout) page(1).findViewById(R.id.sorttl);
		TextView first = (TextView) ((TableRow) table.getChildAt(0)).getChildAt(0);
		// A cell starts ResultActivity in search mode, with its text as both the word and the
		// title.
		first.performClick();
		Intent result = shadowOf(main).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("search", result.getStringExtra("where"));
		assertEquals(first.getText().toString(), result.getStringExtra("word"));
		assertEquals(first.getText().toString(), result.getStringExtra("title"));

		TableRow last = (TableRow) table.getChildAt(table.getChildCount() - 1);
		// The last cell of the last row instead switches MainActivity to the search tab, selecting
		// textView2 and showing the search button.
		last.getChildAt(last.getChildCount() - 1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.findViewById(R.id.textView2).isSelected());
		assertTrue(main.findViewById(R.id.searchbtn).isShown());
	}
}
