package elsadex.trial_sc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The launcher screen of the trial edition: the four tabs in a pager under a row of tab titles,
 * and the side menu (SampleListFragment), opened from the action bar's home button. While the
 * trial is expired it opens AdActivity instead.
 */
public class MainTabActivity extends AppCompatActivity {

	/**
	 * Holds the menu of whichever instance ran onCreate last. SampleListFragment closes it after
	 * an entry acts.
	 */
	public static SlidingMenu menu;
	ViewPager pager;
	TextView[] tabs;

	/** First start of the app, in ms, kept in "sigcare_pref". */
	public static final String FIRST_START = "firststart";
	/** Latest time seen by the trial check, so setting the clock back gives no hours back. */
	public static final String LAST_SEEN = "trialseen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTrialExpired(this)) {
			openTrialScreen();
			return;
		}
		setContentView(R.layout.maintab);
		menu = (SlidingMenu) findViewById(R.id.maintab_menu).getParent();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.maintab_menu, new SampleListFragment()).commit();

		pager = (ViewPager) findViewById(R.id.maintab_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return Network.newInstance("");
				case 1:
					return SignalInfo.newInstance("");
				case 2:
					return SigHistory.newInstance("");
				default:
					return GraphTab.newInstance("");
				}
			}

			@Override
			public int getCount() {
				return 4;
			}
		});
		tabs = new TextView[] { (TextView) findViewById(R.id.maintab_tab0),
				(TextView) findViewById(R.id.maintab_tab1),
				(TextView) findViewById(R.id.maintab_tab2),
				(TextView) findViewById(R.id.maintab_tab3) };
		for (int i = 0; i < tabs.length; i++) {
			final int position = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position, false);
				}
			});
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markTab(position);
			}
		});
		markTab(pager.getCurrentItem());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The screen may have stayed in the background past the end of the trial.
		if (isTrialExpired(this))
			openTrialScreen();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			menu.toggle(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void markTab(int position) {
		for (int i = 0; i < tabs.length; i++)
			tabs[i].setBackgroundColor(i == position ? getResources().getColor(R.color.maintab_tab_selected) : 0);
	}

	private void openTrialScreen() {
		startActivity(new Intent(this, AdActivity.class));
		finish();
	}

	/**
	 * Decides the trial for this screen and the widget receivers, and stores it as "trialexpired":
	 * expired once the hours since the first start reach "trialbalance" (default 168, extended by
	 * AdActivity's offers). The first call keeps the first start.
	 */
	static boolean isTrialExpired(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
		long now = Math.max(System.currentTimeMillis(), prefs.getLong(LAST_SEEN, 0));
		long first = prefs.getLong(FIRST_START, 0);
		if (first == 0)
			first = now;
		long hours = (now - first) / 3600000L;
		boolean expired = hours >= prefs.getLong("trialbalance", 168);
		prefs.edit().putLong(FIRST_START, first).putLong(LAST_SEEN, now)
				.putBoolean("trialexpired", expired).commit();
		return expired;
	}

	/**
	 * The upgrade: opens the paid edition's page in the store app, or on the web when no store
	 * app takes it. Nothing is bought here, so "proenabled" stays as it is.
	 */
	public static void pro(Context c) {
		try {
			Intent proin = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=elsadex.sc"));
			c.startActivity(proin);
		} catch (Exception e) {
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=elsadex.sc"));
				c.startActivity(browserIntent);
			} catch (Exception e1) {
			}
		}
	}
}
