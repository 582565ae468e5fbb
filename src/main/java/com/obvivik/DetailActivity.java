/*
 * Shows one medicine's details. On create it binds the views and starts a background thread that
 * asks goods.php for the goods, then posts message 1 or 51 to the handler. It looks the goods up
 * by serial number when the intent's "where" extra is "camera", and by id otherwise. Message 1
 * parses the shared result string into good, fills in the names, prices and picture, shows either
 * the prescription or the non-prescription bar, and opens the detail tab. Message 51 shows a retry
 * text; tapping the loading area posts message 2 a second later, which repeats the lookup. The
 * buy, cart and share actions all read good, which stays null until a load succeeds.
 */
package com.obvivik;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.alipay.wap.StringUtil;
import com.obvivik.entity.Goods;
import com.obvivik.fragment.CommentFragment;
import com.obvivik.fragment.DetailFragment;
import com.obvivik.lazylist.ImageLoader;
import com.obvivik.util.DensityUtil;
import com.obvivik.util.JsonToEntity;
import com.obvivik.util.Logger;
import com.obvivik.util.NetUtil;
import com.obvivik.util.NetworkCheckUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class DetailActivity extends FragmentActivity {


	private RelativeLayout layout1;
	private RelativeLayout detaillayout;
	private LinearLayout layout3, layout4;
	private LinearLayout loadlayout;
	private ProgressBar loadpb;
	private TextView loadtv;
	private TextView title, nametv, factorytv, original_pricetv, pricetv, attrtv;
	private ImageView pic;
	private ImageButton topleft, home;// 返回，分享按钮
	private Button simple, comment;// 商品详情，商品评论
	private Button buy, shoppingCar, share;// 直接购买，加入购物车，打开购物车
	/**
	 * Raw reply text. The lookup thread writes it before posting message 1, and the handler reads
	 * it there; each lookup first resets it to null.
	 */
	private String result;
	/**
	 * Parsed goods. It is null until message 1 finds an id, and is set back to null when the reply
	 * parses to a goods without one.
	 */
	private Goods good;
	public ImageLoader imageLoader;
	/**
	 * The intent's "where" extra. A value of "camera" makes every lookup send the "sn" extra as
	 * goods_sn; any other value sends the "id" extra as goods_id.
	 */
	private String where;
	private String TAG = "DetailActivity";

	/**
	 * Holds the detail and comment fragments under "simple" and "comment", so each is added to
	 * contentLayout once and afterwards only shown or hidden.
	 */
	private Map<String, Fragment> fragMap = new HashMap<String, Fragment>();
	/**
	 * Tab codes that the simple and comment buttons pass to addFragmentToStack.
	 */
	private final int SIMPLE = 1, COMMENT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_activity);
		getView();
		setView();
		setListener();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void getView() {
		where = getIntent().getStringExtra("where");
		imageLoader = new ImageLoader(this, R.drawable.big);
		loadlayout = (LinearLayout) findViewById(R.id.loadlayout);
		detaillayout = (RelativeLayout) findViewById(R.id.detailayout);
		// The detail area stays invisible, and both layout3 and layout4 stay gone, until message 1
		// decides which bar applies.
		detaillayout.setVisibility(View.INVISIBLE);
		layout3 = (LinearLayout) findViewById(R.id.layout3);
		layout3.setVisibility(View.GONE);
		layout4 = (LinearLayout) findViewById(R.id.layout4);
		layout4.setVisibility(View.GONE);
		layout1 = (RelativeLayout) findViewById(R.id.layout1);

		home = (ImageButton) findViewById(R.id.home);
		home.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title);
		nametv = (TextView) findViewById(R.id.nametv);
		factorytv = (TextView) findViewById(R.id.factorytv);
		original_pricetv = (TextView) findViewById(R.id.original_pricetv);
		pricetv = (TextView) findViewById(R.id.pricetv);
		loadtv = (TextView) findViewById(R.id.loadtv);
		loadpb = (ProgressBar) findViewById(R.id.loadpb);
		pic = (ImageView) findViewById(R.id.pic);
		topleft = (ImageButton) findViewById(R.id.topleft);
		topleft.setVisibility(View.VISIBLE);
		simple = (Button) findViewById(R.id.simple);
		comment = (Button) findViewById(R.id.comment);
		buy = (Button) findViewById(R.id.buy);
		shoppingCar = (Button) findViewById(R.id.shoppingCar);
		share = (Button) findViewById(R.id.share);
		// The share button opens the cart (see its listener) and only appears once the goods has
		// loaded, while the home button in the top bar carries the share icon.
		share.setVisibility(View.INVISIBLE);
		home.setImageResource(R.drawable.ic_share_top);
		topleft.setImageResource(R.drawable.ic_back_top);
	}

	private void setView() {
		title.setText("药品信息");

		// With no network no thread is started; the loading text invites a tap, and that tap
		// checks the network again through message 2.
		if (!NetworkCheckUtil.check(this)) {
			loadpb.setVisibility(View.GONE);
			loadtv.setText("网络不给力哦，设置下您的网络吧，\n点我可以刷新！");
		} else if (where.equals("camera")) {
			// The request runs off the main thread; its outcome reaches the views only through
			// handler messages, which run on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "goodsDetail");
					attr.put("goods_sn", getIntent().getStringExtra("sn"));
					result = null;
					try {
						result = NetUtil.doConn("http://www.pharmacy.example/plugins/zywx/rpc/goods.php?", attr);
						// A reply shorter than 10 characters counts as a failed lookup (message
						// 51). An exception (no reply, a timeout) prints its trace and sends 51
						// too, so the loading text offers a retry.
						if (result.length() < 10) {
							handler.sendEmptyMessage(51);
						} else {
							Logger.getLogger().i(TAG, "查询结果：" + result);
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(51);
					}
				}
			}).start();
		} else {
			// Same request as the camera branch, but keyed by goods_id from the "id" extra instead
			// of goods_sn.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "goodsDetail");
					attr.put("goods_id", getIntent().getStringExtra("id"));
					result = null;
					try {
						result = NetUtil.doConn("http://www.pharmacy.example/plugins/zywx/rpc/goods.php?", attr);
						if (result.length() < 10) {
							handler.sendEmptyMessage(51);
						} else {
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(51);
					}
				}
			}).start();
		}
	}

	private void setListener() {
		loadlayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored while the text reads "加载中...", so repeated taps during a load
				// do not start parallel lookups. Otherwise the retry is posted as message 2 one
				// second later.
				if (!loadtv.getText().toString().trim().equals("加载中...")) {
					loadpb.setVisibility(View.VISIBLE);
					loadtv.setText("加载中...");
					handler.sendEmptyMessageDelayed(2, 1000);
				}
			}
		});

		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开购物车
				startActivity(new Intent(DetailActivity.this,
						ShoppingcarActivity.class));
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.null_anim);
			}
		});

		// Opens BuynowActivity in "shoppingcar" mode with request code 1; onActivityResult shows
		// the added-to-cart toast when it returns RESULT_OK.
		shoppingCar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DetailActivity.this, BuynowActivity.class);
				intent.putExtra("goods", good);
				intent.putExtra("where", "shoppingcar");
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.null_anim);
			}
		});

		// Opens BuynowActivity in "buynow" mode with plain startActivity, so no result comes back
		// and no toast follows.
		buy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 直接购买
				Intent intent = new Intent();
				intent.setClass(DetailActivity.this, BuynowActivity.class);
				intent.putExtra("goods", good);
				intent.putExtra("where", "buynow");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.null_anim);
			}
		});

		home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is shared until the goods has loaded.
				if (good == null) {
					return;
				}

				// Builds a plain-text share whose link is a fixed prefix with the goods id
				// appended, and offers it through a chooser.
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_SUBJECT, "安心堂");
				intent
						.putExtra(
								Intent.EXTRA_TEXT,
								"快来看看吧，我在安心堂网上药店发现了好东西 http://www.pharmacy.example/goods-10000"
										+ good.getId() + ".html");
				startActivity(Intent.createChooser(intent, "分享药品"));
			}
		});

		topleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DetailActivity.this.finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});

		simple.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				addFragmentToStack(SIMPLE);
			}
		});

		comment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				addFragmentToStack(COMMENT);
			}
		});
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may update views. The lookup
	 * threads post 1 for a usable reply and 51 for a failure, and retry taps post 2.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				good = JsonToEntity.Json2Good(result);
				// A reply that is no goods (the server's error page) is a failed load.
				if (good.getId() == null) {
					good = null;
					handler.sendEmptyMessage(51);
					break;
				}
				nametv.setText(good.getName());
				factorytv.setText(good.getFactory());
				// Prices are formatted to two decimals, so 12.5 shows as "12.50"; the market price
				// is also struck through.
				original_pricetv.setText(" 市场价：￥"
						+ String.format("%.2f", good.getMarket_price()) + "  ");
				original_pricetv.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				pricetv.setText("￥" + String.format("%.2f", good.getShop_price()));
				// The picture is fetched only for a non-empty path other than the no-picture
				// image; in every other case pic keeps what the layout gives it.
				if (StringUtil.isNotEmpty(good.getBigpic())
						&& !good.getBigpic().equals("./images/no-picture.gif")) {
					imageLoader.DisplayImage("http://www.pharmacy.example/"
							+ good.getBigpic(), pic, 338, 338, "-1");
				}
				// Clicking the tab runs addFragmentToStack(SIMPLE) now that good is set, so the
				// detail fragment is built from the loaded goods.
				simple.performClick();

				// A prescription value of "0" shows layout4 and places layout1 below it; any other
				// value shows layout3 instead. Both branches use 10dp side margins converted to
				// pixels.
				if (good.getPrescription().equals("0")) {
					layout4.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.BELOW, R.id.layout4);
					params.leftMargin = DensityUtil.dip2px(DetailActivity.this,
							10);
					params.rightMargin = DensityUtil.dip2px(DetailActivity.this,
							10);
					layout1.setLayoutParams(params);
				} else {
					layout3.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.BELOW, R.id.layout3);
					params.leftMargin = DensityUtil.dip2px(DetailActivity.this,
							10);
					params.rightMargin = DensityUtil.dip2px(DetailActivity.this,
							10);
					layout1.setLayoutParams(params);
				}
				loadlayout.setVisibility(View.INVISIBLE);
				detaillayout.setVisibility(View.VISIBLE);
				share.setVisibility(View.VISIBLE);
				break;

			case 51:
				loadpb.setVisibility(View.GONE);
				loadtv.setText("呃，加载药品失败了，点我刷新一下吧！");
				break;

			// Retry path: repeats the network check and the same lookup as setView, ending in
			// message 1 or 51 in the same way.
			case 2:
				if (!NetworkCheckUtil.check(DetailActivity.this)) {
					loadpb.setVisibility(View.GONE);
					loadtv.setText("网络不给力哦，设置下您的网络吧，\n点我可以刷新！");
				} else if (where.equals("camera")) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Map<String, String> attr = new HashMap<String, String>();
							attr.put("act", "goodsDetail");
							attr.put("goods_sn", getIntent().getStringExtra("sn"));
							result = null;
							try {
								result = NetUtil.doConn("http://www.pharmacy.example/plugins/zywx/rpc/goods.php?", attr);
								if (result.length() < 10) {
									handler.sendEmptyMessage(51);
								} else {
									handler.sendEmptyMessage(1);
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(51);
							}
						}
					}).start();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Map<String, String> attr = new HashMap<String, String>();
							attr.put("act", "goodsDetail");
							attr.put("goods_id", getIntent().getStringExtra("id"));
							result = null;
							try {
								result = NetUtil.doConn("http://www.pharmacy.example/plugins/zywx/rpc/goods.php?", attr);
								if (result.length() < 10) {
									handler.sendEmptyMessage(51);
								} else {
									handler.sendEmptyMessage(1);
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(51);
							}
						}
					}).start();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 comes only from the cart button.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Toast.makeText(DetailActivity.this, "成功添加到购物车！", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same exit animation as the topleft button, instead of the
		// default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DetailActivity.this.finish();
			overridePendingTransition(0, R.anim.slide_out_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 切换显示商品详情或商品评论页
	 */
	public void addFragmentToStack(int flag) {
		// Each call builds one transaction. It adds the chosen fragment on first use, built from
		// the current good, hides the other fragment if it was ever added, and shows the chosen
		// one. An IllegalStateException is printed and the switch is dropped.
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			switch (flag) {
			case SIMPLE:
				comment.setSelected(false);
				simple.setSelected(true);
				if (!fragMap.containsKey("simple")) {
					Fragment fragment = DetailFragment.newInstance(good);
					fragMap.put("simple", fragment);
					ft.add(R.id.contentLayout, fragment);
				}
				if (fragMap.containsKey("comment")) {
					ft.hide(fragMap.get("comment"));
				}
				ft.show(fragMap.get("simple"));
				ft.commitAllowingStateLoss();
				break;
			case COMMENT:
				simple.setSelected(false);
				comment.setSelected(true);
				if (!fragMap.containsKey("comment")) {
					Fragment fragment = CommentFragment.newInstance(good);
					fragMap.put("comment", fragment);
					ft.add(R.id.contentLayout, fragment);
				}
				if (fragMap.containsKey("simple")) {
					ft.hide(fragMap.get("simple"));
				}
				ft.show(fragMap.get("comment"));
				ft.commitAllowingStateLoss();
				break;

			default:
				break;
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
