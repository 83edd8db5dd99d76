/*
 * Replaces the default uncaught-exception handler and counts started activities through lifecycle
 * callbacks. On a crash it reads the applied CaocConfig, decides whether to open an error or
 * restart activity, then forwards the exception to the handler it found at init, when there was
 * one. init must run first because it supplies the context that starts that activity.
 */
package com.elmevia.model;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.common.crash.CaocConfig;

/**
 * Catches uncaught exceptions, restarts the app as the applied CaocConfig says, then hands the
 * exception on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * onStart adds one and onStop takes one away, so zero means no activity is started and the app
     * runs in the background.
     */
    private int startedActivities;
    /**
     * Starts at 0, so the first crash is never taken for a loop.
     */
    private long lastCrashTime;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Application application) {
        context = application;
        startedActivities = 0;
        // Skipping this when the handler is already installed keeps a second init from saving this
        // handler as its own predecessor, which would forward to itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        CaocConfig config = CaocConfig.get();
        long now = System.currentTimeMillis();
        boolean crashLoop = now - lastCrashTime < config.minTimeBetweenCrashesMs;
        lastCrashTime = now;
        // Silent mode suppresses the restart only while the app is in the background; with an
        // activity started, the restart happens anyway.
        boolean silent = startedActivities <= 0 && config.backgroundMode == CaocConfig.BACKGROUND_MODE_SILENT;
        // errorActivity wins over restartActivity; with both null, nothing is launched.
        Class<? extends Activity> target = config.errorActivity != null ? config.errorActivity : config.restartActivity;
        if (config.enabled && !crashLoop && !silent && target != null) {
            // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
            // drops the crashed task's old activities.
            context.startActivity(new Intent(context, target)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
