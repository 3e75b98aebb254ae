/*
 * Launches Kutv as the launcher would and prints its channel, device ID, model and time. If the
 * url system property is set, it also plays that URL through preparation and completion.
 * Robolectric's video view never loads media, so the prepared and completion listeners Kutv
 * registered are called by hand with a bare MediaPlayer. idle() runs whatever Kutv posted to the
 * main looper before each read.
 */
package com.ralrebex.kutv;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The start: Kutv launched from the manifest's launcher intent, as the host runs it, with the game's
 * reads printed. Given -Durl=..., it plays that URL as the game would; Robolectric's video view stands
 * in for the device's decoder. Run it with: mvn -B -q test -Dtest=KutvExample -Durl=<a video URL>
 */
@RunWith(RobolectricTestRunner.class)
public class KutvExample {

    @Test
    public void run() throws Exception {
        Kutv kutv = KutvTest.launch();
        System.out.println("channel: " + kutv.getChannelID());
        System.out.println("device ID: " + kutv.getDeviceID());
        System.out.println("model: " + kutv.getDeviceModel());
        System.out.println("time: " + kutv.getTimeString());
        String url = System.getProperty("url");
        // An empty property counts as absent, so the run ends after the device reads.
        if (url == null || url.isEmpty()) {
            return;
        }
        kutv.play(url);
        KutvTest.idle();
        ShadowVideoView decoder = shadowOf(KutvTest.videoView(kutv));
        System.out.println("playing: " + decoder.getVideoURIString());
        MediaPlayer mp = new MediaPlayer();
        decoder.getOnPreparedListener().onPrepared(mp);
        KutvTest.idle();
        System.out.println("prepared, isPlaying: " + kutv.isPlaying() + ", total time: " + kutv.getTotalTime() + " s");
        decoder.getOnCompletionListener().onCompletion(mp);
        KutvTest.idle();
        kutv.stop();
        KutvTest.idle();
        System.out.println("completed, isPlaying: " + kutv.isPlaying());
    }
}
