/*
 * Builds toasts whose view is inflated from the ralrebex_toast layout, with the text set on its
 * toast_text TextView. showToast shows one at an offset from the center and keeps it so cancel can
 * hide it. The static makeText returns an unshown toast in the same way as Toast.makeText.
 */
package com.ralrebex.kutv;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class RalrebexToast extends RelativeLayout {
	private Context mContext;
	private Toast toast;

	public RalrebexToast(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * Each call inflates a fresh view and replaces the stored toast, so cancel only affects the
	 * most recent one.
	 */
	public void showToast(final String toastText, final int toastX,
			final int toastY) {
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.ralrebex_toast, null);
		TextView toast_text = view.findViewById(R.id.toast_text);
		toast_text.setText(toastText);
		toast = new Toast(mContext);
		toast.setGravity(Gravity.CENTER, toastX, toastY);
		toast.setDuration(400);
		toast.setView(view);
		toast.show();

	}

	public void cancel() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Unlike showToast, this sets no gravity, so the platform default position applies, and the
	 * caller must call show.
	 */
	public static Toast makeText(Context context, CharSequence text, int duration) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.ralrebex_toast, null);
		TextView toast_text = view.findViewById(R.id.toast_text);
		toast_text.setText(text);
		Toast toast = new Toast(context);
		toast.setDuration(duration);
		toast.setView(view);
		return toast;

	}
}
