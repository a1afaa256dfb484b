/*
 * Carries one measurement across processes as a Parcel of the cause's ordinal (-1 for none), the
 * double value and the long time, read back in the same order.
 */
package com.obletia.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A measurement made by the app (ping time or throughput), sent to the service in message 202
 * under the key "measurement". The no-arg instance has no cause, value 0 and time 0.
 */
public final class ObletiaMeasurement implements Parcelable {

	private final Obletia.MeasurementCause cause;
	private final double value;
	private final long timestamp;

	public ObletiaMeasurement() {
		this(null, 0.0, 0L);
	}

	public ObletiaMeasurement(final Obletia.MeasurementCause cause, final double value, final long timestamp) {
		this.cause = cause;
		this.value = value;
		this.timestamp = timestamp;
	}

	public final Obletia.MeasurementCause getCause() {
		return cause;
	}

	public final double getValue() {
		return value;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The ordinal is written, so MEAS_UPLOAD travels as 2; reordering or inserting
		// MeasurementCause constants changes what a parceled int means on the reading side.
		dest.writeInt(cause != null ? cause.ordinal() : -1);
		dest.writeDouble(value);
		dest.writeLong(timestamp);
	}

	public static final Parcelable.Creator<ObletiaMeasurement> CREATOR = new Parcelable.Creator<ObletiaMeasurement>() {
		@Override
		public ObletiaMeasurement createFromParcel(final Parcel in) {
			final int cause = in.readInt();
			// An int outside 0 to 2 other than -1 throws ArrayIndexOutOfBoundsException from the
			// values() lookup.
			return new ObletiaMeasurement(cause != -1 ? Obletia.MeasurementCause.values()[cause] : null,
				in.readDouble(), in.readLong());
		}

		@Override
		public ObletiaMeasurement[] newArray(final int size) {
			return new ObletiaMeasurement[size];
		}
	};
}
