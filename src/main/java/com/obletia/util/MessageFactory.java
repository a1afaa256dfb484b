package com.obletia.util;

import android.os.Bundle;
import android.os.Message;

/**
 * Builds the messages exchanged between the Obletia client and service.
 */
public final class MessageFactory {

	private MessageFactory() {
	}

	public static Message create(final int what) {
		final Message	msg;

		msg = Message.obtain();
		msg.what = what;
		return msg;
	}

	/**
	 * Copies what, arg1, arg2, replyTo and the data bundle, but no target, so the copy can be
	 * sent again while the original is recycled.
	 */
	public static Message copy(final Message message) {
		final Message	msg;

		msg = create(message.what);
		msg.arg1 = message.arg1;
		msg.arg2 = message.arg2;
		msg.replyTo = message.replyTo;
		if (message.peekData() != null) {
			msg.setData(new Bundle(message.peekData()));
		}
		return msg;
	}
}
