package com.obletia.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obletia.service.ObletiaService;
import com.obletia.service.ServiceMessage;
import com.obletia.smartposition.SmartPosition;
import com.obletia.util.MessageFactory;

import java.util.ArrayList;

/**
 * Client of the Obletia service. Messages given before the service is bound are queued and sent
 * in order once it is.
 */
public final class Obletia {

	/**
	 * How a call ended, as CallReleaseTracker classifies it.
	 */
	public enum ReleaseCause {
		NORMAL(0),
		FAILURE_TOO_SHORT(1),
		FAILURE_DROP_SERVICE(2),
		FAILURE_DROP_QUALITY(3),
		FAILURE_BAD_QUALITY(4),
		FAILURE_DOWNGRADE(5);

		private final int value;

		ReleaseCause(final int value) {
			this.value = value;
		}

		public final int toInt() {
			return value;
		}

		/**
		 * True for the calls the network dropped: lost service or lost quality.
		 */
		public final boolean isCallDrop() {
			return this == FAILURE_DROP_SERVICE || this == FAILURE_DROP_QUALITY;
		}
	}

	/**
	 * What the user reported in a feedback message (201).
	 */
	public enum FeedbackCause {
		CALL_NO_ACCESS(0),
		CALL_DROPPED(1);

		private final int value;

		FeedbackCause(final int value) {
			this.value = value;
		}

		public final int toInt() {
			return value;
		}

		/**
		 * Throws IllegalArgumentException for an unknown value.
		 */
		public static FeedbackCause fromInt(final int value) {
			for (final FeedbackCause cause : values()) {
				if (cause.value == value) {
					return cause;
				}
			}
			throw new IllegalArgumentException("FeedbackCause " + value);
		}
	}

	/**
	 * What a measurement message (202) measured.
	 */
	public enum MeasurementCause {
		MEAS_PING_TIME,
		MEAS_DOWNLOAD,
		MEAS_UPLOAD
	}

	private static Obletia instance;

	private final Context context;
	private final ArrayList<Message> queue = new ArrayList<Message>();
	private Messenger service = null;
	private boolean binding = false;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// A host that does not run the service (a test without bound services) connects with
			// no binder: the queue then waits.
			if (binder == null) {
				return;
			}
			service = new Messenger(binder);
			while (!queue.isEmpty()) {
				send(queue.remove(0));
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			service = null;
		}
	};

	private Obletia(final Context context) {
		this.context = context;
	}

	public static void init(final Context context) {
		instance = new Obletia(context);
	}

	public static Obletia client() {
		return instance;
	}

	/**
	 * Binds the service and sends the start message.
	 */
	public static void start() {
		instance.send(MessageFactory.create(1));
		if (!instance.binding) {
			instance.binding = instance.context.bindService(new Intent(instance.context, ObletiaService.class),
				instance.connection, Context.BIND_AUTO_CREATE);
		}
	}

	public final void setPositionMode(final SmartPosition.Mode mode) {
		send(ServiceMessage.createModeMessage(mode));
	}

	private void send(final Message msg) {
		if (service == null) {
			queue.add(msg);
			return;
		}
		try {
			service.send(msg);
		} catch (final RemoteException e) {
		}
	}
}
