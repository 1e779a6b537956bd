/*
 * Checks voice memos through the bridge: recording to a file named by the page, stopping, and
 * playing it back, with the page told when each starts and stops. The bridge's recorder and player
 * are private, so they are read by reflection from its "recordVoice" object and checked through
 * Robolectric's media shadows. Before each test the memo's path is given a 4500 ms length for both
 * the metadata retriever and the media player. The page is expected to get 4 for that length:
 * whole seconds, with the half second dropped.
 */
package com.milavo.uclass21;

import static com.milavo.uclass21.AppHost.pageCall;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends StartedAppTest {
    private String path;

    @Before
    public void start() throws Exception {
        // The path RecordVoice builds: the name with ".mp3" after it, in the files folder.
        path = screen.getFilesDir().getCanonicalPath() + "/memo.mp3";
        // The device reports the recording's length as 4.5 s.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "4500");
        // MediaInfo takes the duration in ms and a preparation delay; a delay of 0 prepares the
        // player at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4500, 0));
    }

    private Object recordVoice() {
        // Reads the private field "recordVoice" of the bridge object by name, so renaming that
        // field breaks these tests when they run, not when they compile.
        Object bridge = screen.getCurrentWNInterfaceManager().getInterfaceJS();
        return ReflectionHelpers.getField(bridge, "recordVoice");
    }

    @Test
    public void recordingWritesTheFileAndTellsThePageItsLength() throws Exception {
        call("onStartRecordVoice", "memo");
        MediaRecorder recorder = ReflectionHelpers.getField(recordVoice(), "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(path, shadow.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // Compared as an exact string, so key order and spacing in the page call must match.
        assertEquals("{\"start\":\"ok\"}", pageCall(screen.getWebView(), "startRecordTime"));

        call("onStopRecordVoice");
        // RELEASED, not just stopped: stopping also frees the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        JSONObject stopped = new JSONObject(pageCall(screen.getWebView(), "stopRecordTime"));
        assertEquals(path, stopped.getString("filePath"));
        // 4500 ms reported by the retriever becomes 4.
        assertEquals(4, stopped.getLong("recordedTime"));

        // Stopping playback before anything was played does nothing.
        ReflectionHelpers.callInstanceMethod(recordVoice(), "stopPlaying");
    }

    @Test
    public void playingPlaysTheFileAndStoppingReleasesThePlayer() throws Exception {
        // A memo is recorded first so that playback uses the path set up in start.
        call("onStartRecordVoice", "memo");
        call("onStopRecordVoice");

        call("onStartPlay", "memo");
        MediaPlayer player = ReflectionHelpers.getField(recordVoice(), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        JSONObject playing = new JSONObject(pageCall(screen.getWebView(), "startPlayTime"));
        assertEquals(path, playing.getString("filePath"));
        assertEquals(4, playing.getLong("recordedTime"));

        call("onStopPlay");
        // END means the player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
