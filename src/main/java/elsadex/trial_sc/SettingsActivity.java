/*
 * Lets the user change background settings, each stored in the private preference file
 * "sigcare_pref". Each button flips a boolean or a 0/1 int, commits it, starts or stops work
 * through Utils where needed, and then calls ShowWhatsNeeded, which rebuilds every button
 * background and section visibility from the stored values. Each of the three seek bars snaps a
 * drag to one of five stops, stores the value for that stop and highlights its label.
 * ShowWhatsNeeded also runs at the end of onCreate, so the screen opens in the stored state.
 */
package elsadex.trial_sc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

public class SettingsActivity extends AppCompatActivity {

	Button autoBut;
	Button autoModeBut;
	Button smartThresholdBut;
	Button analysisBut;
	Button dataBut;
	SeekBar pBarSmart;
	SeekBar pBarTime;
	SeekBar pBarAnalysis;
	/**
	 * Set to the current instance in onCreate; being static, it keeps that reference after the
	 * instance finishes.
	 */
	static Activity act;
	Context cont;
	/**
	 * Opened in onCreate. Each key is read with the same default everywhere in this file (for
	 * example true for sigcare_dataonoff), so an unset key is shown and toggled consistently.
	 */
	SharedPreferences pref;

	@Override
	@TargetApi(11)
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar up arrow, enabled in onCreate, closes the screen with the same slide
		// animation as the back key; other items get the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsActivity.this.overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_left);
		setContentView(R.layout.setings);
		pref = getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
		act = this;
		cont = getApplicationContext();

		setTitle(R.string.menu_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		autoBut = (Button) findViewById(R.id.button_auto);
		autoModeBut = (Button) findViewById(R.id.button_auto_mode);
		smartThresholdBut = (Button) findViewById(R.id.button_threshold_sig_val);
		analysisBut = (Button) findViewById(R.id.button_analysis);
		dataBut = (Button) findViewById(R.id.button_data);

		autoBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips the flag (unset counts as off) and commits synchronously, so the read just
				// below already sees the new value and starts or stops auto work to match it.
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

		dataBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unset counts as on here, the same default SigApplication uses when it reads this
				// flag in its onCreate; this handler only stores the flag and recolors its button,
				// without starting or stopping anything.
				pref.edit()
						.putBoolean("sigcare_dataonoff",
								!pref.getBoolean("sigcare_dataonoff", true))
						.commit();

				if (pref.getBoolean("sigcare_dataonoff", true)) {
					dataBut.setBackgroundResource(R.drawable.btt_on);
				} else {
					dataBut.setBackgroundResource(R.drawable.btt_off);
				}
			}
		});

		autoModeBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Auto work is stopped before the mode is flipped, then restarted under the new
				// mode only if auto is switched on; with auto off the master stop runs instead.
				Utils.stopAuto(cont.getApplicationContext());
				// Any stored value other than 0 becomes 0, and 0 becomes 1; ShowWhatsNeeded treats
				// 0 as the smart mode and anything else as the timed mode.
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
			public void onClick(View view) {
				// Toggles between 0 and 1 the same way; ShowWhatsNeeded shows the 0-bar background
				// for 0 and the 1-bar background otherwise.
				pref.edit()
						.putInt("sigcare_autotthresholdsmart",
								pref.getInt("sigcare_autotthresholdsmart", 0) == 0 ? 1
										: 0).commit();
				ShowWhatsNeeded();
			}
		});

		analysisBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pref.edit()
						.putBoolean("sigcare_analysisonoff",
								!pref.getBoolean("sigcare_analysisonoff", false))
						.commit();
				ShowWhatsNeeded();

				// The logger is restarted after every toggle, whether analysis was turned on or
				// off.
				Utils.stopServiceLogger(cont);
				Utils.startServiceLogger(cont);

			}
		});

		pBarSmart = (SeekBar) findViewById(R.id.auto_progressBarSmart);
		pBarTime = (SeekBar) findViewById(R.id.auto_progressBarTime);
		pBarAnalysis = (SeekBar) findViewById(R.id.analysis_progressBar);

		pBarAnalysis
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// All three seek bars follow this pattern: a user drag is snapped to a stop,
					// the stop's value is saved, and setProgress moves the thumb onto it. That
					// call reports fromUser as false, so the check below keeps it from re-entering
					// this logic.
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							int val = 0;
							int prog = 0;

							// Five bands of the drag position map to stored values 10, 20, 30, 60
							// and 180 and to thumb positions 0, 25, 50, 75 and 100; for example
							// progress 47 stores 30 and snaps to 50. getAnalysisPerc maps a stored
							// value back to the same positions.
							if (progress <= 20) {
								val = 10;
								prog = 0;
							} else if (progress > 20 && progress <= 40) {
								val = 20;
								prog = 25;
							} else if (progress > 40 && progress <= 60) {
								val = 30;
								prog = 50;
							} else if (progress > 60 && progress <= 80) {
								val = 60;
								prog = 75;
							} else {
								val = 180;
								prog = 100;
							}

							pref.edit()
									.putInt("sigcare_analysistrigtime", val)
									.commit();
							// The label is chosen by thumb position, so highlightAnalysisTextV
							// receives 0, 25, 50, 75 or 100.
							highlightAnalysisTextV(prog);
							pBarAnalysis.setProgress(prog);

							// The logger is restarted on every snapped change, as in the analysis
							// button handler.
							Utils.stopServiceLogger(cont);
							Utils.startServiceLogger(cont);

						}
					}
				});

		pBarSmart
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							int val = 0;
							int prog = 0;

							// Here the stored value and thumb position coincide except at the
							// lowest stop: progress 0 to 3 stores 1 but rests the thumb at 0, 4 to
							// 8 gives 5, 9 to 13 gives 10, 14 to 17 gives 15 and anything higher
							// gives 20. ShowWhatsNeeded reverses this by placing a stored 1 at
							// position 0.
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

							pref.edit().putInt("sigcare_autotrigsmart", val)
									.commit();
							// Unlike the other two bars, the label is chosen by the stored value,
							// matching the textsmart_1 to textsmart_20 ids.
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
					int val = 0;
					int prog = 0;

					// Same five-band split as the analysis bar, storing 15, 30, 60, 180 or 360;
					// for example progress 65 stores 180 and snaps to 75. getTimePerc maps these
					// values back to positions.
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
					highlightTimeTextV(prog);
					pBarTime.setProgress(prog);
				}
			}
		});

		// Runs only after every view field above has been bound, because ShowWhatsNeeded uses them
		// all.
		ShowWhatsNeeded();
	}

	/**
	 * Rebuilds the whole screen from preferences on each call, so a handler only needs to commit a
	 * value and call it. With auto off, the mode, smart and time sections are hidden, and their
	 * stored values are left untouched.
	 */
	private void ShowWhatsNeeded() {
		LinearLayout linAutoMode = (LinearLayout) findViewById(R.id.lin_auto_mode);
		LinearLayout linSmart = (LinearLayout) findViewById(R.id.lin_auto_smart);
		LinearLayout linTime = (LinearLayout) findViewById(R.id.lin_auto_time);
		LinearLayout linAna = (LinearLayout) findViewById(R.id.lin_analysis_intv);

		if (pref.getBoolean("sigcare_autoonoff", false)) {
			autoBut.setBackgroundResource(R.drawable.btt_on);
			linAutoMode.setVisibility(View.VISIBLE);

			if (pref.getInt("sigcare_automode", 0) == 0) {

				linTime.setVisibility(View.GONE);
				linSmart.setVisibility(View.VISIBLE);
				autoModeBut.setBackgroundResource(R.drawable.btt_smart);
				// Unset defaults to 5. Any stored value other than 1 is used directly as the thumb
				// position, because the smart bar's stops equal their values.
				int tr = pref.getInt("sigcare_autotrigsmart", 5);
				if (tr == 1) {
					pBarSmart.setProgress(0);
				} else {
					pBarSmart.setProgress(tr);
				}
				highlightSmartTextV(tr);

				// Looks up the same view that the smartThresholdBut field holds.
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
				// Unset defaults to 60, which getTimePerc turns into the middle position 50
				// through its default branch.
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

		if (pref.getBoolean("sigcare_analysisonoff", false)) {
			analysisBut.setBackgroundResource(R.drawable.btt_on);
			linAna.setVisibility(View.VISIBLE);
			// Unset defaults to 30, which has no case in getAnalysisPerc and so also lands on 50,
			// the same position the seek bar uses when it stores 30.
			int tr = getAnalysisPerc(pref.getInt("sigcare_analysistrigtime", 30));
			pBarAnalysis.setProgress(tr);
			highlightAnalysisTextV(tr);
		} else {
			analysisBut.setBackgroundResource(R.drawable.btt_off);
			linAna.setVisibility(View.GONE);
		}

		if (pref.getBoolean("sigcare_dataonoff", true)) {
			dataBut.setBackgroundResource(R.drawable.btt_on);
		} else {
			dataBut.setBackgroundResource(R.drawable.btt_off);
		}
	}

	/**
	 * Finds a generated id by field name through reflection; for example "texttime_25" in R.id
	 * gives the value of R.id.texttime_25. The argument to getInt is ignored for a static field.
	 * Any failure, such as a missing field, prints the stack trace and returns -1.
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
	 * Greys all five smart labels, then darkens the one whose id name ends in tr; tr must be 1, 5,
	 * 10, 15 or 20 for that name to exist.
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

		getTv(
				getResId("textsmart_" + Integer.toString(tr),
						R.id.class)).setTextColor(
				getResources().getColor(R.color.color_text_dark));
	}

	/**
	 * Works like highlightSmartTextV, but tr is a thumb position: 0, 25, 50, 75 or 100.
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

		getTv(
				getResId("texttime_" + Integer.toString(tr),
						R.id.class)).setTextColor(
				getResources().getColor(R.color.color_text_dark));
	}

	/**
	 * Works like highlightTimeTextV for the analysis labels; tr is a thumb position from 0 to 100
	 * in steps of 25.
	 */
	void highlightAnalysisTextV(int tr) {
		getTv(R.id.analysis_0).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.analysis_25).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.analysis_50).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.analysis_75).setTextColor(
				getResources().getColor(R.color.color_text_ash));
		getTv(R.id.analysis_100).setTextColor(
				getResources().getColor(R.color.color_text_ash));

		getTv(
				getResId("analysis_" + Integer.toString(tr), R.id.class))
				.setTextColor(
						getResources().getColor(R.color.color_text_dark));
	}

	TextView getTv(int res) {
		return (TextView) findViewById(res);
	}

	/**
	 * Reverses the time bar's mapping from stored value to thumb position; 60, and any value not
	 * listed, gives 50.
	 */
	private int getTimePerc(int val) {
		switch (val) {
		case 15:
			return 0;
		case 30:
			return 25;
		case 180:
			return 75;
		case 360:
			return 100;
		default:
			return 50;
		}
	}

	/**
	 * Reverses the analysis bar's mapping; 30, and any value not listed, gives 50.
	 */
	private int getAnalysisPerc(int val) {
		switch (val) {
		case 10:
			return 0;
		case 20:
			return 25;
		case 60:
			return 75;
		case 180:
			return 100;
		default:
			return 50;
		}
	}

	/**
	 * Handles the back key here and returns true to consume it; other keys return false without
	 * reaching the superclass.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			try {
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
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
