/*
 * Walks the shopping flow from a filled cart through login, order submission, payment, the order
 * list, one order's detail and a posted comment, plus the address prompt for an account without an
 * address. Goods enter the ShoppingCar singleton through cart(), and later screens read it, so
 * each test fills it before starting the screen that shows it. row() builds a list row from the
 * adapter so its buttons can be pressed, and longPress() opens a row's menu and picks an entry.
 * Where a screen answers later, the test waits on the result with waitFor instead of asserting at
 * once.
 */
package com.obvivik;

import static com.obvivik.DetailBuyTest.detail;
import static com.obvivik.DetailBuyTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.obvivik.entity.Goods;
import com.obvivik.entity.Order;
import com.obvivik.entity.ShoppingCar;
import com.obvivik.util.DBUtil;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CartOrderTest extends AppCase {

	/**
	 * Builds a Goods with only an id, name, price and picture path and adds it with the given
	 * number of pieces; every total asserted below comes from these prices and counts.
	 */
	private static void cart(String id, String name, float price, int pieces) {
		Goods g = new Goods();
		g.setId(id);
		g.setName(name);
		g.setShop_price(price);
		g.setPic("images/thumb/red.png");
		ShoppingCar.getInstance().addGoodsToList(g, pieces);
	}

	private static View row(ShoppingcarActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.shoplist);
		// Asks the adapter for a fresh view at the position instead of a laid-out child; the test
		// relies on that view's add and minus buttons still changing the cart and the total.
		return list.getAdapter().getView(position, null, list);
	}

	private static void longPress(ShoppingcarActivity a, int position, int item) {
		ListView list = (ListView) a.findViewById(R.id.shoplist);
		// Calls the long-click listener directly with a row view, then picks from the latest alert
		// dialog. As the test shows, entry 0 opens the goods detail and entry 1 removes the goods.
		list.getOnItemLongClickListener().onItemLongClick(list, row(a, position), position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void cartRowsQuantitiesMenuAndOrder() throws Exception {
		ShoppingcarActivity empty = start(ShoppingcarActivity.class, new Intent());
		// An empty cart shows the none layout and hides the have layout that holds the list.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.none).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.have).getVisibility());

		cart("1", "感冒灵颗粒", 12.5f, 2);
		cart("16", "碳酸钙D3片", 32f, 1);
		ShoppingcarActivity a = start(ShoppingcarActivity.class, new Intent());
		assertEquals(2, ((ListView) a.findViewById(R.id.shoplist)).getAdapter().getCount());
		assertEquals("2", text(row(a, 0), R.id.pieces));
		// 12.5 × 2 + 32 × 1 = 57.00. One more of the first goods makes it 12.5 × 3 + 32 = 69.50.
		assertEquals("合计金额：￥57.00", text(a, R.id.totalprice));
		row(a, 0).findViewById(R.id.add).performClick();
		assertEquals("3", text(row(a, 0), R.id.pieces));
		assertEquals("合计金额：￥69.50", text(a, R.id.totalprice));
		// The first row drops back to 2 pieces, so with the second row kept at 1 the total returns
		// to 57.00.
		row(a, 0).findViewById(R.id.minus).performClick();
		row(a, 1).findViewById(R.id.minus).performClick(); // one piece stays
		assertEquals("合计金额：￥57.00", text(a, R.id.totalprice));

		longPress(a, 1, 0);
		assertEquals("16", next(a, DetailActivity.class).getStringExtra("id"));
		// Removing the second goods leaves 2 × 12.5 = 25.00 and a single cart entry.
		longPress(a, 1, 1);
		assertEquals(1, ShoppingCar.getInstance().getGoodslist().size());
		assertEquals("合计金额：￥25.00", text(a, R.id.totalprice));

		// Without a login, the order button opens LoginActivity with where=shoppingcar. After
		// login, that screen finishes and opens SubmitOrderActivity with the same where. A second
		// press, now logged in, opens SubmitOrderActivity directly.
		a.findViewById(R.id.order).performClick();
		Intent toLogin = next(a, LoginActivity.class);
		assertEquals("shoppingcar", toLogin.getStringExtra("where"));
		LoginActivity l = login(toLogin, "zhangwei@example.com", "zw123456");
		assertTrue(l.isFinishing());
		assertEquals("shoppingcar", next(l, SubmitOrderActivity.class).getStringExtra("where"));
		a.findViewById(R.id.order).performClick();
		next(a, SubmitOrderActivity.class);
	}

	@Test
	public void submitCashOnDeliveryThenOrdersAndComment() throws Exception {
		// Logs in first with where=user, so the submit screen opens already showing the account's
		// name and saved address.
		assertTrue(login(new Intent().putExtra("where", "user"), "zhangwei@example.com", "zw123456").isFinishing());
		cart("1", "感冒灵颗粒", 12.5f, 2);
		cart("16", "碳酸钙D3片", 32f, 1);
		SubmitOrderActivity s = start(SubmitOrderActivity.class, new Intent().putExtra("where", "shoppingcar"));
		assertEquals("收货人：张伟", text(s, R.id.name));
		assertEquals("地址：北京北京市海淀区中关村大街27号", text(s, R.id.address));
		// The submit screen has one goods row per cart entry and shows the goods sum, 57.00.
		assertEquals(2, ((ViewGroup) s.findViewById(R.id.goodsLayout)).getChildCount());
		assertEquals("￥57.00", text(s, R.id.goodspricetv));
		// Submit checks the payment choice before the delivery choice, so each press that lacks
		// one gets its own toast.
		s.findViewById(R.id.go).performClick();
		assertEquals("请选择您需要的支付方式", ShadowToast.getTextOfLatestToast());
		((RadioButton) s.findViewById(R.id.daofuRb)).setChecked(true);
		s.findViewById(R.id.go).performClick();
		assertEquals("请选择您需要的配送方式", ShadowToast.getTextOfLatestToast());
		((RadioButton) s.findViewById(R.id.ytRb)).setChecked(true);
		tapOnErrorPage(s.findViewById(R.id.go), "连接错误，请检查网络后重试");
		s.findViewById(R.id.go).performClick();
		// After the error-page attempt, the next submit succeeds and the screen finishes. It hands
		// PayOrderActivity the order with paytype 0 for the cash-on-delivery button.
		waitFor(s::isFinishing);
		Intent toPay = next(s, PayOrderActivity.class);
		assertEquals(0, toPay.getIntExtra("paytype", -1));
		Order order = (Order) toPay.getSerializableExtra("order");
		// The order total, 67.00, is 10.00 above the 57.00 of goods. The list that DBUtil.getOrder
		// returns for 1 has this order first.
		assertEquals("67.00", order.getTotal());
		List<Order> cod = DBUtil.getOrder(s, 1);
		assertEquals(order.getOrderNo(), cod.get(0).getOrderNo());

		PayOrderActivity pay = start(PayOrderActivity.class, toPay);
		pay.findViewById(R.id.go).performClick();
		OrderSuccessActivity ok = start(OrderSuccessActivity.class, next(pay, OrderSuccessActivity.class));
		assertEquals("订单编号：" + order.getOrderNo(), text(ok, R.id.ordernotv));
		ok.findViewById(R.id.check).performClick();
		OrderManagerActivity m = start(OrderManagerActivity.class, next(ok, OrderManagerActivity.class));
		ViewGroup unpaid = (ViewGroup) m.findViewById(R.id.unpayLayout);
		ViewGroup paid = (ViewGroup) m.findViewById(R.id.payLayout);
		ViewGroup done = (ViewGroup) m.findViewById(R.id.completeLayout);
		assertEquals("深海鱼油软胶囊", text(unpaid.getChildAt(0), R.id.nametv));
		assertEquals("2024040310300002", text(paid.getChildAt(0), R.id.notv));
		assertEquals(order.getOrderNo(), text(done.getChildAt(0), R.id.notv));
		// The manager shows one unpaid, one paid and two completed orders, with the new
		// cash-on-delivery order first among the completed.
		assertEquals("1 1 2", unpaid.getChildCount() + " " + paid.getChildCount() + " " + done.getChildCount());

		// Opens the second completed order. It is shown as received, with its action button set to
		// posting a comment.
		done.getChildAt(1).performClick();
		OrderActivity o = start(OrderActivity.class, next(m, OrderActivity.class));
		assertEquals("已收货", text(o, R.id.statustv));
		assertEquals("收货人:张伟", text(o, R.id.nametv));
		assertEquals(2, ((ViewGroup) o.findViewById(R.id.goodsLayout)).getChildCount());
		assertEquals("￥25.00", text(((ViewGroup) o.findViewById(R.id.goodsLayout)).getChildAt(0), R.id.little));
		assertEquals("支付方式：货到付款", text(o, R.id.paytypetv));
		assertEquals("￥67.00", text(o, R.id.totalfeetv));
		assertEquals("发表评价", text(o, R.id.statusbtn));
		o.findViewById(R.id.statusbtn).performClick();
		CommentActivity c = start(CommentActivity.class, next(o, CommentActivity.class));
		// An empty message is refused with a toast.
		c.findViewById(R.id.sure).performClick();
		assertEquals("请输入您对本次购物的感受", ShadowToast.getTextOfLatestToast());
		((EditText) c.findViewById(R.id.message)).setText("送货及时，包装完好。");
		tapOnErrorPage(c.findViewById(R.id.sure), "连接错误，请检查网络后重试!");
		// A comment for goods 999 ends with the connection toast and leaves the latest dialog
		// closed. The first comment screen then posts successfully and finishes.
		CommentActivity gone = start(CommentActivity.class, new Intent().putExtra("goods_id", "999"));
		((EditText) gone.findViewById(R.id.message)).setText("好");
		ShadowToast.reset();
		gone.findViewById(R.id.sure).performClick();
		waitFor(() -> "连接错误，请检查网络后重试!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		c.findViewById(R.id.sure).performClick();
		waitFor(c::isFinishing);
		assertEquals("提交成功，谢谢您的评论", ShadowToast.getTextOfLatestToast());

		// Goods 1 now shows three comment views, one more than DetailBuyTest sees, and the first
		// commenttv in the tree holds the new text.
		View comments = tab(detail("id", "1", "order"), R.id.comment);
		assertEquals(3, ((ViewGroup) comments).getChildCount());
		assertEquals("送货及时，包装完好。", text(comments, R.id.commenttv));
	}

	@Test
	public void withoutAddressPromptOpensAddressEditing() throws Exception {
		// For this account the name line shows the address prompt and submit is refused with a
		// toast. Tapping the address area opens EditAddressActivity with where=add.
		assertTrue(login(new Intent().putExtra("where", "user"), "lina@example.com", "ln654321").isFinishing());
		cart("1", "感冒灵颗粒", 12.5f, 1);
		SubmitOrderActivity s = start(SubmitOrderActivity.class, new Intent().putExtra("where", "shoppingcar"));
		assertEquals("点击这里配置您的地址吧！", text(s, R.id.name));
		s.findViewById(R.id.go).performClick();
		assertEquals("请配置您的收货地址", ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.addressLayout).performClick();
		assertEquals("add", next(s, EditAddressActivity.class).getStringExtra("where"));
	}
}
