/*
 * Base for the Robolectric tests: before each test, it starts one shared backend for the whole
 * test process if none is running yet. It then points the app's server URLs at that backend and
 * keeps the PlatformApp for the test. After each test it destroys the image loader, so the next
 * start can set it up again. run and waitFor let a test issue a DataLoader request and block,
 * idling the main looper, until the answer arrives.
 */
package com.elmevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.Backend;

import com.common.http.DataLoader;
import com.common.http.TaskListener;
import com.common.http.TaskType;
import com.elmevia.model.Configs;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the backend stand-in, started once in this process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so the backend and any state recorded in it carry over from one test to the next.
     */
    protected static Backend backend;
    protected PlatformApp app;

    @Before
    public void pointAtBackend() throws Exception {
        if (backend == null) {
            // The port is 0, so tests read the address from backend.url() and never assume a fixed
            // port.
            backend = Backend.start(0);
        }
        // Configs fields are static and set again before each test; both services live under the
        // same base URL.
        Configs.ServerUrl = backend.url() + "platform/";
        Configs.CASServer = backend.url() + "cas/";
        // The application Robolectric creates from the manifest is a PlatformApp.
        app = (PlatformApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void destroyImageLoader() {
        ImageLoader.getInstance().destroy();
    }

    /** Runs a request through DataLoader as a screen does and returns what the listener got. */
    protected static Object run(TaskType type, HashMap<String, Object> params) throws InterruptedException {
        // Atomic holders make the listener's values visible to the waiting thread.
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicBoolean finished = new AtomicBoolean();
        DataLoader.getInstance().startTaskForResult(type, params, new TaskListener() {
            public void taskStarted(TaskType type) {
            }

            public void taskFinished(TaskType type, Object answer, boolean isRecent) {
                result.set(answer);
                finished.set(true);
            }

            public void taskIsCanceled(TaskType type) {
            }
        });
        // A separate finished flag is needed because the answer itself may be null.
        waitFor(finished::get);
        return result.get();
    }

    /** Runs the main looper until the condition holds; requests answer on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 10 seconds of wall-clock time, then fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs whatever the request threads posted to the main looper, and the sleep
            // gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
