/*
 * Serves as the Unity host activity and the Java side of a bridge: Unity reaches the live object
 * through the static INSTANCE, and results go back through UnityPlayer.UnitySendMessage, mostly to
 * the object MarshMallowPermission. Launch and resume intents are unpacked into SharedPreferences
 * or forwarded as query values, and permission and activity results are flattened into
 * pipe-separated strings. An APK update path downloads a file with either an AsyncTask or
 * DownloadManager. The shared fields newApkfileName, installIntent and isDownloaded carry its
 * state into the later install, silent-install and delete calls. Screen recording takes two
 * passes: the first record call asks for capture consent, onActivityResult builds the
 * MediaProjection, and the second pass mirrors the screen into the MediaRecorder surface. The
 * remaining methods query the install referrer, compare signing-certificate SHA-1 hashes, check
 * data-saver state and open the in-app review flow.
 */
package com.pelmenix.unityandroidpermission;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.pelmenix.contentprovider.NextwaveContentProvider;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static flags isForMPL and isForWinZo choose how intents are handled. When either is set, the
 * intent is read once in onCreate and may finish the activity. Otherwise recording setup runs in
 * onCreate and the intent is read again on every resume.
 */
public class OverrideUnityPlayerActivity extends MessagingUnityPlayerActivity {
    /**
     * Set in onCreate to the most recently created activity and returned by instance(), so static
     * callers can reach the live object.
     */
    static OverrideUnityPlayerActivity INSTANCE;
    /**
     * Request code for the screen-capture consent screen. onActivityResult treats a result with
     * this code as consent only while isScreenRecordingRequest is also set.
     */
    public static final int RECORDING_REQUEST_CODE=10000;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private MediaProjectionCallBack mediaProjectionCallBack;
    private int screenDensity;
    /**
     * Filled from the default display metrics in enableTheScreenRecording and used for both the
     * recorder's video size and the virtual display, so a recording keeps the size seen at setup.
     */
    private static int DISPLAY_WIDTH;
    private static int DISPLAY_HEIGHT;
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Output path given to MediaRecorder in initRecorder. stopRecordScreen asks the media scanner
     * to index it when it is longer than one character.
     */
    private String videoUrl;
    /**
     * Stays true through the first onResume. checkAnyNewIntent reads the NwQuery Uri parameter
     * only after it turns false, so a data Uri present on the first resume is not forwarded.
     */
    private boolean isFirstResume = true;
    /**
     * Cached installer intent built by createInstallIntentAndInstallNow. installNow reuses it
     * while it is non-null, and every new AsyncTask download clears it first.
     */
    Intent installIntent = null;
    /**
     * The current AsyncTask download, kept so cancelTheDownload can stop it; each
     * downloadAndInstallNow call replaces it.
     */
    private UpdateApp updateApp = null;
    /**
     * Set true after a download finishes or when the APK is found on disk. Set false on failure,
     * on a missing file and in deleteOldFile. Unity reads it through isDownloaded().
     */
    private boolean isDownloaded = false;
    /**
     * DownloadManager id of the latest enqueued download; the onComplete receiver ignores
     * completion broadcasts that carry a different id.
     */
    private long refid;
    /**
     * Base name of the APK without the .apk suffix, shared by the download, install,
     * silent-install and delete paths; each of them appends .apk itself.
     */
    private String newApkfileName;

    /**
     * Static mode switches set from outside this class; both default to false, which selects the
     * path with recording enabled.
     */
    public static boolean isForMPL = false;
    public static boolean isForWinZo = false;

    /**
     * Receives DownloadManager completion broadcasts for downloadNowByDownloadManager. It
     * unregisters itself before looking at the id, so each registration handles at most one
     * broadcast, and the next download must register it again.
     */
    BroadcastReceiver onComplete=new BroadcastReceiver() {

        public void onReceive(Context ctxt, Intent intent) {

            System.out.println("downloading completed by downloadmanager called");
            unregisterReceiver(onComplete);

            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long referenceId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                System.out.println("updateByDownloadManager onReceive referenceId:"+referenceId);
                // -1 is the default passed to getLongExtra, so a broadcast without an id never
                // matches; an id from any other download is dropped as well.
                if (referenceId != -1 && referenceId==refid) {

                    UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadCompleted", "1");
                    Intent promptInstall = null;
                    // The same path DownloadManager was told to write: the public Downloads
                    // directory plus newApkfileName and .apk.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), newApkfileName+".apk");
                    // From Nougat on, a file Uri cannot be handed to another app. A content Uri is
                    // therefore taken from the provider whose authority is the package name plus
                    // .ok, and every activity able to handle the install intent is granted read
                    // and write access to it.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                        Uri apkUri = NextwaveContentProvider.getUriForFile(ctxt, ctxt.getApplicationContext().getPackageName()+".ok",file);
                        promptInstall = new Intent(Intent.ACTION_VIEW);
                        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        List<ResolveInfo> resInfoList = ctxt.getPackageManager().queryIntentActivities(promptInstall, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            ctxt.grantUriPermission(resolveInfo.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }else{
                        // Before Nougat the raw file Uri goes straight to the package installer.
                        promptInstall = new Intent(Intent.ACTION_VIEW);
                        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        promptInstall.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    }
                    System.out.println("Installing started by package installer");
                    // Started from the receiver's context rather than an activity, which is why
                    // both branches set FLAG_ACTIVITY_NEW_TASK.
                    ctxt.startActivity(promptInstall);

                }
            }
        }
    };

    /**
     * Sets INSTANCE first so Unity calls made later find this activity. In MPL or WinZo mode the
     * launch intent is handled here, only once. Otherwise recording state is prepared, and intents
     * are handled in onResume instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        INSTANCE = this;
        if(isForMPL || isForWinZo){
            checkAnyNewIntent();
        }
        else{
            enableTheScreenRecording();
        }
    }

    public void printTheLog(String message){
        System.out.println(message);
    }

    /**
     * Only replaces the stored intent. In normal mode the next onResume reads it through
     * checkAnyNewIntent. In MPL or WinZo mode nothing here reads it until the activity is created
     * again.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    /**
     * Reads the current intent and routes it. Extras are converted to JSON, and the first matching
     * key is stored in SharedPreferences and then removed from the intent, so a later resume does
     * not store it again. An intent without extras has its NwQuery Uri parameter forwarded to
     * Unity, but only on a later resume.
     */
    private void checkAnyNewIntent(){
        Intent intent = getIntent();
        if(intent!=null){
            if(isForMPL || isForWinZo){
                // This is an exact equality test, so it matches only when
                // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is the only flag set. The intent is then
                // emptied and the activity finished. The code below still runs, but the extras are
                // now an empty bundle that matches none of the keys, so nothing is stored.
                if(getIntent().getFlags() == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY){
                    getIntent().replaceExtras(new Bundle());
                    getIntent().setData(null);
                    getIntent().setFlags(0);
                    getIntent().setAction("");
                    finish();
                }
            }
            //Retrieve deep link data from the intent extras
            Bundle extras = intent.getExtras();
            // Only one key is handled per call, in this order: internal deep link, challenge,
            // challenge reply, update, playersData, then winzo_access_token. For the first four
            // keys, any other key in the same intent stays behind for a later call.
            if(extras!=null){
                System.out.println("checkAnyNewIntent Bundle:"+bundleToJson(extras).toString());
                JSONObject dataOb =  bundleToJson(extras);

                if(dataOb.has(INTERNAL_DEEP_LINKING_DATA)){
                    checkAnyNewInternalDeepLinkingData(dataOb);
                    getIntent().removeExtra(INTERNAL_DEEP_LINKING_DATA);
                }
                else if(dataOb.has(CHALLENGE_DATA)){
                    checkAnyNewChallengeData(dataOb);
                    getIntent().removeExtra(CHALLENGE_DATA);
                }
                else if(dataOb.has(CHALLENGE_REPLY_DATA)){
                    checkAnyNewChallengeReplyData(dataOb);
                    getIntent().removeExtra(CHALLENGE_REPLY_DATA);
                }
                else if(dataOb.has(UPDATE_DATA)){
                    checkAnyNewUpdateData(dataOb);
                    getIntent().removeExtra(UPDATE_DATA);
                }
                else if(dataOb.has(MPL_DATA)){
                    checkAnyNewMplData(dataOb);
                    getIntent().replaceExtras(new Bundle());
                    getIntent().removeExtra(MPL_DATA);
                    getIntent().setData(null);
                    getIntent().setFlags(0);
                    getIntent().setAction("");
                }
                else if(dataOb.has("winzo_access_token")){
                    checkAnyNewWinZoData(dataOb);
                    getIntent().replaceExtras(new Bundle());
                    getIntent().removeExtra("winzo_access_token");
                    getIntent().setData(null);
                    getIntent().setFlags(0);
                    getIntent().setAction("");
                }
            }
            //Handle the Uri case
            else{
                //Retrieve deep link Uri data coming with the intent
                if(!isFirstResume){
                    Uri uri = intent.getData();
                    if(uri!=null){
                        String NwQuery = uri.getQueryParameter("NwQuery");
                        if (NwQuery != null) {
                            UnityPlayer.UnitySendMessage("MarshMallowPermission", "onNewNwQuery", NwQuery);
                            // Clearing the data keeps the same NwQuery from being sent again on
                            // the next resume.
                            intent.setData(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each store helper removes the old value and commits, then writes the new value and commits
     * again. commit is synchronous, so the value is written before the method returns. A key
     * missing from the JSON makes the getter return an empty string, which is still stored.
     */
    private void checkAnyNewInternalDeepLinkingData(JSONObject extras){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(INTERNAL_DEEP_LINKING_DATA);
        editor.commit();
        String _internalDeepLinkingData =getInternalDeepLinkingData(extras);
        editor.putString(INTERNAL_DEEP_LINKING_DATA, _internalDeepLinkingData);
        editor.commit();
    }

    /**
     * Stores the challenge value with a timestamp suffix, so the same challenge arriving twice
     * still produces a different stored string.
     */
    private void checkAnyNewChallengeData(JSONObject extras){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(CHALLENGE_DATA);
        editor.commit();
        String challengeData =getChallengeData(extras);
        editor.putString(CHALLENGE_DATA, challengeData);
        editor.commit();
    }

    /**
     * Same remove-then-write sequence for the reply key; the timestamp suffix comes from
     * getChallengeReplyData.
     */
    private void checkAnyNewChallengeReplyData(JSONObject extras){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(CHALLENGE_REPLY_DATA);
        editor.commit();
        String challengeReplyData =getChallengeReplyData(extras);
        editor.putString(CHALLENGE_REPLY_DATA, challengeReplyData);
        editor.commit();
    }

    /**
     * Stores the raw updateData value with no suffix.
     */
    private void checkAnyNewUpdateData(JSONObject extras){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(UPDATE_DATA);
        editor.commit();
        String updateData =getUpdateData(extras);
        editor.putString(UPDATE_DATA, updateData);
        editor.commit();
    }

    /**
     * Stores the entire extras JSON, not just the playersData value, so a reader must parse the
     * object and pick out the field.
     */
    private void checkAnyNewMplData(JSONObject extras){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(MPL_DATA);
        editor.commit();
        String mplData =getDataAsJsonString(extras);
        editor.putString(MPL_DATA, mplData);
        editor.commit();
    }

    /**
     * Stores the entire extras JSON under winzo_access_token, and each later WinZo launch
     * overwrites it.
     */
    private void checkAnyNewWinZoData(JSONObject extras){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("winzo_access_token");
        editor.commit();
        String winzoData =getDataAsJsonString(extras);
        editor.putString("winzo_access_token", winzoData);
        editor.commit();
    }

    /**
     * Returns the JSON text of the whole object, or an empty string if toString throws.
     */
    private String getDataAsJsonString(JSONObject dataOb){
        String jsonData = "";
        try {
            jsonData = dataOb.toString();
            System.out.println("jsonData===="+jsonData);
        }
        catch (Exception e) {}
        return jsonData;
    }

    /**
     * Returns the updateData value as a string; getString converts non-string values, and a
     * missing key leaves the empty default.
     */
    private String getUpdateData(JSONObject dataOb){
        String updateData = "";
        try {
            updateData = dataOb.getString(UPDATE_DATA);
        }
        catch (JSONException e) {}
        return updateData;
    }

    /**
     * Appends a pipe and the current epoch milliseconds, so a reply value abc becomes abc|
     * followed by the millisecond count. A missing key returns an empty string with no suffix,
     * because the exception skips the append.
     */
    private String getChallengeReplyData(JSONObject dataOb){
        String challengeReplyData = "";
        try {
            challengeReplyData = dataOb.getString(CHALLENGE_REPLY_DATA);
            challengeReplyData = challengeReplyData+"|"+System.currentTimeMillis();
        }
        catch (JSONException e) {}
        return challengeReplyData;
    }

    /**
     * Same format as getChallengeReplyData, read from the challenge key.
     */
    private String getChallengeData(JSONObject dataOb){
        String challengeData = "";
        try {
            challengeData = dataOb.getString(CHALLENGE_DATA);
            challengeData = challengeData+"|"+System.currentTimeMillis();
        }
        catch (JSONException e) {}
        return challengeData;
    }

    /**
     * Returns the internal deep-link value unchanged, or an empty string when the key is absent.
     */
    private String getInternalDeepLinkingData(JSONObject dataOb){
        String idl = "";
        try {
            idl = dataOb.getString(INTERNAL_DEEP_LINKING_DATA);
        }
        catch (JSONException e) {}
        return idl;
    }

    /**
     * Exceptions from the Unity superclass are swallowed so the recording cleanup below still
     * runs. The projection is stopped before the recorder is released, because the virtual display
     * renders into the recorder's surface.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDestroy()
    {
        //Destroy the super
        try {
            super.onDestroy();
        } catch (Exception ex) { }

        // Forces portrait while closing in MPL or WinZo mode; setTheResult does the same before
        // finish.
        if(isForMPL || isForWinZo){
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception ex) { }
        }
        System.out.println("====OnDestroy() called in Android========");
        destroyMediaProjection();
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
    }

    /**
     * Swallows any exception from the superclass pause so it cannot escape this callback.
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Exception ex) {

        }
    }

    /**
     * In normal mode every resume, including the first, rechecks the intent; this is how intents
     * delivered through onNewIntent are picked up. isFirstResume is cleared only after that check,
     * so Uri handling starts on the second resume.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception ex) {

        }
        if(!isForMPL && !isForWinZo){
            checkAnyNewIntent();
        }
        isFirstResume = false;
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the activity last stored in onCreate; null before any onCreate has run.
     */
    public static OverrideUnityPlayerActivity instance(){
        return INSTANCE;
    }

    /**
     * Copies every non-null key and its raw value into a JSONObject. A value that put rejects,
     * such as a non-finite double, is skipped silently, a null value leaves its key out, and a
     * null bundle gives an empty object.
     */
    private JSONObject bundleToJson(Bundle bundle)
    {
        JSONObject json = new JSONObject();
        if (bundle != null)
        {
            Set<String> keys = bundle.keySet();
            if (keys != null)
            {
                Iterator<String> it = keys.iterator();
                if (it != null)
                {
                    while (it.hasNext())
                    {
                        String key = it.next();
                        if (key != null)
                        {
                            try
                            {
                                json.put(key, bundle.get(key));
                            }
                            catch (JSONException e)
                            {

                            }
                        }
                    }
                }
            }
        }
        return json;
    }

    /**
     * Flattens the result to requestCode|permissions|grants, with each list comma-separated. For
     * code 5 with CAMERA granted and RECORD_AUDIO denied, Unity receives
     * 5|android.permission.CAMERA,android.permission.RECORD_AUDIO|0,-1. An empty permissions array
     * sends 5|None|-1, while an empty grant array sends nothing at all.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (permissions != null && permissions.length>0) {
                String permissionsString = ""+requestCode+"|"+permissions[0];
                if(permissions!=null && permissions.length>1){
                    for (int j = 1; j < permissions.length; j++) {
                        permissionsString += "," + permissions[j];
                    }
                }

                if (grantResults != null && grantResults.length>0) {
                    permissionsString += "|" + grantResults[0];
                    if(grantResults!=null && grantResults.length>1){
                        for (int j = 1; j < grantResults.length; j++) {
                            permissionsString += "," + grantResults[j];
                        }
                    }
                    SendRequestResultToUnity(permissionsString);
                }
            }
            else{
                SendRequestResultToUnity(""+requestCode+"|None|-1");
            }
        } catch (ArrayIndexOutOfBoundsException exception) { }
    }

    /**
     * All permission results go to the onRequestPermissionsResult method of the
     * MarshMallowPermission object.
     */
    private void SendRequestResultToUnity(String message) {
        UnityPlayer.UnitySendMessage("MarshMallowPermission", "onRequestPermissionsResult", message);
    }

    /**
     * Compares the package of the top activity in the first running task with this app's package.
     * A null context or any exception, including an empty task list, gives false.
     */
    private boolean isAppInForeground(Context context) {
        if (context == null) {
            return false;
        } else {
            try {
                String topPackageName = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName();
                return context.getPackageName().equals(topPackageName);
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Results take one of two paths. A RECORDING_REQUEST_CODE result while a recording request is
     * pending is the screen-capture consent, and recording continues. Any other result goes to
     * Unity as requestCode|resultCode|extras JSON, for example 7|-1|{"k":"v"} for RESULT_OK, with
     * None when there is no intent or no extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        System.out.println("======onActivityResult=========");
        if (requestCode == RECORDING_REQUEST_CODE && isScreenRecordingRequest) {
            System.out.println("======onActivityResult=========00000");
            // The pending flag is cleared before the result is checked, so a refused consent also
            // ends the request and the next recordTheScreen asks again.
            isScreenRecordingRequest = false;
            if (resultCode == RESULT_OK) {
                System.out.println("======onActivityResult=========111111");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    System.out.println("======onActivityResult=========222222");
                    createMediaProjection(resultCode, intent);
                }
            }
        }
        else{
            System.out.println("======onActivityResult=========33333333");
            String strIntent = ""+requestCode+"|"+resultCode+"|";

            if (intent != null)
            {
                System.out.println("======intent is not null========");
                if (intent.getExtras() != null)
                {
                    strIntent += bundleToJson(intent.getExtras());
                }
                else{
                    System.out.println("======intent.getExtras() is null========");
                    strIntent += "None";
                }

            }else{
                System.out.println("======Intent is null========");
                strIntent += "None";
            }
            // Public and static, so the last forwarded result intent stays readable after this
            // call; each later non-recording result replaces it.
            onActivityResultIntent = intent;
            UnityPlayer.UnitySendMessage("MarshMallowPermission", "onActivityResult", strIntent);
        }
    }

    /**
     * Starts an AsyncTask download. Any running download is cancelled first, and newApkfileName is
     * set before execute so the background thread builds the file name from the new value.
     */
    public void downloadAndInstallNow(String url,String newApkfileName)
    {
        cancelTheDownload();
        this.newApkfileName=newApkfileName;
        updateApp=new UpdateApp();
        updateApp.setContext(getApplicationContext());
        updateApp.execute(url);
    }

    /**
     * Asks for cancellation only while the task is RUNNING. The download loop notices it between
     * reads and reports either a cancel or a network failure to Unity.
     */
    public void cancelTheDownload()
    {
        if(updateApp!=null)
        {
            if (updateApp.getStatus() == AsyncTask.Status.RUNNING)
            {
                System.out.println("Apk download is cancelled by user");
                updateApp.cancel(true);
            }
        }
    }

    public boolean isDownloaded()
    {
        return isDownloaded;
    }

    /**
     * Downloads the APK on the AsyncTask worker thread and writes it in chunks of up to 1024
     * bytes. On success it builds and starts the installer intent directly from that thread. It
     * reads and writes the outer fields installIntent, isDownloaded and newApkfileName.
     */
    private class UpdateApp extends AsyncTask<String, Void,Void> {
        private Context context;
        /**
         * Must be called before execute; doInBackground uses this application context for file
         * locations and to start the installer.
         */
        public void setContext(Context appContext) {
            context = appContext;
        }
        @Override
        protected Void doInBackground(String... arg0) {
            try {
                // Resets the shared state first, so installNow and isDownloaded() do not report an
                // earlier download while this one is running.
                installIntent=null;
                isDownloaded=false;

                System.out.println("AsyncTask doInBackground started for downloading from :"+arg0[0]);
                URL url = new URL(arg0[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.connect();
                int responseCode = httpURLConnection.getResponseCode();
                System.out.println("responseCode=="+responseCode);
                FileOutputStream fileOutputStream = null;

                String apkFilename = newApkfileName+ ".apk";
                File  apkFile = null;

                // From Nougat on, the file goes to the app's external files directory, which the
                // content provider later exposes. Any old copy is deleted first so the new file
                // starts empty.
                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){//Android Nougat or more
                    System.out.println(">= android.os.Build.VERSION_CODES.N");
                    apkFile= new File(context.getExternalFilesDir(null),apkFilename);
                    if(apkFile!=null && apkFile.exists()){
                        apkFile.delete();
                    }
                    apkFile= new File(context.getExternalFilesDir(null),apkFilename);
                    fileOutputStream = new FileOutputStream(apkFile);
                }
                else{

                    System.out.println("< android.os.Build.VERSION_CODES.N");
                    // Below Nougat the file stays in internal storage and is opened
                    // world-readable, so the package installer can read it through a file Uri.
                    context.deleteFile(apkFilename);
                    fileOutputStream = context.openFileOutput(apkFilename, Context.MODE_WORLD_READABLE);
                }

                System.out.println("httpUrlConnection.getInputStream called");

                InputStream inputStream = httpURLConnection.getInputStream();

                byte[] downloadBuffer = new byte[1024];
                int downloadedBytes = 0;
                long readCount = 0;

                System.out.println("downloading started from inputstream called");


                while ((downloadedBytes = inputStream.read(downloadBuffer)) != -1) {

                    // Cancellation is checked only after a read returns, so a stalled read delays
                    // it. If the network is down at that moment, the event is reported as a
                    // network failure instead of a cancel.
                    if (isCancelled()) {

                        if(isInternetOn()){//Internet is on
                            UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadCancelled", "Cancelled");
                        }
                        else{//Network failure
                            UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadFailed", "NetworkFailure");
                        }

                        fileOutputStream.close();
                        inputStream.close();
                        return null;
                    }
                    fileOutputStream.write(downloadBuffer, 0, downloadedBytes);
                    readCount++;
                    // Each read returns at most 1024 bytes, so with full reads a progress event
                    // goes out every 5121 reads, about 5.2 MB (5121 × 1024 = 5,243,904 bytes). The
                    // payload is always the fixed string 5.
                    if(readCount > 5120){
                        UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadProgress", "5");
                        //Restart counting reads until the next progress update
                        readCount = 0;
                    }
                }
                fileOutputStream.close();
                inputStream.close();
                System.out.println("downloading completed from inputstream called");
                UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadCompleted", "1");
                isDownloaded=true;
                // Runs on the worker thread; the installer is started from the application context
                // using FLAG_ACTIVITY_NEW_TASK.
                createInstallIntentAndInstallNow(context,apkFilename);
            } catch (Exception e) {
                isDownloaded=false;
                System.out.println("Update error! " + e.getMessage());
                if(!isInternetOn()){//Network failure
                    UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadFailed", "NetworkFailure");
                }
                else{
                    // With the network up, a failure is still sent as onDownloadCompleted,
                    // carrying the exception message instead of 1, so Unity must tell success from
                    // failure by the payload.
                    UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadCompleted", e.getMessage());
                }
            }
            return null;
        }
    }

    /**
     * Builds the installer intent for apkfilename in the directory the downloader uses on this
     * Android version, and starts it if the file exists. A missing file clears isDownloaded and
     * sends onDownloadedFileNotExist instead. The built intent stays in installIntent for later
     * installNow calls.
     */
    private void createInstallIntentAndInstallNow(Context context,String apkfilename)
    {
        installIntent=null;
        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
        {
            File  file = new File(context.getExternalFilesDir(null), apkfilename);
            if(file!=null && file.exists()){
                isDownloaded=true;

                // Content Uri from the provider registered under the package name plus .ok; every
                // activity able to view the APK gets read and write permission on it.
                Uri apkUri = NextwaveContentProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".ok",file);
                installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    context.grantUriPermission(resolveInfo.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            else{
                isDownloaded=false;
                UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadedFileNotExist", "FileNotFound");
            }
        }
        else{
            File apkFile = new File(context.getFilesDir(), apkfilename);
            if(apkFile!=null && apkFile.exists()){
                isDownloaded=true;
                installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }
            else{
                isDownloaded=false;
                UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadedFileNotExist", "FileNotFound");
            }
        }
        if (installIntent!=null) {
            System.out.println("Installing started by package installer");
            context.startActivity(installIntent);
        }
    }

    /**
     * Returns true as soon as any known network reports CONNECTED; a null or empty list gives
     * false.
     */
    public boolean isInternetOn() {
        ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connec.getAllNetworkInfo();
        if(networkInfo!=null){
            for (int i = 0; i < networkInfo.length; i++) {
                if (networkInfo[i]!=null && networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the UI thread. The cached installIntent is reused only if the APK still exists at
     * the path for this Android version. When there is no cached intent, a new one is built and
     * started.
     */
    public void installNow(final String fileName)
    {
        runOnUiThread(new Runnable()
        {
            public void run() {
                System.out.println("InstallNow called");
                newApkfileName=fileName;
                String apkFilename = newApkfileName+ ".apk";
                if(installIntent!=null)
                {
                    System.out.println("installIntent is not nullllll");
                    File apkFile=null;
                    if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                        apkFile= new File(getApplicationContext().getExternalFilesDir(null),apkFilename);
                    }
                    else{
                        apkFile= new File(getApplicationContext().getFilesDir(), apkFilename);
                    }
                    if(apkFile!=null && apkFile.exists()){
                        isDownloaded=true;
                        startActivity(installIntent);
                    }
                    else{
                        isDownloaded=false;
                        UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadedFileNotExist", "FileNotFound");
                    }

                }
                else
                {
                    System.out.println("installIntent is nullllll.");
                    createInstallIntentAndInstallNow(getApplicationContext(),apkFilename);
                }
            }
        });
    }

    /**
     * Installs the APK on a background executor by running pm install -r through su, which
     * replaces an installed copy. exec succeeds only on a device where su can be run. Any failure,
     * including a missing su, is caught and logged. waitFor blocks the background thread until the
     * command ends.
     */
    public void silentInstallAPK(final String fileName)
    {
        AsyncTask.execute(new Runnable() {
            public void run()
            {
                newApkfileName=fileName;
                String apkFilename = newApkfileName + ".apk";
                try
                {
                    File apkFile=null;
                    if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                        apkFile= new File(getApplicationContext().getExternalFilesDir(null),apkFilename);
                    }
                    else{
                        apkFile=new File(getApplicationContext().getFilesDir(), apkFilename);
                    }

                    if (apkFile != null && apkFile.exists())
                    {
                        isDownloaded = true;
                        System.out.println("In silentInstallAPK file is found!");
                        String fileAbsolutePath =apkFile.getAbsolutePath();
                        System.out.println("Before insertEscape fileAbsolutePath:"+fileAbsolutePath);
                        //Quote the path so the shell treats it as a single argument
                        fileAbsolutePath = "'" + fileAbsolutePath.replace("'", "'\\''") + "'";
                        System.out.println("After insertEscape fileAbsolutePath:"+fileAbsolutePath);
                        // For a path like /data/x/a'b.apk the quoting above yields
                        // '/data/x/a'\''b.apk': close the quote, add an escaped quote, then
                        // reopen.
                        String installCommand = "pm install -r " + fileAbsolutePath;
                        String[] cmd = {"su", "-c", installCommand};
                        Process proc = Runtime.getRuntime().exec(cmd);
                        proc.waitFor();
                    }
                    else
                    {
                        isDownloaded = false;
                        System.out.println("In silentInstallAPK file is not found!");
                        UnityPlayer.UnitySendMessage("MarshMallowPermission", "onDownloadedFileNotExist", "FileNotFound");
                    }
                }
                catch (Exception e)
                {
                    System.out.println("Exception in silentInstallAPK:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Resets isDownloaded and deletes the APK that would have been downloaded under fileName on
     * this Android version; a missing file is only logged.
     */
    public void deleteOldFile(final String fileName)
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                isDownloaded = false;
                newApkfileName=fileName;
                String apkFilename = newApkfileName + ".apk";
                try
                {
                    File apkFile=null;
                    if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                        apkFile= new File(getApplicationContext().getExternalFilesDir(null),apkFilename);
                    }
                    else{
                        apkFile=new File(getApplicationContext().getFilesDir(), apkFilename);
                    }

                    if (apkFile != null && apkFile.exists())
                    {
                        apkFile.delete();
                        System.out.println("deleted Old Apk File");
                    }
                    else
                    {
                        System.out.println("Old Apk File not found");
                    }
                }
                catch (Exception e)
                {
                    System.out.println("Exception in deleteOldFile:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Downloads through the system DownloadManager into the public Downloads directory. The old
     * file is removed first, so the fixed path used by the receiver points at the new download.
     */
    public void downloadNowByDownloadManager(final String url,final String newfileName){
        runOnUiThread(new Runnable() {
            public void run() {
                newApkfileName = newfileName;
                try{
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), newfileName + ".apk");
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }catch (Exception ex){
                    System.out.println("Exception in deleting old file:"+ex.getMessage());
                }
                Uri uri = Uri.parse(url);
                DownloadManager.Request req = new DownloadManager.Request(uri);
                // Allows Wi-Fi or mobile data but not roaming; the title and description appear in
                // the system download notification.
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                req.setAllowedOverRoaming(false);
                req.setTitle("WCC RIVALS CASH TOURNAMENT");
                req.setDescription("Play and win real money!");
                req.setVisibleInDownloadsUi(true);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, newfileName + ".apk");
                // The id from enqueue is stored in refid before the receiver is registered, so the
                // receiver can match the completion broadcast against it.
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                /*Enqueue a new download and save the referenceId*/
                refid = manager.enqueue(req);

                //Register the broadcastreciver to track download completes event
               registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                System.out.println("downloading started by downloadmanager called with refernceId:"+refid);
            }
        });
    }



    /**
     * Queries the _data column of a content Uri and returns the first row's value, or null when
     * the cursor is null or empty. The cursor is closed on every path, including exceptions from
     * the query or the column lookup.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = { column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
    //START THE NEW ACTIVITY CODE
    public void startTheNewActivity(String packageName,String keyvaluePairs,boolean killAfterStart){
        // keyvaluePairs has the form k1|v1,k2|v2. Splitting with limit -1 keeps empty values, so
        // id| adds id with an empty string, while id alone is skipped; in a|b|c only b is kept.
        // After the launch, the activity either kills the whole process or just finishes.
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent!=null){
            String keyvalues[] = keyvaluePairs.split(",");
            if(keyvalues!=null){
                for (int j=0;j<keyvalues.length;j++){
                    String keyValuePair[] = keyvalues[j].split("\\|", -1);
                    if(keyValuePair.length>1){
                        intent.putExtra(keyValuePair[0],keyValuePair[1]);
                    }
                }
                startActivity(intent);
                // killProcess ends this process right after startActivity; System.exit is reached
                // only if killProcess returns.
                if(killAfterStart){
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
                else{
                    finish();
                }
            }
        }else{
            Toast.makeText(getApplicationContext(), " launch Intent not available in this device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same key-value parsing, but the launch intent of packageName only carries the
     * extras back as this activity's result; nothing is started. If the package has no launch
     * intent, a toast is shown and the activity stays open.
     */
    public void setTheResult(String packageName,String keyvaluePairs) {
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            String keyvalues[] = keyvaluePairs.split(",");
            if (keyvalues != null) {
                for (int j = 0; j < keyvalues.length; j++) {
                    String keyValuePair[] = keyvalues[j].split("\\|", -1);
                    if (keyValuePair.length > 1) {
                        intent.putExtra(keyValuePair[0], keyValuePair[1]);
                    }
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        else{
            Toast.makeText(getApplicationContext(), "Launch Intent not available in this device", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns RESULT_OK with the parsed extras to whichever activity started this one, then
     * finishes. Parsing follows startTheNewActivity: empty values are kept and single tokens are
     * skipped.
     */
    public void setTheResult(String keyvaluePairs) {
        Intent intent = new Intent();
        String keyvalues[] = keyvaluePairs.split(",");
        if (keyvalues != null) {
            for (int j = 0; j < keyvalues.length; j++) {
                String keyValuePair[] = keyvalues[j].split("\\|", -1);
                if (keyValuePair.length > 1) {
                    intent.putExtra(keyValuePair[0], keyValuePair[1]);
                }
            }
            setResult(RESULT_OK, intent);

            // In MPL or WinZo mode portrait is requested before finish, as onDestroy also does.
            if(isForMPL || isForWinZo){
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } catch (Exception ex) { }
            }

            finish();
        }
    }

    /**
     * Pass-through to UnitySendMessage for callers that choose the target object and method
     * themselves.
     */
    public void sendTheDataAsString(String parentObjName,String funName,String data) {
        UnityPlayer.UnitySendMessage(parentObjName, funName, data);
    }



    /********************VIDEO RECORDING CODE START *************************/
    public static final String CHALLENGE_DATA = "challengedata";
    /**
     * These names serve as both intent extra keys and SharedPreferences keys in checkAnyNewIntent
     * and its store helpers.
     */
    public static final String CHALLENGE_REPLY_DATA = "challengeReplyData";
    public static final String GOOGLE_PLAY_STORE = "GooglePlayStore";
    public static final String INTERNAL_DEEP_LINKING_DATA = "internalDeepLinkingData";
    public static final String UPDATE_DATA = "updateData";
    /**
     * Both hold playersData, so the two modes share one extra key and one stored value.
     */
    public static final String MPL_DATA = "playersData";
    public static final String WINZO_DATA = "playersData";
    public static Intent onActivityResultIntent;

    /**
     * Absolute path of the current recording, set in initRecorder and returned by
     * stopTheScreenRecord; empty after a failed init.
     */
    private String recordedVideoAbsolutePath="";
    /**
     * Marks that recordScreen opened the consent screen, so onActivityResult sends that result
     * back into recording.
     */
    private boolean isScreenRecordingRequest = false;
    /**
     * Maps Surface rotation constants to orientation hints in degrees.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Captures screen size and density once. The MediaRecorder and the projection manager are
     * created only from Lollipop on; on older versions both stay null.
     */
    private void enableTheScreenRecording(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.densityDpi;
        DISPLAY_WIDTH = metrics.widthPixels;
        DISPLAY_HEIGHT = metrics.heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaRecorder = new MediaRecorder();
            mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    }

    /**
     * The numbers arrive from Unity as strings and are parsed here, so a non-numeric value throws
     * NumberFormatException before any recorder call. Recording starts only if the recorder
     * prepares successfully.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public  void recordTheScreen(String FilePath,String videoFormat,String videoFrameRate,String videoBitRate)
    {
        if (initRecorder(FilePath,videoFormat,Integer.parseInt(videoFrameRate),Integer.parseInt(videoBitRate))) {
            recordScreen();
        }
    }

    /**
     * Stops and resets the recorder so the next initRecorder can configure it again, then releases
     * the display and projection. The returned path is the one set by initRecorder.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String stopTheScreenRecord(){
        mediaRecorder.stop();
        mediaRecorder.reset();
        stopRecordScreen();
        return recordedVideoAbsolutePath;
    }

    /**
     * MediaRecorder has pause and resume only from Nougat on, hence the annotation; both do
     * nothing when the recorder was never created.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public  void pauseTheScreenRecord(){
        if (mediaRecorder != null) {
            mediaRecorder.pause();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void resumeTheScreenRecord()
    {
        if (mediaRecorder != null) {
            mediaRecorder.resume();
        }
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: sources, then output format,
     * then output file, size, encoders and rates, with prepare last. Any exception resets the
     * recorder to its initial state and returns false.
     */
    private boolean initRecorder(String FilePath,String videoFormat,int videoFrameRate,int videoBitRate)
    {
        recordedVideoAbsolutePath="";
        System.out.println("initRecorder 00000000");
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            String finalFileName = "";
            // The container comes from the extension text: a .3gp prefix or .mp4 anywhere selects
            // that format, and anything else falls back to 3GPP, while the file still gets the
            // given extension. For FilePath clip1 and .mp4 the output is Downloads/clip1.mp4.
            if(videoFormat.startsWith(".3gp"))
            {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            }
            else if(videoFormat.contains(".mp4"))
            {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            }
            else{
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            }

            finalFileName = "/"+FilePath+videoFormat;
            videoUrl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + finalFileName;
            recordedVideoAbsolutePath  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+finalFileName;
            System.out.println("videoUrl==="+videoUrl);
            System.out.println("recordedVideoAbsolutePath==="+recordedVideoAbsolutePath);
            mediaRecorder.setOutputFile(videoUrl);
            mediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setVideoEncodingBitRate(videoBitRate);
            mediaRecorder.setVideoFrameRate(videoFrameRate);
            System.out.println("initRecorder 11111111");
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATIONS.get(rotation + 90);
            mediaRecorder.setOrientationHint(orientation);
            System.out.println("initRecorder 2222222");
            // prepare must succeed before getSurface can be used in createVirtualDisplay.
            mediaRecorder.prepare();
            System.out.println("initRecorder 3333333");
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.reset();
            return false;
        }
        return true;
    }

    /**
     * Root folder for all recordings: the public Downloads directory.
     */
    public String getRecordedVideoRootDirectoryPath(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * Lists names in Downloads that start with FilePath and are regular files, comma-separated in
     * directory listing order with no trailing comma. With prefix rec and files rec1.mp4,
     * notes.txt and rec2.mp4, the two rec names are returned. An empty prefix matches every file,
     * and no match gives an empty string.
     */
    public  String getListOfRecordedFiles(String FilePath)
    {
        String recordedFiles = "";
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        int commaCount = 0;
        File directory = new File(path);
        if (directory.exists() && directory.isDirectory()) {
            String[] files = directory.list();
            for (int i = 0; i < files.length; i++) {
                if(files[i].startsWith(FilePath)){
                    File subDir = new File(directory, files[i]);
                    if (subDir.isFile())
                    {
                        if (commaCount == 0) {
                            recordedFiles += files[i];
                        } else {
                            recordedFiles += "," + files[i];
                        }

                        commaCount++;
                    }

                }



            }
        }
        return recordedFiles;
    }

    /**
     * Strictly above Lollipop, a content Uri from the .ok provider is used and read permission is
     * granted. On Lollipop and below, the path string is parsed directly as a Uri. The chooser
     * lets the user pick a player.
     */
    public void playTheVideo(String playFile)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri videoURI = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            File file = new File(playFile);
            videoURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".ok", file);
        }
        else {
            videoURI = Uri.parse(playFile);
        }
        intent.setDataAndType(videoURI, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent,"CHOOSE PLAYER"));
    }

    /**
     * A call without a projection only opens the consent screen and returns. createMediaProjection
     * calls back here once consent is given, and this time the virtual display is built on the
     * prepared recorder surface before start.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private  void recordScreen()
    {
        System.out.println("recordScreen 000000");
        if (mediaProjection == null) {
            isScreenRecordingRequest = true;
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), RECORDING_REQUEST_CODE);
            return;
        }
        System.out.println("recordScreen 11111111");
        virtualDisplay = createVirtualDisplay();
        System.out.println("recordScreen 22222222");
        mediaRecorder.start();
    }

    /**
     * Builds the projection from the consent result and registers the callback, so a stop from
     * outside also stops the recorder. It then re-enters recordScreen, which now finds the
     * projection.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void createMediaProjection(int resultCode, Intent data){
        System.out.println("======createMediaProjection=========00000");
        mediaProjectionCallBack = new MediaProjectionCallBack();
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        mediaProjection.registerCallback(mediaProjectionCallBack, null);
        System.out.println("======createMediaProjection=========11111");
        recordScreen();
    }

    /**
     * Mirrors the screen into the recorder's input surface at the size and density captured in
     * enableTheScreenRecording.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private VirtualDisplay createVirtualDisplay(){
        System.out.println("======createVirtualDisplay=========00000");
        return mediaProjection.createVirtualDisplay("Nextwave",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
    }

    /**
     * Returns early when no display was created. Otherwise it releases the display, stops the
     * projection and asks the media scanner to index the output file so it appears in media apps.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void stopRecordScreen(){
        if (virtualDisplay == null) {
            return;
        }
        virtualDisplay.release();
        destroyMediaProjection();
        System.out.println("videoUrl====="+videoUrl);
        if(videoUrl!=null && videoUrl.length()>1){
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(videoUrl))));
        }
    }

    /**
     * The callback is unregistered before stop, so stopping here does not re-enter
     * MediaProjectionCallBack.onStop.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void destroyMediaProjection(){
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(mediaProjectionCallBack);
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class MediaProjectionCallBack extends MediaProjection.Callback {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onStop() {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.reset();
            }
            mediaProjection = null;
            stopRecordScreen();
            super.onStop();
        }
    }

    /********************VIDEO RECORDING CODE END **************************/
    private boolean isReferrerGot = false;
    /**
     * Created on first use and reused by later retries.
     */
    private InstallReferrerClient referrerClient = null;
    /**
     * Retry budget for disconnects. Starting from 3, the first two disconnects leave 2 and 1 and
     * each retries; at 0 retrying ends, so at most two reconnects follow the first attempt.
     */
    public int nooftry = 3;
    /**
     * Does nothing once a referrer has been sent. On OK, the seven referrer fields go to Unity as
     * one pipe-separated string in a fixed order, starting with the referrer string and ending
     * with the server install-begin timestamp. The connection is then closed.
     */
    public void getTheInstallReferrer(final String parentObjName,final String funName){
        if(!isReferrerGot)
        {
            if(referrerClient==null){
                referrerClient = InstallReferrerClient.newBuilder(this).build();
            }
            if(referrerClient!=null){
                System.out.println("referrerClient.isReady()==="+referrerClient.isReady());
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                // Connection established
                                System.out.println("Google Play Install Referrer Connection established.");

                                try {
                                    ReferrerDetails referrerDetailsObject = referrerClient.getInstallReferrer();
                                    // Referrer details extracted, send them to Unity
                                    if (referrerDetailsObject != null) {
                                        String message = "";
                                        message = message + referrerDetailsObject.getInstallReferrer()+ "|";
                                        message = message + referrerDetailsObject.getInstallVersion()+ "|";
                                        message = message + referrerDetailsObject.getGooglePlayInstantParam()+ "|";
                                        message = message + referrerDetailsObject.getReferrerClickTimestampSeconds()+ "|";
                                        message = message + referrerDetailsObject.getInstallBeginTimestampSeconds()+ "|";
                                        message = message + referrerDetailsObject.getReferrerClickTimestampServerSeconds()+ "|";
                                        message = message + referrerDetailsObject .getInstallBeginTimestampServerSeconds();

                                        UnityPlayer.UnitySendMessage(parentObjName, funName, message);
                                        isReferrerGot = true;
                                    }
                                    referrerClient.endConnection();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                // API not available on the current Play Store app.
                                System.out.println("Google Play Install Referrer API not available on the current Play Store app. i.e you are using old play store app");
                                System.out.println("Google Play Store is disabled in settings");
                                if (referrerClient != null) {
                                    referrerClient.endConnection();
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                System.out.println("Google Play Install Referrer SERVICE_UNAVAILABLE.");
                                if (referrerClient != null) {
                                    referrerClient.endConnection();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        // Retry the connection while tries are left
                        System.out.println("nooftry to install referrer==="+nooftry);
                        // The count drops on every disconnect, but a retry happens only while no
                        // referrer has been delivered.
                        nooftry=nooftry-1;
                        if(!isReferrerGot){
                            if(nooftry>0){
                                getTheInstallReferrer(parentObjName, funName);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Hashes each signing certificate of this package with SHA-1 and compares it, ignoring case,
     * with the two expected values; an expected value of 10 characters or fewer is never compared.
     * Unity gets true on the first match, false when none matches, and NoData when there is no
     * package info or no signature. Hashes are uppercase hex with no separators, so an expected
     * value written with colons never matches.
     */
    public void abc123xyz456pqr00pqr(String expectedSHA1a,String expectedSHA1b,String parentObjName,String funName){
        Context context = getApplicationContext();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String result="NoData";
        if(packageInfo!=null)
        {
            if(packageInfo.signatures.length>0)
            {
                result= "false";
                for (Signature signature : packageInfo.signatures) {
                    String currentSignatureSha1Hash = getSHA1(signature.toByteArray());
                    if(currentSignatureSha1Hash!=null &&
                            ((expectedSHA1a.length()>10 && expectedSHA1a.equalsIgnoreCase(currentSignatureSha1Hash)) || (expectedSHA1b.length()>10 && expectedSHA1b.equalsIgnoreCase(currentSignatureSha1Hash)))){
                        result= "true";
                        break;
                    }
                }
            }
        }
        UnityPlayer.UnitySendMessage(parentObjName, funName, result);
    }

    /**
     * Returns the uppercase hex SHA-1 of bytes, or null if the SHA1 algorithm is unavailable.
     */
    private String getSHA1(byte[] bytes) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if(md!=null){
            md.update(bytes);
            return bytesToHex(md.digest());
        }else{
            return null;
        }
    }

    /**
     * Each byte becomes two hex digits, high nibble first. The & 0xFF maps a negative byte into 0
     * to 255: -85 becomes 171, whose nibbles 10 and 11 give AB.
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9','A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns true if the device is in data saver mode or not.
     */
    public boolean isDataSaverEnabled(){
        // Reports data saver only on Nougat or later, on a metered active network, with background
        // restriction ENABLED. Whitelisted, disabled, unmetered and older devices all give false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connMgr.isActiveNetworkMetered()) {
                int restrictBackgroundStatus = connMgr.getRestrictBackgroundStatus();
                switch(restrictBackgroundStatus) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        // The app's background data usage is restricted. Consider offering lightweight assets, services,
                        // and/or functionality, or acquiring an unrestricted data pass.
                        return true;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        // The app is allowed to freely use data in the background but not
                        // necessarily in the foreground. If it's important to your app that certain
                        // work items complete, even if it running in the background, try scheduling them
                        // using JobScheduler.
                        return false;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                        // You can freely access metered networks in both the foreground
                        // and the background. Consider offering rich assets and functionality.
                        return false;
                }
            }
        }
        return false;
    }


    /**
     * With isForTesting, a FakeReviewManager runs the flow without the real dialog. The request
     * and the launch are chained asynchronously. A failed request ends silently and the launch
     * result is only logged, so Unity gets no callback either way.
     */
    public void showTheGooglePlayInAppReview(boolean isForTesting) {
        System.out.println("========showTheGooglePlayInAppReview called in jar===========");
        ReviewManager manager = null;
        if(isForTesting){
            manager = new FakeReviewManager(this);
            System.out.println("========FakeReviewManager created in jar===========");
        }else{
            manager = ReviewManagerFactory.create(this);
            System.out.println("========ReviewManager created in jar===========");
        }

        final ReviewManager finalManager = manager;
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    System.out.println("========requestReviewFlow created in jar===========");
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = finalManager.launchReviewFlow(OverrideUnityPlayerActivity.this, reviewInfo);

                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            System.out.println("========launchReviewFlow created in jar===========");
                        }
                    });
                }
            }
        });
    }

    /**
     * From KitKat on, asks the system to wipe all of this app's data and cache; on older versions
     * it does nothing.
     */
    private void clearTheAppdataAndCache() {
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            am.clearApplicationUserData();
        }
    }

}
