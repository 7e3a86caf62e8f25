/*
 * TextView whose isFocused always answers true, so focus-dependent marquee scrolling keeps running
 * even while another view holds focus.
 */
package com.valrolor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports focus, so its marquee keeps running without focus.
 */
public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
