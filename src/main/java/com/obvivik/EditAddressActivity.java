/*
 * Android screen for adding a new delivery address or editing a stored one, chosen by the "where"
 * extra. The form is filled from DBUtil when editing. The region is picked in a nested dialog,
 * province then city then district, with each level's list loaded from DBUtil.getRegion using the
 * previous pick's id. Submitting posts the form to a remote RPC on a worker thread, which sends
 * the JSON "status" to the main-thread handler. On success the handler saves locally, may mark the
 * address as default, and returns its id to the caller. The address object, the shared region list
 * and the chosen flags carry state between these steps.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.adapter.RegionlistAdapter;
import com.obvivik.alipay.wap.StringUtil;
import com.obvivik.entity.Address;
import com.obvivik.entity.Region;
import com.obvivik.util.DBUtil;
import com.obvivik.util.NetUtil;
import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAddressActivity extends Activity {

	private TextView title 				= null; // 标题
	private ImageButton back 			= null;	// 返回键
	private SharedPreferences kzjInfo 	= null; // 用户共享信息数据
	private SharedPreferences.Editor editor = null; // 用户共享信息编辑器
	private EditText nameet 			= null; // 姓名
	private EditText addresset 			= null; // 地址
	private EditText phoneet 			= null; // 手机号码
	private TextView regiontv 			= null; // 所在地区
	private Button addbtn 				= null; // 添加按钮
	private KzjDialog kzjDialog 		= null; // 自定义地区对话框
	private KzjDialog kzjDialog2 		= null; // 自定义选择省/市/区对话框
	private KzjDialog kzjDialog3 		= null; // 自定义等待进度条对话框
	private Intent intent 				= null; // 启动该Activity的Intent
	/**
	 * Raw response from the worker thread; reset to null before each request so a failed call is
	 * not mistaken for an earlier reply.
	 */
	private String result 				= null;
	/**
	 * Built up step by step: region pickers set the names and ids, and submit sets user, name,
	 * phone and address text. setView treats an id of -1 as nothing to prefill.
	 */
	private Address address 			= new Address(); // 收货地址对象
	/**
	 * Shared by all three region pickers; each picker replaces it, and every item click indexes
	 * into whichever list was loaded last.
	 */
	private List<Region> list 			= new ArrayList<Region>(); // 地区列表
	/**
	 * Set once a province is picked and required before the city picker opens; it is never
	 * cleared, so it carries over to later openings of the region dialog.
	 */
	private boolean provinceChosen 		= false;
	/**
	 * Set by a city pick and required before the district picker opens; cleared whenever a new
	 * province is picked.
	 */
	private boolean cityChosen 			= false;
	private RegionlistAdapter regionadapter = null; // 地区列表适配器
	/**
	 * Address id handed back to the caller under "selectint"; stays 0 until a save succeeds.
	 */
	private int selectint 				= 0;//选择的地址

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getView must run first because setView and setListener use the views and the address it
		// loads.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editaddress_activity);
		getView();
		setView();
		setListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics library records this screen's
		// session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 获取界面组件
	 */
	private void getView() {
		intent = getIntent();
		kzjInfo = getSharedPreferences("kzj_info", MODE_PRIVATE);
		editor = kzjInfo.edit();
		// The caller must supply the "where" extra, and for "edit" also an "id" extra holding an
		// integer string for Integer.parseInt.
		if (intent.getStringExtra("where").equals("edit"))
			address = DBUtil.getAddress(this,
					kzjInfo.getInt("userId", -1),
					Integer.parseInt(intent.getStringExtra("id")));

		title 		= (TextView) findViewById(R.id.title);
		back 		= (ImageButton) findViewById(R.id.topleft);
		nameet 		= (EditText) findViewById(R.id.nameet);
		addresset 	= (EditText) findViewById(R.id.addresset);
		phoneet 	= (EditText) findViewById(R.id.phoneet);
		regiontv 	= (TextView) findViewById(R.id.regiontv);
		addbtn 		= (Button) findViewById(R.id.addbtn);
		ImageButton home 	= (ImageButton)findViewById(R.id.home);
		// The home button from the shared title bar is hidden on this screen.
		home.setVisibility(View.GONE);
	}

	/**
	 * 设置界面组件显示内容
	 */
	private void setView() {
		title.setText("地址信息");
		back.setImageResource(R.drawable.ic_back_top);
		if (address.getId() != -1) {
			nameet.setText(address.getName());
			addresset.setText(address.getAddress());
			phoneet.setText(address.getPhone());
			// The names are joined with no separator, unlike the hyphenated label built by the
			// region dialog.
			regiontv.setText(address.getProvinceName() + address.getCityName()
					+ address.getDistrictName());
		}
	}

	/**
	 * 设置界面组件监听器
	 */
	private void setListener() {
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditAddressActivity.this.finish();
				EditAddressActivity.this.overridePendingTransition(0,
						R.anim.slide_out_right);
			}
		});

		addbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The name and address must be non-empty (untrimmed, so spaces pass), and the
				// region label must differ from its placeholder. Only phone length is checked: a
				// trimmed 10-character number is rejected, while 11 or more characters pass with
				// no digit check.
				if (!nameet.getText().toString().equals("")
						&& !addresset.getText().toString().equals("")
						&& !regiontv.getText().toString().equals("所在区域"))
					if (phoneet.getText().toString().trim().length() < 11)
						Toast.makeText(EditAddressActivity.this, "请检查您的手机号", Toast.LENGTH_SHORT)
								.show();
					else {
						// Waiting dialog that cannot be dismissed by an outside touch; the handler
						// dismisses it on every outcome.
						kzjDialog3 = new KzjDialog(EditAddressActivity.this,
								R.layout.kzj_dialog);
						kzjDialog3.setCanceledOnTouchOutside(false);
						kzjDialog3.show();
						((TextView) kzjDialog3.findViewById(R.id.titletv))
								.setText("提交地址");

						// Copied into address before the thread starts so the handler's local save
						// stores the same values that were sent.
						address.setUserId(kzjInfo.getInt("userId", -1));
						address.setAddress(addresset.getText().toString()
								.trim());
						address.setName(nameet.getText().toString().trim());
						address.setPhone(phoneet.getText().toString().trim());

						// The network call runs off the main thread, and every result reaches the
						// UI only through handler messages.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Map<String, String> attr = new HashMap<String, String>();
								attr.put("act", "act_edit_address");
								attr.put("user_id", String.valueOf(kzjInfo
										.getInt("userId", -1)));
								attr.put("tel", phoneet.getText().toString()
										.trim());
								attr.put("consignee", nameet.getText()
										.toString().trim());
								attr.put("address", addresset.getText()
										.toString().trim());
								// Region ids come from address, set either by the pickers or by
								// the record loaded for editing.
								attr.put("province",
										String.valueOf(address.getProvinceId()));
								attr.put("city",
										String.valueOf(address.getCityId()));
								attr.put(
										"district",
										String.valueOf(address.getDistrictId()));
								// true means a new address. Editing adds "address_id" and passes
								// false, which travels in msg.obj to DBUtil.addAddress.
								boolean isSave = true;
								if (intent.getStringExtra("where").equals(
										"edit")) {
									attr.put("address_id",
											String.valueOf(address.getId()));
									isSave = false;
								}

								result = null;
								try {
									result = NetUtil.doConn("http://www.pharmacy-shop.example/plugins/zywx/rpc/user.php?",
											attr);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// A null result, from an exception or from doConn itself, is
								// reported as code 51, the network-error toast.
								if (result == null)
									handler.sendEmptyMessage(51);
								else {
									Log.i("mn", "添加或修改地址结果：" + result + "；地址ID："
											+ address.getId());
									JSONObject jo;
									try {
										// Defaults to 51 if the reply has no status, so a reply
										// without one shows the network message.
										int status = 51;
										jo = new JSONObject(result);
										if (!jo.isNull("status"))
											status = jo.getInt("status");
										// A non-empty id from the server replaces the local id;
										// this gives a new address its id, which later becomes
										// selectint.
										if (!jo.isNull("address_id") && StringUtil.isNotEmpty(jo.getString("address_id"))){
											address.setId(Integer.valueOf(jo.getString("address_id")));
										}
										Message msg = handler.obtainMessage();
										msg.what = status;
										msg.obj = isSave;
										msg.sendToTarget();
									} catch (JSONException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(51);
									}

								}
							}
						}).start();
					}
				else
					Toast.makeText(EditAddressActivity.this, "请完善您的地址信息", Toast.LENGTH_SHORT)
							.show();
			}
		});

		regiontv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each click builds a fresh dialog with placeholder labels, but address keeps the
				// ids from earlier picks.
				kzjDialog = new KzjDialog(EditAddressActivity.this,
						R.layout.newaddress);
				kzjDialog.setCanceledOnTouchOutside(false);
				kzjDialog.show();
				final TextView provincetv = (TextView) kzjDialog
						.findViewById(R.id.provincetv);
				final TextView citytv = (TextView) kzjDialog
						.findViewById(R.id.citytv);
				final TextView districttv = (TextView) kzjDialog
						.findViewById(R.id.districttv);
				((TextView) kzjDialog.findViewById(R.id.title)).setText("区域信息");
				Button addbtn = (Button) kzjDialog.findViewById(R.id.addbtn);
				Button cancelbtn = (Button) kzjDialog
						.findViewById(R.id.cancelbtn);

				provincetv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Provinces are loaded with argument 1; the city and district lists
						// instead pass the chosen parent's id.
						list = DBUtil.getRegion(1);
						kzjDialog2 = new KzjDialog(EditAddressActivity.this,
								R.layout.region);
						kzjDialog2.setCanceledOnTouchOutside(false);
						kzjDialog2.show();
						((TextView) kzjDialog2.findViewById(R.id.title))
								.setText("省份");
						ListView regionlist = (ListView) kzjDialog2
								.findViewById(R.id.regionlist);
						regionadapter = new RegionlistAdapter(
								EditAddressActivity.this, list);
						regionlist.setAdapter(regionadapter);
						regionlist
								.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {
										// Picking a province resets the city and district labels
										// and cityChosen, so a stale city cannot pair with the new
										// province; the ids stored in address are not cleared.
										provincetv
												.setText(list.get(arg2)
														.getName());
										citytv.setText("城市");
										districttv.setText("区域");
										address.setProvinceName(list.get(arg2)
												.getName());
										address.setProvinceId(list.get(arg2)
												.getId());
										kzjDialog2.dismiss();
										provinceChosen = true;
										cityChosen = false;
									}
								});
					}
				});

				citytv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The click is ignored silently until a province has been picked.
						if (provinceChosen) {
							list = DBUtil.getRegion(address.getProvinceId());
							kzjDialog2 = new KzjDialog(
									EditAddressActivity.this, R.layout.region);
							kzjDialog2.setCanceledOnTouchOutside(false);
							kzjDialog2.show();
							((TextView) kzjDialog2.findViewById(R.id.title))
									.setText("城市");
							ListView regionlist = (ListView) kzjDialog2
									.findViewById(R.id.regionlist);
							regionadapter = new RegionlistAdapter(
									EditAddressActivity.this, list);
							regionlist.setAdapter(regionadapter);

							regionlist
									.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
											citytv.setText(list.get(arg2)
													.getName());
											districttv.setText("区域");
											address.setCityName(list.get(arg2)
													.getName());
											address.setCityId(list.get(arg2)
													.getId());
											kzjDialog2.dismiss();
											cityChosen = true;
										}
									});
						}
					}
				});

				districttv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The click does nothing until a city has been picked after the latest
						// province.
						if (cityChosen) {
							list = DBUtil.getRegion(address.getCityId());
							kzjDialog2 = new KzjDialog(
									EditAddressActivity.this, R.layout.region);
							kzjDialog2.setCanceledOnTouchOutside(false);
							kzjDialog2.show();
							((TextView) kzjDialog2.findViewById(R.id.title))
									.setText("区域");
							ListView regionlist = (ListView) kzjDialog2
									.findViewById(R.id.regionlist);
							regionadapter = new RegionlistAdapter(
									EditAddressActivity.this, list);
							regionlist.setAdapter(regionadapter);

							regionlist
									.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
											districttv.setText(list.get(arg2)
													.getName());
											address.setDistrictName(list.get(
													arg2).getName());
											address.setDistrictId(list.get(arg2)
													.getId());
											kzjDialog2.dismiss();
										}
									});
						}
					}
				});

				addbtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Province and city labels must both have left their placeholders. If the
						// district is still "区域", the label becomes "A-B"; otherwise it becomes
						// "A-B-C". The toast duration 0 is Toast.LENGTH_SHORT.
						if (!provincetv.getText().toString().equals("省份")
								&& !citytv.getText().toString().equals("城市")) {
							if (StringUtil.isNotEmpty(districttv.getText()
									.toString()) && "区域".equals(districttv.getText()
									.toString())) {
								regiontv.setText(provincetv.getText()
										.toString()
										+ "-"
										+ citytv.getText().toString());
							} else{
								regiontv.setText(provincetv.getText()
										.toString()
										+ "-"
										+ citytv.getText().toString()
										+ "-"
										+ districttv.getText().toString());
							}
							kzjDialog.dismiss();
						} else
							Toast.makeText(EditAddressActivity.this,
									"请完善您的区域信息", 0).show();
					}
				});

				cancelbtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Cancel leaves regiontv unchanged, but ids already picked in this dialog
						// remain in address.
						kzjDialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Runs on the main thread. msg.what is the server status: 0 is success, 2 to 5 are field
	 * errors reported by the server, and 51 or any other value shows the network message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 0: // 修改成功
				boolean isSave = (Boolean) msg.obj;
				// Saves locally as an insert or an update depending on the isSave flag the worker
				// put in msg.obj.
				DBUtil.addAddress(EditAddressActivity.this, address, isSave);
				
				kzjDialog3.dismiss();
				// Reloads the user's addresses after the save; if this is the only one, its id is
				// stored as "default" in the shared preferences.
				List<Address> list = DBUtil.getAddress(EditAddressActivity.this, kzjInfo.getInt("userId", -1));
				selectint = address.getId();
				// 只有一个地址时设为默认地址
				if(list.size() == 1){
					editor.putInt("default", selectint);
					editor.commit();
				}
				Intent i = new Intent();
				i.putExtra("selectint", selectint);
				// Result code 1 carries the saved id back to the caller before the screen closes.
				setResult(1, i);
				finish();
				break;
			case 2: // 手机号为空或不合法
				kzjDialog3.dismiss();
				Toast.makeText(EditAddressActivity.this, "请检查您的手机号", Toast.LENGTH_SHORT)
						.show();
				break;
			case 3: // 地址为空
				kzjDialog3.dismiss();
				Toast.makeText(EditAddressActivity.this, "请检查您的地址", Toast.LENGTH_SHORT).show();
				break;
			case 4: // 收货人为空
				kzjDialog3.dismiss();
				Toast.makeText(EditAddressActivity.this, "请检查您的收货人", Toast.LENGTH_SHORT)
						.show();
				break;
			case 5: // 地址信息不完整
				kzjDialog3.dismiss();
				Toast.makeText(EditAddressActivity.this, "请完善您的地址信息", Toast.LENGTH_SHORT)
						.show();
				break;
			case 51:
				kzjDialog3.dismiss();
				Toast.makeText(EditAddressActivity.this, "请检查您的网络", Toast.LENGTH_SHORT).show();
				break;
			default:
				kzjDialog3.dismiss();
				Toast.makeText(EditAddressActivity.this, "请检查您的网络", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key also returns result code 1 with selectint, which is 0 unless a save
		// succeeded, so the caller always receives code 1.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.putExtra("selectint", selectint);
			setResult(1, i);
			finish();
			EditAddressActivity.this.overridePendingTransition(0,
					R.anim.slide_out_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
