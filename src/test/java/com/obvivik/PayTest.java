/*
 * Robolectric tests of checkout and payment: cash on delivery, the quick-pay service reached
 * through a bound service, web payment in AlipayActivity, and paying an unpaid order from the
 * order list. payOrder builds the shared path: it adds two goods to the ShoppingCar singleton,
 * logs in with where "shoppingcar", checks a pay option and ytRb on SubmitOrderActivity, submits,
 * and returns the PayOrderActivity that follows. Web tests first call payOffline, which makes one
 * attempt fail with the https proxy aimed at a closed port and then starts ShopServer. browse then
 * fetches the page the web view loaded and plays its return link, and each screen's result is
 * handed back to the caller with receiveResult.
 */
package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obvivik.alipay.MobileSecurePayer;
import com.obvivik.entity.Goods;
import com.obvivik.entity.Order;
import com.obvivik.entity.ShoppingCar;
import com.obvivik.stub.AlipayService;
import com.obvivik.stub.ShopServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppCase {

	@Test
	public void cashOnDeliveryShowsTheOrderAndGoesOn() throws Exception {
		PayOrderActivity pay = payOrder(R.id.daofuRb);
		assertEquals("收货人:张伟", text(pay, R.id.name));
		assertTrue(text(pay, R.id.address).endsWith("中关村大街27号"));
		assertEquals("配送方式：康之家快递配送", text(pay, R.id.shiptypetv));
		assertEquals("支付方式：货到付款", text(pay, R.id.paytypetv));
		// Two goods at 12.5 make 25.00; with 10.00 shipping the total is 35.00.
		assertEquals("￥25.00", text(pay, R.id.goodspricetv));
		assertEquals("￥10.00", text(pay, R.id.shipfeetv));
		assertEquals("￥35.00", text(pay, R.id.paypricetv));
		// The top-left button asks for confirmation first; the dialog's sure button then finishes
		// the screen once the looper idles.
		pay.findViewById(R.id.topleft).performClick();
		assertEquals("取消支付", dialogTitle());
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pay.isFinishing());

		// The order is read before the first screen is replaced, so its number can be compared
		// after the new screen's go button is clicked.
		Order order = (Order) pay.getIntent().getSerializableExtra("order");
		// A new PayOrderActivity from the same intent lets the go path run after the first one
		// finished.
		pay = Robolectric.buildActivity(PayOrderActivity.class, pay.getIntent()).setup().get();
		pay.findViewById(R.id.go).performClick();
		assertEquals(order.getOrderNo(), start(OrderSuccessActivity.class, next(pay, OrderSuccessActivity.class)).getIntent()
				.getStringExtra("orderNo"));
	}

	@Test
	public void quickPayFindsThePaymentServiceAndItsUnpaidAnswer() throws Exception {
		PayOrderActivity pay = payOrder(R.id.alipayRb);
		pay.findViewById(R.id.go).performClick();
		// With no payment package installed, go shows an alert instead of paying.
		assertTrue(alertMessage().contains("未安装支付宝安全支付服务"));

		// Installing a package with the service's name and mapping the bind intent to
		// AlipayService's binder lets bindService connect to it.
		PackageInfo app = new PackageInfo();
		app.packageName = MobileSecurePayer.ALIPAY_PACKAGE;
		shadowOf(pay.getPackageManager()).installPackage(app);
		Intent bind = new Intent(MobileSecurePayer.ALIPAY_ACTION).setPackage(MobileSecurePayer.ALIPAY_PACKAGE);
		AlipayService service = Robolectric.setupService(AlipayService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(MobileSecurePayer.ALIPAY_PACKAGE, AlipayService.class.getName()), service.onBind(bind));
		pay.findViewById(R.id.go).performClick();
		assertTrue(alertMessage().contains("缺少partner或者seller"));

		// The hidden merchant values stop the app here; the test pays as the app would go on.
		Field field = PayOrderActivity.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(pay);
		// The order info is followed by an empty sign and the sign type, joined with "&", forming
		// the whole string passed to pay.
		String info = pay.getOrderInfo((Order) pay.getIntent().getSerializableExtra("order")) + "&sign=\"\"&"
				+ pay.getSignType();
		assertTrue(new MobileSecurePayer().pay(info, handler, 1, pay));
		// Waits, with a limit of 10000, for the dialog that the unpaid answer leads to.
		idleUntil(10000, () -> "交易失败".equals(dialogTitle()));
		assertEquals("交易失败", dialogTitle());

		// A paid answer must carry Alipay's signature: the stand-in's own does not pass.
		service.setPaid(true);
		assertTrue(new MobileSecurePayer().pay(info, handler, 1, pay));
		idleUntil(10000, () -> alertMessage().equals(pay.getString(R.string.check_sign_failed)));
		assertEquals(pay.getString(R.string.check_sign_failed), alertMessage());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void webPayLeavesTheOrderUnpaid() throws Exception {
		PayOrderActivity pay = payOrder(R.id.alipaywapRb);
		assertEquals("支付方式：支付宝网页版", text(pay, R.id.paytypetv));
		// The first attempt fails offline; the second, with ShopServer up, shows the preparing
		// dialog and starts AlipayActivity.
		payOffline(pay.findViewById(R.id.go));
		pay.findViewById(R.id.go).performClick();
		assertEquals("正在准备支付", dialogTitle());
		Intent web = next(pay, AlipayActivity.class);
		AlipayActivity alipay = browse(web);
		// Passes the web screen's own result code back, as the system would on its finish.
		shadowOf(pay).receiveResult(web, shadowOf(alipay).getResultCode(), null);
		assertEquals("支付失败", dialogTitle());
		assertNotEquals("支付成功", ShadowToast.getTextOfLatestToast());

		// A second web screen closed with the back key returns a result that PayOrderActivity
		// shows as a cancel.
		alipay = Robolectric.buildActivity(AlipayActivity.class, web).setup().get();
		alipay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(alipay.isFinishing());
		shadowOf(pay).receiveResult(web, shadowOf(alipay).getResultCode(), null);
		assertEquals("取消支付", dialogTitle());
	}

	@Test
	public void unpaidOrderIsPaidOnTheWebAndListedAsPaid() throws Exception {
		// Logging in with where "order" leads to OrderManagerActivity.
		OrderManagerActivity manager = start(OrderManagerActivity.class, next(login("order"), OrderManagerActivity.class));
		ViewGroup unpaid = (ViewGroup) manager.findViewById(R.id.unpayLayout);
		ViewGroup paid = (ViewGroup) manager.findViewById(R.id.payLayout);
		// One paid order before paying; it becomes two afterwards.
		assertEquals(1, paid.getChildCount());
		// The first unpaid row opens the order's detail screen, whose intent is kept to return its
		// result later.
		unpaid.getChildAt(0).performClick();
		Intent detail = shadowOf(manager).getNextStartedActivity();
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, detail).setup().get();
		assertEquals("支付订单", text(order, R.id.statusbtn));
		payOffline(order.findViewById(R.id.statusbtn));

		order.findViewById(R.id.statusbtn).performClick();
		Intent web = next(order, AlipayActivity.class);
		// ShopServer still reports the order unpaid here, so the same flow ends in failure.
		shadowOf(order).receiveResult(web, shadowOf(browse(web)).getResultCode(), null);
		assertEquals("支付失败", dialogTitle());

		// With ShopServer reporting paid, the same flow now ends in success.
		ShopServer.setAlipayPaid(true);
		order.findViewById(R.id.statusbtn).performClick();
		web = next(order, AlipayActivity.class);
		shadowOf(order).receiveResult(web, shadowOf(browse(web)).getResultCode(), null);
		assertEquals("支付成功", dialogTitle());
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(order.isFinishing());
		// Handing the detail screen's result back makes the manager list the order as paid, first
		// in the paid list, and leaves a single message row in the unpaid list.
		shadowOf(manager).receiveResult(detail, shadowOf(order).getResultCode(), null);
		assertEquals(2, paid.getChildCount());
		assertEquals("2024051820150003", ((TextView) paid.getChildAt(0).findViewById(R.id.notv)).getText().toString());
		assertEquals("您没有未支付订单哦！", ((TextView) unpaid.getChildAt(0)).getText().toString());
	}

	/** Logs zhangwei in from LoginActivity, which then goes on as where says. */
	private LoginActivity login(String where) throws Exception {
		Class.forName(MainActivity.class.getName()); // the app starts there: it loads the native library
		return login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("where", where),
				"zhangwei@example.com", "zw123456");
	}

	/** Two of goods 1 in the cart, submitted with the pay option given, lead to PayOrderActivity. */
	private PayOrderActivity payOrder(int payOption) throws Exception {
		// Goods with id 1 at 12.5 each, added twice below, for the 25.00 seen on the pay screen.
		Goods goods = new Goods();
		goods.setId("1");
		goods.setName("感冒灵颗粒");
		goods.setShop_price(12.5f);
		goods.setPic("images/thumb/red.png");
		ShoppingCar.getInstance().addGoodsToList(goods, 2);
		// The login screen with where "shoppingcar" is expected to go on to SubmitOrderActivity.
		SubmitOrderActivity submit = start(SubmitOrderActivity.class, next(login("shoppingcar"), SubmitOrderActivity.class));
		((android.widget.RadioButton) submit.findViewById(payOption)).setChecked(true);
		((android.widget.RadioButton) submit.findViewById(R.id.ytRb)).setChecked(true);
		// Submitting with the checked options leads to PayOrderActivity, which this helper
		// returns.
		submit.findViewById(R.id.go).performClick();
		return start(PayOrderActivity.class, next(submit, PayOrderActivity.class));
	}

	/** With Alipay's gateway out of reach, pay closes its preparing dialog with a toast. */
	private static void payOffline(View pay) throws Exception {
		// Port 0 takes a free port; closing the socket leaves a port with nothing listening.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// With https.proxyPort aimed at that port, https requests through the proxy are refused,
		// so the payment call fails.
		System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		pay.performClick();
		// The limit is 10000; the wait ends as soon as the failure toast is the latest one.
		waitFor(10000, () -> "支付服务调用失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The shop server is started only after the failed attempt, for the attempt that follows.
		ShopServer.start();
	}

	/** Plays the browser: fetches the page that AlipayActivity loads and follows its link back. */
	private AlipayActivity browse(Intent web) throws Exception {
		AlipayActivity alipay = Robolectric.buildActivity(AlipayActivity.class, web).setup().get();
		// The URL the web view last loaded must be the "url" extra it was started with.
		String url = shadowOf(alipay.webView).getLastLoadedUrl();
		assertEquals(web.getStringExtra("url"), url);
		// The "\A" delimiter makes the whole stream one token, so next() returns the full page.
		Scanner page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		// Takes the first href in the page as the link back to the app.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page.next());
		page.close();
		assertTrue(link.find());
		WebViewClient client = shadowOf(alipay.webView).getWebViewClient();
		// true means the client takes over the link rather than letting the web view load it.
		assertTrue(client.shouldOverrideUrlLoading(alipay.webView, link.group(1)));
		// Starting a page at the last loaded URL is what finishes AlipayActivity here.
		client.onPageStarted(alipay.webView, shadowOf(alipay.webView).getLastLoadedUrl(), null);
		assertTrue(alipay.isFinishing());
		return alipay;
	}

	private static String dialogTitle() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or it has no titletv view, so callers can compare with
		// equals without a null check.
		TextView title = d == null ? null : (TextView) d.findViewById(R.id.titletv);
		return title == null ? null : title.getText().toString();
	}

	private static String alertMessage() {
		// Returns "" when no alert exists, so contains and equals on the result do not throw.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
