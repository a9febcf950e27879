/*
 * Drives the screen-recording path. recordTheScreen prepares the MediaRecorder and asks for
 * capture consent with RECORDING_REQUEST_CODE. Feeding back the consent result starts recording
 * onto a new virtual display, and pause, resume and stop then act on that same recorder. Consent
 * is faked by an IMediaProjection dynamic proxy held in a Binder: it logs each call and captures
 * the system-side callback, so a test can end the projection as the system would. The
 * PausingMediaRecorder shadow, installed for the whole class, tracks pausing and makes prepare
 * fail on an unusable output path.
 */
package com.pelmenix.unityandroidpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecordingTest.PausingMediaRecorder.class)
public class ScreenRecordingTest {
    /**
     * Names of the methods called on the proxy, in call order.
     */
    private final List<String> projectionCalls = new ArrayList<>();
    /**
     * Captured when the proxy's start is called. Calling onStop on it ends the projection from the
     * system side.
     */
    private IMediaProjectionCallback systemSide;
    private ActivityController<OverrideUnityPlayerActivity> controller;
    private OverrideUnityPlayerActivity activity;

    /** Robolectric's recorder, that also keeps whether it is paused and, as a device's, opens its file to prepare. */
    @Implements(MediaRecorder.class)
    public static class PausingMediaRecorder extends ShadowMediaRecorder {
        /**
         * Set by pause and cleared by resume, since the base shadow keeps no pause state.
         */
        boolean paused;

        @Implementation
        @Override
        protected void prepare() {
            try {
                // Opening in rw mode creates the file, and throws when its folder does not exist.
                // This makes prepare fail on a bad path, for example "missing/match" in
                // aRecorderThatCannotPrepareIsNotStarted.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            super.prepare();
        }

        @Implementation
        protected void pause() {
            paused = true;
        }

        @Implementation
        protected void resume() {
            paused = false;
        }
    }

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        controller = Start.launch(new Intent());
        activity = controller.get();
    }

    private PausingMediaRecorder recorder() {
        // Reads the activity's private mediaRecorder field by reflection and returns its shadow,
        // so the test inspects the very recorder the activity uses.
        return Shadow.extract(ReflectionHelpers.getField(activity, "mediaRecorder"));
    }

    /** The system's consent: a result whose projection is served here. */
    private Intent consent() {
        // attachInterface makes the binder return the proxy itself when queried for
        // IMediaProjection, so the projection manager uses it in-process.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    projectionCalls.add(method.getName());
                    if (method.getName().equals("start")) {
                        systemSide = (IMediaProjectionCallback) args[0];
                    }
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    // Int methods return 0, except applyVirtualDisplayFlags, which hands its input
                    // flags back unchanged. Boolean methods return true and all others null.
                    if (method.getReturnType() == int.class) {
                        return method.getName().equals("applyVirtualDisplayFlags") ? args[0] : 0;
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Intent intent = new Intent();
        // Stored under EXTRA_MEDIA_PROJECTION as a binder extra, where the projection manager
        // looks for it in a consent result.
        intent.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return intent;
    }

    private void recordWithConsent(int result) {
        // Name, extension, frame rate and bit rate are passed as strings. The recorder checks
        // expect the numbers 30 and 4000000.
        activity.recordTheScreen("match", ".mp4", "30", "4000000");
        // The consent prompt must have been started for result with this code before its result is
        // fed back.
        assertEquals(OverrideUnityPlayerActivity.RECORDING_REQUEST_CODE,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(OverrideUnityPlayerActivity.RECORDING_REQUEST_CODE, result, consent());
    }

    /**
     * The recording's virtual display raises this count by one, and stopping must bring it back
     * down.
     */
    private static int displays() {
        return ((DisplayManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DISPLAY_SERVICE))
                .getDisplays().length;
    }

    @Test
    public void recordingRunsFromConsentToStop() {
        int screens = displays();
        // The output path is public Downloads, then the name plus the extension.
        String path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "match.mp4").getAbsolutePath();
        recordWithConsent(Activity.RESULT_OK);
        PausingMediaRecorder recorder = recorder();
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(path, recorder.getOutputPath());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(4000000, recorder.getVideoEncodingBitRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(screens + 1, displays());

        activity.pauseTheScreenRecord();
        assertTrue(recorder.paused);
        activity.resumeTheScreenRecord();
        assertTrue(!recorder.paused);

        // Stop returns the path, resets the recorder to its initial state, releases the virtual
        // display, stops the projection and broadcasts a media scan of the file.
        assertEquals(path, activity.stopTheScreenRecord());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertEquals(screens, displays());
        assertTrue(projectionCalls.contains("stop"));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());

        // After a stop, a new recording can be requested, and no Unity messages are expected at
        // any point.
        activity.recordTheScreen("again", ".3gp", "30", "4000000");
        assertEquals(OverrideUnityPlayerActivity.RECORDING_REQUEST_CODE,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }

    @Test
    public void refusedConsentRecordsNothing() {
        // Refused consent leaves the recorder prepared but never started, and sends nothing.
        recordWithConsent(Activity.RESULT_CANCELED);
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder().getState());
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }

    @Test
    public void aRecorderThatCannotPrepareIsNotStarted() {
        // The prepare failure stops the consent prompt from being started. The valid call after it
        // still records, so a failed attempt leaves the activity usable.
        activity.recordTheScreen("missing/match", ".mp4", "30", "4000000");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        recordWithConsent(Activity.RESULT_OK);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
    }

    @Test
    public void recordingEndsWhenTheSystemStopsTheProjectionOrTheActivityEnds() throws Exception {
        int screens = displays();
        recordWithConsent(Activity.RESULT_OK);
        // Ending the projection from the system side must stop the recorder and remove the display
        // once the main looper runs the posted work.
        systemSide.onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
        assertEquals(screens, displays());

        recordWithConsent(Activity.RESULT_OK);
        projectionCalls.clear();
        // Ending the activity while it is recording is expected to stop the projection exactly
        // once, with no other projection calls.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("stop"), projectionCalls);
    }

    @Test
    public void recordedFilesAreListedByPrefix() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        for (String name : new String[]{"match1.mp4", "match2.mp4", "other.mp4"}) {
            new File(downloads, name).createNewFile();
        }
        // A folder that shares the prefix must not be listed. The listing is comma-joined in no
        // fixed order, hence the sort.
        new File(downloads, "matches").mkdir();
        String[] listed = activity.getListOfRecordedFiles("match").split(",");
        Arrays.sort(listed);
        assertEquals(Arrays.asList("match1.mp4", "match2.mp4"), Arrays.asList(listed));
        // Recordings are rooted in the public Downloads folder, the same place the files above
        // were created.
        assertEquals(downloads.getAbsolutePath(), activity.getRecordedVideoRootDirectoryPath());
    }
}
