/*
 * Checks, under Robolectric, how OverrideUnityPlayerActivity handles what reaches it from outside.
 * Extras on the launching intent, or on later new intents, are saved to the default shared
 * preferences. View links with an NwQuery parameter reach Unity only once the activity is already
 * running. Permission and activity results are forwarded as pipe-joined strings. Every outgoing
 * message lands in the static UnityPlayer.messages list, which the assertions compare in order.
 * The last tests cover handing pairs to another app, finishing with a result, and offering a
 * recording through the file provider.
 */
package com.pelmenix.unityandroidpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.pelmenix.unityandroidpermission.Start.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndResultsTest {

    /**
     * Runs before every test because UnityPlayer.messages is static and would otherwise still hold
     * the messages of earlier tests.
     */
    @Before
    public void clearMessages() {
        UnityPlayer.messages.clear();
    }

    /**
     * Mimics the activity coming back to the front: pause, deliver the intent through onNewIntent,
     * then resume. The last step of the first test shows that storing happens on resume, from
     * whatever intent is current at that point.
     */
    private static void bringBack(ActivityController<OverrideUnityPlayerActivity> controller, Intent intent) {
        controller.pause().newIntent(intent).resume();
    }

    /**
     * Reads the same default preferences the activity writes, through the application context, so
     * values stored by any launched activity are visible here.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void deepLinkExtrasAreStoredAtLaunchAndOnReturn() throws Exception {
        // The extra is expected to be stored verbatim and stripped from the intent. Without the
        // stripping, every later resume would store it again.
        ActivityController<OverrideUnityPlayerActivity> controller =
                launch(new Intent().putExtra("internalDeepLinkingData", "screen=shop"));
        assertEquals("screen=shop", preferences().getString("internalDeepLinkingData", null));
        assertFalse(controller.get().getIntent().hasExtra("internalDeepLinkingData"));

        // Taken before the new intent is delivered, so the time the activity appends can be
        // bounded from below.
        long before = System.currentTimeMillis();
        bringBack(controller, new Intent().putExtra("challengedata", "abc"));
        // challengedata is stored as "value|millis", for example "abc|<current time>". The pipe is
        // escaped because split takes a regex, and a bare | would split between every character.
        String[] challenge = preferences().getString("challengedata", "").split("\\|");
        assertEquals("abc", challenge[0]);
        assertTrue(Long.parseLong(challenge[1]) >= before);

        // challengeReplyData uses the same value|time form, so only the prefix is checked.
        // updateData, by contrast, is stored with no time appended.
        bringBack(controller, new Intent().putExtra("challengeReplyData", "r1"));
        assertTrue(preferences().getString("challengeReplyData", "").startsWith("r1|"));
        bringBack(controller, new Intent().putExtra("updateData", "v2"));
        assertEquals("v2", preferences().getString("updateData", null));

        // The two extras arrive together and are stored as one JSON object under the playersData
        // key, each extra under its own name.
        bringBack(controller, new Intent().putExtra("playersData", "p").putExtra("token", "t"));
        JSONObject players = new JSONObject(preferences().getString("playersData", ""));
        assertEquals("p", players.getString("playersData"));
        assertEquals("t", players.getString("token"));
        // This token is also wrapped in a JSON object, keyed by its own extra name.
        bringBack(controller, new Intent().putExtra("winzo_access_token", "w"));
        assertEquals("w", new JSONObject(preferences().getString("winzo_access_token", "")).getString("winzo_access_token"));

        // The handled extra has left the intent: the next resume stores nothing again.
        preferences().edit().clear().commit();
        controller.pause().resume();
        assertTrue(preferences().getAll().isEmpty());
    }

    @Test
    public void nwQueryLinkIsSentOnlyAfterTheFirstLaunch() {
        // The NwQuery on the launching intent itself is expected to send nothing.
        ActivityController<OverrideUnityPlayerActivity> controller =
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("app://open?NwQuery=first")));
        assertEquals(Collections.emptyList(), UnityPlayer.messages);

        // A link whose query lacks NwQuery sends nothing either.
        bringBack(controller, new Intent(Intent.ACTION_VIEW, Uri.parse("app://open?other=1")));
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
        bringBack(controller, new Intent(Intent.ACTION_VIEW, Uri.parse("app://open?NwQuery=room42")));
        // The message names the target object and method, then carries the raw parameter value.
        assertEquals(Arrays.asList("UnitySendMessage MarshMallowPermission onNewNwQuery room42"), UnityPlayer.messages);
        // The data is cleared after handling, so a later resume does not send the same query a
        // second time.
        assertNull(controller.get().getIntent().getData());
    }

    @Test
    public void permissionAndActivityResultsAreSentToUnity() {
        OverrideUnityPlayerActivity activity = launch(new Intent()).get();
        // The expected form is "requestCode|permissions joined by commas|results joined by
        // commas". For example, 5 with {a,b} and {0,-1} gives "5|a,b|0,-1". The second call passes
        // empty arrays and gives "5|None|-1": an empty permission list becomes None and an empty
        // result list a single -1.
        activity.onRequestPermissionsResult(5, new String[]{"a", "b"}, new int[]{0, -1});
        activity.onRequestPermissionsResult(5, new String[0], new int[0]);

        Intent withExtras = new Intent().putExtra("k", "v");
        // The expected form is "requestCode|resultCode|extras as JSON". RESULT_OK is -1, so this
        // gives 7|-1|{"k":"v"}. The static onActivityResultIntent keeps the very intent object
        // passed in.
        activity.onActivityResult(7, Activity.RESULT_OK, withExtras);
        assertSame(withExtras, OverrideUnityPlayerActivity.onActivityResultIntent);
        // An intent with no extras and a null intent both report None. After the null one, the
        // static field is null.
        activity.onActivityResult(8, Activity.RESULT_CANCELED, new Intent());
        activity.onActivityResult(9, Activity.RESULT_CANCELED, null);
        assertNull(OverrideUnityPlayerActivity.onActivityResultIntent);

        // The object, the method and the data pass through unchanged, pipes included.
        activity.sendTheDataAsString("Game", "onData", "a|b");
        assertEquals(Arrays.asList(
                "UnitySendMessage MarshMallowPermission onRequestPermissionsResult 5|a,b|0,-1",
                "UnitySendMessage MarshMallowPermission onRequestPermissionsResult 5|None|-1",
                "UnitySendMessage MarshMallowPermission onActivityResult 7|-1|{\"k\":\"v\"}",
                "UnitySendMessage MarshMallowPermission onActivityResult 8|0|None",
                "UnitySendMessage MarshMallowPermission onActivityResult 9|0|None",
                "UnitySendMessage Game onData a|b"), UnityPlayer.messages);
    }

    /**
     * Registers a launcher activity for the package with the shadow package manager. This lets the
     * activity resolve a launch intent for that package.
     */
    private static void installApp(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void startTheNewActivityHandsThePairsToTheOtherApp() {
        installApp("com.other.app");
        OverrideUnityPlayerActivity activity = launch(new Intent()).get();
        // Pairs are separated by commas and each key from its value by a pipe, so "k1|v1,k2|v2"
        // becomes two string extras. The activity is expected to finish once it has handed off.
        activity.startTheNewActivity("com.other.app", "k1|v1,k2|v2", false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.other.app", started.getComponent().getPackageName());
        assertEquals("v1", started.getStringExtra("k1"));
        assertEquals("v2", started.getStringExtra("k2"));
        assertTrue(activity.isFinishing());

        OverrideUnityPlayerActivity second = launch(new Intent()).get();
        // When no launch intent exists, the user gets a toast and the activity stays open. Note
        // the leading space in the expected text.
        second.startTheNewActivity("com.missing.app", "k|v", false);
        assertEquals(" launch Intent not available in this device", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
    }

    @Test
    public void setTheResultFinishesWithThePairs() {
        installApp("com.other.app");
        OverrideUnityPlayerActivity activity = launch(new Intent()).get();
        // With a package, the result is RESULT_OK, and the result intent targets that package's
        // component and carries the pairs as extras.
        activity.setTheResult("com.other.app", "score|10");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("10", shadowOf(activity).getResultIntent().getStringExtra("score"));
        assertEquals("com.other.app", shadowOf(activity).getResultIntent().getComponent().getPackageName());
        assertTrue(activity.isFinishing());

        OverrideUnityPlayerActivity missing = launch(new Intent()).get();
        missing.setTheResult("com.missing.app", "score|10");
        // This toast differs from startTheNewActivity's only by a capital L and no leading space.
        assertEquals("Launch Intent not available in this device", ShadowToast.getTextOfLatestToast());
        assertFalse(missing.isFinishing());

        OverrideUnityPlayerActivity plain = launch(new Intent()).get();
        // The one-argument form builds the result from the pairs alone, with the same comma and
        // pipe rules.
        plain.setTheResult("won|yes,rank|1");
        assertEquals("yes", shadowOf(plain).getResultIntent().getStringExtra("won"));
        assertEquals("1", shadowOf(plain).getResultIntent().getStringExtra("rank"));
        assertTrue(plain.isFinishing());
    }

    @Test
    public void playTheVideoOffersTheRecordingThroughTheFileProvider() {
        OverrideUnityPlayerActivity activity = launch(new Intent()).get();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        activity.playTheVideo(new File(downloads, "match.mp4").getAbsolutePath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.pelmenix.wttcpingpong.ok/external/Download/match.mp4"), view.getData());
        assertEquals("video/*", view.getType());
    }
}
