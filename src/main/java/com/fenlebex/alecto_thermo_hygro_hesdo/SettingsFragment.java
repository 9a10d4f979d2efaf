/*
 * Shows a fixed six-row settings list and acts on the user's choices: tapping the Celsius or
 * Fahrenheit row writes index 0 or 1 into the DeviceStore singleton, which the other views read to
 * pick their units, and tapping the probe temperature row or the back button calls the hosting
 * MainActivity through SettingsListener. After every tap the adapter is told its data changed, so
 * the tick marks redraw from the new index. The listener is bound in onAttach and the adapter is
 * created in onCreateView.
 */
package com.fenlebex.alecto_thermo_hygro_hesdo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

public class SettingsFragment extends Fragment {
	
	
	/**
	 * Set in attachListener; a host that isn't a MainActivity leaves it null.
	 */
	SettingsListener listener;
	
	
	private View rootView;
	private ListView listView;
	private Button backButton;
	
	SettingsAdapter adapter = null;
	
	private void returnHome() {
		listener.onSettingsClosed();
	}
	
	
	private static class HeaderRowHolder {
		public TextView titleView;
	}
	
	private static class ArrowRowHolder {
		public TextView titleView;
		public ImageView arrowView;
	}
	
	private static class TickRowHolder {
		public TextView titleView;
		public ImageView tickView;
	}
	
	/**
	 * Rows are fixed by position: 0 format header, 1 Celsius, 2 Fahrenheit, 3 alert header, 4
	 * probe temperature, 5 version header.
	 */
	public class SettingsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public SettingsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return 6;
		}
		
		@Override
		public Object getItem(int i) {
			// Items carry no data; every position returns 0, and getView builds each row from its
			// position alone.
			return 0;
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}
		
		/**
		 * Headers return type 0, the Celsius row type 1, the Fahrenheit row type 2 and the probe
		 * temperature row type 3.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = 0;
			switch (position) {
				case 0:
				case 3:
				case 5:
					type = 0;
					break;
				case 1:
					type = 1;
					break;
				case 2:
					type = 2;
					break;
				case 4:
					type = 3;
					break;
			}
			
			return type;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the four types from getItemViewType, so ListView only hands back a
			// recycled view of the same layout, which the holder casts in getView depend on.
			return 4;
		}
		
		
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			View v = view;
			int type = getItemViewType(position);
			switch (position) {
				case 0:
				case 3:
				case 5:
					// A recycled view already carries its holder as its tag, so inflating and
					// looking up children happens only for new views.
					if (v == null) {
						v = inflater.inflate(R.layout.settings_row_header, null);
						final HeaderRowHolder holder = new HeaderRowHolder();
						holder.titleView = (TextView) v.findViewById(R.id.settings_row1_header_tv);
						
						
						v.setTag(holder);
					}
					final HeaderRowHolder holder = (HeaderRowHolder) v.getTag();
					
					if (type == 0) {
						switch (position) {
							case 0:
								holder.titleView.setText(R.string.Temperature_Format);
								break;
							case 3:
								holder.titleView.setText(R.string.ALERT);
								break;
							case 5:
								String first = SettingsFragment.this.getResources().getString(R.string.App_version);
								
								
								// Locale.US keeps the formatting fixed, joining the App_version
								// text and the literal suffix with one space.
								holder.titleView.setText(String.format(Locale.US, "%s %s", first, ": 1.1.2"));
								break;
						}
					}
					
					break;
				case 1:
					if (view == null) {
						v = inflater.inflate(R.layout.settings_row1_tick, null);
						final TickRowHolder tholder = new TickRowHolder();
						tholder.titleView = (TextView) v.findViewById(R.id.settings_row1_select_title);
						tholder.tickView = (ImageView) v.findViewById(R.id.settings_row1_select_tick);
						
						
						v.setTag(tholder);
					}
					final TickRowHolder tholder = (TickRowHolder) v.getTag();
					
					tholder.titleView.setText(R.string.degreeC);
					// Index 0 means Celsius, so the tick shows on this row then and is hidden
					// otherwise; row 2 does the reverse for index 1.
					if (DeviceStore.getInstance().getCurrentIndex() == 0) {
						tholder.tickView.setVisibility(View.VISIBLE);
					} else {
						tholder.tickView.setVisibility(View.INVISIBLE);
					}
					
					
					break;
				case 2:
					if (view == null) {
						v = inflater.inflate(R.layout.settings_row1_tick, null);
						final TickRowHolder holder3 = new TickRowHolder();
						holder3.titleView = (TextView) v.findViewById(R.id.settings_row1_select_title);
						holder3.tickView = (ImageView) v.findViewById(R.id.settings_row1_select_tick);
						
						
						v.setTag(holder3);
					}
					final TickRowHolder holder3 = (TickRowHolder) v.getTag();
					
					holder3.titleView.setText(R.string.degreeF);
					if (DeviceStore.getInstance().getCurrentIndex() == 1) {
						holder3.tickView.setVisibility(View.VISIBLE);
					} else {
						holder3.tickView.setVisibility(View.INVISIBLE);
					}
					
					
					break;
				
				case 4:
					if (view == null) {
						v = inflater.inflate(R.layout.settings_row2, null);
						final ArrowRowHolder holder2 = new ArrowRowHolder();
						holder2.titleView = (TextView) v.findViewById(R.id.settings_row2_select_title);
						holder2.arrowView = (ImageView) v.findViewById(R.id.settings_row2_select_arrow);
						
						
						v.setTag(holder2);
					}
					
					ArrowRowHolder holder2 = (ArrowRowHolder) v.getTag();
					
					holder2.titleView.setText(R.string.Probe_Temperature);
					holder2.arrowView.setVisibility(View.VISIBLE);
					break;
			}
			
			
			return v;
		}
	}
	
	public interface SettingsListener {
		
		public void onSettingsClosed();
		public void onProbeTemperatureSelected();
	}
	
	/**
	 * Header rows 0 and 3 change nothing, yet notifyDataSetChanged runs for every position so
	 * getView redraws the ticks from the new index; adapter exists only once onCreateView has run.
	 */
	private void onSettingSelected(int position) {
		switch (position) {
			case 0:
				break;
			case 1:
				DeviceStore.getInstance().setCurrentIndex(0);
				break;
			case 2:
				DeviceStore.getInstance().setCurrentIndex(1);
				break;
			case 3:
				break;
			case 4:
				listener.onProbeTemperatureSelected();
				break;
				
		}
		adapter.notifyDataSetChanged();
	}
	
	protected void attachListener(Context context) {
		
		MainActivity mContext = null;
		
		if (context instanceof MainActivity) {
			mContext = (MainActivity) context;
		}
		
		try {
			// The assignment compiles only because MainActivity implements SettingsListener; any
			// other context leaves mContext null and so the listener null.
			listener = mContext;
		} catch (ClassCastException castException) {
			/** The activity does not implement the listener **/
			throw new ClassCastException(mContext.toString() + " must implement SettingsFragmentListener");
		}
		
		Log.i("fun", "mCallback is" + listener);
	}
	
	
	// API < 23
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// From API 23 the framework calls onAttach(Context), whose super call also reaches this
		// method, so the check stops attachListener running twice; older releases call only this
		// overload.
		if (Build.VERSION.SDK_INT < 23) {
			attachListener(activity);
		}
	}
	
	// API 23+
	@RequiresApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		
		if (Build.VERSION.SDK_INT >= 23) {
			super.onAttach(context);
			attachListener(context);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container no view is built and nothing below runs, so backButton,
		// listView and adapter stay unset.
		if (container == null) {
			return null;
		}
		
		rootView = inflater.inflate(R.layout.settings_vc, container, false);
		
		backButton = (Button) rootView.findViewById(R.id.back_Home_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnHome();
			}
		});
		
		listView = (ListView) rootView.findViewById(R.id.setting_listView);
		// getActivity() supplies the inflater's context; the adapter reads DeviceStore each time a
		// row is drawn, so no unit state is copied here.
		adapter = new SettingsAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
				onSettingSelected(pos);
			}
		});
		
		return rootView;
	}
	
	
}
