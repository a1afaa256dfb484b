package com.obletia.service;

import android.os.Message;
import android.os.Messenger;

import com.obletia.util.MessageFactory;
import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;

/**
 * A convenience class that makes working with Obletia service incoming and outgoing messages easier.
 */
public final class ServiceMessage {
	/**
	 * The underlying message bundle.
	 */
	public Message	message;
	
	
	public final SmartPosition.Mode getMode() {
		// A missing "mode" key reads as 0, which goes to fromInt unchanged.
		return SmartPosition.Mode.fromInt(message.getData().getInt("mode"));
	}
	
	public final SmartLocation getLocation() {
		// The bundle needs a class loader that knows SmartLocation before the parcelable can be
		// read back.
		message.getData().setClassLoader(SmartLocation.class.getClassLoader());
		return message.getData().getParcelable("smartlocation");
	}
	
	/**
	 * Missing "channel" or "user" keys read as 0.
	 */
	public final long getChannel() {
		return message.getData().getLong("channel");
	}
	
	public final long getUser() {
		return message.getData().getLong("user");
	}
	
	
	/**
	 * Creates an message object for sending to the Obletia service in order to subscribe or unsubscribe
	 * to status change events.
	 * 
	 * @param replyTo Reply-To address to subscribe or unsubscribe.
	 * @param subscribe <code>true</code> for subscriptions, <code>false</code> for unsubscriptions.
	 * 
	 * @return The message to send via a service messenger.
	 */
	public static Message createReplyMessage(final Messenger replyTo, final boolean subscribe) {
		final Message	msg;
		
		if (subscribe) {
			// ServiceHandler handles 3 as subscribe and 4 as unsubscribe. Both read replyTo, so it
			// must be set.
			msg = MessageFactory.create(3);
		} else {
			msg = MessageFactory.create(4);
		}
		
		msg.replyTo = replyTo;
		return msg;
	}
	
	
	/**
	 * Creates a message for the Obletia service that provides information about the current user and/or
	 * session.
	 * 
	 * @param userData Arbitrary user information.
	 * 
	 * @return The message to send via a service messenger.
	 */
	public static Message createUserDataMessage(final String userData) {
		final Message	msg;
		
		msg = MessageFactory.create(5);
		msg.getData().putString("user_data", userData);
		return msg;
	}
	
	
	/**
	 * Creates a message for delivery to the Obletia service that requests a change to the position
	 * tracking mode.
	 * 
	 * @param mode The new position mode.
	 * 
	 * @return The message to send via a service messenger.
	 */
	public static Message createModeMessage(final SmartPosition.Mode mode) {
		final Message	msg;
		
		msg = MessageFactory.create(101);
		// Stored as mValue and read back through getMode.
		msg.getData().putInt("mode", mode.mValue);
		return msg;
	}
	
	/**
	 * Creates a message containing information about a state transition of the position manager.
	 * 
	 * @param state The new internal state of the position manager.
	 * @param mode The position mode of the position manager.
	 * 
	 * @return The message to send via a service messenger.
	 */
	public static Message createStateMessage(final SmartPosition.State state, final SmartPosition.Mode mode) {
		final Message	msg;
		
		msg = MessageFactory.create(102);
		msg.getData().putInt("state", state.mValue);
		msg.getData().putInt("mode", mode.mValue);
		return msg;
	}
	
	public static Message createLocationMessage(final SmartLocation location) {
		final Message	msg;
		
		msg = MessageFactory.create(103);
		msg.getData().putParcelable("smartlocation", location);
		return msg;
	}
	
		
	/**
	 * The caller chooses the code. ServiceHandler sends 304 from onOnline and 305 from onPurge
	 * with it.
	 */
	static Message createChannelMessage(final int type, final long channel, final long user) {
		final Message	msg;
		
		msg = MessageFactory.create(type);
		msg.getData().putLong("channel", channel);
		msg.getData().putLong("user", user);
		
		return msg;
	}
}
