/*
 * Drives StartupActivity's splash flow against the local backend, changing the served settings per
 * test by text replacement in the stored settings.json. start sets the settings before building
 * the activity. waitForDialog waits for a showing dialog newer than the one given. nextPage
 * advances simulated time until the activity starts another page. The tests cover the cached ad
 * and main page, retrying after failed settings, forced and offered updates, launch-image
 * download, automatic login with a saved account or third-party id, a refused login, and privacy
 * consent.
 */
package com.elmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.http.DataLoader;
import com.common.http.TaskType;
import com.common.util.MD5;
import com.elmevia.model.CacheHandler;
import com.elmevia.model.SharedPreferenceHandler;
import com.elmevia.view.PrivacyDialog;
import com.module.user_module.LoginParamsItem;
import com.umeng.message.PushAgent;
import com.zc.gdej.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The splash flow, from StartupActivity as the launcher opens it, against the backend stand-in.
 */
public class StartupFlowTest extends AppTestBase {
    private static String settings(String from, String to) throws Exception {
        // The path is relative to the working directory, and replace changes every occurrence of
        // from.
        return Files.readString(new File("stubs/server/backend/settings.json").toPath()).replace(from, to);
    }

    private static StartupActivity start(String settings) {
        // The settings must be set before the activity is built, because its first request reads
        // them.
        backend.settings = settings;
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    private static AlertDialog waitForDialog(Dialog old) throws InterruptedException {
        // Comparing identity with old skips a previous dialog that is still the latest one; pass
        // null for the first dialog of a start.
        waitFor(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the splash delay pass until the activity opens the next page. */
    private static Intent nextPage(Activity activity) throws InterruptedException {
        // Each check advances simulated time by 100 ms so the splash delay can pass. Peeking
        // leaves the intent queued for getNextStartedActivity to remove and return.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    private void saveLogin(String account, String password, String unionid) {
        LoginParamsItem item = new LoginParamsItem();
        item.userAccount = account;
        item.userPassword = password;
        item.unionid = unionid;
        // The third-party type is always wx; callers pass either an account and password or a
        // unionid.
        item.thirdType = "wx";
        SharedPreferenceHandler.saveLoginParams(app, item);
    }

    @Test
    public void splashShowsCachedAdThenOpensMainPageWithTabs() throws Exception {
        // Consent is saved in advance, so no PrivacyDialog interrupts the flow.
        SharedPreferenceHandler.savePrivacy(app, true);
        File ad = new File(CacheHandler.getSaveAdverCacheDir(app), "advertise.jpg");
        // The app icon is copied into the ad cache so the splash has an image to show.
        Files.copy(new File("src/main/res/drawable/app_ico.png").toPath(), ad.toPath());
        StartupActivity activity = start(settings("", ""));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageview)).getDrawable());

        Intent intent = nextPage(activity);
        assertEquals(FrameActivity.class.getName(), intent.getComponent().getClassName());
        // The residence setting comes from the served settings.
        assertEquals("1000", DataLoader.getInstance().getSettingsKey("residence"));
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, intent).setup().get();
        ViewGroup content = frame.findViewById(android.R.id.content);
        // Compares the first content child of the main page with the expected label text.
        assertEquals("首页  我的", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void settingsFailureOffersRetryUntilTheSettingsLoad() throws Exception {
        SharedPreferenceHandler.savePrivacy(app, true);
        // A result of 0 fails the load: the dialog shows load_fail and offers version_exit as its
        // negative button.
        StartupActivity activity = start("{\"result\":0,\"msg\":\"维护中\"}");
        AlertDialog failed = waitForDialog(null);
        assertEquals(app.getString(R.string.load_fail), message(failed));
        assertEquals(app.getString(R.string.version_exit), failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        // Renaming the channelMenus key leaves the settings without menus, which also fails.
        backend.settings = settings("\"channelMenus\"", "\"menus\"");
        click(failed, DialogInterface.BUTTON_POSITIVE);
        AlertDialog noMenus = waitForDialog(failed);
        assertEquals(app.getString(R.string.load_fail), message(noMenus));

        // Turns "channelMenus":[...] into "channelMenus":[],"old":[...], so the menu list is
        // present but empty, which fails too.
        backend.settings = settings("\"channelMenus\":[", "\"channelMenus\":[],\"old\":[");
        click(noMenus, DialogInterface.BUTTON_POSITIVE);
        AlertDialog empty = waitForDialog(noMenus);
        assertEquals(app.getString(R.string.load_fail), message(empty));

        // With the stored settings restored, the positive retry leads to FrameActivity.
        backend.settings = settings("", "");
        click(empty, DialogInterface.BUTTON_POSITIVE);
        assertEquals(FrameActivity.class.getName(), nextPage(activity).getComponent().getClassName());
    }

    @Test
    public void updateDialogsForceOrOfferTheUpgrade() throws Exception {
        SharedPreferenceHandler.savePrivacy(app, true);
        // Raising minVersion from 0 to 5 forces the update: the negative button exits, and the
        // positive one opens the backend's APK URL with ACTION_VIEW.
        StartupActivity forced = start(settings("\"minVersion\":0", "\"minVersion\":5"));
        AlertDialog force = waitForDialog(null);
        assertEquals("新版本", message(force));
        assertEquals(app.getString(R.string.version_exit), force.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(force, DialogInterface.BUTTON_POSITIVE);
        Intent upgrade = shadowOf(forced).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertEquals(backend.url() + "files/app.apk", upgrade.getDataString());

        // Raising currentVersion from 1 to 5 only offers the update. Cancelling goes on to the
        // main page, and waitForDialog skips the forced dialog, which may still be the latest.
        StartupActivity offered = start(settings("\"currentVersion\":1", "\"currentVersion\":5"));
        AlertDialog offer = waitForDialog(force);
        assertEquals(app.getString(R.string.version_cancel), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(offer, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(FrameActivity.class.getName(), nextPage(offered).getComponent().getClassName());
    }

    @Test
    public void newLaunchImageIsDownloadedOnceAndShownNextStart() throws Exception {
        SharedPreferenceHandler.savePrivacy(app, true);
        File ad = new File(CacheHandler.getSaveAdverCacheDir(app), "advertise.jpg");
        String url = backend.url() + "files/launch.jpg";
        // The first start downloads the launch image in the background and saves the MD5 of its
        // URL; the next start shows it.
        nextPage(start(settings("", "")));
        waitFor(() -> MD5.getStringMD5String(url).equals(SharedPreferenceHandler.getAdvertisePath(app)));
        assertTrue(ad.length() > 0);
        assertNotNull(((ImageView) start(settings("", "")).findViewById(R.id.imageview)).getDrawable());

        // With the saved path still matching the URL, a later start does not download again, so
        // the deleted file stays absent.
        assertTrue(ad.delete());
        nextPage(start(settings("", "")));
        assertFalse(ad.exists());
    }

    @Test
    public void savedAccountLogsInAgainAndLaterRequestsCarryTheSession() throws Exception {
        // The password is stored as the MD5 of the plain text, as the login sends it.
        saveLogin("13800138001", MD5.getStringMD5String("abc12345"), null);
        StartupActivity activity = start(settings("", ""));
        assertEquals(FrameActivity.class.getName(), nextPage(activity).getComponent().getClassName());
        // After the saved login, the user id is stored and set as the push alias, and the push
        // registration id arrives later.
        assertEquals("Uzhangwei", SharedPreferenceHandler.getXPSUserId(app));
        assertEquals("Uzhangwei", PushAgent.getInstance(app).aliases.get("UMENGAlias"));
        waitFor(() -> SharedPreferenceHandler.getUmengRegistrar(app) != null);

        // A later request carries the session: headers hold the user's ID number and the push
        // registration id.
        Object user = run(TaskType.TaskOrMethod_UserGetUser, null);
        assertEquals("张伟", ((JSONObject) user).getJSONObject("item").getString("name"));
        assertEquals("110101199003071234", backend.lastHeaders.getFirst("XPS-SFZH"));
        assertEquals(SharedPreferenceHandler.getUmengRegistrar(app), backend.lastHeaders.getFirst("XPS-PUSHID"));
    }

    @Test
    public void refusedLoginToastsClearsPreferencesAndGoesOn() throws Exception {
        // Privacy is not agreed here, so after the refused login the flow goes on to the
        // PrivacyDialog, with a toast and the saved login cleared.
        saveLogin("zhangwei", MD5.getStringMD5String("wrong1"), null);
        start(settings("", ""));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PrivacyDialog);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(SharedPreferenceHandler.getLoginParamsItem(app));
    }

    @Test
    public void savedThirdPartyIdIsCheckedThenFlowGoesOn() throws Exception {
        // Only a unionid is saved; the check fills the user's account into DataLoader's user info.
        saveLogin(null, null, "oid-1001");
        StartupActivity activity = start(settings("", ""));
        assertEquals(FrameActivity.class.getName(), nextPage(activity).getComponent().getClassName());
        assertEquals("zhangwei", DataLoader.getInstance().getUsetInfoKey("account"));
    }

    @Test
    public void privacyConsentIsAskedUntilAgreed() throws Exception {
        // Without saved consent, declining opens a second dialog, and its positive button closes
        // that dialog without finishing the activity.
        StartupActivity first = start(settings("", ""));
        AlertDialog privacy = waitForDialog(null);
        assertTrue(privacy instanceof PrivacyDialog);
        click(privacy, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog again = waitForDialog(privacy);
        assertEquals("亲，要不要再想想？", message(again));
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertFalse(again.isShowing());
        assertFalse(first.isFinishing());

        StartupActivity second = start(settings("", ""));
        // Declining twice finishes the activity and leaves consent unsaved; waitForDialog skips
        // the earlier dialog, which may still be the latest.
        click(waitForDialog(again), DialogInterface.BUTTON_NEGATIVE);
        click(waitForDialog(null), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
        assertFalse(SharedPreferenceHandler.getPrivacy(app));

        StartupActivity third = start(settings("", ""));
        // Agreeing saves consent and the flow reaches the main page.
        click(waitForDialog(null), DialogInterface.BUTTON_POSITIVE);
        assertTrue(SharedPreferenceHandler.getPrivacy(app));
        assertEquals(FrameActivity.class.getName(), nextPage(third).getComponent().getClassName());
    }
}
