/*
 * Shows a confirmation screen for the order passed in the starting intent and pays for it by one
 * of three routes chosen by the "paytype" extra. onCreate reads the extras and binds views, then
 * attaches listeners, then fills the screen from the order and the stored address. Type 0 goes
 * straight to OrderSuccessActivity. Type 1 signs an order string and hands it to
 * MobileSecurePayer, whose reply arrives in mHandler as message 1. Type 2 creates a trade on a
 * worker thread, after which mHandler opens AlipayActivity and onActivityResult reads its result
 * code; a successful payment marks the order through DBUtil first.
 */
package com.obvivik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.alipay.BaseHelper;
import com.obvivik.alipay.MobileSecurePayHelper;
import com.obvivik.alipay.MobileSecurePayer;
import com.obvivik.alipay.ResultChecker;
import com.obvivik.alipay.Rsa;
import com.obvivik.alipay.wap.Trade;
import com.obvivik.entity.Address;
import com.obvivik.entity.Order;
import com.obvivik.jni.KzjJni;
import com.obvivik.util.DBUtil;
import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderActivity extends Activity{

	private ImageButton back;
	private Button go;
	private TextView title;
	private TextView nametv,addresstv,phonetv;
	private TextView paytypetv,shiptypetv;
	private TextView totalpricetv,goodspricetv,discounttv,shipfeetv,paypricetv;
	
	/**
	 * Loaded in setView from the stored user id and the order's address id; an id of -1 means no
	 * matching address was found.
	 */
	private Address address;
	private Order order;
	/**
	 * Preferences file "kzj_info"; only "userId" is read from it in this class.
	 */
	private SharedPreferences kzjInfo;
	private SharedPreferences.Editor editor;
	//提示对话框
	private KzjDialog kzjDialog = null,kzjDialog1 = null;
	//进度对话框
	private ProgressDialog mProgress;
	
	/**
	 * Route taken by the go button: 0, 1 and 2 select its three branches, and -1 (extra absent)
	 * matches none, so the button then does nothing.
	 */
	private int payType = -1;
	/**
	 * Written by the worker thread in the type-2 branch before it posts BEGINWAPPAY, and read by
	 * mHandler only when that message is handled, so it is set by then.
	 */
	private String url;
	//网页版支付的消息与请求码
	private final int BEGINWAPPAY = 2;
	/**
	 * getView must run first: it reads the order and preferences that setView dereferences and
	 * finds the buttons that setListener attaches to.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payorder_activity);
		
		getView();
		setListener();
		setView();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void getView(){
		// Defaults to -1 when the caller did not supply the extra.
		payType = getIntent().getIntExtra("paytype", -1);
		order = (Order) getIntent().getSerializableExtra("order");
		kzjInfo = getSharedPreferences("kzj_info", Context.MODE_PRIVATE);
		editor = kzjInfo.edit();
		go = (Button) findViewById(R.id.go);
		back = (ImageButton) findViewById(R.id.topleft);
		((ImageButton)findViewById(R.id.home)).setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		nametv = (TextView) findViewById(R.id.name);
		addresstv = (TextView) findViewById(R.id.address);
		phonetv = (TextView) findViewById(R.id.phone);
		paytypetv = (TextView) findViewById(R.id.paytypetv);
		shiptypetv = (TextView) findViewById(R.id.shiptypetv);
		totalpricetv = (TextView) findViewById(R.id.totalpricetv);
		goodspricetv = (TextView) findViewById(R.id.goodspricetv);
		discounttv = (TextView) findViewById(R.id.discounttv);
		shipfeetv = (TextView) findViewById(R.id.shipfeetv);
		paypricetv = (TextView) findViewById(R.id.paypricetv);
		title.setText("支付订单");
		back.setImageResource(R.drawable.ic_back_top);
	}
	private void setView(){
		// If "userId" was never stored, -1 is passed as the user id.
		address = DBUtil.getAddress(this, kzjInfo.getInt("userId", -1), order.getAddressId());
		// When no address matched, the three address views keep the text the layout gives them.
		if(address.getId() != -1){
			nametv.setText("收货人:"+address.getName());
			addresstv.setText("地址:"+
					address.getProvinceName()+
					address.getCityName()+
					address.getDistrictName()+
					address.getAddress());
			phonetv.setText("电话:"+address.getPhone());
		}
		// Any ship type other than these four codes leaves the label as the layout defines it.
		switch(order.getShipType()){
		case 29:
			shiptypetv.setText("配送方式：顺丰快递");
			break;
		case 34:
			shiptypetv.setText("配送方式：康之家快递配送");
			break;
		case 26:
			shiptypetv.setText("配送方式：邮政EMS");
			break;
		case 33:
			shiptypetv.setText("配送方式：宅急送快递");
			break;
		}
		switch(payType){
		case 0:
			paytypetv.setText("支付方式：货到付款");
			break;
		case 1:
			paytypetv.setText("支付方式：支付宝快捷支付");
			break;
		case 2:
			paytypetv.setText("支付方式：支付宝网页版");
			break;
		}
		
		totalpricetv.setText("￥" + order.getTotal());
		goodspricetv.setText("￥"+order.getGoodsPrice());
		discounttv.setText("￥"+order.getDiscount());
		shipfeetv.setText("￥"+order.getShipfee());
		// The amount to pay is shown from the same getter as the total, so both fields always
		// match.
		paypricetv.setText("￥"+order.getTotal());
	}
	
	private void setListener(){
		// Pressing back does not finish at once; the confirmation dialog's dismiss listener
		// finishes the activity, so the page closes only when that dialog goes away.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				kzjDialog1 = new KzjDialog(PayOrderActivity.this, R.layout.kzj_dialog_btn);
				kzjDialog1.setCanceledOnTouchOutside(false);
				kzjDialog1.show();
				((TextView) kzjDialog1.findViewById(R.id.titletv)).setText("取消支付");
				((TextView) kzjDialog1.findViewById(R.id.statutv)).setText("您可以在订单管理中查看您的订单并重新支付");
				((Button)kzjDialog1.findViewById(R.id.sure)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						kzjDialog1.dismiss();
					}
				});
				kzjDialog1.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PayOrderActivity.this.finish();
						overridePendingTransition(0, R.anim.slide_out_left);
					}
				});
			}
		});
		go.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cash on delivery makes no payment call and no DBUtil update here; it only opens
				// the success page with the order number.
				if(payType == 0){
					Intent intent = new Intent();
					intent.setClass(PayOrderActivity.this, OrderSuccessActivity.class);
					intent.putExtra("orderNo", order.getOrderNo());
					PayOrderActivity.this.startActivity(intent);
					PayOrderActivity.this.finish();
					PayOrderActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.null_anim);
				}else if(payType == 1){
					MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(PayOrderActivity.this);
					// If the pay client is not detected, this branch does nothing further.
					boolean isMobile_spExist = mspHelper.detectMobile_sp();
					
					if (isMobile_spExist) {
						// checkInfo fails when either of the two values it reads is null or empty.
						if (!checkInfo()) {
							BaseHelper.showDialog(
									PayOrderActivity.this,
									"提示",
									"缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。",
									R.drawable.infoicon);
						} else {
							try {
								// start pay for this order.
								String orderInfo = getOrderInfo(order);
								String signType = getSignType();
								String strsign = sign(signType, orderInfo);
								// The signature is URL-encoded before it is wrapped in quotes, so
								// characters it contains cannot break the key="value" pairs.
								strsign = URLEncoder.encode(strsign);
								// Result shape:
								// partner="…"&…&notify_url="…"&sign="<encoded>"&sign_type="RSA";
								// sign_type sits after the signature and is not part of the signed
								// content.
								String info = orderInfo + "&sign=" + "\"" + strsign
										+ "\"" + "&" + getSignType();
								MobileSecurePayer msp = new MobileSecurePayer();
								boolean bRet = msp.pay(info, mHandler,
										1, PayOrderActivity.this);
								// The progress dialog appears only when pay() accepts the request;
								// closeProgress first removes any earlier one so two are never
								// stacked. mHandler closes it on message 1.
								if (bRet) {
									// show the progress bar to indicate that we have started
									// paying.
									closeProgress();
									mProgress = BaseHelper.showProgress(PayOrderActivity.this,
											null, "正在支付", false, true);
								}
							} catch (Exception ex) {
								// Any exception while building, signing or submitting the order
								// ends in this toast and no payment starts.
								Toast.makeText(PayOrderActivity.this,
										R.string.remote_call_failed,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}else if(payType == 2){
					kzjDialog = new KzjDialog(PayOrderActivity.this, R.layout.kzj_dialog);
					kzjDialog.setCanceledOnTouchOutside(false);
					kzjDialog.show();
					((TextView) kzjDialog.findViewById(R.id.titletv)).setText("正在准备支付");
					// The trade request runs off the main thread; its outcome reaches the main
					// thread only as a message to mHandler.
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								url = new Trade().doPost(order);
								mHandler.sendEmptyMessage(BEGINWAPPAY);
							} catch (IOException e) {
								e.printStackTrace();
								// Message 51 makes mHandler dismiss the "preparing" dialog and
								// show the remote-call-failed toast.
								mHandler.sendEmptyMessage(51);
							}
						}
						
					}).start();
				}
			}
		});
			
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The three checks below are separate ifs, but resultCode 2, 1 and RESULT_OK (-1) are
		// distinct, so at most one branch runs. Only code 2 updates the order in DBUtil.
		super.onActivityResult(requestCode, resultCode, data);
		//网页版如果支付成功
		if(requestCode == BEGINWAPPAY && resultCode == 2){
			//更改订单状态
			DBUtil.updateOrder(this, order.getOrderNo());
			//跳转到下单成功页面
			Intent intent = new Intent();
			intent.setClass(this, OrderSuccessActivity.class);
			intent.putExtra("orderNo", order.getOrderNo());
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.null_anim);
		}
		//网页版如果支付不成功
		if(requestCode == BEGINWAPPAY && resultCode == Activity.RESULT_OK){
			kzjDialog1 = new KzjDialog(this, R.layout.kzj_dialog_btn);
			kzjDialog1.setCanceledOnTouchOutside(false);
			kzjDialog1.show();
			((TextView) kzjDialog1.findViewById(R.id.titletv)).setText("支付失败");
			((TextView) kzjDialog1.findViewById(R.id.statutv)).setText("您可以在订单管理中查看您的订单并重新支付");
			((Button)kzjDialog1.findViewById(R.id.sure)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					kzjDialog1.dismiss();
				}
			});
			kzjDialog1.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PayOrderActivity.this.finish();
				}
			});
		}
		//网页版如果用户点击取消
		if(requestCode == BEGINWAPPAY && resultCode == 1){
			kzjDialog1 = new KzjDialog(this, R.layout.kzj_dialog_btn);
			kzjDialog1.setCanceledOnTouchOutside(false);
			kzjDialog1.show();
			((TextView) kzjDialog1.findViewById(R.id.titletv)).setText("取消支付");
			((TextView) kzjDialog1.findViewById(R.id.statutv)).setText("您可以在订单管理中查看您的订单并重新支付");
			((Button)kzjDialog1.findViewById(R.id.sure)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					kzjDialog1.dismiss();
				}
			});
			kzjDialog1.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PayOrderActivity.this.finish();
				}
			});
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Only message 1 carries a string; for BEGINWAPPAY and 51 obj is null, and the
				// cast of null still succeeds.
				String strRet = (String) msg.obj;
				switch (msg.what) {
				case 1: {
					closeProgress();
					try {
						// 获取交易状态码，具体状态代码请参看文档
						String tradeStatus = "resultStatus={";
						// Example: for "resultStatus={9000};memo=…" the start is 0 + 14 (length of
						// "resultStatus={") = 14, the end is 18, and substring(14, 18) gives
						// "9000".
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);

						// 先验签通知
						ResultChecker resultChecker = new ResultChecker(strRet);
						int retVal = resultChecker.checkSign();
						// 验签失败
						if (retVal == 1) {
							BaseHelper
									.showDialog(
											PayOrderActivity.this,
											"提示",
											getResources().getString(
													R.string.check_sign_failed),
											android.R.drawable.ic_dialog_alert);
						} else{
							// 验签成功。验签成功后再判断交易状态码
							if (tradeStatus.equals("9000")){
								//更改订单状态
								DBUtil.updateOrder(PayOrderActivity.this, order.getOrderNo());
								//进入下单成功页面
								Intent intent = new Intent();
								intent.setClass(PayOrderActivity.this, OrderSuccessActivity.class);
								intent.putExtra("orderNo", order.getOrderNo());
								PayOrderActivity.this.startActivity(intent);
								PayOrderActivity.this.finish();
								PayOrderActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.null_anim);
							}else{
								kzjDialog = new KzjDialog(PayOrderActivity.this, R.layout.kzj_dialog_btn);
								kzjDialog.setCanceledOnTouchOutside(false);
								kzjDialog.show();
								((TextView) kzjDialog.findViewById(R.id.titletv)).setText("交易失败");
								((TextView) kzjDialog.findViewById(R.id.statutv)).setText("您可以在订单管理中查看您的订单并重新支付");
								((Button)kzjDialog.findViewById(R.id.sure)).setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										kzjDialog.dismiss();
									}
								});
								kzjDialog.setOnDismissListener(new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										PayOrderActivity.this.finish();
									}
								});
							}
						}
					} catch (Exception e) {
						// Reached when the reply does not fit the expected form, e.g. "};memo=" is
						// absent so indexOf gives -1 and substring throws; the raw reply is then
						// shown to the user.
						e.printStackTrace();
						BaseHelper.showDialog(PayOrderActivity.this, "提示", strRet,
								R.drawable.infoicon);
					}
				}
					break;
				case BEGINWAPPAY:{
					// This is the "preparing" dialog created in the type-2 branch of the go
					// listener.
					kzjDialog.dismiss();
					Intent i = new Intent();
					i.setClass(PayOrderActivity.this, AlipayActivity.class);
					i.putExtra("url", url);
					// The reply comes back to onActivityResult with requestCode BEGINWAPPAY.
					startActivityForResult(i, BEGINWAPPAY);
				}
					break;
				case 51: // the trade could not be created
					kzjDialog.dismiss();
					Toast.makeText(PayOrderActivity.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				// Any exception raised while handling a message is printed and dropped, so the
				// handler keeps running.
				e.printStackTrace();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key this returns true, so the system does not finish the activity itself;
		// the dialog's dismiss listener does that instead.
		boolean isSuperDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			kzjDialog1 = new KzjDialog(this, R.layout.kzj_dialog_btn);
			kzjDialog1.setCanceledOnTouchOutside(false);
			kzjDialog1.show();
			((TextView) kzjDialog1.findViewById(R.id.titletv)).setText("取消支付");
			((TextView) kzjDialog1.findViewById(R.id.statutv)).setText("您可以在订单管理中查看您的订单并重新支付");
			((Button)kzjDialog1.findViewById(R.id.sure)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					kzjDialog1.dismiss();
				}
			});
			kzjDialog1.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PayOrderActivity.this.finish();
					overridePendingTransition(0, R.anim.slide_out_left);
				}
			});
			isSuperDown = true;
		} else {
			isSuperDown = super.onKeyDown(keyCode, event);
		}

		return isSuperDown;
	}

	/**
	 * Cancel listener that treats a cancelled dialog like a back press on the given activity.
	 */
	public static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			// Passing a null event works here only because the back branch of
			// PayOrderActivity.onKeyDown never reads the event.
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	private KzjJni kz = new KzjJni();
	/**
	 * Returns true only when both kz.geta() and kz.getb() are non-null and non-empty.
	 */
	private boolean checkInfo() {
		String partner = kz.geta();
		String seller = kz.getb();
		if ((partner == null || partner.length() <= 0)
				|| (seller == null || seller.length() <= 0))
			return false;

		return true;

	}
	/**
	 * create the order info. 创建订单信息
	 * 
	 * @param order
	 *            订单
	 * @return
	 */
	String getOrderInfo(Order order) {
		// Stays null if the goods JSON cannot be parsed, and string concatenation then writes it
		// into the order string as the text "null".
		String subject = null;
		try {
			JSONObject jo = new JSONObject(order.getGoods());
			// Uses the first key reported by names() and takes "goods_name" from the object stored
			// under it, so only one item names the whole order.
			subject = jo.getJSONObject(jo.names().get(0).toString()).getString("goods_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 合作者身份ID
		String strOrderInfo = "partner=" + "\"" + kz.geta() + "\"";
		// Each field is written as key="value" and joined with &, and the fields appear in the
		// fixed order shown.
		strOrderInfo += "&";
		// 卖家支付宝账号
		strOrderInfo += "seller=" + "\"" + kz.getb() + "\"";
		strOrderInfo += "&";
		// 商户网站唯一订单号
		strOrderInfo += "out_trade_no=" + "\"" + order.getOrderNo() + "\"";
		strOrderInfo += "&";
		// 商品名称
		strOrderInfo += "subject=" + "\"" + subject + "\"";
		strOrderInfo += "&";
		// 商品详情
		strOrderInfo += "body=" + "\"" + subject + "\"";
		strOrderInfo += "&";
		// 商品金额
		strOrderInfo += "total_fee=" + "\"" + order.getTotal() + "\"";
		strOrderInfo += "&";
		// 服务器异步通知页面路径
		strOrderInfo += "notify_url=" + "\"" + "http://www.shop.example/AliSecurity_new/notify_url.php" + "\"";
		
		return strOrderInfo;
	}
	/**
	 * get the sign type. 获取签名方式
	 * 
	 * @return
	 */
	String getSignType() {
		// Called twice in the type-1 branch: once before signing, then again to append the
		// sign_type field after the signature.
		String getSignType = "sign_type=" + "\"" + "RSA" + "\"";
		return getSignType;
	}
	/**
	 * get the characset. 获取字符集
	 * 
	 * @return
	 */
	String getCharset() {
		String charset = "charset=\"utf-8\"";

		return charset;
	}
	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param signType
	 *            签名方式
	 * @param content
	 *            待签名订单信息
	 * @return
	 */
	String sign(String signType, String content) {
		// The signature covers only the order string built by getOrderInfo; the signType argument
		// does not change the call.
		return Rsa.sign(content, kz.getc());
	}
	/**
	 * close the loading progress bar. 关闭进度框
	 */
	void closeProgress() {
		try {
			// Setting the field to null after dismissing makes a second call do nothing;
			// exceptions from dismiss are printed and swallowed.
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
