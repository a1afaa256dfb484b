/*
 * Carries a user's feedback cause and time across processes as a Parcel of an int and a long, with
 * -1 standing for no cause.
 */
package com.obletia.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's feedback, sent to the service in message 201 under the key "feedback". The no-arg
 * instance has no cause and time 0.
 */
public final class ObletiaFeedback implements Parcelable {

	private final Obletia.FeedbackCause cause;
	private final long timestamp;

	public ObletiaFeedback() {
		this(null, 0L);
	}

	public ObletiaFeedback(final Obletia.FeedbackCause cause, final long timestamp) {
		this.cause = cause;
		this.timestamp = timestamp;
	}

	public final Obletia.FeedbackCause getCause() {
		return cause;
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
		// The cause travels as its own int value, not its ordinal; createFromParcel reads the
		// fields back in this same order.
		dest.writeInt(cause != null ? cause.toInt() : -1);
		dest.writeLong(timestamp);
	}

	public static final Parcelable.Creator<ObletiaFeedback> CREATOR = new Parcelable.Creator<ObletiaFeedback>() {
		@Override
		public ObletiaFeedback createFromParcel(final Parcel in) {
			final int cause = in.readInt();
			// A value other than -1 that no FeedbackCause holds makes fromInt throw
			// IllegalArgumentException.
			return new ObletiaFeedback(cause != -1 ? Obletia.FeedbackCause.fromInt(cause) : null, in.readLong());
		}

		@Override
		public ObletiaFeedback[] newArray(final int size) {
			return new ObletiaFeedback[size];
		}
	};
}
