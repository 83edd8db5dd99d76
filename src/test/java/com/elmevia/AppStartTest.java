/*
 * Checks what PlatformApp.onCreate sets up and the app-level behaviour that depends on it: the
 * mini-program SDK menu, releasing a .wgt file found in the external cache, the image loader, the
 * crash handler and the cache-cleaning timestamp. Tests that start the app again first destroy the
 * image loader and then call app.onCreate on the same application. Other tests cover the capsule
 * close action, finishing of tracked activities, web-image cache cleanup after 72 hours and when a
 * crash restarts StartupActivity.
 */
package com.elmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.elmevia.model.CacheHandler;
import com.elmevia.model.CrashHandler;
import com.elmevia.model.SharedPreferenceHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.sdk.UniMPSDK;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * PlatformApp.onCreate and what it sets up, as the manifest starts the app.
 */
public class AppStartTest extends AppTestBase {
    @Test
    public void startReleasesTheBundledMiniProgramAndSetsUpServices() throws Exception {
        // Index 1 is the second item of the SDK's action-sheet menu, which must carry the id
        // close.
        assertEquals("close", UniMPSDK.getInstance().config.menuActionSheetItems.get(1).id);
        // Before any .wgt file is present, the bundled mini program is not installed.
        assertFalse(UniMPSDK.getInstance().isExistsApp(PlatformApp.uniAppId));
        assertTrue(ImageLoader.getInstance().isInited());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(SharedPreferenceHandler.getAutoCleanCache(app) > 0);

        // Writes a two-byte file that starts like a ZIP archive, named after the app id. The
        // second onCreate finds it in the external cache and releases it, so the app then exists.
        Files.write(new File(app.getExternalCacheDir(), PlatformApp.uniAppId + ".wgt").toPath(), new byte[] {'P', 'K'});
        ImageLoader.getInstance().destroy();
        app.onCreate();
        assertTrue(UniMPSDK.getInstance().isExistsApp(PlatformApp.uniAppId));
    }

    @Test
    public void capsuleCloseClosesOnlyARunningCachedMiniProgram() {
        List<String> closed = new ArrayList<>();
        PlatformApp.uniMapCaches.put("running", miniProgram("running", true, closed));
        PlatformApp.uniMapCaches.put("stopped", miniProgram("stopped", false, closed));
        // Only a close press on a running cached program may close it: gy is another item, and the
        // stopped program is not running. So exactly one id is recorded.
        UniMPSDK.getInstance().pressMenuItem("running", "gy");
        UniMPSDK.getInstance().pressMenuItem("stopped", "close");
        UniMPSDK.getInstance().pressMenuItem("running", "close");
        assertEquals(List.of("running"), closed);
    }

    /**
     * Implements only isRuning and closeUniMP, and records the appid in closed whenever close is
     * called.
     */
    private static IUniMP miniProgram(String appid, boolean running, List<String> closed) {
        return new IUniMP() {
            public boolean isRuning() {
                return running;
            }

            public void closeUniMP() {
                closed.add(appid);
            }
        };
    }

    @Test
    public void trackedActivitiesAreFinished() {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
        // Both plain and other are Activity instances, yet only the first one built is finished,
        // so one call finishes a single match.
        app.removeActivityByName(Activity.class.getName());
        assertTrue(plain.isFinishing());
        assertFalse(other.isFinishing());

        // Finishes the remaining tracked activities but leaves the FrameActivity open.
        app.finishActivityListSinglePoint();
        assertTrue(other.isFinishing());
        assertFalse(frame.isFinishing());

        // This FrameActivity is paused, has its state saved and is stopped before
        // finishActivityList runs. The earlier, still-resumed frame stays open.
        FrameActivity again = Robolectric.buildActivity(FrameActivity.class).setup().pause().saveInstanceState(new Bundle()).stop().get();
        app.finishActivityList();
        assertTrue(again.isFinishing());
        assertFalse(frame.isFinishing());
    }

    @Test
    public void webImageCacheIsEmptiedAfter72Hours() throws Exception {
        File cached = new File(CacheHandler.getSaveWebImageCacheDir(app), "image");
        assertTrue(cached.createNewFile());
        // One hour is 3,600,000 ms. Timestamps 71 and 73 hours old fall on either side of the
        // 72-hour limit.
        long hour = 60 * 60 * 1000L;
        SharedPreferenceHandler.saveAutoCleanCache(app, System.currentTimeMillis() - 71 * hour);
        ImageLoader.getInstance().destroy();
        app.onCreate();
        // At 71 hours, onCreate leaves the cached image in place.
        assertTrue(cached.exists());

        SharedPreferenceHandler.saveAutoCleanCache(app, System.currentTimeMillis() - 73 * hour);
        ImageLoader.getInstance().destroy();
        app.onCreate();
        // At 73 hours the file is removed, but not synchronously, so the test waits. The saved
        // timestamp is then reset to within an hour of now.
        waitFor(() -> !cached.exists());
        assertTrue(System.currentTimeMillis() - SharedPreferenceHandler.getAutoCleanCache(app) < hour);
    }

    @Test
    public void crashRestartsStartupUnlessItLoopsOrTheAppIsInTheBackground() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before onCreate, so the CrashHandler that onCreate sets up hands both crashes
        // on to this recorder.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        app.onCreate();
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        // A first crash while StartupActivity is in the foreground restarts StartupActivity.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
        assertEquals(StartupActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second crash straight after counts as a loop: nothing is restarted, though the
        // exception is still handed on.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("loop"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, handedOn.size());

        // Stopping the activity puts the app in the background. The 2.1 s sleep keeps the third
        // crash out of the loop case, so only the background state stops the restart.
        startup.pause().stop();
        Thread.sleep(2100);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("background"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
