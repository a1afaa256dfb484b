/*
 * Groups the position manager's enumerations: the requested Mode, the manager's State and the
 * SourceType of a fix, each mapping to and from a stable int. fromInt scans the constants and
 * returns null for an int none of them holds, so callers must handle null; toInt reads the field
 * and needs a non-null value.
 */
package com.obletia.smartposition;

/**
 * The modes, states and location sources of the position manager. Each value carries the int
 * that messages and saved states hold; fromInt gives null for an unknown int.
 */
public final class SmartPosition {

	private SmartPosition() {
	}

	public enum Mode {
		BALANCED(0),
		HIGH_ACCURACY(1),
		LOW_POWER(2),
		PASSIVE(3);

		public final int mValue;

		Mode(final int value) {
			mValue = value;
		}

		public static Mode fromInt(final int value) {
			// A linear scan of the four modes: fromInt(2) gives LOW_POWER, fromInt(9) gives null.
			for (final Mode mode : values()) {
				if (mode.mValue == value) {
					return mode;
				}
			}
			return null;
		}

		public static int toInt(final Mode mode) {
			return mode.mValue;
		}
	}

	public enum State {
		OFF(0),
		WAIT_SOURCE(1),
		GPS(2),
		GPS_FIXED(3),
		GPS_SEARCH_ACTIVE(4),
		GPS_SEARCH_PASSIVE(5),
		NETWORK(6),
		PASSIVE(7);

		public final int mValue;

		State(final int value) {
			mValue = value;
		}

		public static State fromInt(final int value) {
			for (final State state : values()) {
				if (state.mValue == value) {
					return state;
				}
			}
			return null;
		}

		public static int toInt(final State state) {
			return state.mValue;
		}
	}

	public enum SourceType {
		GPS(0),
		NETWORK(1);

		public final int mValue;

		SourceType(final int value) {
			mValue = value;
		}

		public static SourceType fromInt(final int value) {
			for (final SourceType type : values()) {
				if (type.mValue == value) {
					return type;
				}
			}
			return null;
		}

		public static int toInt(final SourceType type) {
			return type.mValue;
		}
	}
}
