/*
 * Shows the signed-in user's saved shipping addresses from the local database and lets the user
 * add, edit, pick or delete one. The `form` extra sets the mode: in pick mode (1) a tap returns
 * the tapped address id and closes the screen. In manage mode (0) a tap expands that row's
 * edit/delete toolbar, and leaving saves the selection under "default". Add and edit open
 * EditAddressActivity with request code 1, and the list is reloaded from the database when it
 * returns result 1. Delete sends a request on a worker thread, and `handler` removes the local row
 * only when the server returns status 0.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.adapter.AddressAdapter;
import com.obvivik.entity.Address;
import com.obvivik.util.DBUtil;
import com.obvivik.util.NetUtil;
import com.obvivik.view.ExpandAnimation;
import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends Activity {

	private ListView addresslv;
	private TextView title;
	private ImageButton back, add;
	private AddressAdapter addressAdapter;
	private List<Address> addressList = new ArrayList<Address>();
	/**
	 * Selected address id (an id, not a list position), or -1 for none. Because it is static,
	 * every instance of this class shares it and it outlives the screen. It is handed to
	 * AddressAdapter, saved as "default" and returned in the "selectint" extra.
	 */
	public static int selectint = -1;
	private SharedPreferences kzjInfo;
	private SharedPreferences.Editor editor;
	private KzjDialog kzjDialog = null;
	/**
	 * Last tapped row. The edit and delete buttons and handler case 0 all read it, so a later tap
	 * changes which address they act on.
	 */
	private Address address = new Address();
	/**
	 * Screen mode from the "form" extra: 0 manages addresses, 1 picks one for the caller; a
	 * missing extra means 0.
	 */
	int form = 0;
	/**
	 * Raw delete reply, written on the worker thread before the status is posted to the handler.
	 */
	private String result;
	TextView txt_tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_activity);
		form = getIntent().getIntExtra("form", 0);
		getView();
		setView();
		setListener();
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

	/**
	 * selectint must be settled before the adapter is built, because the adapter receives it. It
	 * starts from the saved "default" and is overridden by the caller's "selectint" extra in pick
	 * mode.
	 */
	private void getView() {
		kzjInfo = getSharedPreferences("kzj_info", MODE_PRIVATE);
		editor = kzjInfo.edit();
		selectint = kzjInfo.getInt("default", -1);
		if (form == 1) {
			selectint = getIntent().getIntExtra("selectint", -1);
		}
		// A missing "userId" preference queries with -1.
		addressList = DBUtil.getAddress(AddressActivity.this,
				kzjInfo.getInt("userId", -1));

		addressAdapter = new AddressAdapter(AddressActivity.this, addressList,
				selectint);
		addresslv = (ListView) findViewById(R.id.addresslv);
		title = (TextView) findViewById(R.id.title);
		back = (ImageButton) findViewById(R.id.topleft);
		add = (ImageButton) findViewById(R.id.home);
		txt_tip = (TextView) findViewById(R.id.txt_tip);

	}

	private void setView() {
		title.setText("地址管理");
		back.setImageResource(R.drawable.ic_back_top);
		add.setVisibility(View.VISIBLE);
		add.setImageResource(R.drawable.ic_add_top);
		// The adapter is attached only when there are rows; an empty list shows txt_tip instead,
		// which opens the add screen when tapped.
		if (addressList.size() > 0) {
			addresslv.setAdapter(addressAdapter);
			txt_tip.setVisibility(View.GONE);
		} else {
			txt_tip.setVisibility(View.VISIBLE);
		}
	}

	private void setListener() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only manage mode saves the default. Pick mode hands the selection back through
				// the result without changing the saved default.
				if (form == 0) {
					editor.putInt("default", selectint);
					editor.commit();
				}
				Intent data = new Intent();
				data.putExtra("selectint", selectint);
				// Result code 1 with the "selectint" extra; the back key takes the same path.
				setResult(1, data);
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressActivity.this,
						EditAddressActivity.class);
				intent.putExtra("where", "add");
				// onActivityResult reloads only when the request code and the result code are both
				// 1.
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.slide_in_left, R.anim.null_anim);
			}
		});
		txt_tip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressActivity.this,
						EditAddressActivity.class);
				intent.putExtra("where", "add");
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.slide_in_left, R.anim.null_anim);
			}
		});
		addresslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes addressList, the list the current adapter was built from;
				// the two are always replaced together.
				address = addressList.get(position);
				selectint = address.getId();

				if (form == 1) {

					Intent data = new Intent();
					data.putExtra("selectint", selectint);
					setResult(1, data);
					finish();

				} else {
					// The tapped row gets its toolbar toggled and its mark shown. Every other
					// child row has its mark hidden, and its toolbar is collapsed if it was open.
					// Child indexes count from the first visible row, positions from the top.
					for (int i = 0; i < parent.getChildCount(); i++) {
						// Example: if the first visible row is position 3 and the user taps
						// position 5, then child 2 is the tapped row.
						if (i == position - parent.getFirstVisiblePosition()) {

							View toolbar = view.findViewById(R.id.toolbar);
							final ExpandAnimation expandAni = new ExpandAnimation(
									toolbar, 200);
							toolbar.startAnimation(expandAni);
							view.findViewById(R.id.select).setVisibility(
									View.VISIBLE);

							Button edit = (Button) view.findViewById(R.id.edit);
							// Both listeners are set again on every tap, replacing the earlier
							// ones. The edit screen gets the id as a string in the "id" extra.
							edit.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											AddressActivity.this,
											EditAddressActivity.class);
									intent.putExtra("where", "edit");
									intent.putExtra("id", address.getId() + "");
									startActivityForResult(intent, 1);
									overridePendingTransition(
											R.anim.slide_in_left,
											R.anim.null_anim);
								}
							});

							Button delete = (Button) view
									.findViewById(R.id.delete);

							delete.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									kzjDialog = new KzjDialog(
											AddressActivity.this,
											R.layout.kzj_dialog);
									kzjDialog.setCanceledOnTouchOutside(false);
									kzjDialog.show();
									kzjDialog.setTitleTextView("正在删除...");
									// The request runs off the main thread; its outcome reaches
									// the UI only through handler messages.
									new Thread(new Runnable() {

										@Override
										public void run() {

											Map<String, String> attr = new HashMap<String, String>();
											attr.put("act", "drop_consignee");
											attr.put("user_id",
													kzjInfo.getInt("userId",
															-1) + "");
											attr.put("address_id",
													address.getId() + "");
											// Cleared first so that a reply left over from an
											// earlier delete is never parsed again.
											result = null;
											try {
												Log.i("mn", "删除地址，提交参数："
														+ attr);
												result = NetUtil
														.doConn("http://shop.example/plugins/zywx/rpc/user.php?",
																attr);
											} catch (Exception e) {
												e.printStackTrace();
											}
											// A thrown request leaves result null and is reported
											// as 51, the same code used when "status" is missing
											// or the reply is not JSON.
											if (result == null) {
												handler.sendEmptyMessage(51);
											} else {
												Log.i("mn", result + "~~~~~~~~~");
												JSONObject jo;
												try {
													jo = new JSONObject(result);
													// The server's "status" becomes the handler message:
													// 0 deletes locally, 2 to 5 show a field hint, 51 and
													// any other status are shown as a network error.
													int status = !jo
															.isNull("status") ? jo
															.getInt("status")
															: 51;
													handler.sendEmptyMessage(status);
												} catch (JSONException e) {
													e.printStackTrace();
													handler.sendEmptyMessage(51);
												}
											}
										}
									}).start();
								}
							});
						} else {

							// Only rows whose toolbar is currently visible get the animation,
							// which collapses them.
							if (parent.getChildAt(i)
									.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE) {

								View toolbar = parent.getChildAt(i)
										.findViewById(R.id.toolbar);
								final ExpandAnimation expandAni = new ExpandAnimation(
										toolbar, 200);
								toolbar.startAnimation(expandAni);

								parent.getChildAt(i)
										.findViewById(R.id.select)
										.setVisibility(View.INVISIBLE);
							} else {

								parent.getChildAt(i).findViewById(R.id.select)
										.setVisibility(View.INVISIBLE);
							}
						}
					}
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is reloaded and a new adapter is built with the current selectint, so the mark
		// follows the saved selection.
		if (requestCode == 1 && resultCode == 1) {
			addressList = DBUtil.getAddress(AddressActivity.this,
					kzjInfo.getInt("userId", -1));
			if (addressList.size() > 0) {
				addressAdapter = new AddressAdapter(AddressActivity.this,
						addressList, selectint);
				addresslv.setAdapter(addressAdapter);
				txt_tip.setVisibility(View.GONE);
				// 如果新增加的是唯一一个收收货人，则将默认收货地址设置成该新增地址
				if (addressList.size() == 1) {
					selectint = addressList.get(0).getId();
					editor.putInt("default", selectint);
					editor.commit();
				}
			} else {
				txt_tip.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Same steps as the back button: save the default in manage mode, return selectint with result
	 * 1, then finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (form == 0) {
				editor.putInt("default", selectint);
				editor.commit();
			}
			Intent data = new Intent();
			data.putExtra("selectint", selectint);
			setResult(1, data);
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Built as a field of an Activity, so it is bound to the main thread's looper and may touch
	 * views. Every case dismisses the dialog that delete opened, so a message is only expected
	 * after delete.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The local row is removed with the userId and id of the address last tapped, and
				// the list is then reloaded from the database.
				DBUtil.deleteAddress(AddressActivity.this,
						address.getUserId(), address.getId());
				addressList = DBUtil.getAddress(AddressActivity.this,
						kzjInfo.getInt("userId", -1));
				addressAdapter = new AddressAdapter(AddressActivity.this,
						addressList, selectint);
				addresslv.setAdapter(addressAdapter);
				kzjDialog.dismiss();
				if (addressList.size() > 0) {
					txt_tip.setVisibility(View.GONE);
				} else {
					txt_tip.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				kzjDialog.dismiss();
				Toast.makeText(AddressActivity.this, "请检查您的手机号",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				kzjDialog.dismiss();
				Toast.makeText(AddressActivity.this, "请检查您的地址",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				kzjDialog.dismiss();
				Toast.makeText(AddressActivity.this, "请检查您的收货人",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				kzjDialog.dismiss();
				Toast.makeText(AddressActivity.this, "请完善您的地址信息",
						Toast.LENGTH_SHORT).show();
				break;
			case 51:
			default:
				kzjDialog.dismiss();
				Toast.makeText(AddressActivity.this, "请检查您的网络",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
