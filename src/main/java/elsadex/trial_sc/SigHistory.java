/*
 * Shows stored signal records in a list with sticky headers, read from the "sigcare_siginfosaved"
 * preference, where records are joined by "@@@". Loading runs in AsyncTaskUILoader:
 * FillInstallationData parses the string into the static mSigInfo, and the records are copied into
 * a fresh list and ordered newest first, then user-saved first. They are wrapped in a new
 * SigHistoryAdapter, and mset_list attaches that adapter on mHandler's thread. While the fragment
 * is resumed, mUpdateUI checks the static needRefresh flag every second and reloads when it is
 * set; refresh also runs after the clear button empties the preference.
 */
package elsadex.trial_sc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SigHistory extends Fragment implements AdapterView.OnItemClickListener,
		StickyListHeadersListView.OnHeaderClickListener,
		StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

	private View rootView;
	private SigHistoryAdapter mAdapter;
	private StickyListHeadersListView stickyList;

	/**
	 * Static, so every SigHistory instance shares it; each load clears and refills it before its
	 * records are copied out.
	 */
	private static List<SigInfo> mSigInfo = new ArrayList<SigInfo>();
	/**
	 * Polled once a second by mUpdateUI; when it is set to true, one reload follows, and refresh
	 * sets it back to false.
	 */
	public static boolean needRefresh = false;
	Activity act;
	SharedPreferences pref;

	public static final Comparator<Object> sDateComparator = new Comparator<Object>() {
		@Override
		public int compare(Object ob1, Object ob2) {
			SigInfo insApp1 = (SigInfo) ob1;
			SigInfo insApp2 = (SigInfo) ob2;

			// Comparing the sign of the long difference avoids the overflow that a cast to int
			// could cause; a later date sorts first, so the list runs newest first.
			long diff = insApp1.date - insApp2.date;

			return diff == 0 ? 0 : (diff > 0 ? -1 : 1);

		}
	};

	/**
	 * Puts user-saved records before unsaved ones and treats every other pair as equal. Because
	 * Collections.sort is stable, the newest-first order from the date sort survives within each
	 * group: dates 3, 2, 1 with only 1 saved become 1, 3, 2.
	 */
	private static final Comparator<Object> sSaveComparator = new Comparator<Object>() {
		@Override
		public int compare(Object ob1, Object ob2) {
			int i = 0;
			SigInfo insApp1 = (SigInfo) ob1;
			SigInfo insApp2 = (SigInfo) ob2;

			if (insApp1.isUserSaved || insApp2.isUserSaved) {
				if (!insApp1.isUserSaved && insApp2.isUserSaved)
					i = 1;
				else if (insApp1.isUserSaved && insApp2.isUserSaved)
					i = 0;
				else
					i = -1;

			}

			return i;
		}
	};

	public static final SigHistory newInstance(String sampleText) {
		SigHistory f = new SigHistory();
		Bundle b = new Bundle();
		b.putString("bString", sampleText);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending mUpdateUI stops the one-second polling loop until onResume posts it
		// again.
		mHandler.removeCallbacks(mUpdateUI);
	}

	@Override
	public void onResume() {
		mHandler.post(mUpdateUI);
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true); // retain fragment on rotation

		act = getActivity();
		cont = getActivity().getApplicationContext();

		stickyList.setOnItemClickListener(this);
		stickyList.setOnHeaderClickListener(this);
		stickyList.setOnStickyHeaderOffsetChangedListener(this);
		stickyList.setEmptyView(rootView.findViewById(R.id.tvsig_log_empty));
		stickyList.setDrawingListUnderStickyHeader(false);
		stickyList.setAreHeadersSticky(true);

		pref = cont.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
		Button btn_clean = (Button) rootView.findViewById(R.id.buttonClearLog);
		btn_clean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing stores an empty string; splitting it gives a single empty piece, which
				// FillInstallationData skips, so the reload finds no records.
				pref.edit().putString("sigcare_siginfosaved", "").commit();
				Toast.makeText(act.getBaseContext(), R.string.cleansuc,
						Toast.LENGTH_LONG).show();

				try {
					refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		try {
			// First load; cont, act and pref are set above because the loader and the adapter it
			// builds use them.
			new AsyncTaskUILoader().execute(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.signalhistory, container, false);
		stickyList = (StickyListHeadersListView) rootView
				.findViewById(R.id.sighist_list);

		return rootView;
	}

	public boolean FillInstallationData() {

		String[] ar = pref.getString("sigcare_siginfosaved", "").split("@@@");

		if (!mSigInfo.isEmpty())
			mSigInfo.clear();

		for (int i = 0; i < ar.length; i++) {
			// Pieces of three characters or fewer, including the empty piece from an empty or
			// missing preference, are skipped rather than parsed.
			if (ar[i].length() > 3) {
				SigInfo si = new SigInfo(ar[i]);
				mSigInfo.add(si);
			}
		}

		return true;
	}

	/**
	 * Clears the current adapter so the list empties at once, then starts a new background load;
	 * if that load finds no records it builds no adapter, so the cleared one stays on screen.
	 */
	public void refresh() {
		try {
			needRefresh = false;
			if (mAdapter != null) {
				mAdapter.clear();
			}
			try {
				new AsyncTaskUILoader().execute(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Context cont = null;

	/**
	 * Reposts itself every 1000 ms until onPause removes it; a reload happens only on ticks where
	 * needRefresh is set.
	 */
	private Runnable mUpdateUI = new Runnable() {
		@Override
		public void run() {
			try {
				if (needRefresh)
					refresh();
				mHandler.postDelayed(mUpdateUI, 1000);
			} catch (Exception e) {
			}
		}
	};

	public static Calendar getDatePart(Date date) {
		Calendar cal = Calendar.getInstance(); // get calendar instance
		cal.setTime(date); // set cal to date
		cal.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
		cal.set(Calendar.MINUTE, 0); // set minute in hour
		cal.set(Calendar.SECOND, 0); // set second in minute
		cal.set(Calendar.MILLISECOND, 0); // set millisecond in second

		return cal; // return the date part
	}

	/**
	 * Counts calendar days between the midnights of both dates by stepping one day at a time, so
	 * 23:00 on one day to 01:00 on the next gives 1; an end on or before the start's day gives 0.
	 */
	public long daysBetween(Date startDate, Date endDate) {
		Calendar sDate = getDatePart(startDate);
		Calendar eDate = getDatePart(endDate);

		long daysBetween = 0;
		while (sDate.before(eDate)) {
			sDate.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	/**
	 * Posted from the loader's background thread so that the adapter is set and notified on
	 * mHandler's thread.
	 */
	private Runnable mset_list = new Runnable() {
		@Override
		public void run() {
			try {
				// Removed before mAdapter is read, so a post from a newer load is never dropped.
				mHandler.removeCallbacks(mset_list);
				try {
					stickyList.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();

				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Holds the most recently loaded and sorted copy of the records, which is handed to the
	 * adapter.
	 */
	List<SigInfo> sigInfo = new ArrayList<SigInfo>();

	/**
	 * Created along with the fragment and bound to the looper of that thread; both mUpdateUI and
	 * mset_list run through it.
	 */
	Handler mHandler = new Handler();

	private class AsyncTaskUILoader extends AsyncTask<Boolean, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Boolean... theWhat) {

			// A new list each load, so the adapter on screen keeps its own list untouched.
			sigInfo = new ArrayList<SigInfo>();

			FillInstallationData(); // load data before sorting (sorting needs
									// the dates)
			sigInfo.addAll(mSigInfo);

			try {
				Collections.sort(sigInfo, sDateComparator);
			} catch (Exception e) {

			}
			try {
				// Runs second and relies on the stable sort to keep the date order within the
				// saved and unsaved groups.
				Collections.sort(sigInfo, sSaveComparator);
			} catch (Exception e) {
			}

			if (sigInfo.size() > 0) {

				mAdapter = new SigHistoryAdapter(cont, sigInfo, mHandler, act);
				mHandler.post(mset_list);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean bool) {
			try {
				cancel(bool);
			} catch (Exception e) {
			}

			super.onPostExecute(bool);
		}

	}

	@Override
	public void onStickyHeaderOffsetChanged(
			StickyListHeadersListView l, View header, int offset) {

	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l,
			View header, int itemPosition, long headerId,
			boolean currentlySticky) {

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}
}
