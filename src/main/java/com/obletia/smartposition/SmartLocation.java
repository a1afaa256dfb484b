/*
 * Holds one position fix as plain fields and moves it between forms: filled from a platform
 * Location, copied from another fix, written to and read from JSON, and parceled across processes.
 * invalidate sets the reset state used by the no-arg constructor and by fromJSON before it reads,
 * so a fix is either fully read or invalid with zeroed fields. The source is stored as a
 * SourceType and travels as its int value, -1 when there is none.
 */
package com.obletia.smartposition;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.obletia.smartposition.SmartPosition.SourceType;

import org.json.JSONObject;

/**
 * One position fix and the source it came from. The no-arg instance is an invalid fix. Speed is
 * in m/s, accuracy and distances in metres, time in wall-clock milliseconds.
 */
public final class SmartLocation implements Parcelable {

	private boolean valid;
	private double latitude, longitude;
	private float accuracy;
	private double speed;
	private float azimuth;
	private long time;
	private SourceType source;
	private boolean mock;

	public SmartLocation() {
		invalidate();
	}

	public final boolean isValid() {
		return valid;
	}

	public final void invalidate() {
		valid = false;
		latitude = longitude = 0.0;
		accuracy = 0.0f;
		speed = 0.0;
		azimuth = 0.0f;
		time = 0L;
		source = null;
		mock = false;
	}

	/**
	 * Takes the fix of a platform location from the given source.
	 */
	public final void setLocation(final Location location, final SourceType source) {
		// Marked valid whatever values the Location carries; the mock flag comes from the
		// platform's own mark on the fix.
		valid = true;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();
		speed = location.getSpeed();
		azimuth = location.getBearing();
		time = location.getTime();
		this.source = source;
		mock = location.isFromMockProvider();
	}

	public final void copyLocation(final SmartLocation other) {
		// Every field is copied, the validity flag included, so copying an invalid fix makes this
		// one invalid too.
		valid = other.valid;
		latitude = other.latitude;
		longitude = other.longitude;
		accuracy = other.accuracy;
		speed = other.speed;
		azimuth = other.azimuth;
		time = other.time;
		source = other.source;
		mock = other.mock;
	}

	/**
	 * Distance in metres.
	 */
	public final float distance(final SmartLocation other) {
		final float[] results = new float[1];
		// distanceBetween puts the distance in results[0], computed on the WGS84 ellipsoid;
		// further elements would take bearings, so one slot is enough.
		Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
		return results[0];
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final float getAccuracy() {
		return accuracy;
	}

	public final void setSpeed(final double speed) {
		this.speed = speed;
	}

	public final double getSpeedKMPH() {
		// Converts m/s to km/h: 10 m/s gives 36 km/h.
		return speed * 3.6;
	}

	public final float getAzimuth() {
		return azimuth;
	}

	public final void setAzimuth(final float azimuth) {
		this.azimuth = azimuth;
	}

	public final SourceType getSource() {
		return source;
	}

	public final boolean isMock() {
		return mock;
	}

	/**
	 * An invalid fix is written as {"valid":false}.
	 */
	public final JSONObject toJSON() {
		final JSONObject object = new JSONObject();
		try {
			object.put("valid", valid);
			// Only a valid fix writes its fields, so fromJSON reads an invalid one back as invalid
			// with zeroed fields.
			if (valid) {
				object.put("lat", latitude);
				object.put("lon", longitude);
				object.put("acc", accuracy);
				object.put("speed", speed);
				object.put("azimuth", azimuth);
				object.put("time", time);
				// -1 stands for no source; fromJSON and createFromParcel turn it back into null
				// because no SourceType holds -1.
				object.put("source", source != null ? SourceType.toInt(source) : -1);
				object.put("mock", mock);
			}
		} catch (final Exception e) {
			// the object built so far is returned
		}
		return object;
	}

	/**
	 * A null or invalid object leaves an invalid fix.
	 */
	public final void fromJSON(final JSONObject object) {
		invalidate();
		// Missing keys fall back to 0, -1 or false, so a partial object still makes a valid fix
		// with those defaults.
		if (object != null && object.optBoolean("valid", false)) {
			valid = true;
			latitude = object.optDouble("lat", 0.0);
			longitude = object.optDouble("lon", 0.0);
			accuracy = (float) object.optDouble("acc", 0.0);
			speed = object.optDouble("speed", 0.0);
			azimuth = (float) object.optDouble("azimuth", 0.0);
			time = object.optLong("time", 0L);
			source = SourceType.fromInt(object.optInt("source", -1));
			mock = object.optBoolean("mock", false);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The write order here is the read order in createFromParcel; both sides must change
		// together.
		dest.writeInt(valid ? 1 : 0);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeFloat(accuracy);
		dest.writeDouble(speed);
		dest.writeFloat(azimuth);
		dest.writeLong(time);
		dest.writeInt(source != null ? SourceType.toInt(source) : -1);
		dest.writeInt(mock ? 1 : 0);
	}

	public static final Parcelable.Creator<SmartLocation> CREATOR = new Parcelable.Creator<SmartLocation>() {
		@Override
		public SmartLocation createFromParcel(final Parcel in) {
			// Starts from an invalid fix and overwrites every field, so nothing set by invalidate
			// remains.
			final SmartLocation location = new SmartLocation();
			location.valid = in.readInt() != 0;
			location.latitude = in.readDouble();
			location.longitude = in.readDouble();
			location.accuracy = in.readFloat();
			location.speed = in.readDouble();
			location.azimuth = in.readFloat();
			location.time = in.readLong();
			location.source = SourceType.fromInt(in.readInt());
			location.mock = in.readInt() != 0;
			return location;
		}

		@Override
		public SmartLocation[] newArray(final int size) {
			return new SmartLocation[size];
		}
	};
}
