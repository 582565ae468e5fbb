/*
 * Works out an adult's body mass index from a height in centimetres and a weight in kilograms
 * typed into two fields. Pressing show runs calculate, which checks the inputs, stores the index
 * rounded to one decimal in bimnum, and returns whether it succeeded. Only on success does the
 * click handler pick a status index and colour from bimnum and reveal the result area. Reset
 * clears both fields and hides the result again. Leaving by the back button or back key just
 * finishes the activity, with no result code.
 */
package com.obvivik;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

/**
 * 成年人BMI
 */
public class BMIActivity extends Activity {

	private TextView title, bminumtv, statustv;
	private ImageButton back;
	private Button show, reset;
	private EditText height, weight;
	private LinearLayout resultLayout;

	/**
	 * Indexed by statusNo; the five labels run in the same order as the five BMI bands in the show
	 * handler.
	 */
	private String[] status = { "偏瘦", "正常", "偏胖", "肥胖", "重度肥胖" };
	/**
	 * Stays -1 until the first successful calculation; each band branch sets it before status is
	 * indexed.
	 */
	private int statusNo = -1;
	private double bimnum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before super.onCreate and setContentView so that the views are
		// inflated with it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(R.style.AppHoloStyled);
		} else
			setTheme(R.style.AppStyled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bmi_activity);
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

	// 获取组件
	private void getView() {
		title = (TextView) findViewById(R.id.title);
		bminumtv = (TextView) findViewById(R.id.bminum);
		statustv = (TextView) findViewById(R.id.status);
		back = (ImageButton) findViewById(R.id.topleft);
		show = (Button) findViewById(R.id.show);
		reset = (Button) findViewById(R.id.reset);
		height = (EditText) findViewById(R.id.height);
		weight = (EditText) findViewById(R.id.weight);
		resultLayout = (LinearLayout) findViewById(R.id.resultLayout);
		// The result area starts GONE and appears only after a valid calculation.
		resultLayout.setVisibility(View.GONE);
		ImageButton b = (ImageButton) findViewById(R.id.home);
		b.setVisibility(View.GONE);
	}

	// 设置view
	private void setView() {
		title.setText("成年人BMI测试");
		back.setImageResource(R.drawable.ic_back_top);
	}

	// 设置监听
	private void setListener() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BMIActivity.this.finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
		show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bands are tested in order and the first match wins, so a boundary value such
				// as 23.9 counts as normal. Together the bands cover every value, so statusNo is
				// always set here.
				if (calculate()) {
					// bmi值小于18.5为偏瘦(blue)
					if (bimnum < 18.5) {
						statusNo = 0;
						statustv.setTextColor(getResources().getColor(
								R.color.bmi_blue));
						bminumtv.setTextColor(getResources().getColor(
								R.color.bmi_blue));
					}
					// bmi值在18.5~23.9为正常(green)
					else if (bimnum >= 18.5 && bimnum <= 23.9) {
						statusNo = 1;
						statustv.setTextColor(getResources().getColor(
								R.color.bmi_green));
						bminumtv.setTextColor(getResources().getColor(
								R.color.bmi_green));
					}
					// bmi值在23.9~26.9为偏胖(yellow)
					else if (bimnum >= 23.9 && bimnum <= 26.9) {
						statusNo = 2;
						statustv.setTextColor(getResources().getColor(
								R.color.bmi_yellow));
						bminumtv.setTextColor(getResources().getColor(
								R.color.bmi_yellow));
					}
					// bmi值在26.9~29.9为肥胖(red)
					else if (bimnum >= 26.9 && bimnum <= 29.9) {
						statusNo = 3;
						statustv.setTextColor(getResources().getColor(
								R.color.bmi_red));
						bminumtv.setTextColor(getResources().getColor(
								R.color.bmi_red));
					}
					// bmi值大于29.9为重度肥胖(black)
					else if (bimnum >= 29.9) {
						statusNo = 4;
						statustv.setTextColor(getResources().getColor(
								R.color.bmi_black));
						bminumtv.setTextColor(getResources().getColor(
								R.color.bmi_black));
					}
					bminumtv.setText("您的BMI指数为：" + String.valueOf(bimnum));
					statustv.setText("您的体重状况为："
							+ status[statusNo]);
					resultLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				height.setText("");
				weight.setText("");
				// INVISIBLE keeps the result area's space in the layout, unlike the GONE state set
				// in getView.
				resultLayout.setVisibility(View.INVISIBLE);
			}
		});
	}

	// 设置后退键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BMIActivity.this.finish();
			overridePendingTransition(0, R.anim.slide_out_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 计算BMI 保留一位小数
	 */
	private boolean calculate() {
		boolean ok = false;
		// Text that is no number, such as a lone ".", gets the same answer as a blank field.
		try {
			// Heights are accepted from 55 to 255 and weights from 5 to 255, bounds included; each
			// failed check shows its own toast and leaves ok false.
			if (height.getText().toString().trim().equals("")
					|| weight.getText().toString().trim().equals("")) {
				Toast.makeText(BMIActivity.this, "请输入正确的身高和体重。",
						Toast.LENGTH_SHORT).show();
			} else if (Float.parseFloat(height.getText().toString().trim()) < 55
					|| Float.parseFloat(height.getText().toString().trim()) > 255) {
				Toast.makeText(BMIActivity.this, "身高有误，请输入55~255之间的数值。",
						Toast.LENGTH_SHORT).show();
			} else if (Float.parseFloat(weight.getText().toString().trim()) < 5
					|| Float.parseFloat(weight.getText().toString().trim()) > 255) {
				Toast.makeText(BMIActivity.this, "体重有误，请输入5~255之间的数值。",
						Toast.LENGTH_SHORT).show();
			} else {
				// Height is in centimetres, so multiplying its square by 0.0001 gives square
				// metres. For example, 170 cm and 65 kg give 170 × 170 × 0.0001 = 2.89, and 65 /
				// 2.89 ≈ 22.49.
				bimnum = Float.parseFloat(weight.getText().toString().trim())
						/ (Float.parseFloat(height.getText().toString().trim()) * Float
								.parseFloat(height.getText().toString().trim()) * 0.0001);
				// 保留一位小数
				bimnum = Math.round(bimnum * 10) / 10.0;
				ok = true;
			}
		} catch (NumberFormatException e) {
			Toast.makeText(BMIActivity.this, "请输入正确的身高和体重。",
					Toast.LENGTH_SHORT).show();
		}
		return ok;
	}
}
