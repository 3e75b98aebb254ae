/*
 * Robolectric tests for the Kutv activity as the launcher starts it, covering playback, controls,
 * sizing, speed sampling, profiles, device info, clock, log, dialogs, toasts and the upgrade
 * download. Each test gets a fresh Kutv with System.err redirected into a buffer, where the game
 * callbacks appear as game: lines. Posted work runs only on idle(), and waitFor polls for results
 * that arrive later.
 */
package com.ralrebex.kutv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Every test here runs with UidTrafficStats in place of Robolectric's TrafficStats shadow, so byte
 * counts are predictable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KutvTest.UidTrafficStats.class)
public class KutvTest {

    /** A device that counts bytes per uid, whose total grows by 100 KB at each reading. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        static final AtomicInteger readings = new AtomicInteger();

        /**
         * Always 0, so a speed built on this per-uid count would stay at 0.
         */
        @Implementation
        protected static long getUidRxBytes(int uid) {
            return 0;
        }

        @Implementation
        protected static long getTotalRxBytes() {
            // The nth reading gives n × 102400 bytes, so any two consecutive readings differ by
            // 100 KB.
            return readings.incrementAndGet() * 100 * 1024L;
        }
    }

    /**
     * Collects everything Kutv writes to System.err; assertions compare it with the expected game:
     * callback lines, in order.
     */
    private final ByteArrayOutputStream game = new ByteArrayOutputStream();
    private PrintStream stderr;
    private Kutv kutv;

    /**
     * Finds the manifest's launcher activity instead of naming Kutv, and setup() takes it through
     * create, start, resume and visible. The cast throws ClassCastException if the launcher is
     * another activity.
     */
    static Kutv launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (Kutv) Robolectric.buildActivity(activity, launcher).setup().get();
    }

    static void idle() {
        // Runs every task queued on the paused main looper, including anything passed to the
        // stub's runOnGLThread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void start() throws Exception {
        stderr = System.err;
        System.setErr(new PrintStream(game, true));
        kutv = launch();
    }

    @After
    public void restore() {
        // Stopping and idling before stderr is restored keeps any output from the stop in this
        // test's buffer.
        kutv.stop();
        idle();
        System.setErr(stderr);
    }

    static VideoView videoView(Kutv kutv) {
        // Relies on the video view being the first child of the content frame.
        return (VideoView) ((ViewGroup) kutv.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Robolectric's VideoView never prepares media, so this calls Kutv's onPrepared listener with
     * a fresh MediaPlayer. That player is returned so a test can fire info events on it.
     */
    private MediaPlayer playAndPrepare(String url) {
        kutv.play(url);
        idle();
        MediaPlayer mp = new MediaPlayer();
        shadowOf(videoView(kutv)).getOnPreparedListener().onPrepared(mp);
        idle();
        return mp;
    }

    // start

    @Test
    public void launcherStartsKutvWithHiddenVideoViewAndDeviceId() {
        assertSame(kutv, Kutv.getInstance());
        assertSame(kutv, Kutv.getContext());
        assertEquals(View.INVISIBLE, videoView(kutv).getVisibility());
        WifiManager wifi = (WifiManager) kutv.getSystemService(Context.WIFI_SERVICE);
        // The device ID is the Wi-Fi MAC address, here whatever Robolectric's WifiInfo reports.
        assertEquals(wifi.getConnectionInfo().getMacAddress(), kutv.getDeviceID());
        assertNotNull(kutv.getDeviceID());
    }

    // play

    @Test
    public void playShowsUrlAndReportsEachEventToTheGame() {
        MediaPlayer mp = playAndPrepare("http://127.0.0.1/live.m3u8");
        assertEquals(View.VISIBLE, videoView(kutv).getVisibility());
        assertEquals("http://127.0.0.1/live.m3u8", shadowOf(videoView(kutv)).getVideoURIString());
        assertTrue(kutv.isPlaying());
        // 701 is MEDIA_INFO_BUFFERING_START; the expected onVideoInfo 701 7 line shows that both
        // the what and the extra values pass through unchanged.
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 7);
        shadowOf(videoView(kutv)).getOnCompletionListener().onCompletion(mp);
        idle();
        assertEquals("game: onReadyToPlay\ngame: onVideoInfo 701 7\ngame: onPlayEnd\n", game.toString());
    }

    @Test
    public void serverDiedErrorResetsThePlayerOtherErrorsLeaveIt() {
        final AtomicInteger resets = new AtomicInteger();
        // Overrides reset only to count calls, so the test can tell which error codes reset the
        // player.
        MediaPlayer mp = new MediaPlayer() {
            @Override
            public void reset() {
                resets.incrementAndGet();
            }
        };
        kutv.play("http://127.0.0.1/a.mp4");
        idle();
        MediaPlayer.OnErrorListener listener = shadowOf(videoView(kutv)).getOnErrorListener();
        // Both errors are handled (true) and each reaches the game once, but only
        // MEDIA_ERROR_SERVER_DIED resets the player.
        assertTrue(listener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals(0, resets.get());
        assertTrue(listener.onError(mp, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0));
        assertEquals(1, resets.get());
        idle();
        assertEquals("game: onPlayError\ngame: onPlayError\n", game.toString());
    }

    // controls

    @Test
    public void controlsPauseContinueSeekTimeAndStop() {
        playAndPrepare("http://127.0.0.1/a.mp4");
        kutv.pause();
        idle();
        assertFalse(kutv.isPlaying());
        kutv.continuePlay();
        idle();
        assertTrue(kutv.isPlaying());
        // 90500 ms reads back as 90 because whole seconds come from integer division.
        shadowOf(videoView(kutv)).setDuration(90500);
        assertEquals(90, kutv.getTotalTime());
        // 42 s becomes a seek to 42000 ms, which the shadow reports back as the current position,
        // that is 42 s.
        kutv.seekToTime(42);
        idle();
        assertEquals(42, kutv.getCurrentTime());
        kutv.stop();
        idle();
        assertFalse(kutv.isPlaying());
        assertEquals(View.INVISIBLE, videoView(kutv).getVisibility());
    }

    // screen type

    @Test
    public void screenTypeZeroKeepsTheRatioOtherTypesFillTheArea() throws Exception {
        VideoView view = videoView(kutv);
        // The shadow has no media to size from, so the private video size fields are set directly
        // to a 640×480 picture.
        Field videoWidth = VideoView.class.getDeclaredField("mVideoWidth");
        Field videoHeight = VideoView.class.getDeclaredField("mVideoHeight");
        videoWidth.setAccessible(true);
        videoHeight.setAccessible(true);
        videoWidth.setInt(view, 640);
        videoHeight.setInt(view, 480);
        int width = View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY);
        kutv.setScreenType(0);
        view.measure(width, height);
        // Type 0 keeps the ratio: 640×900 < 1600×480, so height limits and width is 900×640/480 =
        // 1200.
        assertEquals(1200, view.getMeasuredWidth());
        kutv.setScreenType(1);
        // Changing the type requests a layout, so the new sizing applies at the next measure.
        assertTrue(view.isLayoutRequested());
        view.measure(width, height);
        // Any non-zero type takes the exact spec sizes, stretching 4:3 to 1600×900.
        assertEquals(1600, view.getMeasuredWidth());
        assertEquals(900, view.getMeasuredHeight());
    }

    // speed

    @Test
    public void speedIsTheKbReceivedInTheLastSecondUntilStop() throws Exception {
        kutv.play("http://127.0.0.1/a.mp4");
        idle();
        // Polls until a non-zero speed appears; the expected 100 is the 102400-byte gap between
        // consecutive total readings divided by 1024.
        int speed = waitFor("speed", () -> kutv.getCurrentSpeed() != 0 ? kutv.getCurrentSpeed() : null);
        assertEquals(100, speed);
        kutv.stop();
        idle();
        // No new readings during 1.2 s, longer than one sampling second, shows that sampling ended
        // at stop.
        int readings = UidTrafficStats.readings.get();
        Thread.sleep(1200);
        assertEquals(readings, UidTrafficStats.readings.get());
    }

    // profiles

    @Test
    public void profilesSaveAndReadButNotEmptyNamesOrNullValues() {
        kutv.saveProfile("user", "name", "tv");
        assertEquals("tv", kutv.readProfile("user", "name"));
        // Empty file names, empty keys and null values are all dropped without error.
        kutv.saveProfile("", "name", "tv");
        kutv.saveProfile("user", "", "tv");
        kutv.saveProfile("user", "age", null);
        // Reads under an empty name give the empty string rather than null.
        assertEquals("", kutv.readProfile("", "name"));
        assertEquals("", kutv.readProfile("user", ""));
        assertTrue(kutv.getSharedPreferences("", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(1, kutv.getSharedPreferences("user", Context.MODE_PRIVATE).getAll().size());
    }

    // device info

    @Test
    public void deviceInfoJoinsPhoneIdAndMac() {
        // The phone ID needs READ_PHONE_STATE; with it granted, the info is the phone ID, an
        // underscore, then the device ID.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) kutv.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("tv-1");
        assertEquals("tv-1_" + kutv.getDeviceID(), kutv.getDeviceInfo());
        assertEquals(Build.MODEL, kutv.getDeviceModel());
        assertEquals("7po", kutv.getChannelID());
    }

    // clock

    @Test
    public void clockGivesHoursMinutesMillisAndSeconds() {
        // Formatting the minute both before and after the call lets the test pass when the clock
        // crosses a minute boundary in between.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        String time = kutv.getTimeString();
        String after = new SimpleDateFormat("HH:mm").format(new Date());
        assertTrue(time.equals(before) || time.equals(after));
        long millis = kutv.currentTimeMillis();
        assertTrue(Math.abs(System.currentTimeMillis() - millis) < 1000);
        // The two reads happen at slightly different instants, so a one-second difference is
        // allowed.
        assertTrue(Math.abs(millis / 1000 - kutv.currentSecond()) <= 1);
    }

    // debug log

    @Test
    public void debugStringsAreAppendedToTheLog() throws Exception {
        kutv.writeDebugString("one");
        kutv.writeDebugString("two");
        File log = new File(Environment.getExternalStorageDirectory(), "kutv/debug.txt");
        String nl = System.lineSeparator();
        // Each string is followed by two line separators, and the second write appends, so both
        // lines survive in order.
        assertEquals("one" + nl + nl + "two" + nl + nl, new String(Files.readAllBytes(log.toPath())));
    }

    // messages

    @Test
    public void alertDialogAndPopupMessage() {
        // Called statically, without a Kutv reference; the dialog exists only after idle(),
        // because it is posted to the main looper.
        Kutv.showAlertDialog("Title", "Content", "OK");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Content", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // These flags give a long, centred toast, and 80 becomes its y offset.
        Kutv.showPopupMessage("Hello", true, true, 80);
        idle();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertEquals(80, toast.getYOffset());
    }

    // upgrade

    @Test
    public void upToDateToast() {
        // With the first flag false, no dialog is expected, only the toast saying the version is
        // current.
        Kutv.checkUpgrade(false, false, "1.0", "", "");
        idle();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionalUpgradeCancelReachesTheGame() {
        Kutv.checkUpgrade(true, false, "2.0", "new", "http://127.0.0.1/kutv.apk");
        idle();
        // Both the negative button and a plain cancel reach the game as onCallBack 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Kutv.checkUpgrade(true, false, "2.0", "new", "http://127.0.0.1/kutv.apk");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("game: onCallBack 1\ngame: onCallBack 1\n", game.toString());
    }

    @Test
    public void mustUpgradeDownloadsAndHandsTheFileToTheInstaller() throws Exception {
        final byte[] apk = "apk bytes".getBytes();
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; the handler serves the bytes for /kutv.apk and
        // an empty 404 for any other path, counting every request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/kutv.apk");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
            exchange.getResponseBody().write(found ? apk : new byte[0]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Kutv.checkUpgrade(true, true, "2.0", "new", base + "/kutv.apk");
            idle();
            AlertDialog must = ShadowAlertDialog.getLatestAlertDialog();
            assertFalse(shadowOf(must).isCancelable());
            // The download finishes later, so the installer intent is polled for rather than read
            // at once.
            must.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent install = waitForInstaller();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The intent's file path leads to the saved download, whose bytes must equal the ones
            // served.
            assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

            // HttpURLConnection throws on the 404 when its input stream opens, and Kutv then shows
            // a failure dialog whose positive button retries.
            Kutv.checkUpgrade(true, true, "2.0", "new", base + "/missing.apk");
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AlertDialog retry = waitForDialog("升级失败");
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForDialog("升级失败");
            // One request for the good file plus two for the missing one shows that the retry
            // downloaded again.
            assertEquals(3, requests.get());
        } finally {
            server.stop(0);
        }
    }

    /** Runs the main looper until found gives something, as the download thread posts to it. */
    private static <T> T waitFor(String what, Supplier<T> found) throws InterruptedException {
        // Up to 100 rounds with 50 ms sleeps, about 5 s in all, before failing.
        for (int i = 0; i < 100; i++) {
            idle();
            T result = found.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + what);
    }

    private Intent waitForInstaller() throws InterruptedException {
        return waitFor("installer intent", () -> shadowOf(kutv).getNextStartedActivity());
    }

    private AlertDialog waitForDialog(String title) throws InterruptedException {
        // The dialog already showing is remembered, so only a newer one with the title counts; the
        // second wait therefore needs a fresh failure dialog after the retry.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return waitFor("dialog " + title, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != shown && title.equals(shadowOf(dialog).getTitle()) ? dialog : null;
        });
    }

    // custom toast

    @Test
    public void ralrebexToastShowsMakesAndCancels() {
        RalrebexToast ralrebexToast = new RalrebexToast(kutv);
        // Offsets 0, 0 still give a centred toast whose custom layout holds the text in
        // toast_text.
        ralrebexToast.showToast("Loading", 0, 0);
        Toast shown = ShadowToast.getLatestToast();
        assertEquals("Loading", ((TextView) shown.getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(Gravity.CENTER, shown.getGravity());
        ralrebexToast.cancel();
        assertTrue(shadowOf(shown).isCancelled());
        Toast made = RalrebexToast.makeText(kutv, "Saved", Toast.LENGTH_LONG);
        assertEquals("Saved", ((TextView) made.getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, made.getDuration());
    }
}
