/*
 * Boots StartupActivity under Robolectric with the local backend and the app set up by
 * AppTestBase, then polls for up to 20 seconds. Each round prints any new toast and any new alert
 * dialog with its message and both button labels, and presses the positive button of a
 * PrivacyDialog. The first activity that the current one starts is built from its intent, its
 * first content child's text is printed, and the method returns. If nothing starts in time, it
 * prints that the main page was not reached.
 */
package com.elmevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevia.view.PrivacyDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its launcher icon would, under Robolectric, against the backend stand-in, and
 * prints what each screen shows; it agrees to the privacy terms as a user would. Not a test: run
 * it with the README's start command.
 */
public class AppLauncher extends AppTestBase {
    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        Dialog shown = null;
        String toast = null;
        // The deadline is wall-clock time, while each round advances the looper 100 ms of
        // simulated time and then sleeps 20 ms so request threads can answer.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Comparing with the last printed text prints each toast once, but a later toast with
            // the same text is not printed again.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("toast: " + toast);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Keeping the last handled dialog in shown means each dialog is printed and answered
            // only once, and a dismissed dialog is skipped.
            if (dialog != shown && dialog instanceof AlertDialog && dialog.isShowing()) {
                shown = dialog;
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("dialog: " + shadowOf(alert).getMessage() + " [" + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                        + "] [" + alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
                if (dialog instanceof PrivacyDialog) {
                    System.out.println("pressing: " + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            // getNextStartedActivity removes the intent from the shadow's queue, and only intents
            // started by the current activity are seen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The target class comes from the intent's component name; asSubclass throws if
                // that class is not an Activity.
                Class<? extends Activity> page = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(page, next).setup().get();
                ViewGroup content = activity.findViewById(android.R.id.content);
                // Expects the new page's first content child to be a TextView.
                System.out.println("screen: " + page.getSimpleName() + ": " + ((TextView) content.getChildAt(0)).getText());
                return;
            }
        }
        System.out.println("the flow did not reach the main page");
    }
}
