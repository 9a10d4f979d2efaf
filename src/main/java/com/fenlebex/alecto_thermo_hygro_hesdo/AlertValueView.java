/*
 * Builds a RelativeLayout that layers a full-size PointerView gauge under a column of three views
 * pinned 10 dp in from the left or right edge: a centred value text, an arrow icon above it and a
 * unit label below it. setAlertValue takes a Celsius value and shows it in Celsius or Fahrenheit
 * according to DeviceStore's current index, and setEnabled passes the enabled flag on to the
 * gauge.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class AlertValueView extends RelativeLayout {
	
	int margin; // 10 dp in pixels
	double scale;
	
	TextView valueText;
	TextView unitText;
	ImageView arrowIcon;
	PointerView gauge;
	
	int width;
	int height;
	
	boolean enabled;
	
	Context context;
	
	/**
	 * Uses the system display density and truncates toward zero, so 10 dp at density 2.625 gives
	 * 26 px.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	
	public AlertValueView(Context context, AttributeSet attrs, boolean alignRight, int totalSpace, int size, boolean enabled, boolean unusedFlag) {
		super(context, attrs);
		this.context = context;
		this.enabled = enabled;
		
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The gauge is added first and fills the whole view, so the text and arrow views added
		// after it draw on top of it.
		gauge = new PointerView(context, null, alignRight, totalSpace,  size, enabled);
		gauge.setLayoutParams(layoutParams);
		this.addView(gauge);
		
		margin = dpToPx(10);
		int maxHeight = size;
		scale = 0.8253968253968255;
		scale *= maxHeight;
		
		width = size;
		scale = maxHeight / 3.0;
		// The value box is size wide and a third of size tall, truncated: size 300 gives 300 x 100
		// px.
		height = (int) scale;
		
		layoutParams = new LayoutParams(width, height);
		layoutParams.addRule(CENTER_VERTICAL);
		if (alignRight) {
			layoutParams.addRule(ALIGN_PARENT_RIGHT);
			layoutParams.setMarginEnd(dpToPx(10));
		} else {
			layoutParams.addRule(ALIGN_PARENT_LEFT);
			layoutParams.setMarginStart(dpToPx(10));
		}
		
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER);
		valueText.setText("888");
		// The id is what the ABOVE and BELOW rules of the arrow and the unit label anchor to;
		// without it neither could be placed relative to this text.
		valueText.setId(R.id.mmaaa);
		valueText.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Large);
		valueText.setTextColor(Color.WHITE);
		valueText.setTextSize(20);
		valueText.setLayoutParams(layoutParams);
		this.addView(valueText);
		
		layoutParams = new LayoutParams(width, dpToPx(15));
		layoutParams.addRule(ABOVE, valueText.getId());
		if (alignRight) {
			layoutParams.addRule(ALIGN_PARENT_RIGHT);
			layoutParams.setMarginEnd(dpToPx(10));
		} else {
			layoutParams.addRule(ALIGN_PARENT_LEFT);
			layoutParams.setMarginStart(dpToPx(10));
		}
		
		arrowIcon = new ImageView(this.getContext());
		if (alignRight) {
			arrowIcon.setImageResource(R.drawable.uppupupup);
		} else {
			arrowIcon.setImageResource(R.drawable.downdown);
		}
		arrowIcon.setLayoutParams(layoutParams);
		this.addView(arrowIcon);
		
		layoutParams = new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(BELOW, valueText.getId());
		if (alignRight) {
			layoutParams.addRule(ALIGN_PARENT_RIGHT);
			layoutParams.setMarginEnd(dpToPx(10));
		} else {
			layoutParams.addRule(ALIGN_PARENT_LEFT);
			layoutParams.setMarginStart(dpToPx(10));
		}
		
		unitText = new TextView(context);
		unitText.setGravity(Gravity.CENTER);
		unitText.setText("222");
		unitText.setTextColor(Color.WHITE);
		unitText.setTextSize(15);
		unitText.setLayoutParams(layoutParams);
		
		if (DeviceStore.getInstance().getCurrentIndex() == 1) {
			unitText.setText(R.string.degreeF);
		} else {
			unitText.setText(R.string.degreeC);
		}
		this.addView(unitText);
	}

	/**
	 * value is read as whole Celsius. In Fahrenheit mode it is converted and rounded to a whole
	 * degree before formatting, so 25 becomes 77 and shows "77.0". The default locale may print a
	 * comma as the decimal separator.
	 */
	public void setAlertValue(int value) {
		if (DeviceStore.getInstance().getCurrentIndex() == 1) {
			int valueF = Math.round((float)(value*9.0/5.0 + 32.0));
			valueText.setText(String.format(Locale.getDefault(), "%.1f", (float)valueF));
		} else {
			valueText.setText(String.format(Locale.getDefault(),"%.1f",(float)value));
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (gauge != null) {
			gauge.setPointerEnabled(enabled);
		}
		gauge.invalidate();
	}

}
