/*
 * Builds goods rows with picture, name, nickname, factory, price and a live countdown to each
 * item's time. Each getView inflates a fresh row, turns the item's time string into milliseconds
 * left through getTimer, and starts a ScareBuying timer that writes the remaining time into the
 * row on every tick. Timers are stored by position in timers.
 */
package com.obvivik.adapter;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvivik.R;
import com.obvivik.entity.Goods;
import com.obvivik.lazylist.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimelistAdapter extends BaseAdapter {

	private Context context;
	private List<Goods> goods;
	public ImageLoader imageLoader;
	/**
	 * At most one running timer per position, replaced each time that position's row is rebuilt.
	 */
	private SparseArray<CountDownTimer> timers = new SparseArray<CountDownTimer>();

	public TimelistAdapter(Context context, List<Goods> goods) {
		this.context = context;
		this.goods = goods;
		imageLoader = new ImageLoader(context, R.drawable.pic);
	}

	@Override
	public int getCount() {

		return goods.size();
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View positionView = LayoutInflater.from(context).inflate(R.layout.time_list_item, null);
		initViewData(positionView, position);
		return positionView;
	}

	private void initViewData(View positionView, int position) {

		ImageView pic = (ImageView) positionView.findViewById(R.id.pic);
		if (!goods.get(position).getPic().equals("./images/no-picture.gif")) {
			imageLoader.DisplayImage("http://www.shop.example/" + goods.get(position).getPic(), pic, 150, 150, goods.get(position).getId());
		}
		TextView name = (TextView) positionView.findViewById(R.id.name);
		name.setText(goods.get(position).getName());

		TextView nickname = (TextView) positionView.findViewById(R.id.nickname);
		nickname.setText(goods.get(position).getNickname());

		TextView factory = (TextView) positionView.findViewById(R.id.factory);
		factory.setText(goods.get(position).getFactory());

		TextView price = (TextView) positionView.findViewById(R.id.price);
		price.setText("￥" + String.format("%.2f", goods.get(position).getShop_price()));

		TextView countdown = (TextView) positionView.findViewById(R.id.time);
		// Zero or less when the time has passed or did not parse; CountDownTimer then finishes at
		// start without a tick, and onFinish leaves the text as laid out.
		Long time = getTimer(goods.get(position).getTime());
		// Every getView builds a new row with a timer ticking every 10 ms; the timer of the row
		// built before for this position is cancelled.
		if (timers.get(position) != null) {
			timers.get(position).cancel();
		}
		timers.put(position, new ScareBuying(time, 10L, countdown).start());
	}

	/**
	 * Returns the parsed time minus now in milliseconds: a time two hours ahead gives about
	 * 7,200,000.
	 */
	public long getTimer(String Time){
		/* 获取当前的时间戳 */
		Date da = new Date();
		long currenttime = da.getTime();

		/* 获取开始时间戳 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long startMillion = 0;
		try {
			// Parsed in the device's default time zone; a string that fails to parse leaves
			// startMillion at 0, so the result is minus the current epoch milliseconds.
			startMillion = sdf.parse(Time).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return startMillion - currenttime;
	}

	class ScareBuying extends CountDownTimer {
		TextView countdown;

		// 毫秒millisInFuture转化成秒后的总秒数.每次减少的间隔时间countDownInterval 毫秒
		public ScareBuying(long millisInFuture, long countDownInterval, TextView countdown) {
			super(millisInFuture, countDownInterval);
			this.countdown = countdown;
		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onTick(long millisUntilFinished) {
			int hour1, hour2, minute1, minute2, second1, second2;
			// Whole seconds drive the output, so leftover milliseconds are dropped: 3,725,400 ms
			// is 3725 s, giving hour 1, minute 2, second 5 and the text 01 02 05.
			long hour = (millisUntilFinished / 1000) / 3600;
			if (hour == 0) {
				hour1 = 0;
				hour2 = 0;
			} else if (hour < 10) {
				hour1 = 0;
				hour2 = (int) hour;
			} else {
				// Hours above 99 keep all leading digits in hour1: 123 hours gives hour1 12 and
				// hour2 3, shown as 123.
				hour1 = (int) hour / 10;
				hour2 = (int) hour % 10;
			}
			long minute = ((millisUntilFinished / 1000) - hour * 3600) / 60;
			if (minute == 0) {
				minute1 = 0;
				minute2 = 0;
			} else if (minute < 10) {
				minute1 = 0;
				minute2 = (int) minute;
			} else {
				minute1 = (int) minute / 10;
				minute2 = (int) minute % 10;
			}
			long second = ((millisUntilFinished / 1000) - hour * 3600 - minute * 60);
			if (second == 0) {
				second1 = 0;
				second2 = 0;
			} else if (second < 10) {
				second1 = 0;
				second2 = (int) second;
			} else {
				second1 = (int) second / 10;
				second2 = (int) second % 10;
			}
			countdown.setText(hour1 + "" + hour2 + " " + minute1 + "" + minute2 + " " + second1 + "" + second2);
		}

	}

}
