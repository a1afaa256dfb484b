// Stand-in for the Appnext ad SDK's AppnextAd (no registry serves it): one offer read from the
// ads file of the AppnextAPI stand-in.
package com.appnext.appnextsdk.API;

import org.json.JSONObject;

public class AppnextAd {

	private final JSONObject json;

	AppnextAd(JSONObject json) {
		this.json = json;
	}

	public String getAdTitle() {
		return json.optString("adTitle");
	}

	public String getAdDescription() {
		return json.optString("adDescription");
	}

	public String getAdPackage() {
		return json.optString("adPackage");
	}

	public String getImageURL() {
		return json.optString("imageURL");
	}

	public String getRevenueType() {
		return json.optString("revenueType");
	}

	public String getRevenueRate() {
		return json.optString("revenueRate");
	}
}
