/*
 * Builds in code the view used as the quit dialog body: a vertical layout with a title bar (info
 * icon and title) over a white panel that holds the message and a row of two buttons. The title,
 * message and both buttons are public fields, so DialogUtil.showQuitDialogFromConfig can replace
 * their text and attach click listeners; the texts set here are only defaults. No layout resource
 * is needed, only Config.ColorStyle for the title bar colour.
 */
package com.jalnedex.nox.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnedex.nox.android.config.Config;

@SuppressWarnings("deprecation")
public class QuitDialog extends LinearLayout{
	public TextView title;
	public TextView content;
	public Button ok, cancel;
	/**
	 * Added to every text size below. At 0, the sizes are 20 for the title, 18 for the message and
	 * 16 for both buttons.
	 */
	private float textSizeOffset = 0.0f;
	Context context;
    public QuitDialog(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
        // params is reused: each addView takes the object current at that call, and a new one is
        // assigned before the next child is added.
        LayoutParams params = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LinearLayout lay1 = new LinearLayout(context); //标题栏布局
        // Padding and margin values in this constructor are raw pixels, not density-independent
        // units.
        lay1.setPadding(0, 5, 0, 5);
        lay1.setGravity(Gravity.CENTER_VERTICAL); //标题内容垂直居中
        LinearLayout lay2 = new LinearLayout(context); //内容背景色布局
        lay2.setOrientation(VERTICAL);
        addView(lay1, params);
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lay2.setPadding(5, 5, 5, 5);
        addView(lay2, params);
        lay1.setBackgroundColor(Config.ColorStyle);
        ImageView infoLog = new ImageView(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoLog.setBackgroundResource(android.R.drawable.ic_dialog_info);
        params.setMargins(5, 0, 0, 0);
        lay1.addView(infoLog, params);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20.0f + textSizeOffset);
        title.setText("退出");
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 0, 0, 0);
        lay1.addView(title, params);
        content = new TextView(context);
        content.setTextColor(Color.BLACK);
        content.setTextSize(18.0f + textSizeOffset);
        content.setText("是否退出？ ");
        // Minimum width in pixels, which keeps the dialog wide even for a short message.
        content.setMinWidth(800);
        lay2.setBackgroundColor(Color.WHITE);
        // Weight 1.0 lets the message take the panel's spare height above the button row.
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
        params.setMargins(5, 8, 5, 5);
        lay2.addView(content, params);
        LinearLayout linlay = new LinearLayout(context);
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 0, 0);
        lay2.addView(linlay, params);
        ok = new Button(context);
        ok.setText("确定");
        ok.setGravity(Gravity.CENTER);
        ok.setTextColor(Color.BLACK);
        ok.setTextSize(16.0f + textSizeOffset);
        ok.setPadding(5, 5, 5, 5);
        cancel = new Button(context);
        cancel.setText("取消");
        cancel.setTextColor(Color.BLACK);
        cancel.setPadding(5, 5, 5, 5);
        cancel.setTextSize(16.0f + textSizeOffset);
        cancel.setGravity(Gravity.CENTER);
        // With weight 1.0 on both buttons, the row splits its width evenly between ok and cancel.
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        params.leftMargin = 10;
        linlay.addView(ok, params);
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        params.rightMargin = 10;
        linlay.addView(cancel, params);
    }
}
