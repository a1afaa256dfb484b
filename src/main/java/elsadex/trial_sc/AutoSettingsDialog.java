/*
 * Shows a dialog-style screen for the automatic settings, all of them stored in the "sigcare_pref"
 * preferences. Each button and seek bar writes its new value with commit(), then calls
 * ShowWhatsNeeded, which reads the preferences back to set button backgrounds, show or hide the
 * mode panels, and move the seek bars. The auto on/off and mode buttons also call Utils start and
 * stop methods. Both seek bars snap a dragged position to one of five stops and highlight the
 * matching label, which is found by building its R.id field name and looking it up by reflection.
 * ShowWhatsNeeded uses the views and preferences set up in onCreate, so it can only run after they
 * are assigned.
 */
package elsadex.trial_sc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

public class AutoSettingsDialog extends Activity {

	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	static Activity act;
	Context cont;
	SharedPreferences pref;

	Button autoBut;
	Button autoModeBut;
	Button smartThresholdBut;

	SeekBar pBarSmart;
	SeekBar pBarTime;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		setContentView(R.layout.widget_dialog);

		pref = getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);

		act = this;
		cont = this;

		autoBut = (Button) findViewById(R.id.button_auto);
		autoModeBut = (Button) findViewById(R.id.button_auto_mode);
		smartThresholdBut = (Button) findViewById(R.id.button_threshold_sig_val);
		autoBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored on/off flag; commit() writes synchronously, so the read just
				// below sees the new value.
				pref.edit()
						.putBoolean("sigcare_autoonoff",
								!pref.getBoolean("sigcare_autoonoff", false))
						.commit();
				if (pref.getBoolean("sigcare_autoonoff", false)) {
					Utils.MasterStartAuto(cont.getApplicationContext());
				} else {
					Utils.MasterStopAutoService(cont.getApplicationContext());
				}
				ShowWhatsNeeded();
			}
		});
		autoModeBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops auto before the mode flips, then restarts it under the new mode only if
				// the on/off flag is set; e.g. mode 0 becomes 1 and the time panel is shown.
				Utils.stopAuto(cont.getApplicationContext());
				pref.edit()
						.putInt("sigcare_automode",
								pref.getInt("sigcare_automode", 0) == 0 ? 1 : 0)
						.commit();
				if (pref.getBoolean("sigcare_autoonoff", false)) {
					Utils.MasterStartAuto(cont.getApplicationContext());
				} else {
					Utils.MasterStopAutoService(cont.getApplicationContext());
				}
				ShowWhatsNeeded();
			}
		});
		smartThresholdBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the threshold flag between 0 and 1, which ShowWhatsNeeded shows as the
				// btt_0bar or btt_1bar background.
				pref.edit()
						.putInt("sigcare_autotthresholdsmart",
								pref.getInt("sigcare_autotthresholdsmart", 0) == 0 ? 1
										: 0).commit();
				ShowWhatsNeeded();
			}
		});

		pBarSmart = (SeekBar) findViewById(R.id.auto_progressBarSmart);
		pBarTime = (SeekBar) findViewById(R.id.auto_progressBarTime);

		pBarSmart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are handled; the setProgress calls here and in ShowWhatsNeeded
				// report fromUser as false, so they do not re-enter this branch.
				if (fromUser) {
					int val = 1;
					int prog = 0;
					// Snaps to stops: 0–3 stores 1 with thumb at 0, 4–8 stores 5, 9–13 stores 10,
					// 14–17 stores 15, and 18 or more stores 20. For example, a drag to 7 stores 5
					// and moves the thumb to 5.
					if (progress <= 3) {
						val = 1;
						prog = 0;
					} else if (progress > 3 && progress <= 8) {
						val = 5;
						prog = 5;
					} else if (progress > 8 && progress <= 13) {
						val = 10;
						prog = 10;
					} else if (progress > 13 && progress < 18) {
						val = 15;
						prog = 15;
					} else {
						val = 20;
						prog = 20;
					}
					pref.edit().putInt("sigcare_autotrigsmart", val).commit();
					// Passes the stored value, not the thumb position, because the labels are
					// named textsmart_1 through textsmart_20.
					highlightSmartTextV(val);
					pBarSmart.setProgress(prog);
				}
			}

		});

		pBarTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					int val = 1;
					int prog = 0;
					// Snaps in bands of 20: up to 20 stores 15 at thumb 0, 21–40 stores 30 at 25,
					// 41–60 stores 60 at 50, 61–80 stores 180 at 75, and the rest store 360 at
					// 100. For example, a drag to 55 stores 60 and puts the thumb at 50.
					if (progress <= 20) {
						val = 15;
						prog = 0;
					} else if (progress > 20 && progress <= 40) {
						val = 30;
						prog = 25;
					} else if (progress > 40 && progress <= 60) {
						val = 60;
						prog = 50;
					} else if (progress > 60 && progress <= 80) {
						val = 180;
						prog = 75;
					} else {
						val = 360;
						prog = 100;
					}
					pref.edit().putInt("sigcare_autotrigtime", val).commit();
					// Passes the thumb position, since the time labels are named by position
					// (texttime_0 to texttime_100).
					highlightTimeTextV(prog);
					pBarTime.setProgress(prog);
				}
			}

		});

		ShowWhatsNeeded();

		// setFinishOnTouchOutside is available from Honeycomb on; here it keeps a tap outside the
		// dialog from closing it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
	}

	/**
	 * Reads the current preferences and updates the screen to match: with auto off, all three
	 * panels are hidden; with it on, mode 0 shows the smart panel and any other mode shows the
	 * time panel.
	 */
	private void ShowWhatsNeeded() {

		LinearLayout linAutoMode = (LinearLayout) findViewById(R.id.lin_auto_mode);
		LinearLayout linSmart = (LinearLayout) findViewById(R.id.lin_auto_smart);
		LinearLayout linTime = (LinearLayout) findViewById(R.id.lin_auto_time);

		if (pref.getBoolean("sigcare_autoonoff", false)) {
			autoBut.setBackgroundResource(R.drawable.btt_on);
			linAutoMode.setVisibility(View.VISIBLE);

			if (pref.getInt("sigcare_automode", 0) == 0) {
				linTime.setVisibility(View.GONE);
				linSmart.setVisibility(View.VISIBLE);

				autoModeBut.setBackgroundResource(R.drawable.btt_smart);
				// Defaults to 5 when unset. A stored 1 sits at thumb 0, because that is the first
				// stop; the other stops (5, 10, 15, 20) equal their thumb positions.
				int tr = pref.getInt("sigcare_autotrigsmart", 5);
				if (tr == 1) {
					pBarSmart.setProgress(0);
				} else {
					pBarSmart.setProgress(tr);
				}
				highlightSmartTextV(tr);

				Button smartThresholdBut = (Button) findViewById(R.id.button_threshold_sig_val);
				if (pref.getInt("sigcare_autotthresholdsmart", 0) == 0) {
					smartThresholdBut.setBackgroundResource(R.drawable.btt_0bar);
				} else {
					smartThresholdBut.setBackgroundResource(R.drawable.btt_1bar);
				}
			} else {
				
				linTime.setVisibility(View.VISIBLE);
				linSmart.setVisibility(View.GONE);

				autoModeBut.setBackgroundResource(R.drawable.btt_time);
				// Converts the stored time value back to a thumb position; the default of 60 gives
				// 50.
				int tr = getTimePerc(pref.getInt("sigcare_autotrigtime", 60));
				pBarTime.setProgress(tr);
				highlightTimeTextV(tr);
			}
		} else {
			linAutoMode.setVisibility(View.GONE);
			linSmart.setVisibility(View.GONE);
			linTime.setVisibility(View.GONE);

			autoBut.setBackgroundResource(R.drawable.btt_off);
		}

	}

	/**
	 * Reads a static int field by name from the given class by reflection. For a static field the
	 * object passed to getInt is ignored. Any exception, such as an unknown name, prints a stack
	 * trace and returns -1.
	 */
	public static int getResId(String variableName, Class<?> c) {

		try {
			Field idField = c.getDeclaredField(variableName);
			return idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Greys all five smart labels, then darkens the one named textsmart_<tr>; e.g. tr 10 darkens
	 * textsmart_10. tr is expected to be 1, 5, 10, 15 or 20.
	 */
	void highlightSmartTextV(int tr) {
		getTv(R.id.textsmart_1).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.textsmart_5).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.textsmart_10).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.textsmart_15).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.textsmart_20).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(getResId("textsmart_" + Integer.toString(tr), R.id.class))
				.setTextColor(
						getResources().getColor(R.color.color_text_dark));
	}

	/**
	 * Works the same way for the time labels, keyed by thumb position 0, 25, 50, 75 or 100.
	 */
	void highlightTimeTextV(int tr) {
		getTv(R.id.texttime_0).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.texttime_25).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.texttime_50).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.texttime_75).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.texttime_100).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(getResId("texttime_" + Integer.toString(tr), R.id.class))
				.setTextColor(
						getResources().getColor(R.color.color_text_dark));
	}

	TextView getTv(int res) {
		return ((TextView) findViewById(res));
	}

	/**
	 * Inverse of the time bar's snapping: each stored value maps to its thumb position, and any
	 * unlisted value falls back to 50.
	 */
	private int getTimePerc(int val) {
		switch (val) {
		case 15:
			return 0;
		case 30:
			return 25;
		case 60:
			return 50;
		case 180:
			return 75;
		case 360:
			return 100;
		}
		return 50;
	}

	/**
	 * Consumes the back key and closes with the same slide animation used on open; every other key
	 * returns false.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		boolean handled = false;
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			try {
				finish();
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			} catch (Exception ex) {

			}
			break;
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

}
