/*
 * Drives one run of OverrideUnityPlayerActivity from system properties. start() builds the launch
 * intent and hands it to launch(), which lays out storage and resets FileProvider before the
 * activity is set up. start() then resolves each requested call with find() and invokes it by
 * reflection. After every call, finish() drains the main looper and the AsyncTask pool through
 * idle(), then serves the DownloadManager requests made since the last call. The field
 * downloadsDone carries that progress from one call to the next.
 */
package com.pelmenix.unityandroidpermission;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: plays Android's and Unity's part for OverrideUnityPlayerActivity under Robolectric.
 * It signs the app (-Dsignature, a certificate in hex), launches the activity with the launch extras
 * (-Dextras, JSON), hands it a new intent (-Ddata, a URI), calls public methods in turn (-Dcalls:
 * a JSON array of calls, each the method's name and its arguments), then prints what each returns,
 * the activities started, the latest toast, the activity's result and the default SharedPreferences.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Count of DownloadManager requests already served; finish() uses it both as the request key
     * and as the download ID it broadcasts, so each request is fetched once.
     */
    private long downloadsDone;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As an install would, sign the app: -Dsignature is its certificate, in hex.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(System.getProperty("signature", "0102030405"))};
        Intent launch = new Intent(app, OverrideUnityPlayerActivity.class);
        // Every value is read with getString, so a JSON number such as 5 reaches the activity as
        // the extra "5", never as an int.
        JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            launch.putExtra(key, extras.getString(key));
        }
        ActivityController<OverrideUnityPlayerActivity> controller = launch(launch);
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            // The activity is paused and stopped before newIntent, and only then restarted and
            // resumed, as when a link brings a backgrounded activity to the front; with no -Ddata
            // this step is skipped.
            controller.pause().stop().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(data)))
                    .restart().start().resume();
        }
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int c = 0; c < calls.length(); c++) {
            // A call looks like ["name", arg1, arg2]; element 0 is the method name and the rest
            // become the arguments, so ["x", true, "y"] gives values [true, "y"].
            JSONArray call = calls.getJSONArray(c);
            Object[] values = new Object[call.length() - 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = call.get(i + 1);
            }
            Object returned = find(call.getString(0), values).invoke(controller.get(), values);
            System.out.println(call.getString(0) + " returned: " + returned);
            // Settling after each call lets the next call see finished background work and
            // completed downloads.
            finish(app);
        }
        LinkedList<String> started = new LinkedList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Each popped intent goes to the front, so the list prints in the reverse of the order
            // getNextStartedActivity returns them.
            started.addFirst("started: " + intent.toUri(0));
        }
        started.forEach(System.out::println);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The result is printed only when the activity finished itself; with no result intent,
        // only the code is shown.
        if (controller.get().isFinishing()) {
            Intent result = shadowOf(controller.get()).getResultIntent();
            System.out.println("finished with result " + shadowOf(controller.get()).getResultCode()
                    + (result == null ? "" : " " + result.toUri(0)));
        }
        System.out.println("preferences: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
    }

    /** Launches the activity through create, start and resume, on storage laid out as on a device. */
    static ActivityController<OverrideUnityPlayerActivity> launch(Intent intent) {
        // On a device, public Downloads lies under external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider keeps the roots that it first read, and each test has folders of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return Robolectric.buildActivity(OverrideUnityPlayerActivity.class, intent).setup();
    }

    /**
     * Returns the first public method, inherited ones included, whose name and arity match and
     * whose parameters are boolean for each JSON Boolean and String for any other value; overloads
     * are told apart only this way.
     */
    private static Method find(String name, Object[] values) {
        for (Method method : OverrideUnityPlayerActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            boolean fits = method.getName().equals(name) && types.length == values.length;
            for (int i = 0; fits && i < types.length; i++) {
                fits = types[i] == (values[i] instanceof Boolean ? boolean.class : String.class);
            }
            if (fits) {
                return method;
            }
        }
        throw new IllegalArgumentException("no public method " + name + " for " + values.length + " arguments");
    }

    /** Lets the main looper and background tasks finish. */
    static void idle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Finishing tasks can post to the main looper, and looper work can start new tasks, so the
        // loop runs until the pool has no active or queued tasks; the 50 ms sleep gives worker
        // threads time to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
        // One more pass runs callbacks the last task posted after the pool emptied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's work finish, and does DownloadManager's new downloads. */
    private void finish(Application app) throws Exception {
        // Settling first makes sure code that enqueues downloads has run before the requests are
        // counted.
        idle();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        for (; downloadsDone < downloads.getRequestCount(); downloadsDone++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloadsDone));
            File file = new File(request.getDestination().getPath());
            // The destination folder may not exist yet.
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                // The request URI is fetched for real, and the file is overwritten if it is
                // already there.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("DownloadManager saved " + request.getUri() + " to " + file + " (" + request.getTitle() + ")");
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadsDone));
            // The receivers of the completion broadcast run before the next download is served.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
