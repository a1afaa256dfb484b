/*
 * Builds a side menu as a list fragment with six fixed text entries and acts on taps by row
 * position: it opens settings, shows or clears the shared log, starts the upgrade flow, opens the
 * store listing, shows version information or opens the privacy page. The fragment's cont and
 * prefs fields are assigned by the SampleAdapter constructor, so every tap handler depends on
 * onActivityCreated having built the adapter first. The settings, upgrade, rate and about taps
 * then call MainTabActivity.menu.toggle(true).
 */
package elsadex.trial_sc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

@SuppressLint({ "DefaultLocale", "InflateParams" })
public class SampleListFragment extends ListFragment {

	/* (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The layout is inflated with a null parent, so its root layout params are not resolved
	    // against a container; this is why the InflateParams lint warning is suppressed.
	    return inflater.inflate(R.layout.menu_list, null);
	}

	// Assigned only in the SampleAdapter constructor and null until onActivityCreated runs; every
	// click branch dereferences it.
	Context cont;
	// Points at the same "sigcare_pref" file that the logging and reset services write; here it is
	// used to read and clear the log and to store the rating flag.
	SharedPreferences prefs;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Initialize adapter
		SampleAdapter adapter = new SampleAdapter(getActivity());
		// The adapter must already exist because its constructor sets cont, which these lines use.
		// The order of these six entries fixes positions 0 to 5 in onListItemClick, so reordering
		// the entries requires reordering the cases.
		adapter.add(new SampleItem(cont.getResources().getString(R.string.menu_settings)));
		adapter.add(new SampleItem(cont.getResources().getString(R.string.logging)));
		adapter.add(new SampleItem(cont.getResources().getString(R.string.upgrade)));
		adapter.add(new SampleItem(cont.getResources().getString(R.string.rate)));
		adapter.add(new SampleItem(cont.getResources().getString(R.string.about)));
		adapter.add(new SampleItem(cont.getResources().getString(R.string.privacy)));
		setListAdapter(adapter);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {		
		// Any position outside 0 to 5 falls to default and does nothing.
		switch(position){
			case 0:
				//open preferences
			startActivity(new Intent (cont, SettingsActivity.class));
			MainTabActivity.menu.toggle(true);
			break;
			// show logging messages
			case 1:
				try{
						// Shows the text that ServiceReset appends under this key, or an empty
						// message if nothing has been logged; any exception while building the
						// dialog is swallowed.
						String log = prefs.getString("sigcare_logging", "");
						new AlertDialog.Builder(cont)
					    .setTitle(R.string.logging)
					    .setMessage(log)
					    .setPositiveButton(R.string.ok, null)
					    .setNegativeButton(R.string.logclean, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) 
					        {
					        	// Clearing stores an empty string instead of removing the key;
					        	// commit() writes synchronously.
					        	prefs.edit().putString("sigcare_logging", "").commit();
					        }
					     })
					    .show();
				}catch(Exception e){};
				break;
			case 2:
				MainTabActivity.pro(cont);
				MainTabActivity.menu.toggle(true);
				break;
			//doTheRate
			case 3:
				// The flag is stored before any launch, so it is set even if neither store intent
				// can be started.
				prefs.edit().putBoolean("hasrated", true).commit();
				try { 	
					// The store app scheme is tried first; if no activity handles it,
					// startActivity throws and the web page below is tried, and a failure there is
					// ignored.
					Intent ratein = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=elsadex.trial_sc"));
					cont.startActivity(ratein); 
				}catch(Exception e){
					try{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=elsadex.trial_sc"));
						cont.startActivity(browserIntent);
					}catch(Exception e1){}
				}
				MainTabActivity.menu.toggle(true);
				break;
			// About
			case 4:
				String version = "";
				try {
					version = cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0).versionName.toString();
				} catch (PackageManager.NameNotFoundException e) {}
				
				new AlertDialog.Builder(cont)
			    .setTitle(R.string.app_name)
			    .setMessage(version+ cont.getResources().getString(R.string.about_copyright))
			    .setPositiveButton(R.string.close, null)
			    .show();

				MainTabActivity.menu.toggle(true);
				break;
			// privacy link
			case 5:
				try{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy.html"));
					startActivity(browserIntent);
				}catch(Exception ee){};
				break;
			default:
				break;
		}
	}

	// Holds just the label shown in one menu row.
	private class SampleItem {
		public String tag;
		public SampleItem(String tag) {
			this.tag = tag;
		}
	}

	public class SampleAdapter extends ArrayAdapter<SampleItem> {

        public SampleAdapter(Context context) {
			// The resource id is 0 because getView inflates its own row layout instead of relying
			// on ArrayAdapter's default.
			super(context, 0);
			// Assigns the outer fragment's context and preferences as a side effect, which is how
			// the click handlers get them.
			cont = context;
			prefs = cont.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
		}

        @SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // Reuses a recycled row view when one is given and inflates list_menu_row only
		    // otherwise.
		    if (convertView == null) {
		        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_menu_row, null);
		    }
		    TextView title = (TextView) convertView.findViewById(R.id.row_title);
		    title.setText(getItem(position).tag);
		    return convertView;
		}

	}
	
}
