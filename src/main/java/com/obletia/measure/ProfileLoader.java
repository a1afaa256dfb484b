/*
 * Holds a measurement profile that is fetched again and again, and turns its JSON settings into
 * periods, an activity limit and per-network sampling rules. The timer callback starts a
 * ProfileTask when started is set and no load is pending. The task's success handler stores the
 * new id and JSON, reparses them through load and calls the subclass's onUpdate. Both the success
 * and the failure handler then reschedule the timer. pendingLoad is the shared guard that keeps
 * this trigger from starting a second task while one is in flight.
 */
package com.obletia.measure;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obletia.util.JsonUtil;
import com.obletia.util.ReevaluationCallback;

public abstract class ProfileLoader
{
    public final class NetworkRule
    {
        public String id;
        public long timeSampling;
        public long distSampling;
        public long maxPosDev;
    }

    final MeasureConfig config;
    public boolean started = false;
    public String profileId, profileJson;
    ProfileTask pendingLoad;

    /**
     * An empty profileId means no profile has been applied yet; the constructor sets it that way.
     */
    public boolean hasProfile() { return !profileId.isEmpty(); }

    private long updatePeriod;
    long flushPeriod;
    public long maxActivity;

    public final HashMap<String, NetworkRule> idRules, regexRules;

    public ProfileLoader(final MeasureConfig config)
    {
        super();

        this.config = config;

        profileId = "";
        profileJson = JsonUtil.DEFAULT_JSON;

        // These values are replaced by the first load, and updatePeriod is only used once
        // hasProfile is true.
        updatePeriod = Integer.MAX_VALUE;
        flushPeriod = Integer.MAX_VALUE;
        maxActivity = -1;

        idRules = new HashMap<String, NetworkRule>();
        regexRules = new HashMap<String, NetworkRule>();
    }

    public abstract void onUpdate();

    public final void load(final String json)
    {
        JSONObject settings = JsonUtil.parse(json);

        // The setting is scaled by 1000; a missing or zero value falls back to
        // config.defaultPeriod.
        updatePeriod = settings.optLong("PROFILE_UPDATE_PERIOD", 0) * 1000;
        if(updatePeriod == 0)
            updatePeriod = this.config.defaultPeriod;

        flushPeriod = settings.optLong("FLUSH_PERIOD", 0) * 1000;
        if(flushPeriod == 0)
            flushPeriod = this.config.defaultPeriod;

        // A missing or zero MAX_ACTIVITY becomes -1, the same value the constructor starts with.
        maxActivity = settings.optLong("MAX_ACTIVITY", 0) * 1000;
        if(maxActivity == 0)
            maxActivity = -1;

        // Both maps are rebuilt from scratch on every load, so rules absent from the new JSON
        // disappear.
        idRules.clear();
        regexRules.clear();
        JSONArray rules = settings.optJSONArray("NET_LIST");
        if(rules != null)
        {
            for(int i = 0; i < rules.length(); ++i)
            {
                JSONObject ruleJson = rules.optJSONObject(i);
                NetworkRule rule = new NetworkRule();
                String type = ruleJson.optString("TYPE");
                rule.id = ruleJson.optString("ID");
                // Defaults: 3600 * 24 scaled by 1000 gives 86400000 for TIME_SAMPLING, and 1000
                // for both distance and deviation.
                rule.timeSampling = ruleJson.optLong("TIME_SAMPLING", 3600 * 24) * 1000;
                rule.distSampling = ruleJson.optLong("DIST_SAMPLING", 1000);
                rule.maxPosDev = ruleJson.optLong("MAX_POS_DEV", 1000);
                // Rules are keyed by ID, so a repeated ID keeps the last entry; a TYPE other than
                // ID or REGEXP is parsed but stored nowhere.
                if(type.equals("ID"))
                    this.idRules.put(rule.id, rule);
                if(type.equals("REGEXP"))
                    this.regexRules.put(rule.id, rule);
            }
        }
    }

    public final ReevaluationCallback timer = new ReevaluationCallback()
    {
        @Override public final void onTrigger()
        {
            // When not started, or while a task is pending, this trigger does nothing and
            // schedules nothing.
            if(started && pendingLoad == null)
                pendingLoad = new ProfileTask(config, ProfileLoader.this)
                {
                    @Override final void onLoaded(String id, String json)
                    {
                        pendingLoad = null;

                        if((id != null) && (json != null))
                        {
                            profileId = id;
                            profileJson = json;

                            final ProfileLoader loader = ProfileLoader.this;

                            loader.load(loader.profileJson);
                            loader.onUpdate();
                        }

                        // If a null id or null JSON arrives, the old profile is kept and only the
                        // reschedule happens.
                        timer.schedule(hasProfile() ? updatePeriod : config.defaultPeriod);
                    }

                    @Override final void onFailed()
                    {
                        pendingLoad = null;
                        timer.schedule(hasProfile() ? updatePeriod : config.defaultPeriod);
                    }
                };
        }
    };
}
