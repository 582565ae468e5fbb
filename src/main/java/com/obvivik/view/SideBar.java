package com.obvivik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A column of the letters A to Z beside a list whose adapter is a SectionIndexer with one letter
 * per section. Touching a letter keeps it in toast and scrolls the list to the first section whose
 * letter is not before it.
 */
public class SideBar extends View {
	private static final char[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	public char toast = LETTERS[0];
	private ListView list;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF666666);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView list) {
		this.list = list;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = (int) (event.getY() * LETTERS.length / getHeight());
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		toast = LETTERS[index];
		if (list != null && event.getAction() != MotionEvent.ACTION_UP) {
			SectionIndexer indexer = (SectionIndexer) list.getAdapter();
			Object[] sections = indexer.getSections();
			for (int i = 0; i < sections.length; i++) {
				if (sections[i].toString().charAt(0) >= toast) {
					list.setSelection(indexer.getPositionForSection(i));
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemHeight = getHeight() / (float) LETTERS.length;
		paint.setTextSize(Math.min(itemHeight, getWidth()) * 0.7f);
		float offset = itemHeight / 2 - (paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f,
					itemHeight * i + offset, paint);
		}
	}
}
