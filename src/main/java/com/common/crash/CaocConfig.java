/*
 * Holds crash-handling settings in one static current instance. A Builder starts from the field
 * defaults, its setters change its own instance, and apply swaps that instance in as current.
 * CrashHandler calls get at crash time, so a later apply takes effect on the next crash without
 * reinstalling anything.
 */
package com.common.crash;

import android.app.Activity;

/**
 * What happens on an uncaught exception; CrashHandler reads the config that was applied last.
 */
public class CaocConfig {
    public static final int BACKGROUND_MODE_SILENT = 0;
    public static final int BACKGROUND_MODE_SHOW_CUSTOM = 1;

    /**
     * Until some Builder applies, get returns this all-defaults instance: custom mode, enabled,
     * 3000 ms between crashes, and no error or restart activity, so CrashHandler launches nothing.
     */
    private static CaocConfig current = new CaocConfig();

    public int backgroundMode = BACKGROUND_MODE_SHOW_CUSTOM;
    public boolean enabled = true;
    public boolean showErrorDetails = true;
    public boolean showRestartButton = true;
    public boolean trackActivities = false;
    /**
     * Two crashes closer than this count as a loop. With 3000, crashes at 10,000 ms and 11,500 ms
     * are 1,500 apart, so the second starts no activity.
     */
    public int minTimeBetweenCrashesMs = 3000;
    public int errorDrawable;
    public Class<? extends Activity> errorActivity;
    public Class<? extends Activity> restartActivity;

    public static CaocConfig get() {
        return current;
    }

    public static class Builder {
        private final CaocConfig config = new CaocConfig();

        public static Builder create() {
            return new Builder();
        }

        public Builder backgroundMode(int backgroundMode) {
            config.backgroundMode = backgroundMode;
            return this;
        }

        public Builder enabled(boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        public Builder showErrorDetails(boolean showErrorDetails) {
            config.showErrorDetails = showErrorDetails;
            return this;
        }

        public Builder showRestartButton(boolean showRestartButton) {
            config.showRestartButton = showRestartButton;
            return this;
        }

        public Builder trackActivities(boolean trackActivities) {
            config.trackActivities = trackActivities;
            return this;
        }

        public Builder minTimeBetweenCrashesMs(int minTimeBetweenCrashesMs) {
            config.minTimeBetweenCrashesMs = minTimeBetweenCrashesMs;
            return this;
        }

        public Builder errorDrawable(int errorDrawable) {
            config.errorDrawable = errorDrawable;
            return this;
        }

        public Builder errorActivity(Class<? extends Activity> errorActivity) {
            config.errorActivity = errorActivity;
            return this;
        }

        public Builder restartActivity(Class<? extends Activity> restartActivity) {
            config.restartActivity = restartActivity;
            return this;
        }

        public void apply() {
            // Publishes this builder's own instance, not a copy, so setters called on the same
            // builder afterwards change the live config.
            current = config;
        }
    }
}
