/*
 * Shows a vertical scale with two draggable alert markers, high on the right and low on the left,
 * plus switches that turn each alert on or off; the values live in the DeviceStore singleton.
 * onCreateView reads the stored state, and buildDetailView adds the ScaleView and both markers to
 * detailLayout. onValuesChanged receives the scale's origin and pixels per step, places the
 * markers and resets the drag bases used by the margin conversions. Each drag move turns a top
 * margin into a value, accepts it only inside -50 to 120 with high at least 2 above low, and
 * stores it through applyAlertValues.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

public class AlertFragment extends Fragment implements OnValuesChangedListener {

	private Button backButton;
	/**
	 * Set by attachListener from the host activity; the back button reaches it through
	 * notifyClosed.
	 */
	AlertFragmentListener listener;
	private View rootView;
	RelativeLayout detailLayout;
	private Switch highToggle;
	private Switch lowToggle;
	ScaleView probeView;
	AlertValueView lowAlertView;
	AlertValueView highAlertView;
	/**
	 * Kept so onValuesChanged can read the low marker's current top margin; the high marker's
	 * params are read from the view instead.
	 */
	RelativeLayout.LayoutParams lowParams;
	/**
	 * The touched marker's value, taken at ACTION_DOWN and moved by each accepted drag step;
	 * ACTION_UP commits it.
	 */
	int pendingValue = 0;
	/**
	 * 1 means the alert is on, and updateToggles treats every other value as off; lowEnabled works
	 * the same way.
	 */
	private int highEnabled;
	private int lowEnabled;
	/**
	 * buildDetailView reuses this as scratch for each size it computes.
	 */
	double scale;
	int tickWidth;
	int tickHeight;
	DisplayMetrics metrics;
	/**
	 * Current marker values. During a drag they follow each move, rejected ones included, until
	 * ACTION_UP resets them from pendingValue.
	 */
	int lowAlertValue;
	int highAlertValue;
	/**
	 * The distance from the touch's raw screen Y to the marker's top margin at ACTION_DOWN, so
	 * each move keeps the same point of the marker under the finger.
	 */
	private int dragStartOffset;
	float originY;
	float scaleBottomY;
	/**
	 * Pixels per 10 value units on the scale, as received by onValuesChanged.
	 */
	float pixelsPerStep;
	/**
	 * Values read from DeviceStore in the last onValuesChanged.
	 */
	int savedLowValue;
	int savedHighValue;
	/**
	 * Values the markers would show at a top margin of 0; drag values are measured from these, not
	 * from the previous move.
	 */
	int baseLowValue;
	int baseHighValue;


	/** Drags the high alert marker */
	private View.OnTouchListener highTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int rawY = (int) motionEvent.getRawY();
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN: //This is where user taps on screen. Store the offset to the top margin.
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					// Example: a top margin of 80 touched at raw Y 500 gives an offset of 420, so
					// a move to raw Y 540 asks for a margin of 120.
					dragStartOffset = rawY - lParams.topMargin;
					pendingValue = highAlertValue;
					break;
				case MotionEvent.ACTION_UP:
					// Commits the last accepted value, undoing any later rejected step that
					// updateHighFromMargin wrote into highAlertValue.
					highAlertValue = pendingValue;
				    applyAlertValues(highAlertValue, highEnabled, lowAlertValue, lowEnabled);
					Log.i("fun", " tempValue = " + pendingValue);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					int y = rawY - dragStartOffset;
					// Sets highAlertValue from the proposed margin before the check, so the check
					// sees the value the marker would show.
					updateHighFromMargin(y);
					// absorb  zones
					if (  highAlertValue > 120 || highAlertValue < -50 || highAlertValue-1 <= lowAlertValue ){
						;
					} else {
						layoutParams.topMargin = y;
						view.setLayoutParams(layoutParams);
						highAlertView.setAlertValue(highAlertValue);
						// Each accepted step is stored in DeviceStore at once, not only on
						// release.
						applyAlertValues(highAlertValue, highEnabled, lowAlertValue, lowEnabled);
						pendingValue = highAlertValue;
					}
					Log.i("fun", " nhighValue final value = " + highAlertValue);
					break;
			}
			// Consuming every event keeps this gesture's MOVE and UP events coming to this
			// listener.
			return true;
		}
	};

	/** Drags the low alert marker */
	private View.OnTouchListener lowTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int rawY = (int) motionEvent.getRawY();
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN: //This is where user taps on screen. Store the offset to the top margin.
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					dragStartOffset = rawY - lParams.topMargin;
					pendingValue = lowAlertValue;
					break;
				case MotionEvent.ACTION_UP:
					lowAlertValue = pendingValue;
					applyAlertValues(highAlertValue, highEnabled, lowAlertValue, lowEnabled);
					Log.i("fun", " tempValue = " + pendingValue);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					int y = rawY - dragStartOffset;
					updateLowFromMargin(y);
					// Same limits from the low side: with high 30, a low of 29 is rejected and 28
					// accepted.
					if (  lowAlertValue > 120 || lowAlertValue < -50 || highAlertValue-1 <= lowAlertValue ) {
					   ;
					} else {
					   layoutParams.topMargin = y;
					   view.setLayoutParams(layoutParams);
					   lowAlertView.setAlertValue(lowAlertValue);
					   applyAlertValues(highAlertValue, highEnabled, lowAlertValue, lowEnabled);
					   pendingValue = lowAlertValue;
					}
					Log.i("fun", " nlowValue final value = " + lowAlertValue);
					break;
			}
			return true;
		}
	};

	/**
	 * Converts a top margin to a low alert value. Each pixelsPerStep pixels is 10 units, moving
	 * down lowers it: baseLowValue 20, pixelsPerStep 40, margin 80 gives 20 - 20 = 0.
	 */
	private void updateLowFromMargin(float marginY) {
		float unrounded = baseLowValue -  (float) (marginY/pixelsPerStep * 10.0); // convert the margin to an alert value
		// Math.round on a float returns an int and rounds halves up, so -2.5 becomes -2.
		lowAlertValue = Math.round(unrounded) ;   // rounded to integer value
		Log.i("fun", " marginY = " + marginY);
		Log.i("fun", " dummyLowAlertValue = " + baseLowValue);
		Log.i("fun", " n low alert value = " + lowAlertValue);
	}

	/**
	 * Stores the values and on/off modes in DeviceStore. If high is not above low, both values are
	 * reset to 120 and -50. Otherwise each is clamped to -50..120, so high 130 with low 20 stores
	 * 120 and 20. Both checks compare the same pair, so high 30 with low 30 stores 120 and -50
	 * twice.
	 */
	private void applyAlertValues(int highAlert, int highMode, int lowAlert, int lowMode) {

		if ( highAlert <= lowAlert) {
			DeviceStore.getInstance().setHighAlertValue(120);
			DeviceStore.getInstance().setLowAlertValue(-50);
		} else {
			if ( highAlert > 120.0 )
				DeviceStore.getInstance().setHighAlertValue(120);
			else if ( highAlert < -50.0 )
				DeviceStore.getInstance().setHighAlertValue(-50);
			else
			      DeviceStore.getInstance().setHighAlertValue(highAlert);
		}
		if ( lowAlert >= highAlert ) {
			DeviceStore.getInstance().setHighAlertValue(120);
			DeviceStore.getInstance().setLowAlertValue(-50);
		} else {
			if ( lowAlert > 120.0 )
				DeviceStore.getInstance().setLowAlertValue(120);
			else if ( lowAlert < -50.0 )
				DeviceStore.getInstance().setLowAlertValue(-50);
			else
		         DeviceStore.getInstance().setLowAlertValue(lowAlert);
		}
		DeviceStore.getInstance().setHighAlertOnOff(highMode);
		DeviceStore.getInstance().setLowAlertOnOff(lowMode);

	}

	/**
	 * Rebuilds the marker area: old children are removed, sizes are taken from the display
	 * metrics, and the scale and both markers are added back in that order, so the markers are
	 * drawn over the scale. detailLayout must already be set by onCreateView.
	 */
	private void buildDetailView() {

		if (detailLayout != null) {
			detailLayout.removeAllViews();
		}
		probeView = null;
		lowAlertView = null;
		highAlertView = null;

		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Sizes are fixed fractions of the screen width and height. Each marker box is half the
		// screen width wide, and its height is a fixed ratio of that width.
		scale = 0.02366863905325444 * metrics.widthPixels;
		tickWidth = (int) scale;
		scale = 0.05 * metrics.heightPixels;
		tickHeight = (int) scale;
		scale = 0.02958579881656805 * metrics.widthPixels;
		float tickMargin = (float) scale;
		scale =  (metrics.widthPixels / 2.0);
		float alertWindowWidth = (float) scale;
		scale = alertWindowWidth * 0.5396825396825397;
		float alertWindowHeight = (float) scale;

		ViewGroup.LayoutParams lp =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


		// The scale is given this fragment, which implements OnValuesChangedListener.
		probeView = new ScaleView(getActivity(), null, this);
		probeView.setLayoutParams(lp);                        // set layout params AFTE instantiation
		detailLayout.addView(probeView);                            // and add to my parent layout.


		RelativeLayout.LayoutParams alertParams =  new RelativeLayout.LayoutParams((int) alertWindowWidth  , (int) alertWindowHeight);
		alertParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// True only when DeviceStore's current index is 1.
		boolean isCelsius = false;
		if ( DeviceStore.getInstance().getCurrentIndex() == 1 )
			isCelsius = true;

		highAlertView = new AlertValueView(getActivity(), null, true, (int)alertWindowWidth, (int) alertWindowHeight, true, isCelsius);
		highAlertView.setLayoutParams(alertParams);                        // set layout params AFTE instantiation
		detailLayout.addView(highAlertView);                            // and add to my parent layout.
		// Each rebuild makes fresh marker views, so the touch listeners are attached again every
		// time.
		highAlertView.setOnTouchListener(highTouchListener);



		lowParams =  new RelativeLayout.LayoutParams((int) alertWindowWidth  , (int) alertWindowHeight);
		lowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lowAlertView = new AlertValueView(getActivity(), null, false, (int)alertWindowWidth, (int) alertWindowHeight, true, isCelsius);
		lowAlertView.setLayoutParams(lowParams);                        // set layout params AFTE instantiation
		detailLayout.addView(lowAlertView);                            // and add to my parent layout.
		lowAlertView.setOnTouchListener(lowTouchListener);

	}

	/**
	 * Same conversion as updateLowFromMargin, measured from baseHighValue.
	 */
	private void updateHighFromMargin(float marginY) {
		float unrounded = baseHighValue -  (float) (marginY/pixelsPerStep * 10.0); // convert the margin to an alert value
		highAlertValue = Math.round(unrounded) ;   // rounded to integer value
		Log.i("fun", " marginY = " + marginY);
		Log.i("fun", " dummyHighAlertValue = " + baseHighValue);
		Log.i("fun", " n high alert value = " + highAlertValue);
	}

	/**
	 * Copies highEnabled and lowEnabled onto the two switches and the markers' enabled state. The
	 * null checks let it run before those views exist.
	 */
	private void updateToggles() {

		if (highToggle != null) {
			switch (highEnabled) {
				default:
					// setChecked can fire the switch listeners from onCreateView. They store the
					// same flag and call this method again, which then changes nothing, so the
					// nesting stops.
					highToggle.setChecked(false);
					break;
				case 1:
					highToggle.setChecked(true);
					break;
			}
		}
		if (lowToggle != null) {
			switch (lowEnabled) {
				default:
					lowToggle.setChecked(false);
					break;
				case 1:
					lowToggle.setChecked(true);
					break;
			}
		}
		if (lowAlertView != null) {
			switch (lowEnabled) {
				default:
					lowAlertView.setEnabled(false);
					break;
				case 1:
					lowAlertView.setEnabled(true);
					break;
			}
		}
		if (highAlertView != null) {
			switch (highEnabled) {
				default:
					highAlertView.setEnabled(false);
					break;
				case 1:
					highAlertView.setEnabled(true);
					break;
			}
		}
	}

	private void notifyClosed() {
		listener.onClosed();
	}


	public interface AlertFragmentListener {
		void onClosed();
	}

	/**
	 * Rebuilds from the flags and drag bases already held; it does not reread DeviceStore.
	 */
	public void refresh() {
		buildDetailView();
		updateToggles();
	}

	/**
	 * Centres each marker on the point for its stored value: originY + (120 − value) / 10 × step −
	 * half the marker height. With originY 100, value 20, step 40 and height 60, that is 100 + 400
	 * − 30 = 470.
	 */
	@Override
	public void onValuesChanged(float y, float bottomY, float step) {

		originY = y;
		scaleBottomY = bottomY;
		pixelsPerStep = step;

		savedLowValue = DeviceStore.getInstance().getLowAlertValue();
		savedHighValue = DeviceStore.getInstance().getHighAlertValue();

		// draw the low alert text
		double halfHeight = lowAlertView.getHeight()/2.0;
		double valueY = 120 - (double)savedLowValue;
		double deltaY = ( valueY / 10 ) * step;
		float newY = (float) (originY + deltaY - halfHeight);
		lowAlertView.setY(newY);
		lowAlertView.setAlertValue(savedLowValue);
		// Drags start from the stored values, so reset the drag bases here too, less what the
		// markers' top margins from earlier drags already count.
		baseHighValue = savedHighValue + Math.round(((RelativeLayout.LayoutParams) highAlertView.getLayoutParams()).topMargin / step * 10);
		highAlertValue = savedHighValue;

		// draw the high alert text
		halfHeight = highAlertView.getHeight()/2.0;
		valueY = 120 - (double)savedHighValue;
		deltaY = ( valueY / 10 ) * step;
		newY = (float) (originY + deltaY - halfHeight);
		highAlertView.setY(newY);
		highAlertView.setAlertValue(savedHighValue);
		// Example: saved low 20, top margin 80 and step 40 give a base of 20 + 20 = 40, and
		// updateLowFromMargin(80) then returns 40 − 20 = 20, the saved value.
		baseLowValue = savedLowValue + Math.round(lowParams.topMargin / step * 10);
		lowAlertValue = savedLowValue;

	}

	/**
	 * The ClassCastException path is reached only for a MainActivity that does not implement
	 * AlertFragmentListener.
	 */
	protected void attachListener(Context ctx) {
		Activity activity = null;
		if (ctx instanceof MainActivity)
			activity = (Activity) ctx;
		try {
			listener = (AlertFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AlertFragmentListener");
		}
		Log.i("fun", "mCallback is" + listener);
	}

	/** Deprecated API <23
	 */
	@Override
	public void onAttach(Activity activity) {
		// Below API 23 the framework calls only this overload, so the listener is found here.
		super.onAttach(activity);
		if (Build.VERSION.SDK_INT < 23)
			attachListener(activity);
	}


	/** Mandated context in level 23. Yes, Activity IS a context
	 */
	@RequiresApi(23)
	@Override
	public void onAttach(Context context) {
		// On API 23 and up, Fragment.onAttach(Context) itself calls onAttach(Activity) for an
		// activity host. That overload's SDK check then skips attachListener, so the listener is
		// set only once.
		if (Build.VERSION.SDK_INT >= 23) {
			super.onAttach(context);
			attachListener(context);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState) {
		// Without a container there is nowhere to show the fragment, so no view is made.
		if (container == null)
			return null;

		rootView = inflater.inflate(R.layout.alert_vc, container, false);

		backButton = (Button) rootView.findViewById(R.id.back_Setting_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyClosed();
			}
		});

		highToggle = (Switch) rootView.findViewById(R.id.toggle_high_alert_button);
		lowToggle = (Switch) rootView.findViewById(R.id.toggle_low_alert_button);


		highToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					highEnabled = 1;
				else
					highEnabled = 0;
				// The flag is stored at once, and updateToggles then enables or disables the
				// matching marker.
				DeviceStore.getInstance().setHighAlertOnOff(highEnabled);
				updateToggles();
			}
		});

		lowToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					lowEnabled = 1;
				else
					lowEnabled = 0;
				DeviceStore.getInstance().setLowAlertOnOff(lowEnabled);
				updateToggles();
			}
		});

		detailLayout = (RelativeLayout) rootView.findViewById(R.id.alert_detail_view);

		// The flags and drag bases must be read before buildDetailView and updateToggles use them.
		// The bases hold the stored values until onValuesChanged adjusts them.
		highEnabled = DeviceStore.getInstance().getHighAlertOnOff();
		lowEnabled = DeviceStore.getInstance().getLowAlertOnOff();
		baseHighValue = DeviceStore.getInstance().getHighAlertValue();
		baseLowValue = DeviceStore.getInstance().getLowAlertValue();

		buildDetailView();
		updateToggles();
		// Clears the refresh flag once the views reflect the stored state.
		DeviceStore.getInstance().setNeedsRefresh(false);
		return rootView;
	}

}
