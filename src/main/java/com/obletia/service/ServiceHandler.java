/*
 * Handles service messages on the worker thread's looper, and only while the host context holds
 * every permission that ObletiaService.hasRequiredPermissions checks; otherwise each message is
 * dropped. The first permitted message creates the position manager and the measurement tracer,
 * and later messages and callbacks share them. A start message wires positionListener and
 * trackerListener into those components and starts two self-rescheduling tasks: a periodic restart
 * with back-off and a once-a-minute battery check that can suspend or resume tracking. Locations
 * are fed into the current cell session. Feedback and measurement messages update the current cell
 * record. Every event is copied out to the subscribers held in reply_to_list.
 */
package com.obletia.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obletia.util.Clock;
import com.obletia.util.MessageFactory;
import com.obletia.util.ReevaluationCallback;
import com.obletia.tracer.TrackerListener;
import com.obletia.tracer.MeasurementTracer;
import com.obletia.measure.SignalMonitor;
import com.obletia.measure.UserSession;
import com.obletia.cellstats.SampleReport;
import com.obletia.cellstats.RadioRules;
import com.obletia.cellstats.CellSessionTracker;
import com.obletia.client.Obletia;
import com.obletia.client.ObletiaFeedback;
import com.obletia.client.ObletiaMeasurement;
import com.obletia.smartposition.SmartPositionListener;
import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;
import com.obletia.smartposition.SmartPositionManager;

import java.util.ArrayList;

/**
 * Message handler class that processes incoming messages from external components to the Obletia service.
 * 
 */
public final class ServiceHandler extends Handler {
	
	/**
	 * First fires 30000 ms after a start message, then reschedules itself with a growing delay
	 * while running is true.
	 */
	private final PeriodicCheckTask periodicCheckTask;
	/**
	 * Cancelled on stop; while active, each trigger reschedules it 60 s later.
	 */
	private final BatteryMonitorTask	batteryTask;
	
	/**
	 * Used for the permission check, for building both managers, and for reading the sticky
	 * battery intent.
	 */
	private final Context context;
	
	/**
	 * Stays null until the first message that passes the permission check; every branch below
	 * assumes it exists.
	 */
	private SmartPositionManager pos_manager;
	
	/**
	 * Subscribers to broadcasts; entries are matched by binder, and broadcast drops those whose
	 * binder has died.
	 */
	private final ArrayList<Messenger> reply_to_list;
	/**
	 * Makes a repeated start or stop message a no-op; PeriodicCheckTask also reads it to stop
	 * rescheduling.
	 */
	private boolean running;
	
	/**
	 * Neither the position manager nor the tracer is created here; handleMessage creates them
	 * lazily.
	 */
	public ServiceHandler(final Context context) {
		this.context = context;
		running = false;
		reply_to_list = new ArrayList<Messenger>();
		periodicCheckTask = new PeriodicCheckTask();
		batteryTask = new BatteryMonitorTask();
		
	}
	
	@Override
	public final void handleMessage(final Message message) {
		final ServiceMessage	smsg = new ServiceMessage();
		
		if (ObletiaService.hasRequiredPermissions(context)) {
			
			// Both components are built once, after permissions are confirmed, and reused by all
			// later messages.
			if (pos_manager == null)
				pos_manager = new SmartPositionManager(context, "com.obletia.service.smartposition");
			if(measureTracer == null)
				measureTracer = new MeasurementTracer(context, "com.obletia.service.meastracer");
			
			smsg.message = message;
			
				// start
				if (smsg.message != null && smsg.message.what == 1) {
					// A second start while running is ignored, so listeners and tasks are never
					// wired twice.
					if (!running) {
						running = true;
						this.measureTracer.start();
			            this.measureTracer.listener = trackerListener;
						pos_manager.start();
						// The listener is set before the two notify calls below, so whatever they
						// report reaches positionListener.
						pos_manager.listener = positionListener;
						pos_manager.notifyListener();
						pos_manager.notifyLocation(pos_manager.locationCache.current);
						periodicCheckTask.lastRun = Clock.now();
						// lastRun records the start time, and the first periodic restart is due
						// 30000 ms later.
						periodicCheckTask.schedule(30000L);
						// The battery check starts with a zero interval; after that, every trigger
						// reschedules it 60 s later.
						batteryTask.setInterval(0L);
						batteryTask.start();
						// Subscribers learn the new state even when no position event follows.
						broadcast(reply_to_list, ServiceMessage.createStateMessage(pos_manager.state, pos_manager.mode));
					}
					
				} 
				// stop
				else if (smsg.message != null && smsg.message.what == 2) {
					
					// The tasks are cancelled before the managers stop, so a pending battery
					// trigger cannot start them again.
					if (running) {
						batteryTask.cancel();
						periodicCheckTask.cancel();
						pos_manager.stop();	
			            this.measureTracer.stop();

						running = false;
						broadcast(reply_to_list, ServiceMessage.createStateMessage(pos_manager.state, pos_manager.mode));
					}
				} 
				// set position mode
				else if (smsg.message != null && smsg.message.what == 101) {
					final SmartPosition.Mode	mode;
					mode = smsg.getMode();
					
					// A request for the current mode changes nothing and does not restart
					// positioning.
					if (pos_manager.mode != mode) {
						pos_manager.mode = mode;
						pos_manager.notifyListener();
						// The mode is persisted only when the manager has preferences.
						if (pos_manager.prefs != null) {
							pos_manager.prefsEditor.putInt("SmartPositionMode", SmartPosition.Mode.toInt(pos_manager.mode));
						}
						pos_manager.restart();
						
						// Force a state transition so that the new mode takes effect
						if (pos_manager.state != SmartPosition.State.OFF) {
							// Clearing the state first makes WAIT_SOURCE a change even when the
							// manager was already in WAIT_SOURCE.
							pos_manager.state = null;
							pos_manager.setState(SmartPosition.State.WAIT_SOURCE);
						}
					}
					
				}
				
				// subscribe
				else if (smsg.message != null && smsg.message.what == 3) {
					final Messenger	replyTo;
					boolean			found;
					
					found = false;
					replyTo = smsg.message.replyTo;
					// A replyTo already in the list, matched by its binder, is not added a second
					// time.
					for (int count = reply_to_list.size() - 1; count >= 0; count--) {
						if (reply_to_list.get(count).getBinder().equals(replyTo.getBinder())) {
							found = true;
							break;
						}
					}
					
					if (!found) {
						reply_to_list.add(replyTo);
					}
					
					// A new or repeated subscriber is always sent the current state and cached
					// location directly, not only on later changes.
					sendSafely(replyTo, ServiceMessage.createStateMessage(pos_manager.state, pos_manager.mode));
					sendSafely(replyTo, ServiceMessage.createLocationMessage(pos_manager.locationCache.current));
					
				} 
				// unsubscribe
				else if (smsg.message != null && smsg.message.what == 4) {
					final Messenger	replyTo;
					
					replyTo = smsg.message.replyTo;
					// Walks backwards so removing an entry does not shift indices still to be
					// visited; removes every entry with a matching binder.
					for (int count = reply_to_list.size() - 1; count >= 0; count--) {
						if (reply_to_list.get(count).getBinder().equals(replyTo.getBinder())) {
							reply_to_list.remove(count);
						}
					}
					
				} 
				// user data
				else if (smsg.message != null && smsg.message.what == 5) {
					final UserSession	session;
					final String		userDataStr;
					
					session = measureTracer.session;
					// Bundle.getString returns null when the key is absent, so a missing user_data
					// clears the session's value before the commit.
					userDataStr = smsg.message.getData().getString("user_data");
					session.userData = userDataStr;
					
					session.commit();
				
				}
				// feedback
				else if (smsg.message != null && smsg.message.what == 201) {
					// The class loader must be set before getParcelable, or the bundle cannot
					// rebuild the library's own Parcelable type.
					smsg.message.getData().setClassLoader(ObletiaFeedback.class.getClassLoader());
					final ObletiaFeedback fb = smsg.message.getData().getParcelable("feedback");
					
					handleFeedback(fb);
				}
				// measurement
				else if (smsg.message != null && smsg.message.what == 202) {
					smsg.message.getData().setClassLoader(ObletiaMeasurement.class.getClassLoader());
					final ObletiaMeasurement m = smsg.message.getData().getParcelable("measurement");
					
					handleMeasurement(m);
				}
			
		}
	}
	
	/*		Measuretracer		*/
	
	private MeasurementTracer measureTracer;
	
	/**
	 * Implementation of {@link TrackerListener} that is passed to the {@link MeasurementTracer}. This listener
	 * delivers notification messages to all appropriate reply targets.
	 */
	private final TrackerListener trackerListener = new TrackerListener() {
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onLocationUpdate(final SmartLocation location) {
			final Message	msg;
			
			// Tracer locations go to subscribers as code 303 under the key smartlocation; state
			// locations use code 103.
			msg = MessageFactory.create(303);
			msg.getData().putParcelable("smartlocation", location);
			broadcast(reply_to_list, msg);
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onOffline() {
			broadcast(reply_to_list, MessageFactory.create(301));
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onRelease(final Obletia.ReleaseCause cause) {
			final Message	msg;
			
			msg = MessageFactory.create(302);
			// The release cause is sent as its integer form so the bundle only carries a
			// primitive.
			msg.getData().putInt("releasecause", cause.toInt());
			broadcast(reply_to_list, msg);

		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onOnline(final long channel, final long user) {
			// Online and purge events share a layout: code 304 or 305 with the channel and user
			// longs.
			broadcast(reply_to_list, ServiceMessage.createChannelMessage(304, channel, user));
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onPurge(final long channel, final long user) {
			broadcast(reply_to_list, ServiceMessage.createChannelMessage(305, channel, user));

		}
	};
	
	
	
	/**
	 * Implementation of {@link PositionListener} that is passed to the user-facing position API. This listener
	 * delivers notification messages to all appropriate reply targets.
	 */
	private final SmartPositionListener positionListener = new SmartPositionListener() {
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onStateChanged(final SmartPosition.State state, final SmartPosition.Mode mode) {
			// The callback's arguments are ignored; the message is built from the manager's
			// current fields.
			broadcast(reply_to_list, ServiceMessage.createStateMessage(pos_manager.state, pos_manager.mode));
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onLocation(final SmartLocation location) {
	        final boolean hasValidLocation;
	        final MeasurementTracer tracer;
	        final SignalMonitor engine;

	            tracer = measureTracer;
	            engine = tracer.engine;

	            if (engine.running) {
	                final CellSessionTracker cellTracker = engine.radio;
	                // Expiry is checked first, so a timed-out session is closed before the new
	                // location is applied to it.
	                cellTracker.checkSessionExpiry();
	                // All later checks work on the tracker's own copy of the location; the
	                // incoming object is left unchanged.
	                cellTracker.location.copyLocation(location);
	                
	                if (cellTracker.activeCell != null) {
	                    // Drop locations that are too inaccurate or mocked
	                    if (cellTracker.location.isValid() && (cellTracker.location.getAccuracy() > cellTracker.activeCell.maxPosDev || cellTracker.location.isMock())) {
	                        cellTracker.location.invalidate();
	                    }
	                    
	                    if (cellTracker.location.isValid()) {
	                        // Leave the current cell when the location moved too far away from it
	                        if (cellTracker.session != null) {
	                            final SampleReport cell = cellTracker.session;
	                            final SmartLocation current = cellTracker.location;
	                            final float distance;
	                            
	                            if (current == null) {
	                                distance = Float.MAX_VALUE;
	                            } else {
	                                final float[] results = new float[3];
	                                // results[0] receives the distance between the fix and the
	                                // session's sample point.
	                                Location.distanceBetween(current.getLatitude(), current.getLongitude(), cell.sampleLat, cell.sampleLon, results);
	                                distance = results[0];
	                            }
	                            
	                            // For example, with distSampling 50 and a distance of 80, the
	                            // session ends and the check below starts a new one.
	                            if (distance > cellTracker.activeCell.distSampling) {
	                                cellTracker.endSession();
	                            }
	                        }
	                        
	                        // A session is also started when one exists but has no cell record.
	                        if (cellTracker.session == null || cellTracker.cellRecord == null) {
	                            cellTracker.startSession();
	                        }
	                        
	                        // The same valid location feeds the network-position, speed and
	                        // GPS-position statistics of the current cell record.
	                        if (cellTracker.cellRecord != null) {
	                            cellTracker.cellRecord.qposNet.onLocation(cellTracker.location);
	                            cellTracker.cellRecord.speed.onSpeed(cellTracker.location);
	                            cellTracker.cellRecord.qposGps.onLocation(cellTracker.location);
	                        }
	                        hasValidLocation = true;
	                    } else {
	                        cellTracker.discardLocation();
	                        hasValidLocation = false;
	                    }
	                } else {
	                    hasValidLocation = false;
	                }
	            } else {
	                hasValidLocation = false;
	            }

	            
	            // Let the tracer know that the location has updated
	            if (hasValidLocation) {
	                tracer.listener.onLocationUpdate(location);
	            }
			// Every location is broadcast as code 103, whether or not it was accepted for the cell
			// statistics.
			broadcast(reply_to_list, ServiceMessage.createLocationMessage(location));

		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onSourceLocation(final SmartPosition.SourceType source, final Location location) {

			final Message	msg;
			
			// Raw per-source fixes are forwarded as code 104 without any validity filtering.
			msg = MessageFactory.create(104);
			msg.getData().putParcelable("location", location);
			broadcast(reply_to_list, msg);

			}
	};
	
	
	
	private void handleFeedback(final ObletiaFeedback fb) {
		final SignalMonitor engine = measureTracer.engine;
		
		if (engine.running) {
			final CellSessionTracker cellTracker = engine.radio;
			cellTracker.checkSessionExpiry();
			
			// Feedback counts only against an existing cell record and a ready tracker; otherwise
			// it is dropped.
			if (cellTracker.cellRecord != null && cellTracker.isReady()) {
				final RadioRules.FeedbackCauseCodec stats = cellTracker.cellRecord.feedbackState;
				
				// Skip repeated feedback of the same cause within 10 seconds
				if (fb.getCause() != stats.feedback.getCause()
						|| fb.getTimestamp() >= stats.feedback.getTimestamp() + 10000L) {
					stats.feedback = fb;
					stats.increment(fb.getCause().toInt());
				}
				
				final boolean callFailure;
				// Only CALL_NO_ACCESS and CALL_DROPPED count as call failures.
				switch (fb.getCause()) {
					case CALL_NO_ACCESS:
					case CALL_DROPPED:
						callFailure = true;
						break;
					default:
						callFailure = false;
						break;
				}
				
				if (callFailure && cellTracker.callTracker.shouldRedial(true) && cellTracker.callTracker.releaseCause.isCallDrop()) {
					final String cellKey = cellTracker.callTracker.lastCellKey;
					// This replaces the current cell record with the cell of the call; if
					// lastCellKey is not in the map, cellRecord becomes null. Feedback and
					// measurements are then ignored until a location starts a session again.
					cellTracker.cellRecord = cellTracker.session.cellsById.get(cellKey);
					if (cellTracker.cellRecord != null) {
						cellTracker.cellRecord.callDropUsr.add(1);
					}
				}
			}
		}
	}
	
	private void handleMeasurement(final ObletiaMeasurement m) {
		final SignalMonitor engine = measureTracer.engine;
		
		if (engine.running) {
			final CellSessionTracker cellTracker = engine.radio;
			cellTracker.checkSessionExpiry();
			
			if (cellTracker.cellRecord != null && cellTracker.isReady()) {
				// Each measurement cause goes to its own statistic; other causes are dropped.
				switch (m.getCause()) {
					case MEAS_PING_TIME:
						cellTracker.cellRecord.fbPing.onMeasurement(m);
						break;
					case MEAS_DOWNLOAD:
						cellTracker.cellRecord.fbDnld.onMeasurement(m);
						break;
					case MEAS_UPLOAD:
						cellTracker.cellRecord.fbUpld.onMeasurement(m);
						break;
					default:
						break;
				}
			}
		}
	}
	
	
	/**
	 * Returns false only for a dead binder. A RemoteException from send is swallowed and still
	 * reports true, so that target stays subscribed.
	 */
	private static boolean sendSafely(final Messenger target, final Message message) {
		
		if (target.getBinder().isBinderAlive()) {
			try {
				target.send(message);
			} catch (final RemoteException e) {
			}
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Each target gets its own copy of the message. Walking backwards lets dead targets be removed
	 * during the loop.
	 */
	private static void broadcast(final ArrayList<Messenger> targets, final Message message) {
		for (int count = targets.size() - 1; count >= 0; count--) {
			if (!sendSafely(targets.get(count), MessageFactory.copy(message))) {
				targets.remove(count);
			}
		}
	}
	
	
	
	private final class PeriodicCheckTask extends ReevaluationCallback {

		long lastRun = 0;

		@Override
		public final void onTrigger() {
			long nextRun;
			
			if (running) {
				Clock.now();
				// lastRun is set on each run that happens while running is true.
				lastRun = Clock.now();
				
				pos_manager.restart();
				// Both components are refreshed on every run, not only the position manager.
				measureTracer.refresh();

				// Back off by one minute per run, up to ten minutes
				nextRun = Math.min(interval + (60 * 1000), 10 * 60 * 1000);
				// When running is false nothing is scheduled, so the chain ends after a stop.
				schedule(nextRun);
			}
		}

	}
	
	private final class BatteryMonitorTask extends ReevaluationCallback {
		
		@Override
		public final void onTrigger() {
			final Intent	battStatus;
			final int	batteryStatus, batteryLevel;
			final float	batteryLevelNorm;
			final int	batteryLevelMax;
			
			// A negative maxActivity turns battery handling off: the task only rechecks every
			// minute and never starts or stops anything.
			if (measureTracer.settings.maxActivity < 0) {
				schedule(60 * 1000);
				return;
			}
			
			// Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
			// registering anything.
			battStatus = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
			batteryStatus = (battStatus != null ? battStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : BatteryManager.BATTERY_STATUS_UNKNOWN);
			batteryLevel = (battStatus != null ? battStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0);
			batteryLevelMax = (battStatus != null ? battStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 1);
			// For example, level 45 and scale 100 give 0.45. Without an intent the defaults 0 and
			// 1 give 0. A zero scale also gives 0.
			batteryLevelNorm = (batteryLevelMax != 0 ? (float) batteryLevel / (float) batteryLevelMax : 0.0f);
			
			// Determine whether we should suspend the measurement tool
			final boolean	suspend;
			final boolean	charging;
			final boolean	resetActiveTime;
			
			// A full battery counts as charging, so it never causes a suspend.
			charging = ((batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) ||
				(batteryStatus == BatteryManager.BATTERY_STATUS_FULL));
			
			if (!charging) {
				// Suspend once the active time on battery reaches the configured limit
				final long activeTime = pos_manager.activeTime.getTotal();
				final long maxActiveTime = measureTracer.settings.maxActivity;
				// Off the charger, tracking is suspended once the accumulated active time reaches
				// maxActivity; equal values also suspend.
				suspend = activeTime >= maxActiveTime;
				resetActiveTime = false;
			} else {
				// For example, level 95 of 100 while charging resets the accumulator even when the
				// status is not FULL.
				resetActiveTime = (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) || (batteryLevelNorm > 0.9);
				suspend = false;
			}
			
			// The components are started or stopped on every minute's check, not only when the
			// decision changes.
			if (!suspend) {
				measureTracer.start();
				pos_manager.start();
				periodicCheckTask.resume();
			} else {
				periodicCheckTask.cancel();
				pos_manager.stop();
				measureTracer.stop();
			}
			
			// Reset the active time accumulator if we are charging a (nearly) full battery.
			if (resetActiveTime) {
				final boolean timerRunning = pos_manager.activeTime.isRunning();
				// The timer's running flag is read before the reset and restarted afterwards, so
				// the reset keeps it running if it was.
				pos_manager.activeTime.setTotal(0);
				if (timerRunning) {
					pos_manager.activeTime.start();
				}
			}
			
			// Every path reschedules one minute later, including the early return above.
			schedule(60 * 1000);
		}
	}
}
