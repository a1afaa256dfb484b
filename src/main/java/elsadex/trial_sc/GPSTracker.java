package elsadex.trial_sc;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/**
 * Reads the last known fix of the enabled providers; no updates are requested, so it works on a
 * thread without a Looper (ServiceLogger's background task).
 */
public class GPSTracker {

	private Context mContext;
	private LocationManager locationManager;
	private Location location;
	private boolean canGetLocation = false;
	private double latitude;
	private double longitude;
	Geocoder geocoder;

	public GPSTracker(Context context) {
		mContext = context;
		geocoder = new Geocoder(context, Locale.getDefault());
		getLocation();
	}

	/**
	 * Takes the newest last known fix among the enabled providers. Without one (or without the
	 * location permission) canGetLocation is false and the coordinates are kept.
	 */
	public Location getLocation() {
		location = null;
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : locationManager.getProviders(true)) {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (location == null || l.getTime() > location.getTime()))
					location = l;
			}
		} catch (SecurityException e) {
			location = null;
		}
		canGetLocation = location != null;
		if (canGetLocation) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		return location;
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * The address lines of the first Geocoder result joined with ", ", or "" when there is none or
	 * the lookup fails.
	 */
	public String getCompleteAddressString(double lat, double lon) {
		String st = "";
		try {
			List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (i > 0)
						st += ", ";
					st += address.getAddressLine(i);
				}
			}
		} catch (Exception e) {
			st = "";
		}
		return st;
	}
}
