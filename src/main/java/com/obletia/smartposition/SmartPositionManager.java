/*
 * Runs a mode-driven state machine that chooses among GPS, network and passive location sources,
 * keeps each source's latest fix in a history, merges them into one cached location, and reports
 * state and location to an optional listener. Resolver callbacks record fixes and call
 * scheduleUpdates, while availability callbacks call chooseStateForMode and refreshAvailability.
 * setState resets the timers, calls enterState to start or stop sources and re-run the state
 * choice, then notifies the listener and persists a JSON snapshot through SharedPreferences. start
 * restores that snapshot when it is recent enough. scheduleUpdates updates the cache and arms the
 * review callback, whose trigger calls scheduleUpdates again, so timed checks keep running until
 * nothing is pending.
 */
package com.obletia.smartposition;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.obletia.smartposition.SmartPosition.Mode;
import com.obletia.smartposition.SmartPosition.SourceType;
import com.obletia.smartposition.SmartPosition.State;
import com.obletia.smartposition.timing.GpsResolver;
import com.obletia.smartposition.timing.LocationCache;
import com.obletia.smartposition.timing.NetworkResolver;
import com.obletia.smartposition.timing.PassiveLocationListener;
import com.obletia.smartposition.timing.SimpleTimer;
import com.obletia.smartposition.timing.SmartPositionTimer;
import com.obletia.smartposition.timing.SourceHistory;
import com.obletia.util.ActiveTimeCounter;
import com.obletia.util.Clock;
import com.obletia.util.JsonUtil;
import com.obletia.util.ReevaluationCallback;

import org.json.JSONObject;

public final class SmartPositionManager {

	@Override
	public String toString()
	{
		// Reports only whether a listener is attached, not the listener's own text.
		return (this.getClass().getSimpleName() + "[" + "mode=" + this.mode + ", " +
			"state=" + this.state + ", " + "listener=" + (this.listener != null) + "]");
	}

	private final GpsResolver gpsResolver;
	private final NetworkResolver networkResolver;
	private final PassiveLocationListener passiveListener;

	/**
	 * Public, so callers can read the merged location; the freshness flag set in scheduleUpdates
	 * decides whether GPS_FIXED survives.
	 */
	public final LocationCache locationCache;
	/**
	 * Per-source latest fix; their change flags are consumed in scheduleUpdates to decide whether
	 * to re-evaluate.
	 */
	final SourceHistory gpsHistory, networkHistory;
	/**
	 * movelessGps times how long GPS fixes stay near an anchor before GPS_FIXED, and movingNet
	 * times how long network fixes stray before GPS search resumes.
	 */
	final SmartPositionTimer movelessGps, movingNet;
	/**
	 * Measures time spent in GPS_SEARCH_ACTIVE in BALANCED mode, and it is cleared on every state
	 * change by setState.
	 */
	private final SimpleTimer gpsSearch;
	public final ActiveTimeCounter activeTime;

	public Mode mode;
	public State state;

	/**
	 * While null, every state and location notification is dropped.
	 */
	public SmartPositionListener listener = null;

	/**
	 * Both stay null when pref_file is empty; then mode is not loaded and no snapshot is saved,
	 * restored or committed.
	 */
	public SharedPreferences prefs = null;
	public SharedPreferences.Editor prefsEditor = null;

	public SmartPositionManager(final Context context, String pref_file)
	{
		// pref_file must not be null, because isEmpty is called on it directly.
		if (!pref_file.isEmpty()) {
			// Mode 0 is Context.MODE_PRIVATE.
			this.prefs = context.getSharedPreferences(pref_file, 0);
			// One editor is kept for the manager's lifetime. saveState writes into it, and
			// commitPrefs applies it.
			this.prefsEditor = this.prefs.edit();
		}

		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// An availability change re-chooses the state first, then refreshes per-fix availability;
		// an enable change only refreshes.
		this.gpsResolver = new GpsResolver(lm) {
			@Override protected final void onAvailable(boolean available) {
				SmartPositionManager.this.chooseStateForMode();
				SmartPositionManager.this.refreshAvailability();
			}
			@Override protected final void onEnabled(boolean enabled) {
				SmartPositionManager.this.refreshAvailability();
			}
			@Override protected final void onLocationChanged(Location location) {
				// The fix is added to the history before scheduleUpdates runs, so that call
				// consumes the history's change flag and re-evaluates the cache; the listener also
				// receives the raw fix.
				SmartPositionManager.this.gpsHistory.setActive(true);
				SmartPositionManager.this.gpsHistory.add(location);
				SmartPositionManager.this.scheduleUpdates();
				if (SmartPositionManager.this.listener != null) {
					SmartPositionManager.this.listener.onSourceLocation(SourceType.GPS, location);
				}
			}
		};

		// Mirrors the GPS callbacks, feeding networkHistory and tagging fixes as NETWORK.
		this.networkResolver = new NetworkResolver(lm) {
			@Override protected final void onAvailable(boolean available) {
				SmartPositionManager.this.chooseStateForMode();
				SmartPositionManager.this.refreshAvailability();
			}
			@Override protected final void onEnabled(boolean enabled) {
				SmartPositionManager.this.refreshAvailability();
			}
			@Override protected final void onLocationChanged(Location location) {
				SmartPositionManager.this.networkHistory.setActive(true);
				SmartPositionManager.this.networkHistory.add(location);
				SmartPositionManager.this.scheduleUpdates();
				if (SmartPositionManager.this.listener != null) {
					SmartPositionManager.this.listener.onSourceLocation(SourceType.NETWORK, location);
				}
			}
		};

		this.passiveListener = new PassiveLocationListener(lm) {
			@Override protected final void onLocationChanged(Location location) {
				// Any provider other than GPS or network keeps the fromInt(-1) type, so neither
				// history gets that fix, but the listener still receives it.
				boolean gpsLocation = location.getProvider().equals(LocationManager.GPS_PROVIDER);
				boolean networkLocation = location.getProvider().equals(LocationManager.NETWORK_PROVIDER);

				SourceType sourceType = SourceType.fromInt(-1);
				if (gpsLocation) { sourceType = SourceType.GPS; }
				if (networkLocation) { sourceType = SourceType.NETWORK; }

				// In PASSIVE mode both histories are switched off again after the fix is
				// processed, so they are active only inside this callback.
				if (SmartPositionManager.this.mode == Mode.PASSIVE) {
					if (sourceType == SourceType.GPS) {
						SmartPositionManager.this.gpsHistory.setActive(true);
						SmartPositionManager.this.gpsHistory.add(location);
					}
					if (sourceType == SourceType.NETWORK) {
						SmartPositionManager.this.networkHistory.setActive(true);
						SmartPositionManager.this.networkHistory.add(location);
					}
					SmartPositionManager.this.scheduleUpdates();
					if (SmartPositionManager.this.listener != null) {
						SmartPositionManager.this.listener.onSourceLocation(sourceType, location);
					}
					SmartPositionManager.this.gpsHistory.setActive(false);
					SmartPositionManager.this.networkHistory.setActive(false);
				}
				// In LOW_POWER only the GPS history is switched off afterwards; the network
				// history stays active because the network resolver also runs in that mode's
				// NETWORK state.
				if (SmartPositionManager.this.mode == Mode.LOW_POWER) {
					if (sourceType == SourceType.GPS) {
						SmartPositionManager.this.gpsHistory.setActive(true);
						SmartPositionManager.this.gpsHistory.add(location);
					}
					if (sourceType == SourceType.NETWORK) {
						SmartPositionManager.this.networkHistory.setActive(true);
						SmartPositionManager.this.networkHistory.add(location);
					}
					SmartPositionManager.this.scheduleUpdates();
					if (SmartPositionManager.this.listener != null) {
						SmartPositionManager.this.listener.onSourceLocation(sourceType, location);
					}
					SmartPositionManager.this.gpsHistory.setActive(false);
				}
			}
		};

		this.locationCache = new LocationCache();
		this.locationCache.timeout = 30000;

		this.gpsHistory = new SourceHistory(SourceType.GPS);
		this.gpsHistory.timeout = 20000;

		this.networkHistory = new SourceHistory(SourceType.NETWORK);
		this.networkHistory.timeout = 180000;

		// Each timer's confirmedLimit is set below its totalLimit.
		this.movelessGps = new SmartPositionTimer();
		this.movelessGps.totalLimit = 100000;
		this.movelessGps.confirmedLimit = 90000;

		this.gpsSearch = new SimpleTimer();
		this.gpsSearch.totalLimit = 180000;
		this.gpsSearch.confirmedLimit = 120000;

		this.movingNet = new SmartPositionTimer();
		this.movingNet.totalLimit = 30000;
		this.movingNet.confirmedLimit = 15000;

		this.activeTime = new ActiveTimeCounter();

		// Starting in OFF is what lets start act; setState ignores every call while OFF.
		this.mode = Mode.LOW_POWER;
		this.state = State.OFF;

		if (this.prefs != null) {
			// The stored mode uses its own key, separate from the JSON snapshot.
			this.mode = Mode.fromInt(prefs.getInt("SmartPositionMode", Mode.toInt(this.mode)));
		}
	}

	public final void start()
	{
		// start has an effect only from OFF, and it calls enterState directly because setState
		// refuses to leave OFF.
		if (this.state == State.OFF)
		{
			if (!this.restoreState()) {
				this.enterState(State.WAIT_SOURCE, null);
			} else {
				// Passing the restored state as previousState makes enterState treat it as a
				// resume. For example, in BALANCED GPS_SEARCH_ACTIVE the newState != previousState
				// branch is skipped, so the restored search timer is not restarted.
				this.enterState(this.state, this.state);
			}

			// The listener receives the state, then the cached location, which is either the
			// restored one or whatever the cache holds after reset.
			this.notifyListener();
			this.notifyLocation(this.locationCache.current);
		}
	}

	public final void stop()
	{
		if (this.state != State.OFF)
		{
			// The snapshot must be saved before leaving OFF. Entering OFF resets the cache and
			// histories, and saveState and commitPrefs skip the OFF state.
			this.restart();

			// setState also notifies, so the listener sees the OFF state twice, followed by an
			// empty location.
			this.setState(State.OFF);

			this.notifyListener();
			this.notifyLocation(new SmartLocation());
		}
	}

	/**
	 * Only persists and applies the current snapshot; no source is stopped or started.
	 */
	public final void restart()
	{
		this.saveState();
		this.commitPrefs();
	}

	public final void notifyListener() {
		if (this.listener != null) {
			this.listener.onStateChanged(this.state, this.mode);
		}
	}

	public final void notifyLocation(SmartLocation location) {
		if (this.listener != null) {
			this.listener.onLocation(location);
		}
	}

	/**
	 * Only the block for the current mode runs, and within each block the availability cases are
	 * mutually exclusive. A call to setState here can recurse through enterState, which calls this
	 * method again; the recursion ends once the target state is already set.
	 */
	private void chooseStateForMode()
	{
		final boolean gpsAvailable = this.gpsResolver.isAvailable();
		final boolean networkAvailable = this.networkResolver.isAvailable();

		if (this.mode == Mode.BALANCED)
		{
			if (gpsAvailable && networkAvailable) {
				// With both sources available, BALANCED keeps any of its four GPS states, so a
				// running fixed or passive phase is not interrupted.
				if (this.state != State.GPS && this.state != State.GPS_SEARCH_ACTIVE &&
					this.state != State.GPS_FIXED && this.state != State.GPS_SEARCH_PASSIVE) {
					this.setState(State.GPS_SEARCH_ACTIVE);
				}
			}
			if (gpsAvailable && !networkAvailable) {
				// Without network, GPS_FIXED and GPS_SEARCH_PASSIVE cannot be kept because those
				// states stop the GPS resolver and depend on network fixes. Either one falls back
				// to active search.
				if (this.state != State.GPS && this.state != State.GPS_SEARCH_ACTIVE) {
					this.setState(State.GPS_SEARCH_ACTIVE);
				}
			}
			if (!gpsAvailable && networkAvailable) {
				if (this.state != State.NETWORK) {
					this.setState(State.NETWORK);
				}
			}
			if (!gpsAvailable && !networkAvailable) {
				if (this.state != State.WAIT_SOURCE) {
					this.setState(State.WAIT_SOURCE);
				}
			}
		}

		if (this.mode == Mode.HIGH_ACCURACY) {
			if (gpsAvailable) {
				if (this.state != State.GPS && this.state != State.GPS_SEARCH_ACTIVE) {
					this.setState(State.GPS_SEARCH_ACTIVE);
				}
			}
			if (!gpsAvailable && networkAvailable) {
				if (this.state != State.NETWORK) {
					this.setState(State.NETWORK);
				}
			}
			if (!gpsAvailable && !networkAvailable) {
				if (this.state != State.WAIT_SOURCE) {
					this.setState(State.WAIT_SOURCE);
				}
			}
		}

		if (this.mode == Mode.LOW_POWER) {
			if (networkAvailable) {
				if (this.state != State.NETWORK) {
					this.setState(State.NETWORK);
				}
			}
			if (!networkAvailable) {
				if (this.state != State.WAIT_SOURCE) {
					this.setState(State.WAIT_SOURCE);
				}
			}
		}

		if (this.mode == Mode.PASSIVE) {
			// setState ignores this call when the state is already PASSIVE.
			this.setState(State.PASSIVE);
		}
	}

	final void refreshAvailability()
	{
		final GpsResolver gpsResolver = this.gpsResolver;
		// GPS counts here only when the resolver is available, enabled and has a fix, which is
		// stricter than the isAvailable check in chooseStateForMode.
		final boolean gpsAvailable = gpsResolver.isAvailable() && gpsResolver.enabled && gpsResolver.hasFix;
		final boolean networkAvailable = this.networkResolver.isUsable();

		this.gpsHistory.setActive(gpsAvailable);
		this.networkHistory.setActive(networkAvailable);

		// These two checks toggle between GPS and GPS_SEARCH_ACTIVE as a fix appears or
		// disappears.
		if (gpsAvailable && (this.state == State.GPS_SEARCH_ACTIVE)) {
			this.setState(State.GPS);
		}
		if (!gpsAvailable && (this.state == State.GPS)) {
			this.setState(State.GPS_SEARCH_ACTIVE);
		}

		// Without a usable network, the BALANCED phases that run on network alone return to an
		// active GPS search.
		if (this.mode == Mode.BALANCED && !networkAvailable) {
			if (this.state == State.GPS_FIXED || this.state == State.GPS_SEARCH_PASSIVE) {
				this.setState(State.GPS_SEARCH_ACTIVE);
			}
		}
	}

	public final void setState(State newState)
	{
		// Does nothing while OFF or when the state is unchanged, so repeated calls with the same
		// state do not reset the timers.
		if (this.state != State.OFF &&
			this.state != newState)
		{
			// The timers are cleared before enterState, because entering GPS, GPS_FIXED,
			// GPS_SEARCH_ACTIVE or GPS_SEARCH_PASSIVE in BALANCED sets inUse again.
			this.movelessGps.reset();
			this.movelessGps.inUse = false;
			this.movingNet.reset();
			this.movingNet.inUse = false;

			this.gpsSearch.inUse = false;

			this.enterState(newState, this.state);
			this.notifyListener();

			// Every transition is persisted at once, so a later start can resume from it.
			this.saveState();
			this.commitPrefs();
		}
	}

	/**
	 * previousState is the state being left, null on a fresh start. Entering a state can move on
	 * again: chooseStateForMode and refreshAvailability may call setState, which re-enters here.
	 * The nested call then finds its target state already set and stops.
	 */
	private void enterState(State newState, State previousState)
	{
		// The new state is stored first, so nested setState calls made by the later steps compare
		// against it.
		this.state = newState;

		if (this.state == State.OFF)
		{
			this.gpsResolver.stop();
			this.networkResolver.stop();
			this.passiveListener.stop();

			this.locationCache.reset();
			this.gpsHistory.reset();
			this.networkHistory.reset();

			this.movelessGps.reset();
			this.movingNet.reset();

			// Folds the running span into accumulated before clearing startTime, so getTotal keeps
			// the time from earlier sessions.
			final ActiveTimeCounter activeTime = this.activeTime;
			if (activeTime.isRunning()) {
				activeTime.accumulated += activeTime.elapsed();
			}
			activeTime.startTime = -1L;
		}
		else
		{
			this.activeTime.start();

			if (this.state == State.WAIT_SOURCE)
			{
				// LOW_POWER never starts GPS while waiting. The network resolver always starts, so
				// its availability callback can move the state on.
				if (this.mode != Mode.LOW_POWER) {
					this.gpsResolver.start(this.mode);
				} else {
					this.gpsResolver.stop();
				}

				this.networkResolver.start(this.mode);

				this.passiveListener.stop();
			}

			if (this.state == State.GPS)
			{
				if (this.mode == Mode.BALANCED)
				{
					this.movelessGps.inUse = true;

					// After a search finds a fix, gpsSearch is turned back on with confirmStart
					// set and changed raised, so scheduleUpdates re-evaluates and keeps scheduling
					// checks by the search's total time.
					if (previousState == State.GPS_SEARCH_ACTIVE) {
						this.gpsSearch.inUse = true;
						this.gpsSearch.updateTimers();
						this.gpsSearch.confirmStart = true;
						this.gpsSearch.changed = true;
					}
				}

				this.gpsResolver.start(this.mode);
				this.networkResolver.start(this.mode);

				this.passiveListener.stop();
			}

			// GPS_FIXED stops GPS and watches network fixes for movement through movingNet.
			if (this.state == State.GPS_FIXED)
			{
				if (this.mode == Mode.BALANCED) {
					this.movingNet.inUse = true;
				}

				this.gpsResolver.stop();

				this.networkResolver.start(this.mode);

				this.passiveListener.stop();
			}

			if (this.state == State.GPS_SEARCH_ACTIVE)
			{
				if (this.mode == Mode.BALANCED)
				{
					this.gpsSearch.inUse = true;

					// When the fix is lost, the search timer continues rather than starting over.
					// startUse runs only if the confirmed time has already reached its limit, and
					// any other previous state (but not a resume of the same state) starts it
					// afresh.
					if (previousState == State.GPS) {
						this.gpsSearch.updateTimers();
						this.gpsSearch.confirmStart = false;
						this.gpsSearch.changed = true;
						this.gpsSearch.updateTimers();
						if (this.gpsSearch.confirmedTime >= this.gpsSearch.confirmedLimit) {
							this.gpsSearch.startUse();
						}
					} else
					if (newState != previousState) {
						this.gpsSearch.startUse();
					}
				}

				this.gpsResolver.start(this.mode);
				this.networkResolver.start(this.mode);

				this.passiveListener.stop();
			}

			if (this.state == State.GPS_SEARCH_PASSIVE)
			{
				if (this.mode == Mode.BALANCED) {
					this.movingNet.inUse = true;
				}

				this.gpsResolver.stop();

				this.networkResolver.start(this.mode);

				this.passiveListener.stop();
			}

			if (this.state == State.NETWORK)
			{
				// LOW_POWER swaps GPS for the passive listener. The other modes keep GPS running
				// so its availability callback can lift the state out of NETWORK.
				if (this.mode == Mode.LOW_POWER)
				{
					this.gpsResolver.stop();

					this.passiveListener.start(this.mode);
				}
				else
				{
					this.gpsResolver.start(this.mode);

					this.passiveListener.stop();
				}

				this.networkResolver.start(this.mode);
			}

			if (this.state == State.PASSIVE)
			{
				this.gpsResolver.stop();
				this.networkResolver.stop();

				this.passiveListener.start(this.mode);
			}

			// These calls may switch state again through setState. This call then carries on with
			// the remaining steps on whatever state is current afterwards.
			this.chooseStateForMode();
			this.refreshAvailability();

			// Timed objects are re-checked before scheduleUpdates, so expirations are seen in the
			// same pass; onTrigger uses the same order.
			this.locationCache.reevaluate();
			this.gpsHistory.reevaluate();
			this.networkHistory.reevaluate();
			this.movelessGps.markLimitReached();
			this.movingNet.markLimitReached();

			this.scheduleUpdates();
		}
	}

	final void scheduleUpdates()
	{
		boolean evaluate = false;

		// consumeChanged clears each flag, so a change causes only one evaluation.
		if (this.gpsHistory.consumeChanged()) { evaluate = true; }
		if (this.networkHistory.consumeChanged()) { evaluate = true; }

		if (this.mode == Mode.BALANCED)
		{
			// In BALANCED GPS_FIXED, a cache that is no longer fresh forces an evaluation even
			// with no new fix.
			if (!this.locationCache.isFresh() && this.state == State.GPS_FIXED) { evaluate = true; }

			// The search timer's flag is read and cleared directly, unlike the other timers.
			final boolean searchChanged = this.gpsSearch.changed;
			this.gpsSearch.changed = false;
			if (searchChanged) { evaluate = true; }

			if (this.movelessGps.consumeChanged()) { evaluate = true; }
			if (this.movingNet.consumeChanged()) { evaluate = true; }
		}

		if (evaluate)
		{
			boolean newLocationForCache = false;

			boolean evaluateLocationCache = true;

			if (this.mode == Mode.BALANCED)
			{
				if (this.state == State.GPS)
				{
					SmartLocation location = null;
					// In GPS state only a valid GPS fix updates the cache. The cache is marked
					// fresh exactly when such a fix existed.
					if (this.gpsHistory.last.isValid()) {
						location = this.gpsHistory.last;
					}

					if (location != null) {
						this.locationCache.update(location);
					}

					this.evaluateGpsFix();
					// When evaluateGpsFix changed the state, the nested setState already ran
					// enterState, which called scheduleUpdates, so this pass stops.
					if (this.state != State.GPS) {
						return;
					}

					newLocationForCache = (location != null);
					evaluateLocationCache = false;
				}

				if (this.state == State.GPS_FIXED)
				{
					// A stale cache ends the fixed phase and returns to active search.
					if (!this.locationCache.isFresh())
					{
						this.setState(State.GPS_SEARCH_ACTIVE);
						return;
					}

					this.evaluateGpsFix();
					if (this.state != State.GPS_FIXED) {
						return;
					}

					// keep GPS_FIXED
					newLocationForCache = true;
					evaluateLocationCache = false;
				}

				// The search states and NETWORK only check for transitions here and then fall
				// through to the general cache update below; NETWORK has no transition check of
				// its own.
				if (this.state == State.GPS_SEARCH_ACTIVE || this.state == State.GPS_SEARCH_PASSIVE || this.state == State.NETWORK) {
					if (this.state == State.GPS_SEARCH_ACTIVE) {
						this.evaluateGpsFix();
						if (this.state != State.GPS_SEARCH_ACTIVE) {
							return;
						}
					}
					if (this.state == State.GPS_SEARCH_PASSIVE) {
						this.evaluateGpsFix();
						if (this.state != State.GPS_SEARCH_PASSIVE) {
							return;
						}
					}
				}
			}

			if (evaluateLocationCache)
			{
				// GPS wins over network. For example, an invalid GPS fix with a valid network fix
				// stores the network fix and sets fresh to true, while two invalid fixes set fresh
				// to false.
				SmartLocation location = null;
				if (this.gpsHistory.last.isValid()) {
					location = this.gpsHistory.last;
				} else
				if (this.networkHistory.last.isValid()) {
					location = this.networkHistory.last;
				}

				if (location != null) {
					this.locationCache.update(location);
				}

				newLocationForCache = (location != null);
			}

			this.locationCache.setFresh(newLocationForCache);
		}

		// The listener gets each cache change once, because the flag is cleared before notifying.
		if (this.locationCache.changed) {
			this.locationCache.changed = false;
			this.notifyLocation(this.locationCache.current);
		}

		if (this.locationCache.needsReview() || this.gpsHistory.needsReview() || this.networkHistory.needsReview() ||
			this.movelessGps.isInUseValid() || this.movingNet.isInUseValid() || this.gpsSearch.isInUse())
		{
			long timeToReview = Long.MAX_VALUE;
			timeToReview = Math.min(timeToReview, this.locationCache.getTimeToReview());
			timeToReview = Math.min(timeToReview, this.gpsHistory.getTimeToReview());
			timeToReview = Math.min(timeToReview, this.networkHistory.getTimeToReview());
			timeToReview = Math.min(timeToReview, this.movelessGps.getTimeToReview());
			timeToReview = Math.min(timeToReview, this.movingNet.getTimeToReview());

			// The search deadline is floored at 1000. With totalLimit 180000, totalTime 150000
			// gives 30000, while totalTime 179600 or any value past the limit gives 1000, so the
			// timeout check repeats instead of firing at zero or a negative delay.
			long timeToConfirm = Long.MAX_VALUE;
			if (this.gpsSearch.isInUse()) {
				long totalLimit = this.gpsSearch.totalLimit;
				this.gpsSearch.updateTimers();
				timeToConfirm = Math.max(1000, totalLimit - this.gpsSearch.totalTime);
			}
			timeToReview = Math.min(timeToReview, timeToConfirm);

			// onTrigger re-evaluates and calls back here, so the loop continues while any
			// condition above still holds.
			this.callback.schedule(timeToReview);
		}
	}

	private void evaluateGpsFix()
	{
		// Every transition below requires BALANCED mode with both resolvers available and network
		// usable; otherwise the state is left as it is.
		if (this.mode == Mode.BALANCED &&
			this.gpsResolver.isAvailable() &&
			this.networkResolver.isAvailable() &&
			this.networkResolver.isUsable())
		{
			if (this.state == State.GPS)
			{
				SmartLocation gpsLocation = this.gpsHistory.last;
				// The first valid GPS fix becomes the anchor that later fixes are measured
				// against.
				if (!this.movelessGps.isLocationValid()) { this.movelessGps.setLocation(this.gpsHistory.last); }
				if (this.movelessGps.isLocationValid())
				{
					if (gpsLocation.isValid()) {
						// Confirms stillness while GPS stays within 10 of the anchor and the
						// network fix is valid with accuracy of at most 1500. For example, a
						// distance of 7 with accuracy 800 confirms, while a distance of 12 stops
						// confirming.
						if ((this.movelessGps.location.distance(gpsLocation) <= 10) &&
							this.networkHistory.last.isValid() && (this.networkHistory.last.getAccuracy() <= 1500)) {
							this.movelessGps.startConfirming();
						} else {
							this.movelessGps.stopConfirming();
						}
					} else {
						this.movelessGps.stopConfirming();
					}

					if (this.movelessGps.isConfirmedLimitReached())
					{
						LocationCache locationCache = this.locationCache;
						if (locationCache.current.isValid()) {
							// The cached location is forced to zero speed and flagged changed, so
							// the listener gets a stationary position along with GPS_FIXED.
							locationCache.current.setSpeed(0.0);
							locationCache.current.setAzimuth(locationCache.current.getAzimuth());
							locationCache.changed = true;
						}
						this.setState(State.GPS_FIXED);
						return;
					}

					if (!this.movelessGps.isTotalAheadOfConfirmed())
					{
						// When isTotalAheadOfConfirmed is false, the anchor moves to the latest
						// fix.
						this.movelessGps.setLocation(gpsLocation);
					}
				}
			}

			if (this.state == State.GPS_SEARCH_ACTIVE)
			{
				boolean searchTimedOut = false;
				this.gpsSearch.updateTimers();
				// The search times out once totalTime reaches totalLimit.
				if ((this.gpsSearch.totalTime >= this.gpsSearch.totalLimit)) {
					searchTimedOut = true;
				}

				if (searchTimedOut) {
					if (this.networkHistory.last.isValid()) {
						// Passive search starts only when a network fix with accuracy of at most
						// 1500 exists. Otherwise active search continues, and scheduleUpdates
						// re-checks at least every 1000.
						if (this.networkHistory.last.isValid() &&
							(this.networkHistory.last.getAccuracy() <= 1500)) {
							this.gpsSearch.reset();

							this.setState(State.GPS_SEARCH_PASSIVE);
							return;
						}
					}
				}
			}

			if (this.state == State.GPS_FIXED || this.state == State.GPS_SEARCH_PASSIVE)
			{
				SmartLocation networkLocation = this.networkHistory.last;
				if (!this.movingNet.isLocationValid()) {
					// The anchor is the fixed cached position in GPS_FIXED, and the last network
					// fix in GPS_SEARCH_PASSIVE.
					if (this.state == State.GPS_FIXED) { this.movingNet.setLocation(this.locationCache.current); }
					if (this.state == State.GPS_SEARCH_PASSIVE) { this.movingNet.setLocation(this.networkHistory.last); }
				}
				if (this.movingNet.isLocationValid())
				{
					if (networkLocation.isValid()) {
						// Confirms movement when the network fix is more than 100 from the anchor
						// or its accuracy is worse than 1500. For example, a distance of 150
						// confirms, while a distance of 40 with accuracy 500 stops. An invalid fix
						// leaves the timer as it is.
						if ((this.movingNet.location.distance(networkLocation) > 100) ||
							(networkLocation.getAccuracy() > 1500)) {
							this.movingNet.startConfirming();
						} else {
							this.movingNet.stopConfirming();
						}
					}

					// Sustained movement ends the network-only phase and resumes active GPS
					// search.
					if (this.movingNet.isConfirmedLimitReached()) {
						this.setState(State.GPS_SEARCH_ACTIVE);
						return;
					}

					if (!this.movingNet.isTotalAheadOfConfirmed())
					{
						// restart the measurement from now
						final SmartPositionTimer movingNet = this.movingNet;
						movingNet.lastUpdate = Clock.monotonicMillis();
						movingNet.totalTime = 0L;
						movingNet.confirmedTime = 0L;
						movingNet.confirmStart = false;
						// The anchor is kept, and the raised flag makes scheduleUpdates evaluate
						// again.
						movingNet.changed = true;
					}
				}
			}
		}
	}

	public final void commitPrefs()
	{
		if (this.prefsEditor != null) {
			// Nothing is applied once OFF. apply writes in the background without reporting
			// errors.
			if (this.state != State.OFF) {
				this.prefsEditor.apply();
			}
		}
	}

	private boolean restoreState()
	{
		// Returns true whenever prefs exist and the snapshot passes the age check, even if a later
		// step threw and only part was restored.
		if (this.prefs != null)
		{
			try {
				JSONObject object = JsonUtil.parse(this.prefs.getString("SmartPositionState", JsonUtil.EMPTY));

				// a saved state older than 11 minutes (or from the future) is discarded
				long pushTime = Clock.currentMillis() - object.optLong("push_time", 0);
				// For example, a snapshot saved 300000 earlier is kept because it is under 660000.
				// A missing push_time reads as 0, which makes the age the whole current time, so
				// it is discarded.
				if (pushTime > 11 * 60 * 1000 ||
					pushTime < 0)
				{
					return false;
				}

				// Only the state is read; the snapshot's mode field is ignored, because mode comes
				// from the constructor.
				this.state = State.fromInt(object.optInt("state", State.toInt(this.state)));

				if (!object.isNull("location")) {
					final LocationCache locationCache = this.locationCache;
					JSONObject location = object.optJSONObject("location");
					if (location != null) {
						locationCache.reset();
						locationCache.changed = true;
						locationCache.stale = false;
						locationCache.current.fromJSON(location.optJSONObject("current"));
					}
					// A restored fixed phase stays fresh only if network is available; otherwise
					// the next scheduleUpdates pass sends it back to active search.
					if (this.mode == Mode.BALANCED && this.state == State.GPS_FIXED) {
						this.locationCache.setFresh(this.networkResolver.isAvailable());
					}
				}

				if (!object.isNull("resolver_gps")) {
					JSONObject resolverGps = object.optJSONObject("resolver_gps");
					if (resolverGps != null) {
						this.gpsResolver.hasFix = resolverGps.optBoolean("available", false);
					}
				}

				if (!object.isNull("resolver_net")) {
					JSONObject resolverNet = object.optJSONObject("resolver_net");
					if (resolverNet != null) {
						this.networkResolver.hasFix = resolverNet.optBoolean("available", false);
					}
				}

				if (!object.isNull("history_gps")) {
					this.gpsHistory.fromJSON(object.optJSONObject("history_gps"));
				}

				if (!object.isNull("history_net")) {
					this.networkHistory.fromJSON(object.optJSONObject("history_net"));
				}

				if (!object.isNull("moveless_gps")) {
					this.movelessGps.loadState(object.optJSONObject("moveless_gps"));
				}

				if (!object.isNull("moving_net")) {
					this.movingNet.loadState(object.optJSONObject("moving_net"));
				}

				if (!object.isNull("gps_search")) {
					final SimpleTimer gpsSearch = this.gpsSearch;
					JSONObject searchState = object.optJSONObject("gps_search");
					if (searchState != null) {
						// The search timer is restored switched off, for enterState to re-enable.
						// lastUpdate is reset to now, so time spent while stopped is not counted.
						gpsSearch.changed = true;
						gpsSearch.inUse = false;
						gpsSearch.totalTime = searchState.optLong("total", 0L);
						gpsSearch.confirmedTime = searchState.optLong("confirmed", 0L);
						gpsSearch.confirmStart = searchState.optBoolean("confirm_start", false);
						gpsSearch.lastUpdate = Clock.monotonicMillis();
					}
				}

				if (!object.isNull("active_time")) {
					this.activeTime.setTotal(object.optInt("active_time", 0));
				}
			}
			catch (Exception ex) {
				// a partially restored state is still used
			}

			return true;
		}

		return false;
	}

	private void saveState()
	{
		// Nothing is written without prefs or while OFF. The optional sections below are included
		// only when they hold data, and restoreState checks the same keys with isNull.
		if (this.prefs != null &&
			this.state != State.OFF)
		{
			String state = JsonUtil.EMPTY;

			try {
				JSONObject object = new JSONObject();
				object.put("push_time", Clock.currentMillis());
				object.put("mode", Mode.toInt(this.mode));
				object.put("state", State.toInt(this.state));

				JSONObject location = new JSONObject();
				location.put("current", this.locationCache.current.toJSON());
				object.put("location", location);

				JSONObject resolverGps = new JSONObject();
				resolverGps.put("available", this.gpsResolver.hasFix);
				object.put("resolver_gps", resolverGps);

				JSONObject resolverNet = new JSONObject();
				resolverNet.put("available", this.networkResolver.hasFix);
				object.put("resolver_net", resolverNet);

				if (this.gpsHistory.hasData()) {
					object.put("history_gps", this.gpsHistory.toJSON());
				}
				if (this.networkHistory.hasData()) {
					object.put("history_net", this.networkHistory.toJSON());
				}
				if (this.movelessGps.isLocationValid()) {
					object.put("moveless_gps", this.movelessGps.saveState());
				}
				if (this.movingNet.isLocationValid()) {
					object.put("moving_net", this.movingNet.saveState());
				}
				if (this.gpsSearch.inUse) {
					object.put("gps_search", this.gpsSearch.saveState());
				}
				object.put("active_time", this.activeTime.getTotal());
				state = JsonUtil.serialize(object);
			}
			catch (Exception ex) {
				// the empty state is stored instead
			}

			// The value only reaches the editor here; it is stored when commitPrefs applies it.
			this.prefsEditor.putString("SmartPositionState", state);
		}
	}

	/**
	 * The timed path: it re-checks expirations, then lets scheduleUpdates evaluate and arm the
	 * next review.
	 */
	private final ReevaluationCallback callback = new ReevaluationCallback() {
		@Override
		public final void onTrigger()
		{
			SmartPositionManager.this.locationCache.reevaluate();
			SmartPositionManager.this.gpsHistory.reevaluate();
			SmartPositionManager.this.networkHistory.reevaluate();
			SmartPositionManager.this.movelessGps.markLimitReached();
			SmartPositionManager.this.movingNet.markLimitReached();
			SmartPositionManager.this.scheduleUpdates();
		}
	};
}
