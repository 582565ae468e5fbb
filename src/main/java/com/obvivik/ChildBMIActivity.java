/*
 * Computes a child's body mass index from the age, height and weight fields and shows it with a
 * weight-status label and a matching colour. onCreate picks the theme, then getView finds the
 * widgets, setView fills the title bar and setListener wires the buttons. That order matters
 * because each step uses fields set by the one before. A show click runs calculate, which
 * validates the input and, only on success, stores age and bimnum in fields. The click handler
 * then picks a band from those fields and reveals the result layout, and reset clears the inputs
 * and hides the results again.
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
 * 描述：儿童BMI
 */
public class ChildBMIActivity extends Activity {

	private TextView title, bminumtv, statustv;
	private ImageButton back;
	private EditText height, weight, ageet;
	private Button show, reset;
	private LinearLayout resultLayout;
	
	/**
	 * BMI rounded to one decimal, written only by calculate when every check passes and read by
	 * the show handler right after.
	 */
	private double bimnum;
	private int age;
	/**
	 * Labels run from lightest to heaviest band and are indexed by statusNo, 0 to 5.
	 */
	private String[] status = {"偏瘦","正常","偏胖","轻度肥胖","中度肥胖","重度肥胖"};
	/**
	 * Starts at -1 until the first successful show click. Each band branch sets 0 to 5, and
	 * calculate only passes ages 1 to 11, which the two age groups cover completely, so
	 * status[statusNo] always gets an index that has been set.
	 */
	private int statusNo = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated layout uses
		// it, with Holo styling on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(R.style.AppHoloStyled);
		} else {
			setTheme(R.style.AppStyled);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.childbmi_activity);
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

	private void getView() {
		title = (TextView) findViewById(R.id.title);
		bminumtv = (TextView) findViewById(R.id.bminum);
		statustv = (TextView) findViewById(R.id.status);
		back = (ImageButton) findViewById(R.id.topleft);
		show = (Button) findViewById(R.id.show);
		reset = (Button) findViewById(R.id.reset);
		ageet = (EditText) findViewById(R.id.age);
		height = (EditText) findViewById(R.id.height);
		weight = (EditText) findViewById(R.id.weight);
		resultLayout = (LinearLayout) findViewById(R.id.resultLayout);
		// Results stay hidden until a valid show click makes them visible.
		resultLayout.setVisibility(View.GONE);
		ImageButton home = (ImageButton) findViewById(R.id.home);
		home.setVisibility(View.GONE);
	}

	private void setView() {
		title.setText("儿童BMI测试");
		back.setImageResource(R.drawable.ic_back_top);
	}

	private void setListener() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChildBMIActivity.this.finish();
				ChildBMIActivity.this.overridePendingTransition(0,R.anim.slide_out_right);
			}
		});
		show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (calculate()) {
					//1~5岁
					if(age>=1&&age<=5){
						if(bimnum<15){
							statusNo=0;
							statustv.setTextColor(getResources().getColor(R.color.bmi_blue));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_blue));
						}else if(15<=bimnum&&bimnum<18){
							statusNo=1;
							statustv.setTextColor(getResources().getColor(R.color.bmi_green));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_green));
						}else if(18<=bimnum&&bimnum<20){
							statusNo=2;
							statustv.setTextColor(getResources().getColor(R.color.bmi_yellow));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_yellow));
						}else if(20<=bimnum&&bimnum<22){
							statusNo=3;
							statustv.setTextColor(getResources().getColor(R.color.bmi_red));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_red));
						}else if(22<=bimnum&&bimnum<25){
							statusNo=4;
							statustv.setTextColor(getResources().getColor(R.color.bmi_pink));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_pink));
						}else if(25<=bimnum){
							statusNo=5;
							statustv.setTextColor(getResources().getColor(R.color.bmi_black));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_black));
						}
					}
					//6~11岁
					else if(age>=6&&age<=11){
						if(bimnum<16){
							statusNo=0;
							statustv.setTextColor(getResources().getColor(R.color.bmi_blue));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_blue));
						}else if(16<=bimnum&&bimnum<19){
							statusNo=1;
							statustv.setTextColor(getResources().getColor(R.color.bmi_green));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_green));
						}else if(19<=bimnum&&bimnum<21){
							statusNo=2;
							statustv.setTextColor(getResources().getColor(R.color.bmi_yellow));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_yellow));
						}else if(21<=bimnum&&bimnum<23){
							statusNo=3;
							statustv.setTextColor(getResources().getColor(R.color.bmi_red));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_red));
						}else if(23<=bimnum&&bimnum<27){
							statusNo=4;
							statustv.setTextColor(getResources().getColor(R.color.bmi_pink));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_pink));
						}else if(27<=bimnum){
							statusNo=5;
							statustv.setTextColor(getResources().getColor(R.color.bmi_black));
							bminumtv.setTextColor(getResources().getColor(R.color.bmi_black));
						}
					}
					// String.valueOf prints the already rounded double, so a BMI of 16.5 shows as
					// 16.5.
					bminumtv.setText("您的BMI指数为："+String.valueOf(bimnum));
					statustv.setText("您的体重状况为："+status[statusNo]);
					resultLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				height.setText("");
				weight.setText("");
				ageet.setText("");
				// INVISIBLE hides the results while keeping their space in the layout, and the
				// next valid show click makes them visible again.
				resultLayout.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean isHandle = false;
    	// The back key closes the screen with the same slide-out as the title-bar back button, and
    	// other keys get the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK ){
    		finish();
    		overridePendingTransition(0,R.anim.slide_out_right);
            isHandle = true;
        }else{
        	isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;    
	}

	private boolean calculate() {
		// Checks run in order: any blank field, then age 1 to 11, height 24 to 255, then weight 1
		// to 255. The first failure shows its toast and returns false, and age and bimnum are
		// written only when all checks pass.
		boolean flag = true;
		// Text that is no number, such as a lone ".", gets the same answer as a blank field.
		try {
			if (height.getText().toString().trim().equals("") || weight.getText().toString().trim().equals("") || ageet.getText().toString().trim().equals("")) {
				Toast.makeText(ChildBMIActivity.this, "请输入测试儿童的信息。", Toast.LENGTH_SHORT).show();
				flag = false;
			} else if (Integer.parseInt(ageet.getText().toString().trim())<1||Integer.parseInt(ageet.getText().toString().trim())>11) {
				Toast.makeText(ChildBMIActivity.this, "年龄有误，请输入1~11之间的数值。", Toast.LENGTH_SHORT).show();
				flag = false;
			} else if (Float.parseFloat(height.getText().toString().trim()) < 24 || Float.parseFloat(height.getText().toString().trim()) > 255) {
				Toast.makeText(ChildBMIActivity.this, "身高有误，请输入24~255之间的数值。", Toast.LENGTH_SHORT).show();
				flag = false;
			} else if (Float.parseFloat(weight.getText().toString().trim()) < 1 || Float.parseFloat(weight.getText().toString().trim()) > 255) {
				Toast.makeText(ChildBMIActivity.this, "体重有误，请输入1~255之间的数值。", Toast.LENGTH_SHORT).show();
				flag = false;
			}else{
				age =  Integer.parseInt(ageet.getText().toString().trim());
				// The squared height is multiplied by 0.0001, turning centimetres into square
				// metres, so weight 20 and height 110 give 20 / 1.21 = 16.528...
				bimnum = Float.parseFloat(weight.getText().toString().trim())
						/ (Float.parseFloat(height.getText().toString().trim()) * Float.parseFloat(height.getText().toString().trim()) * 0.0001);
				// Multiplying by 10, rounding and dividing by 10.0 keeps one decimal: 165.28
				// rounds to 165, so bimnum becomes 16.5.
				bimnum = Math.round(bimnum*10)/10.0;
			}
		} catch (NumberFormatException e) {
			Toast.makeText(ChildBMIActivity.this, "请输入测试儿童的信息。", Toast.LENGTH_SHORT).show();
			flag = false;
		}
		return flag;
	}
}
