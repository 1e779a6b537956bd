/*
 * Records microphone audio to a file in the app's files directory, plays such files back, and
 * reports start, stop and playback to a web page through javascript calls. A name passed to
 * startRecording or startPlaying becomes the path of the files directory, a separator and the name
 * plus ".mp3", so the same name records and replays the same file. setWebviewNCallerObject must be
 * called before recording or playback starts, since each report is posted through callerObject to
 * webView. filePathName is shared: stopRecording reads whatever path the last startRecording or
 * startPlaying set.
 */
package com.milavo.uclass21;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordVoice extends BaseActivity {

    private final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private String filePathName;
    private WebView webView;
    private AbstractActivity callerObject;
    /**
     * Supplies the files directory for both recording and playback paths.
     */
    private Context context;

    public RecordVoice(Context context) {
        this.context = context;
    }

    public void setWebviewNCallerObject(WebView webView, AbstractActivity callerObject){
        this.webView = webView;
        this.callerObject = callerObject;
    }

    /**
     * At most one player exists, because playAudio releases the previous one before creating
     * another.
     */
    MediaPlayer mediaPlayer;
    /**
     * Created anew by each startRecording; stopRecording acts on the latest one.
     */
    MediaRecorder recorder = null;



    public void startRecording(String outputFileName) {
        try {
            String filePath = context.getFilesDir().getCanonicalPath();
            String filePlusName = outputFileName + ".mp3";
            filePathName = filePath + File.separator + filePlusName;
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, then prepare and start; another order throws IllegalStateException.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(filePathName);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } catch (Exception e) {
            // A failure while configuring returns before the page is told anything.
            e.printStackTrace();
            return;
        }

        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        recorder.start();

        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep runs on the UI thread, so startRecordTime is called about one
                    // second after recording began, and the UI waits for that second.
                    Thread.sleep(1000);
                    JSONObject json = new JSONObject();
                    json.put("start", "ok");
                    StringBuffer buff = new StringBuffer();
                    buff.append("javascript:startRecordTime(");
                    buff.append(json.toString());
                    buff.append(")");
                    webView.evaluateJavascript(buff.toString(),null);


                } catch (JSONException | InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public void stopRecording() {
        // Must follow a successful startRecording; the recorder is released but the field still
        // refers to it.
        recorder.stop();
        recorder.release();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filePathName);
        // Duration metadata is a millisecond count as text, and toSeconds truncates; for example,
        // "2750" becomes 2.
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        Long recordedTime = TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(duration));

        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    JSONObject json = new JSONObject();
                    // The page receives the absolute file path and the length in whole seconds.
                    json.put("filePath", filePathName);
                    json.put("recordedTime", recordedTime);
                    StringBuffer buff = new StringBuffer();
                    buff.append("javascript:stopRecordTime(");
                    buff.append(json.toString());
                    buff.append(")");
                    webView.evaluateJavascript(buff.toString(),null);

                } catch (JSONException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * fileName must match an earlier recording name. playAudio swallows its own errors, so a
     * missing file then fails at setDataSource below, and the outer catch prints it without any
     * page call.
     */
    public void startPlaying(String fileName) {
        try {
            String filePath = context.getFilesDir().getCanonicalPath();
            String filePlusName = fileName + ".mp3";
            filePathName = filePath + File.separator + filePlusName;

            playAudio(filePathName);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePathName);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The value sent to startPlayTime is the file's full length in whole seconds, not the
            // playback position.
            Long recordedTime = TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(duration));

            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        JSONObject json = new JSONObject();
                        json.put("filePath", filePathName);
                        json.put("recordedTime", recordedTime);
                        StringBuffer buff = new StringBuffer();
                        buff.append("javascript:startPlayTime(");
                        buff.append(json.toString());
                        buff.append(")");
                        webView.evaluateJavascript(buff.toString(),null);

                    } catch (JSONException | InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPlaying() {
        // stop is only called on an existing player; killMediaPlayer then releases it and clears
        // the field, so repeated calls do nothing more.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        killMediaPlayer();
    }

    private void playAudio(String url) {
        // Releasing first means a new start switches to the new file instead of two players
        // overlapping.
        killMediaPlayer();

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);
            // prepare is synchronous, so it blocks the calling thread until the file is ready to
            // play.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when this activity is destroyed.
        killMediaPlayer();
    }

    /**
     * Release errors are printed, and the field is cleared either way, so the next playAudio
     * always starts from null.
     */
    private void killMediaPlayer() {
        if(mediaPlayer!=null) {
            try {
                mediaPlayer.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
    }
}
