package elsadex.trial_sc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.appnext.appnextsdk.API.AppnextAd;

/**
 * One offer of the trial screen. Its revenueRate is also the number of trial hours it earns.
 */
public class AdInfoItem {

	String appName;
	String packageName;
	String description;
	String iconUrl;
	Bitmap iconBitMap;
	int revenueRate;
	String revType;
	AppnextAd ad;

	public AdInfoItem(Context c, String title, String pkg, String desc, String imgURL, int revRate, String type, AppnextAd appnextAd) {
		appName = title;
		packageName = pkg;
		description = desc;
		iconUrl = imgURL;
		revenueRate = revRate;
		revType = type;
		ad = appnextAd;
	}

	/**
	 * Records the offer as "pkg##hours" in install_pack, items joined by "@@", once per package.
	 * AdActivity.getInstalledRate credits it when the package is installed.
	 */
	public void addTryingInstall(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
		String check = prefs.getString(AdActivity.INSTALL_PACK, "");
		if (check.length() > 0) {
			for (String s : check.split(AdActivity.INSTALL_PACK_DELIM_ITEM))
				if (s.split(AdActivity.INSTALL_PACK_DELIM_SUBITEM)[0].equals(packageName))
					return;
			check += AdActivity.INSTALL_PACK_DELIM_ITEM;
		}
		check += packageName + AdActivity.INSTALL_PACK_DELIM_SUBITEM + revenueRate;
		prefs.edit().putString(AdActivity.INSTALL_PACK, check).commit();
	}

	/** Adds the offer's hours to the trial balance at once. */
	public void addTrialBal(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
		long tBalance = prefs.getLong("trialbalance", 168);
		prefs.edit().putLong("trialbalance", tBalance + revenueRate).commit();
	}

	public void showDesc(Context c) {
		Toast.makeText(c, description, Toast.LENGTH_LONG).show();
	}
}
