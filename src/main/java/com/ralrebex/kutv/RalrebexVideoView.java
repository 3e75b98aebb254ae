/*
 * A VideoView that reads and seeks in whole seconds rather than milliseconds. Type 0 keeps
 * VideoView's ratio-keeping measure, and any other type fills whatever size the parent offers.
 */
package com.ralrebex.kutv;

import android.content.Context;
import android.widget.VideoView;

public class RalrebexVideoView extends VideoView {
	private int type = 0;

	public RalrebexVideoView(Context context) {
		super(context);
	}

	public int getTotalTime() {
		// Integer division truncates, so 90500 ms gives 90.
		return getDuration() / 1000;
	}

	public int getCurrentTime() {
		return getCurrentPosition() / 1000;
	}

	public void seekToTime(int time) {
		seekTo(time * 1000);
	}

	public void setType(int type) {
		this.type = type;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (type == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
					getDefaultSize(0, heightMeasureSpec));
		}
	}
}
