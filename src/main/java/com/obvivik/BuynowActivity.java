/*
 * Shows one product passed in the "goods" intent extra, lets the user pick a quantity and, when
 * the product has a degree list, a degree, then either opens order submission or login (when
 * "where" is "buynow") or adds the product to the shared ShoppingCar and returns RESULT_OK (when
 * "where" is "shoppingcar"). onCreate runs getView, setView and setListener in that order, because
 * setView and the listeners use the views and extras that getView reads. The text of the quantity
 * field is the single source for the count: the plus and minus buttons, the text watcher and the
 * confirm button all parse it again each time.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.adapter.GoodsAttrListAdapter;
import com.obvivik.alipay.wap.StringUtil;
import com.obvivik.entity.Goods;
import com.obvivik.entity.ShoppingCar;
import com.obvivik.lazylist.ImageLoader;
import com.obvivik.view.DefaultDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuynowActivity extends Activity {
	private ImageButton back;
	private Button buynow;
	private TextView name;
	private TextView totalPrice;
	private TextView price;
	private EditText pieces; // 购买药品的数量
	private ImageView pic;
	private Goods goods;
	private Intent intent;
	private Button add;
	private Button minus;
	private TextView title;
	public ImageLoader imageLoader;
	private String where;
	private ShoppingCar shoppingCar;
	private SharedPreferences kzjInfo;
	private SharedPreferences.Editor editor;
	RelativeLayout ly_attr;
	TextView txt_arrt;
	ListView lv_attr;
	/**
	 * Created on the first tap on the degree row and reused after that, so the list inside it is
	 * filled only once.
	 */
	DefaultDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buynow_activity);
		getView();
		setView();
		setListener();
	}

	/** 页面统计 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/** 页面统计 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** 获取控件 */
	private void getView() {
		imageLoader = new ImageLoader(this, R.drawable.pic);
		kzjInfo = BuynowActivity.this.getSharedPreferences("kzj_info",
				Context.MODE_PRIVATE);
		editor = kzjInfo.edit();
		// The "where" and "goods" extras are required: a missing "where" makes setView throw, and
		// a missing "goods" makes the degree check below throw.
		intent = getIntent();
		where = intent.getStringExtra("where");
		title = (TextView) findViewById(R.id.title);
		name = (TextView) findViewById(R.id.name);
		price = (TextView) findViewById(R.id.price);
		totalPrice = (TextView) findViewById(R.id.totalprice);
		back = (ImageButton) findViewById(R.id.topleft);
		ImageButton right = (ImageButton) findViewById(R.id.home);
		right.setVisibility(View.INVISIBLE);
		pic = (ImageView) findViewById(R.id.pic);
		add = (Button) findViewById(R.id.add);
		minus = (Button) findViewById(R.id.minus);
		buynow = (Button) findViewById(R.id.buy);
		pieces = (EditText) findViewById(R.id.pieces);
		shoppingCar = ShoppingCar.getInstance();
		goods = (Goods) intent.getSerializableExtra("goods");

		ly_attr = (RelativeLayout) findViewById(R.id.ly_attr);
		txt_arrt = (TextView) findViewById(R.id.txt_arrt);
		// An empty degree string means the product has no degree options, so the degree row is
		// hidden and the confirm button skips the degree check.
		if (StringUtil.isEmpty(goods.getGlassesDegree())) {// 无度数
			ly_attr.setVisibility(View.GONE);
		} else {
			txt_arrt.setText("选择度数：");
			ly_attr.setVisibility(View.VISIBLE);
		}
	}

	/** 设置控件 */
	private void setView() {
		// Any other value of "where" keeps the layout's default title and button text, and the
		// confirm button then does nothing.
		if (where.equals("buynow")) {
			title.setText("立即购买");
			buynow.setText("确 认 购 买");
		} else if (where.equals("shoppingcar")) {
			title.setText("放入购物车");
			buynow.setText("确 认 添 加");
		}
		name.setText(goods.getName());
		// The placeholder picture path is not loaded, so the ImageView keeps its layout image.
		if (!goods.getPic().equals("./images/no-picture.gif"))
			imageLoader.DisplayImage("http://www.pharmacy.example/" + goods.getPic(),
					pic, 150, 150, "-1");
		// The text watcher is only added later in setListener, so this first "1" does not fire it,
		// and caculate is called explicitly below to show the first total.
		pieces.setText("1");
		pieces.setSelection(pieces.getText().toString().length());
		// Prices are shown with the fullwidth currency sign and two decimals; for example, 12.5
		// shows as "￥12.50".
		price.setText("\uffe5"
				+ String.format("%.2f", goods.getShop_price()));
		caculate();
		back.setImageResource(R.drawable.ic_back_top);
	}

	/** 设置监听器 */
	private void setListener() {
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!pieces.getText().toString().trim().equals("")) {
					try {
						// Parsing fails with NumberFormatException when the typed count does not
						// fit in an int, for example "3000000000"; the handler then resets the
						// count to 1.
						int number = Integer.parseInt(pieces.getText()
								.toString().trim());
						pieces.setText(number + 1 + "");
						pieces.setSelection(pieces.getText().toString().length());
						caculate();
					} catch (NumberFormatException e) {
						Toast.makeText(BuynowActivity.this, "您要的数量太多了！",
								Toast.LENGTH_SHORT).show();
						pieces.setText("1");
						pieces.setSelection(pieces.getText().toString().length());
						e.printStackTrace();
					}
				}
			}
		});
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!pieces.getText().toString().trim().equals("")) {
					try {
						int number = Integer.parseInt(pieces.getText()
								.toString().trim());
						// The count never drops below 1 with the minus button; at 1 the tap is
						// ignored.
						if (number > 1) {
							pieces.setText(number - 1 + "");
							pieces.setSelection(pieces.getText().toString()
									.length());
							caculate();
						}
					} catch (NumberFormatException e) {
						Toast.makeText(BuynowActivity.this, "您要的数量太多了！",
								Toast.LENGTH_SHORT).show();
						pieces.setText("1");
						pieces.setSelection(pieces.getText().toString().length());
						e.printStackTrace();
					}
				}
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
		buynow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty count is rejected here; a "0" has already been turned into "1" by
				// the text watcher.
				if (pieces.getText().toString().trim().equals(""))
					Toast.makeText(BuynowActivity.this, "药品数量不能为空！",
							Toast.LENGTH_SHORT).show();
				else {
					if (StringUtil.isNotEmpty(goods.getGlassesDegree())) {// 需要选择度数
						// The tag is set only when the user picks an item in the degree dialog, so
						// a null tag means no degree has been chosen yet.
						if (txt_arrt.getTag() == null) {
							Toast.makeText(BuynowActivity.this, "请先选择度数！",
									Toast.LENGTH_SHORT).show();
							return;
						}
						JSONObject obj = (JSONObject) txt_arrt.getTag();
						try {
							// The chosen item's "label" and "id" are copied into the goods, so the
							// next screen or the cart receives the selected degree.
							goods.setGoods_attr("度数:" + obj.getString("label"));
							goods.setGoods_attr_id(obj.getString("id"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (where.equals("buynow")) {
						// The login flag is read from the "kzj_info" preferences. Both branches
						// pass the same goods (with the count set) and the same "where" extra;
						// only the target activity differs.
						if (kzjInfo.getBoolean("isLogin", false)) {
							goods.setPieces(Integer.parseInt(pieces.getText()
									.toString().trim()));
							Intent intent = new Intent();
							intent.setClass(BuynowActivity.this,
									SubmitOrderActivity.class);
							intent.putExtra("goods", goods);
							intent.putExtra("where", "buynow");
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_left,
									R.anim.null_anim);
						} else {
							goods.setPieces(Integer.parseInt(pieces.getText()
									.toString().trim()));
							Intent intent = new Intent();
							intent.setClass(BuynowActivity.this,
									LoginActivity.class);
							intent.putExtra("goods", goods);
							intent.putExtra("where", "buynow");
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_left,
									R.anim.null_anim);
						}
					} else if (where.equals("shoppingcar")) {
						// The count is added to the singleton cart, and RESULT_OK tells the
						// calling screen that the cart changed before this screen closes.
						shoppingCar.addGoodsToList(goods, Integer
								.parseInt(pieces.getText().toString().trim()));
						setResult(RESULT_OK);
						finish();
						overridePendingTransition(0, R.anim.slide_out_right);
					}
				}
			}
		});
		pieces.addTextChangedListener(mTextWatcher);

		ly_attr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showGlassesAttrDialog();
			}
		});
	}

	private void showGlassesAttrDialog() {
		if (dialog == null) {
			dialog = new DefaultDialog(this, R.layout.glasses_attr);
		}
		dialog.show();
		// The list view is looked up and filled only on the first show; later shows reuse the
		// adapter and the last selection.
		if (lv_attr == null) {
			lv_attr = (ListView) dialog.findViewById(R.id.lv_attr);
			String glasses = goods.getGlassesDegree();
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				// The degree string must be a JSON object with a "values" array of objects. If
				// parsing fails partway, the list keeps the items read so far and may be empty.
				JSONObject obj = new JSONObject(glasses);
				JSONArray  values = obj.getJSONArray("values");
				for (int i = 0; i < values.length(); i++) {
					list.add(values.getJSONObject(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			GoodsAttrListAdapter adapter = new GoodsAttrListAdapter(this,list);
			lv_attr.setAdapter(adapter);
			 
			lv_attr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					dialog.dismiss();
					// Each row view is expected to carry its JSONObject as its tag. The cast reads
					// the selection from that tag, not from the position.
					JSONObject selected = (JSONObject)arg1.getTag();
					try {
						txt_arrt.setText("选择度数："+selected.getString("label"));
						// This tag is what the confirm button checks before it lets the purchase
						// continue.
						txt_arrt.setTag(selected); 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/** 计算总价格的方法 */
	private void caculate() {
		// The total is the unit price times the parsed count; for example, 12.5 × 3 shows
		// "￥37.50". Callers must make sure the field holds a number first, because an empty field
		// makes parseInt throw.
		totalPrice.setText("\uffe5"
				+ String.format("%.2f", goods.getShop_price()
						* Integer.parseInt(pieces.getText().toString().trim())));
	}

	TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			;
		}

		public void afterTextChanged(Editable s) {
			// An empty field is left alone while the user is typing, so the total keeps its last
			// value until a number is entered.
			if (!pieces.getText().toString().trim().equals("")) {
				try {
					if (pieces.getText().toString().trim().equals("0")) {
						// Replacing "0" fires this watcher again with "1", which shows the
						// one-item total; the outer call then computes the same total again.
						pieces.setText("1");
						pieces.setSelection(pieces.getText().toString().length());
					}
					totalPrice.setText("\uffe5"
							+ String.format("%.2f", goods.getShop_price()
									* Integer.parseInt(pieces.getText()
											.toString().trim())));
				} catch (NumberFormatException e) {
					Toast.makeText(BuynowActivity.this, "您要的数量太多了！",
							Toast.LENGTH_SHORT).show();
					pieces.setText("1");
					pieces.setSelection(pieces.getText().toString().length());
					e.printStackTrace();
				}
			}
		}
	};

	/** 点击返回键回到上个页面 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key closes the screen with the same slide-out animation as the
		// top-left button; other keys go to the default handling.
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
			b = true;
		} else
			b = super.onKeyDown(keyCode, event);
		return b;
	}
}
