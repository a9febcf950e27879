/*
 * Covers the activity's store and device queries. These are the install referrer read through a
 * bound service, an in-app review flow in fake mode, a check of the app certificate's SHA-1, the
 * data saver and connectivity checks, and getDataColumn's read from a content provider. Each test
 * starts with cleared messages and a freshly launched activity. Results reach Unity through
 * UnityPlayer.messages unless the method returns them directly.
 */
package com.pelmenix.unityandroidpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlayAndDeviceTest {
    private OverrideUnityPlayerActivity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Start.launch(new Intent()).get();
    }

    @Test
    public void installReferrerIsSentOnceFromThePlayStore() {
        // With the store package absent, nothing is sent, even after the main looper has run its
        // pending work.
        activity.getTheInstallReferrer("Game", "onReferrer");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), UnityPlayer.messages);

        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80837300;
        packageManager.installPackage(playStore);
        // Registers the referrer service component with the bind action's filter, so an intent for
        // that action resolves to it.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=test");
        details.putString("install_version", "1.2");
        details.putBoolean("google_play_instant", true);
        details.putLong("referrer_click_timestamp_seconds", 1);
        details.putLong("install_begin_timestamp_seconds", 2);
        details.putLong("referrer_click_timestamp_server_seconds", 3);
        details.putLong("install_begin_timestamp_server_seconds", 4);
        // Binding that component hands back this stub, whose c returns the prepared bundle
        // whatever the request.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        return details;
                    }
                });

        // A fresh activity, launched after the store package exists.
        OverrideUnityPlayerActivity withStore = Start.launch(new Intent()).get();
        withStore.getTheInstallReferrer("Game", "onReferrer");
        shadowOf(Looper.getMainLooper()).idle();
        // A second request on the same activity is expected to add no message: the list ends with
        // exactly one entry.
        withStore.getTheInstallReferrer("Game", "onReferrer");
        shadowOf(Looper.getMainLooper()).idle();
        // The fields are joined by pipes in this order: referrer, version, instant flag, click
        // time, install-begin time, server click time, server install-begin time.
        assertEquals(Arrays.asList("UnitySendMessage Game onReferrer utm_source=test|1.2|true|1|2|3|4"), UnityPlayer.messages);
    }

    @Test
    public void fakeInAppReviewRunsToTheReviewFlow() {
        // The fake review flow's only effect visible here is a printed line, so standard output is
        // captured. It is restored in finally so later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            activity.showTheGooglePlayInAppReview(true);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("launchReviewFlow created"));
    }

    @Test
    public void signatureCheckComparesTheCertificatesSha1() throws Exception {
        byte[] certificate = {1, 2, 3, 4};
        // The certificate's SHA-1 in upper-case hex, padded to 40 digits because BigInteger drops
        // leading zeros.
        String sha1 = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(certificate)));
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        app.signatures = new Signature[]{new Signature(certificate)};
        // True is expected when either hash argument matches, the second even in lower case. A
        // mismatch on both gives false.
        activity.abc123xyz456pqr00pqr(sha1, "other", "Game", "onSignature");
        activity.abc123xyz456pqr00pqr("short", sha1.toLowerCase(), "Game", "onSignature");
        activity.abc123xyz456pqr00pqr("0123456789ABCDEF", "short", "Game", "onSignature");
        // With no signatures at all, the answer is NoData rather than false.
        app.signatures = new Signature[0];
        activity.abc123xyz456pqr00pqr(sha1, sha1, "Game", "onSignature");
        assertEquals(Arrays.asList("UnitySendMessage Game onSignature true", "UnitySendMessage Game onSignature true",
                "UnitySendMessage Game onSignature false", "UnitySendMessage Game onSignature NoData"), UnityPlayer.messages);
    }

    @Test
    public void networkChecksFollowTheConnectivityState() {
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        assertTrue(activity.isInternetOn());
        // Only ENABLED counts as data saver on. WHITELISTED, where the app is exempt, and DISABLED
        // both give false.
        connectivity.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertTrue(activity.isDataSaverEnabled());
        connectivity.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        assertFalse(activity.isDataSaverEnabled());
        connectivity.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        assertFalse(activity.isDataSaverEnabled());

        connectivity.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        // With an active connected Wi-Fi network, even ENABLED gives false, so the check also
        // depends on the active network.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(activity.isDataSaverEnabled());

        // Marks both mobile and Wi-Fi as disconnected. isInternetOn must then report false.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(activity.isInternetOn());
    }

    /** A media store of one row, for getDataColumn. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns follow the caller's projection, and the row fills only the
            // first, so callers are expected to ask for one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the selection "_id=?" with argument "7" matches. Anything else gets an empty
            // cursor, which lets the null case be tested.
            if ("_id=?".equals(selection) && "7".equals(args[0])) {
                cursor.addRow(new Object[]{"/sdcard/Download/match.mp4"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void getDataColumnReadsTheFirstRowsData() {
        Robolectric.setupContentProvider(Media.class, "media.test");
        Uri files = Uri.parse("content://media.test/files");
        // The first row's value comes back. An empty cursor gives null.
        assertEquals("/sdcard/Download/match.mp4", OverrideUnityPlayerActivity.getDataColumn(activity, files, "_id=?", new String[]{"7"}));
        assertNull(OverrideUnityPlayerActivity.getDataColumn(activity, files, "_id=?", new String[]{"8"}));
    }
}
