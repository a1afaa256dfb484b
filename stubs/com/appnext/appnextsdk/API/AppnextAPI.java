// Stand-in for the Appnext ad SDK's AppnextAPI (no registry serves it). It serves the ads of a local
// JSON file: the path in the system property "appnext.ads.file", else <files dir>/appnext_ads.json.
// The file holds an array of objects with the keys adTitle, adDescription, adPackage, imageURL,
// revenueType and revenueRate. No file, no ads or a file that does not parse answer
// "Failed parsing response". adClicked opens the ad's package on the store, as a new task, or its web
// page when no store app takes it.
package com.appnext.appnextsdk.API;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class AppnextAPI {

	public interface AppnextAdListener {
		void onError(String error);

		void onAdsLoaded(ArrayList<AppnextAd> ads);
	}

	private final Context context;
	private AppnextAdListener listener;
	private boolean showLoading;

	public AppnextAPI(Context context, String placementId) {
		this.context = context;
	}

	public void setAdListener(AppnextAdListener listener) {
		this.listener = listener;
	}

	public void setWillShowLoadingAnimation(boolean show) {
		// Nothing is drawn here; the flag is only held.
		showLoading = show;
	}

	public void loadAds(final AppnextAdRequest request) {
		// Read off the main thread; the listener hears back on the main thread, as after a download.
		new AsyncTask<Void, Void, ArrayList<AppnextAd>>() {
			@Override
			protected ArrayList<AppnextAd> doInBackground(Void... params) {
				String path = System.getProperty("appnext.ads.file",
						new File(context.getFilesDir(), "appnext_ads.json").getPath());
				try {
					JSONArray arr = new JSONArray(new String(Files.readAllBytes(new File(path).toPath()),
							StandardCharsets.UTF_8));
					ArrayList<AppnextAd> ads = new ArrayList<AppnextAd>();
					for (int i = 0; i < arr.length() && i < request.getCount(); i++)
						ads.add(new AppnextAd(arr.getJSONObject(i)));
					return ads;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<AppnextAd> ads) {
				if (listener == null)
					return;
				if (ads == null || ads.isEmpty())
					listener.onError("Failed parsing response");
				else
					listener.onAdsLoaded(ads);
			}
		}.execute();
	}

	public void adClicked(AppnextAd ad) {
		try {
			open("market://details?id=" + ad.getAdPackage());
		} catch (ActivityNotFoundException e) {
			open("https://play.google.com/store/apps/details?id=" + ad.getAdPackage());
		}
	}

	private void open(String uri) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
