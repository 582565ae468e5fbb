/*
 * Drives the search flows under Robolectric: the search tab's keyword box and the category,
 * disease and symptom pickers, each checked through the Intent it starts, then ResultActivity on
 * its own with paging, failure and retry, price sorting, opening a detail, and an empty result.
 * Each screen is built from the Intent the previous one started, so every step checks the extras
 * the next screen receives. Load failures are forced by pointing http.proxyPort at a closed port,
 * and ShopServer.start() comes before each retry that is expected to succeed. rows and footer come
 * from HomeTabTest.
 */
package com.obvivik;

import static com.obvivik.HomeTabTest.footer;
import static com.obvivik.HomeTabTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import com.obvivik.stub.ShopServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppCase {

	/**
	 * Checks the three parts that the keyword, disease and symptom paths share: the ResultActivity
	 * target, where "search" and the word.
	 */
	private static void assertSearch(Intent i, String word) {
		assertEquals(ResultActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("search", i.getStringExtra("where"));
		assertEquals(word, i.getStringExtra("word"));
	}

	/**
	 * Builds the Intent the search tab sends for word, so ResultActivity can be tested without
	 * going through MainActivity.
	 */
	private static Intent search(String word) {
		return new Intent().putExtra("where", "search").putExtra("word", word).putExtra("title", "药品搜索");
	}

	private static ResultActivity result(Intent i) {
		return Robolectric.buildActivity(ResultActivity.class, i).setup().get();
	}

	/**
	 * Builds the row at that position anew from the adapter and drops the first character of its
	 * price text, so a text of the form "￥46.00" compares as "46.00".
	 */
	private static String price(ListView lv, int row) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.price)).getText().toString().substring(1);
	}

	@Test
	public void searchTabKeywordCategoryDiseaseAndSymptomOpenResults() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Pops any Intent started during setup, so that next(...) below sees only what the clicks
		// start.
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.textView2).performClick();
		// Lets the tab switch finish before searchbtn and searchet are used.
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.searchbtn).performClick();
		// An empty box only toasts and starts nothing.
		assertEquals("请输入关键词！", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.searchet)).setText(" 头痛 ");
		main.findViewById(R.id.searchbtn).performClick();
		// The padded " 头痛 " must arrive trimmed.
		Intent keyword = next(main, ResultActivity.class);
		assertSearch(keyword, "头痛");
		assertEquals("药品搜索", keyword.getStringExtra("title"));

		// 分类找药: the categories with their pictures and first four minisorts, then the grid.
		main.findViewById(R.id.sort1).performClick();
		Activity sorts = Robolectric.buildActivity(SortActivity.class, next(main, SortActivity.class)).setup().get();
		ListView sortlv = (ListView) sorts.findViewById(R.id.sortlist);
		View row = sortlv.getAdapter().getView(0, null, sortlv);
		assertEquals("中西药品", ((TextView) row.findViewById(R.id.sortname)).getText().toString());
		assertEquals("感冒发烧/消化肠胃/止咳化痰/皮肤用药", ((TextView) row.findViewById(R.id.sortdes)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.sorticiv)).getDrawable()).getBitmap());
		// Clicking the first category row opens MinisortActivity for that category.
		sortlv.performItemClick(row, 0, 0);
		Activity minis = Robolectric.buildActivity(MinisortActivity.class, next(sorts, MinisortActivity.class)).setup().get();
		GridView grid = (GridView) minis.findViewById(R.id.minisortgrid);
		// The first category's grid holds five cells.
		assertEquals(5, grid.getAdapter().getCount());
		grid.getAdapter().getView(0, null, grid).performClick();
		Intent byCategory = next(minis, ResultActivity.class);
		assertEquals("sort", byCategory.getStringExtra("where"));
		assertEquals("11", byCategory.getStringExtra("id"));
		assertEquals("感冒发烧", byCategory.getStringExtra("title"));
		// Picking a cell also finishes the grid screen.
		assertTrue(minis.isFinishing());
		ResultActivity cold = result(byCategory);
		// The picked minisort lists five goods.
		waitFor(10000, () -> rows((ListView) cold.findViewById(R.id.resultlist)) == 5);

		// 疾病找药: the groups of illness.json open to their names.
		main.findViewById(R.id.desease).performClick();
		Activity deseases = Robolectric.buildActivity(DeseaseActivity.class, next(main, DeseaseActivity.class)).setup().get();
		ExpandableListView groups = (ExpandableListView) deseases.findViewById(R.id.deseaselist);
		// illness.json yields six groups.
		assertEquals(6, groups.getExpandableListAdapter().getGroupCount());
		groups.expandGroup(0);
		// With group 0 expanded, flat position 0 is its header and 1 and 2 are its children, so
		// position 2 is its second child.
		groups.performItemClick(null, 2, 0);
		assertSearch(shadowOf(deseases).getNextStartedActivity(), "咳嗽");

		// 症状找药: touching K on the letter bar shows it and jumps the list to 咳嗽.
		main.findViewById(R.id.symptom).performClick();
		Activity symptoms = Robolectric.buildActivity(SymptomActivity.class, next(main, SymptomActivity.class)).setup().get();
		View bar = symptoms.findViewById(R.id.sideBar);
		ListView symptomlist = (ListView) symptoms.findViewById(R.id.symptomlist);
		// Both touch events below share this one time stamp.
		long t = SystemClock.uptimeMillis();
		// y = height × 10.5 / 26 is the middle of the eleventh of 26 equal letter slots, index 10,
		// which is K.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 10.5f / 26, 0));
		ShadowLooper.idleMainLooper();
		TextView now = (TextView) symptoms.findViewById(R.id.now);
		assertEquals("K", now.getText().toString());
		assertEquals(View.VISIBLE, now.getVisibility());
		// K's first entry is list position 6.
		assertEquals(6, symptomlist.getFirstVisiblePosition());
		// Lifting the finger hides the letter again.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, bar.getHeight() * 10.5f / 26, 0));
		assertEquals(View.INVISIBLE, now.getVisibility());
		// Clicks position 6, the row the jump landed on.
		symptomlist.performItemClick(null, 6, 6);
		assertSearch(shadowOf(symptoms).getNextStartedActivity(), "咳嗽");
	}

	@Test
	public void resultPagesAndRecoversFromFailures() throws Exception {
		// With the shop out of reach the first load offers a retry, and a failed "more" its toast.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		ResultActivity r = result(search("片"));
		TextView loadtv = (TextView) r.findViewById(R.id.loadtv);
		waitFor(10000, () -> loadtv.getText().toString().equals("呃，加载药品失败了，点我刷新一下吧！"));
		ShopServer.start();
		r.findViewById(R.id.loadlayout).performClick();
		// The text switches to loading at once on the click; the page itself comes after the
		// one-second idle.
		assertEquals("加载中...", loadtv.getText().toString());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView lv = (ListView) r.findViewById(R.id.resultlist);
		// A full first page is ten rows, after which the load layout hides and the footer shows.
		waitFor(10000, () -> rows(lv) == 10);
		assertEquals(View.GONE, r.findViewById(R.id.loadlayout).getVisibility());
		assertEquals(View.VISIBLE, footer(lv).getVisibility());
		// The footer sits at position 10, after the ten rows; clicking it must start no detail.
		lv.performItemClick(footer(lv), 10, 0);
		assertNull(shadowOf(r).getNextStartedActivity());

		// The closed port again, so the "more" request fails this time.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		footer(lv).findViewById(R.id.btn_more).performClick();
		waitFor(10000, () -> "加载更多失败了，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		// A failed page adds no rows and leaves the "more" button up for a retry.
		assertEquals(10, rows(lv));
		assertEquals(View.VISIBLE, footer(lv).findViewById(R.id.more).getVisibility());
		ShopServer.start();
		footer(lv).findViewById(R.id.btn_more).performClick();
		// The second page brings six goods, 16 in all, and the footer disappears after it.
		waitFor(10000, () -> rows(lv) == 16);
		assertEquals(View.GONE, footer(lv).getVisibility());
	}

	@Test
	public void resultSortsByPriceBothWaysAndOpensDetail() throws Exception {
		ResultActivity r = result(search("头痛"));
		ListView lv = (ListView) r.findViewById(R.id.resultlist);
		// Four goods fit one page, so no footer is shown.
		waitFor(10000, () -> rows(lv) == 4);
		assertEquals(View.GONE, footer(lv).getVisibility());
		r.findViewById(R.id.home).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		// home opens the sort panel; button1 puts the highest price first.
		panel.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("46.00", price(lv, 0));
		assertEquals("6.50", price(lv, 3));
		assertTrue(!panel.isShowing());
		r.findViewById(R.id.home).performClick();
		// button2 puts the lowest price first.
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("6.50", price(lv, 0));
		assertEquals("46.00", price(lv, 3));

		// Row 0 is now the cheapest good.
		lv.performItemClick(null, 0, 0);
		Intent detail = next(r, DetailActivity.class);
		assertEquals("result", detail.getStringExtra("where"));
		// Looks up the opened id in catalogue.json to check that the cheapest result is the
		// expected good.
		JSONArray goods = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/shop/catalogue.json")), "UTF-8")).getJSONArray("goods");
		String name = null;
		for (int i = 0; i < goods.length(); i++) {
			if (goods.getJSONObject(i).getString("goods_id").equals(detail.getStringExtra("id"))) {
				name = goods.getJSONObject(i).getString("goods_name");
			}
		}
		assertEquals("对乙酰氨基酚片", name);
	}

	@Test
	public void emptyResultToastsAndCloses() throws Exception {
		ResultActivity r = result(search("不存在的药"));
		// Nothing matches the word, so the activity toasts and finishes itself.
		waitFor(10000, r::isFinishing);
		assertEquals("该类药品暂无数据，可到主页查看更多药品信息！", ShadowToast.getTextOfLatestToast());
	}
}
