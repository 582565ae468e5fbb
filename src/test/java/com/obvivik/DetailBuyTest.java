/*
 * Checks the goods detail screen, loaded from ShopServer by id or by barcode: its tabs, buttons
 * and load failures, plus the BuynowActivity it opens to buy now or add to the cart. detail()
 * builds the screen from an intent like the app's and waits until its content is visible. tab()
 * clicks a tab button and returns the fragment view now shown. Both are static so CartOrderTest
 * can reuse them. The failure test changes the http.proxyPort property and calls
 * ShopServer.start() and setErrorPage, and its later steps depend on that shared state.
 */
package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.entity.Goods;
import com.obvivik.entity.ShoppingCar;
import com.obvivik.stub.ShopServer;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DetailBuyTest extends AppCase {

	/** DetailActivity as the app starts it, loaded from the stub. */
	static DetailActivity detail(String key, String value, String where) throws InterruptedException {
		Intent intent = new Intent().putExtra("where", where).putExtra(key, value);
		DetailActivity a = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// Loading finishes later, so the screen is only ready once detailayout turns visible; a
		// failed load never gets there and needs its own wait.
		waitFor(() -> a.findViewById(R.id.detailayout).getVisibility() == View.VISIBLE);
		return a;
	}

	/** The shown tab's fragment view. */
	static View tab(Activity a, int button) {
		a.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		ViewGroup content = (ViewGroup) a.findViewById(R.id.contentLayout);
		// Only the selected tab's container is visible. Null means no child of contentLayout was
		// visible after the click.
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				return ((ViewGroup) content.getChildAt(i)).getChildAt(0); // the support library's wrapper
			}
		}
		return null;
	}

	@Test
	public void detailByIdShowsPricesTabsShareAndBuyButtons() throws Exception {
		DetailActivity a = detail("id", "1", "home");
		assertEquals("感冒灵颗粒", text(a, R.id.nametv));
		assertEquals("￥12.50", text(a, R.id.pricetv));
		// The market price text keeps a leading space and two trailing spaces, so the exact string
		// is compared.
		assertEquals(" 市场价：￥15.00  ", text(a, R.id.original_pricetv));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout4).getVisibility());
		assertEquals("药品规格：10g*9袋", text(tab(a, R.id.simple), R.id.specificationstv));
		View comments = tab(a, R.id.comment);
		// Goods 1 has two comment views, and findViewById returns the first commenttv in the tree.
		assertEquals(2, ((ViewGroup) comments).getChildCount());
		assertEquals("家里常备，送货很快。", ((TextView) comments.findViewById(R.id.commenttv)).getText().toString());

		// The home button starts a chooser whose wrapped intent carries the goods page link as its
		// text.
		a.findViewById(R.id.home).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("goods-100001.html"));
		// buy and shoppingCar both open BuynowActivity and are told apart by where; the share
		// button opens the cart.
		a.findViewById(R.id.buy).performClick();
		Intent buy = next(a, BuynowActivity.class);
		assertEquals("buynow", buy.getStringExtra("where"));
		assertEquals("1", ((Goods) buy.getSerializableExtra("goods")).getId());
		a.findViewById(R.id.shoppingCar).performClick();
		assertEquals("shoppingcar", next(a, BuynowActivity.class).getStringExtra("where"));
		a.findViewById(R.id.share).performClick();
		next(a, ShoppingcarActivity.class);
	}

	@Test
	public void detailBySnShowsEmptyCommentsAndUnknownGoodsFails() throws Exception {
		DetailActivity a = detail("sn", "6902000000162", "camera");
		assertEquals("碳酸钙D3片", text(a, R.id.nametv));
		// With no comments, the tab holds a single text view with the empty message.
		assertEquals("暂无评论", ((TextView) ((ViewGroup) tab(a, R.id.comment)).getChildAt(0)).getText());

		Intent intent = new Intent().putExtra("where", "home").putExtra("id", "9999");
		DetailActivity none = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		waitFor(() -> text(none, R.id.loadtv).startsWith("呃，加载药品失败了"));
		// Unknown id 9999 leaves the content hidden, and the share button under the home id then
		// starts nothing.
		assertEquals(View.INVISIBLE, none.findViewById(R.id.detailayout).getVisibility());
		none.findViewById(R.id.home).performClick();
		assertNull(shadowOf(none).getNextStartedActivity());

		// Out of the shop's reach, or given its error page, the load fails the same way and retries.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		intent.putExtra("id", "1");
		DetailActivity off = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		waitFor(10000, () -> text(off, R.id.loadtv).startsWith("呃，加载药品失败了"));
		// The retries rely on ShopServer.start() making the shop reachable again.
		// setErrorPage(true) makes it answer with its error page, which the screen shows as the
		// same load failure.
		ShopServer.start();
		ShopServer.setErrorPage(true);
		off.findViewById(R.id.loadlayout).performClick();
		// Idling the main looper for a second runs what the tap on loadlayout scheduled within
		// that time, before the wait polls the result.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> text(off, R.id.loadtv).startsWith("呃，加载药品失败了"));
		ShopServer.setErrorPage(false);
		off.findViewById(R.id.loadlayout).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> off.findViewById(R.id.detailayout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void degreeGoodsNeedsADegreeThenGoesToLoginAndOrder() throws Exception {
		DetailActivity d = detail("id", "43", "home");
		d.findViewById(R.id.buy).performClick();
		BuynowActivity b = Robolectric.buildActivity(BuynowActivity.class, next(d, BuynowActivity.class)).setup().get();
		// Goods 43 needs a degree. Add, add, minus leaves 2 pieces, and a total of 138.00 means
		// 69.00 each.
		assertEquals("立即购买", text(b, R.id.title));
		b.findViewById(R.id.add).performClick();
		b.findViewById(R.id.add).performClick();
		b.findViewById(R.id.minus).performClick();
		assertEquals("2", text(b, R.id.pieces));
		assertEquals("￥138.00", text(b, R.id.totalprice));
		// Buying before a degree is chosen only shows a toast and starts nothing.
		b.findViewById(R.id.buy).performClick();
		assertEquals("请先选择度数！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(b).getNextStartedActivity());

		b.findViewById(R.id.ly_attr).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView degrees = (ListView) dialog.findViewById(R.id.lv_attr);
		// The degree dialog lists ten choices. Clicking position 4 closes it and writes -3.00 into
		// the label.
		assertEquals(10, degrees.getAdapter().getCount());
		View row = degrees.getAdapter().getView(4, null, degrees);
		degrees.performItemClick(row, 4, 4);
		assertFalse(dialog.isShowing());
		assertEquals("选择度数：-3.00", text(b, R.id.txt_arrt));
		// With a degree chosen, a buy while logged out goes to login. After login succeeds, that
		// screen finishes and passes the goods on to SubmitOrderActivity with its pieces, degree
		// text and attribute id.
		b.findViewById(R.id.buy).performClick();
		Intent login = next(b, LoginActivity.class);
		assertEquals("buynow", login.getStringExtra("where"));

		LoginActivity l = login(login, "zhangwei@example.com", "zw123456");
		assertTrue(l.isFinishing());
		Goods ordered = (Goods) next(l, SubmitOrderActivity.class).getSerializableExtra("goods");
		assertEquals(2, ordered.getPieces());
		assertEquals("度数:-3.00", ordered.getGoods_attr());
		assertEquals("4304", ordered.getGoods_attr_id());
	}

	@Test
	public void addToCartReturnsToDetailWithToast() throws Exception {
		DetailActivity d = detail("id", "1", "home");
		d.findViewById(R.id.shoppingCar).performClick();
		Intent intent = next(d, BuynowActivity.class);
		BuynowActivity b = Robolectric.buildActivity(BuynowActivity.class, intent).setup().get();
		// Goods 1 has no degree row, so adding it needs no choice.
		assertEquals(View.GONE, b.findViewById(R.id.ly_attr).getVisibility());
		b.findViewById(R.id.add).performClick();
		b.findViewById(R.id.buy).performClick();
		assertTrue(b.isFinishing());
		// Adding finishes with RESULT_OK after putting 2 pieces in the cart. Handing that result
		// back to the detail screen by hand shows its confirmation toast.
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals(2, ShoppingCar.getInstance().getGoodslist().get(0).getPieces());
		shadowOf(d).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("成功添加到购物车！", ShadowToast.getTextOfLatestToast());
	}
}
