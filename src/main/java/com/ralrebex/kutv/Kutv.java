/*
 * Hosts the Cocos2d-x game activity and connects it to Android services: a full-screen
 * RalrebexVideoView for playback, key/value profiles in SharedPreferences, dialogs and toasts, a
 * received-traffic speed sample, and an in-app upgrade download. Calls from the game side arrive
 * on other threads and are moved onto the UI thread with runOnUiThread. MediaPlayer callbacks go
 * back to native code on the GL thread through runOnGLThread and the native static methods at the
 * bottom. The static STATIC_REF is set at the end of onCreate and is what getInstance and
 * getContext return, so the static helpers only work once the activity exists. An upgrade runs
 * checkUpgrade, then doUpgrade, then a background UpgradeDownloadRunnable, then messages into
 * handler that update or close the progress dialog.
 */
package com.ralrebex.kutv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.blueware.agent.android.BlueWare;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Kutv extends Cocos2dxActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private boolean isPlaying = false;
    /**
     * When true, the first MEDIA_INFO_VIDEO_RENDERING_START after preparation pauses the video and
     * clears this flag.
     */
    private boolean isPause = false;
    /**
     * Resume position in seconds for the next prepare; -1 means none. onPrepared multiplies it by
     * 1000 for seekTo and then resets it to -1.
     */
    private int pauseTime = -1;
    /**
     * Holds the URL from the last play call; the UI-thread runnable reads the field, not its own
     * copy, so a later play call before that runnable runs changes which URL it loads.
     */
    private String playUrl = "";
    /**
     * Sampling timer created by startCheckDownload; it is null whenever no sampling is running.
     */
    private Timer timer;
    /**
     * Previous getTotalRxKB reading; 0 means no reading yet, which makes the timer task skip the
     * delta on its first tick.
     */
    private long oldKB;
    /**
     * KB received during the last one-second interval, returned by getCurrentSpeed.
     */
    private long currentKB;
    private SimpleDateFormat dateFormatter;
    /**
     * MAC address read once in onCreate and returned by getDeviceID.
     */
    private String deviceID;
    private RalrebexVideoView videoView;

	/**
	 * Passed to TCAgent.init as the channel and returned by getChannelID.
	 */
	public static final String CHANNEL_ID = "7po";
    /**
     * Set to the activity at the end of onCreate; getInstance casts it to Kutv, so it must only
     * ever hold this activity.
     */
    public static Context STATIC_REF = null;

	/**
	 * Created by doUpgrade and set back to null by the handler when a download finishes or fails.
	 */
	private ProgressDialog progressDialogUpgrade;
	private boolean isBeginDownload;
	private Thread upgradeDownloadThread;
	/**
	 * Kept after doUpgrade so the retry dialog can restart the same download.
	 */
	private String updateURL = null;

	static {
        // Loaded when the class loads, so the native methods declared at the bottom resolve before
        // any callback uses them.
        System.loadLibrary("game");
	}

	/**
	 * Built on the thread that creates the activity, so messages posted from the download thread
	 * are handled on the UI thread, where dialogs and views may be touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
                // Shows the video view and loads the URL carried in msg.obj; a null URL is
                // ignored.
                case 1000:{
                    String playUrl = (String) msg.obj;
                    if (playUrl != null && playUrl != "") {
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setVideoURI(Uri.parse(playUrl));
                    }
                    break;
                }
                case 1001: {
                    videoView.pause();
                    break;
                }
                // The arg1 value becomes the progress bar's maximum; 2002 below then moves the bar
                // to arg1.
                case 2001: {
                    progressDialogUpgrade.setMax(msg.arg1);
                    break;
                }
                case 2002: {
                    progressDialogUpgrade.setProgress(msg.arg1);
                    break;
                }
                // Finished download: the File comes from the message bundle under
                // "intent_name_download_file". The bar is filled and the dialog closed first; the
                // null and isShowing checks cover a dialog that is already gone. Then
                // FileUtil.openFile gets the file.
                case 2000: {
                    File file = (File) msg.getData().getSerializable("intent_name_download_file");
        			if (progressDialogUpgrade != null && progressDialogUpgrade.isShowing()) {
        				progressDialogUpgrade.setProgress(progressDialogUpgrade.getMax());
        				progressDialogUpgrade.dismiss();
        				progressDialogUpgrade = null;
        			}
                    FileUtil.openFile(file, Kutv.this);
                    break;
                }
                // Sent by UpgradeDownloadRunnable when downloadInstall throws. Closes the dialog
                // and interrupts a still-running thread. Retry is offered only when a non-empty
                // updateURL is kept.
                case 2003: {
                    if (progressDialogUpgrade != null && progressDialogUpgrade.isShowing()) {
                        progressDialogUpgrade.dismiss();
                        progressDialogUpgrade = null;
                    }
                    if (upgradeDownloadThread != null && upgradeDownloadThread.isAlive()) {
                        upgradeDownloadThread.interrupt();
                        upgradeDownloadThread = null;
                    }
                    if (updateURL != null && updateURL.length() > 0) {
                        showReDownloadDialog();
                    }
                    break;
                }
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The video view is added over the Cocos2d-x content at full size and stays invisible
        // until play makes it visible.
        videoView = new RalrebexVideoView(this);
        addContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        BlueWare.withApplicationToken("YOUR_BLUEWARE_APPLICATION_TOKEN").start(this.getApplication());
		TCAgent.init(this, "YOUR_TALKINGDATA_APP_ID", CHANNEL_ID);
		TCAgent.setReportUncaughtExceptions(true);
        // This activity receives the prepared, completion and error events, which it forwards to
        // native code.
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setVisibility(View.INVISIBLE);
        deviceID = getMacAddress();
        // Assigned last, so until onCreate finishes, getInstance and the static helpers see null.
        STATIC_REF = this;
    }

    public static Context getContext() {
        return STATIC_REF;
    }

    /**
     * Returns "<id>_<mac>". The id is the telephony device ID, or ANDROID_ID when that is empty,
     * or the MAC when both are empty. For example, an empty device ID, ANDROID_ID "abc" and MAC
     * "m" give "abc_m". Any exception gives "". It reads through STATIC_REF, not this.
     */
    public String getDeviceInfo() {
        String buildInfo = "";
        try {
            Context context = STATIC_REF;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (TextUtils.isEmpty(device_id))
            {
                device_id = mac;
            }
            buildInfo = device_id + "_" + mac;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildInfo;
    }

    public String getChannelID(){
		return CHANNEL_ID;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The TCAgent resume and pause reports use getInstance, i.e. STATIC_REF; pause is reported
		// before super.onPause.
		TCAgent.onResume(getInstance());

	}

	protected void onPause(){
		TCAgent.onPause(getInstance());
		super.onPause();
	}

    protected void onDestroy() {
        // Stops the traffic-sampling timer so its thread does not outlive the activity.
        cancelCheckDownload();
        super.onDestroy();
    }

    public static Kutv getInstance() {
        return (Kutv) getContext();
    }

    @SuppressLint("CommitPrefEdits")
    public void saveProfile(String table, String key, String value) {
    	if (table == null || table == "" || key == null || key == "" || value == null) {
    		return;
    	}
    	SharedPreferences preferences = getSharedPreferences(table, MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	if (value != "") {
    		editor.putString(key, value);
    		editor.commit();
    	} else {
            if (preferences.contains(key)) {
                editor.remove(key);
                editor.commit();
            }
    	}
    }

    /**
     * Missing keys and rejected arguments both give "", so callers cannot tell an absent key from
     * an empty stored value.
     */
    public String readProfile(String table, String key) {
    	if (table == null || table == "" || key == null || key == "") {
    		return "";
    	}
    	SharedPreferences preferences = getSharedPreferences(table, MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * A null URL is ignored. On the UI thread it restarts traffic sampling, shows the view and
     * sets the URI; playback itself starts in onPrepared.
     */
    public void play(String url) {
        if (url != null){
            playUrl = url;
            runOnUiThread(new Runnable() {
                public void run() {
                    startCheckDownload();
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(Uri.parse(playUrl));
                }
            });
        }
    }

    public void playLaunchVideo() {
    }

    /**
     * The isPlaying checks here and in continuePlay make repeated calls no-ops.
     */
    public void pause() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        });
    }

    public void continuePlay() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!videoView.isPlaying()) {
                    videoView.start();
                }
            }
        });
    }

    /**
     * Stops sampling before hiding and stopping the view, so getCurrentSpeed keeps its last value.
     */
    public void stop() {
        runOnUiThread(new Runnable() {
            public void run() {
                cancelCheckDownload();
                videoView.setVisibility(View.INVISIBLE);
                videoView.stopPlayback();
            }
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
                Kutv.getInstance().runOnGLThread(new Runnable() {
                    public void run() {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && isPause) {
                            isPause = false;
                            videoView.pause();
                        }
                        onVideoInfo(what, extra);
                    }
                });
                // Returning false leaves the info event unhandled by this listener; the work
                // happens in the GL-thread runnable above.
                return false;
            }
        });
        runOnGLThread(new Runnable() {
            public void run() {
                isPlaying = true;
                if (pauseTime != -1) {
                    videoView.seekTo(pauseTime * 1000);
                    pauseTime = -1;
                    videoView.start();
                } else {
                    onReadyToPlay();
                    videoView.start();
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        runOnGLThread(new Runnable() {
            public void run() {
                isPlaying = false;
                onPlayEnd();
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            mp.reset();
        }
        runOnGLThread(new Runnable() {
            public void run() {
                isPlaying = false;
                onPlayError();
            }
        });
        return true;
    }

    /**
     * These getters query the view directly on the calling thread rather than posting to the UI
     * thread.
     */
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public int getTotalTime() {
        return videoView.getTotalTime();
    }

    public int getCurrentTime() {
        return videoView.getCurrentTime();
    }
    public void seekToTime(final int time) {
        runOnUiThread(new Runnable() {
            public void run() {
                videoView.seekToTime(time);
            }
        });
    }

    /**
     * Truncates currentKB to int; it is the KB received over the last one-second sample.
     */
    public int getCurrentSpeed() {
        return (int)currentKB;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Integer division drops the milliseconds, e.g. 1699999 ms gives 1699.
     */
    public long currentSecond() {
        return currentTimeMillis()/1000;
    }

    public void setScreenType(int type){
        videoView.setType(type);
    }

    /**
     * Appends str and then two line separators to debug.txt in a kutv directory on external
     * storage. It uses mkdir, which creates only the last directory level. The platform default
     * charset encodes the text. IO failures are printed and otherwise ignored.
     */
    public void writeDebugString(String str)
    {
        String sdCardDir = Environment.getExternalStorageDirectory() + "/kutv/";
        File destDir = new File(sdCardDir);
        if (!destDir.exists()) {
            destDir.mkdir();
        }

        File file = new File(sdCardDir + "debug.txt");
        if (!file.exists()) {
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            FileOutputStream outStream = new FileOutputStream(file, true);
            String newLine = System.getProperty("line.separator");  // 系统的换行符
            outStream.write(str.getBytes());
            outStream.write(newLine.getBytes());
            outStream.write(newLine.getBytes());
            outStream.flush();
            outStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up this package's uid. Returns 0 when TrafficStats reports -1 for that uid. Otherwise
     * it returns the device-wide received byte count divided by 1024, e.g. 2,097,152 bytes gives
     * 2048.
     */
    private long getTotalRxKB(){
        ApplicationInfo ai=null;
        PackageManager pm = getPackageManager();
        try {
            ai = pm.getApplicationInfo("com.ralrebex.kutv", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return TrafficStats.getUidRxBytes(ai.uid)==-1?0:(TrafficStats.getTotalRxBytes()/1024);
    }

    private void startCheckDownload(){
        // Runs once a second on the Timer thread after a one-second delay. With readings 5000 then
        // 5120, the second tick sets currentKB to 120. It calls getTotalRxKB twice per tick.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (oldKB != 0) {
                    currentKB = getTotalRxKB() - oldKB;
                }
                oldKB = getTotalRxKB();
            }
        };
        // Cancels any earlier timer first so only one sampler runs at a time.
        cancelCheckDownload();
        timer = new Timer();
        timer.schedule(timerTask, 1000, 1000);
    }

    private void cancelCheckDownload() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            // Resetting oldKB makes the next sampler skip its first delta instead of measuring
            // across the pause.
            oldKB = 0;
        }
    }

    /**
     * Posts to the UI thread; the single button has no listener, so it only dismisses the dialog.
     */
    public static void showAlertDialog(final String title, final String content, final String buttonLabel) {
        getInstance().runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(Kutv.getContext())
                        .setTitle(title)
                        .setMessage(content)
                        .setPositiveButton(buttonLabel, null)
                        .show();
            }
        });
    }

    /**
     * The y offset is measured from the screen center and truncated to int; without useGravity the
     * platform's default position is used.
     */
    public static void showPopupMessage(final String message, final boolean isLong, final boolean useGravity, final float y) {
        getInstance().runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(Kutv.getContext(), message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                if (useGravity) {
                    toast.setGravity(Gravity.CENTER, 0, (int)y);
                }
                toast.show();
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    public String getTimeString() {
        if (dateFormatter == null) {
            dateFormatter = new SimpleDateFormat("HH:mm");
            dateFormatter.setTimeZone(TimeZone.getDefault());
        }
        return dateFormatter.format(new Date(System.currentTimeMillis()));
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    private String getIMEI() {
        TelephonyManager telephonyManager  = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    private String getMacAddress() {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    /**
     * When hasNew is false it only shows a toast. When must is set, the dialog cannot be cancelled
     * and its one button starts doUpgrade. Otherwise the cancel button and the back key both call
     * the native onCallBack(1).
     */
    public static void checkUpgrade(final boolean hasNew, final boolean must, final String version, final String content, final String url) {
        getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (hasNew) {
                    if (must) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Kutv.getContext());
                        builder.setTitle("升级提示");
                        builder.setMessage(content);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getInstance().doUpgrade(url);
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Kutv.getContext());
                        builder.setTitle("是否更新？");
                        builder.setMessage(content);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getInstance().doUpgrade(url);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onCallBack(1);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                onCallBack(1);
                            }
                        });
                        builder.show();
                    }
                } else {
                    Toast.makeText(Kutv.getContext(), "当前已是最新版本", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Must run on the UI thread because it creates and shows a dialog; the dialog click handlers
     * that call it run there. It keeps url for retries, shows a non-cancelable progress dialog,
     * and starts the download thread, whose messages reach handler.
     */
    final void doUpgrade(String url){
        this.updateURL = url;
        isBeginDownload = true;
        progressDialogUpgrade = new ProgressDialog(this);
        progressDialogUpgrade.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialogUpgrade.setMessage("正在下载 请稍后...");
        progressDialogUpgrade.setCancelable(false);
        progressDialogUpgrade.show();
        upgradeDownloadThread = new Thread(new UpgradeDownloadRunnable());
        upgradeDownloadThread.start();
    }

    /**
     * Retry interrupts a thread that is still alive and calls doUpgrade with the kept updateURL,
     * which makes a new dialog and a new thread; cancel just dismisses.
     */
    private void showReDownloadDialog() {
        new AlertDialog.Builder(this)
                .setTitle("升级失败")
                .setMessage("请检查SD卡和网络设置")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (upgradeDownloadThread != null && upgradeDownloadThread.isAlive()) {
                                    upgradeDownloadThread.interrupt();
                                    upgradeDownloadThread = null;
                                }
                                doUpgrade(updateURL);
                            }
                        }
                )
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Reads updateURL when it runs. Any exception from downloadInstall becomes message 2003 to
     * handler.
     */
    private class UpgradeDownloadRunnable implements Runnable {

        public void run() {
            try {
                FileUtil.downloadInstall(updateURL, handler);
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 2003;
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented in the "game" library; the shown code calls them from runOnGLThread runnables or
     * dialog listeners.
     */
    private native static void onReadyToPlay();
    private native static void onVideoInfo(int type, int extra);
    private native static void onPlayEnd();
    private native static void onPlayError();
    private native static void onBuffering();
    static native void onCallBack(int type);
}
