/*
 * Shows a guide screen with a hand image that plays a repeating swipe hint, and closes on the
 * first touch release. A main-thread Handler runs mAnimationRepeatRunnable. On each run it builds
 * a fresh animation with createAnimation, starts it on mHandView and posts itself again. onDestroy
 * removes the pending runnable so the loop stops with the screen. onTouchEvent records the press x
 * and compares it with the release x to pick the exit slide direction.
 */
package com.obvivik;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.umeng.analytics.MobclickAgent;

public class GuideActivity extends Activity{
	/**
	 * x of the last ACTION_DOWN, compared with upX on release.
	 */
	int downX;
	int upX = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pager_ui_guide);
		getView();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAnimationHandler.removeCallbacks(mAnimationRepeatRunnable);
	}
	private View mHandView;
	/**
	 * Created on the UI thread during construction, so posted runnables run on that thread and may
	 * touch mHandView.
	 */
	private Handler mAnimationHandler = new Handler();
	private void getView(){
		mHandView = findViewById(R.id.image_view_hand);
		// The first hand sweep starts after 1 s. After that the runnable re-posts itself every 5
		// s, until onDestroy removes it.
		mAnimationHandler.postDelayed(mAnimationRepeatRunnable, 1000);
	}
	// Closes the guide on release, sliding out in the swipe direction
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			break;
		case MotionEvent.ACTION_UP:
			upX = (int) event.getX();
			finish();
			// Down at 100 and up at 300 slides out to the right. Up at 50, or a tap with equal x,
			// slides out to the left.
			overridePendingTransition(0, upX>downX?R.anim.slide_out_right:R.anim.slide_out_left);
			break;
			
		}
		return false;
	}
	private Runnable mAnimationRepeatRunnable = new Runnable() {
		@Override
		public final void run() {
			// A new set is built on every run so each sweep starts from its beginning.
			final Animation animation = createAnimation();
			mHandView.startAnimation(animation);
			mAnimationHandler.postDelayed(this, 5000);
		}
	};

	/**
	 * Combines three one-second horizontal moves with a shared interpolator, starting at 0, 1 and
	 * 2 s. The moves are +0.2, -0.4 and +0.2 of the parent width, so one sweep lasts 3 s, inside
	 * the 5 s repeat period.
	 */
	private Animation createAnimation() {
		final AnimationSet animationSet = new AnimationSet(true);

		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 0.2f,
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		translateAnimation.setDuration(1000);
		animationSet.addAnimation(translateAnimation);

		translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, -0.4f,
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		translateAnimation.setStartOffset(1000);
		translateAnimation.setDuration(1000);
		animationSet.addAnimation(translateAnimation);

		translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 0.2f,
				Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		translateAnimation.setStartOffset(2000);
		translateAnimation.setDuration(1000);
		animationSet.addAnimation(translateAnimation);

		return animationSet;
	}

}
