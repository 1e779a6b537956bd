/*
 * Connects a camera-based gaze tracker to a WebView page and to outside listeners. Init is
 * asynchronous: initGaze or initGazeTracker passes initializationCallback to the library, and when
 * it fires it stores the tracker, sets attention interval and frame rate, runs the queued init
 * callbacks, attaches the internal gaze, calibration, status and user-status callbacks and any
 * remembered preview, then calls initResult in the page. From then on, gaze samples are smoothed
 * and sent to the page, calibration points and the finished result are forwarded, and attention
 * and drowsiness events are sent both to the page and to registered listeners. Every page call is
 * posted to the UI thread of the static caller activity and runs on the static webView. The start
 * and stop methods return false until a tracker exists, so init must finish before tracking or
 * calibration.
 */
package com.milavo.uclass21;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.TextureView;
import android.webkit.WebView;

import camp.visual.gazetracker.GazeTracker;
import camp.visual.gazetracker.callback.CalibrationCallback;
import camp.visual.gazetracker.callback.GazeCallback;
import camp.visual.gazetracker.callback.GazeTrackerCallback;
import camp.visual.gazetracker.callback.InitializationCallback;
import camp.visual.gazetracker.callback.StatusCallback;
import camp.visual.gazetracker.callback.UserStatusCallback;
import camp.visual.gazetracker.constant.CalibrationModeType;
import camp.visual.gazetracker.constant.InitializationErrorType;
import camp.visual.gazetracker.constant.StatusErrorType;
import camp.visual.gazetracker.constant.UserStatusOption;
import camp.visual.gazetracker.filter.OneEuroFilterManager;
import camp.visual.gazetracker.gaze.GazeInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kr.neolab.sdk.util.NLog;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one tracker per instance, plus typed lists of outside listeners that the internal
 * library callbacks relay events to.
 */
public class GazeTrackerManager extends Activity {

    /**
     * Shared by every instance: each constructor call overwrites both, and makeNewInstance hands
     * the current values to the instance it creates.
     */
    private static WebView webView = null;
    private static AbstractActivity callerObject = null;
    public enum LoadCalibrationResult {
        SUCCESS, FAIL_DOING_CALIBRATION, FAIL_NO_CALIBRATION_DATA, FAIL_HAS_NO_TRACKER
    }


    /**
     * Held weakly, and mContext.get() is read on every init call, so the context must still be
     * alive when init is requested.
     */
    private final WeakReference<Context> mContext;

    /**
     * Emptied after the first onInitialized, so each callback queued by initGazeTracker runs once
     * and a later init needs a new one.
     */
    private List<InitializationCallback> initializationCallbacks = new ArrayList<>();
    /**
     * Outside listeners by type, filled by setGazeTrackerCallbacks; the status and user-status
     * lists receive the events relayed by statusCallback and userStatusCallback.
     */
    private List<GazeCallback> gazeCallbacks = new ArrayList<>();
    private List<CalibrationCallback> calibrationCallbacks = new ArrayList<>();
    private List<StatusCallback> statusCallbacks = new ArrayList<>();
    private List<UserStatusCallback> userStatusCallbacks = new ArrayList<>();

    /**
     * Remembered so that a preview set before init completes can be attached once a tracker
     * exists.
     */
    private WeakReference<TextureView> cameraPreview = null;
    private Handler backgroundHandler;

    private static GazeTrackerManager mInstance;
    /**
     * Null until onInitialized delivers a tracker and again after deinitGazeTracker;
     * hasGazeTracker checks exactly this.
     */
    GazeTracker gazeTracker = null;
    String SEESO_LICENSE_KEY = "YOUR_SEESO_LICENSE_KEY";

    private HandlerThread backgroundThread = new HandlerThread("background");
    private TextureView preview;

    /**
     * Releases the previous instance's tracker before replacing it, so through this method only
     * the newest instance keeps a live tracker; the new instance reuses the static webView and
     * callerObject.
     */
    public static GazeTrackerManager makeNewInstance(Context context) {
        if (mInstance != null) {
            mInstance.deinitGazeTracker();
        }
        mInstance = new GazeTrackerManager(context, webView, callerObject);

        return mInstance;
    }

    /**
     * Returns null until makeNewInstance has run once.
     */
    public static GazeTrackerManager getInstance() {
        return mInstance;
    }

    public GazeTrackerManager(Context context, WebView _webView, AbstractActivity _callerObject) {
        mContext = new WeakReference<>(context);
        webView = _webView;
        callerObject = _callerObject;
    }

    public boolean hasGazeTracker() {
        return gazeTracker != null;
    }

    /**
     * Queues the callback, then starts asynchronous init; the callback runs when
     * initializationCallback fires, receiving the tracker or null together with the error type.
     */
    public void initGazeTracker(InitializationCallback callback, UserStatusOption _userStatusOption) {
        Log.d("~~~", "0");
        initializationCallbacks.add(callback);
        Log.d("~~~", "1");
        GazeTracker.initGazeTracker(mContext.get(), SEESO_LICENSE_KEY, initializationCallback, _userStatusOption);
        Log.d("~~~", "2");
    }

    /**
     * Same init, with all user-status options enabled and no extra init callback queued.
     */
    public void initGaze() {
        Log.d("~~~", "~~init");
        UserStatusOption userStatusOption = new UserStatusOption();
        userStatusOption.useAll();
        GazeTracker.initGazeTracker(mContext.get(), SEESO_LICENSE_KEY, initializationCallback, userStatusOption);
    }

    /**
     * Does nothing without a tracker; clearing the field afterwards makes all start and stop
     * methods return false.
     */
    public void deinitGazeTracker() {
        if (hasGazeTracker()) {
            Log.d("~~~", "~~deinitGazeTracker");
            GazeTracker.deinitGazeTracker(gazeTracker);
            gazeTracker = null;
        }
    }

    /**
     * Each callback goes into the first matching list in the order gaze, calibration, status, user
     * status, so a callback implementing several interfaces lands only in the first; callbacks
     * matching none are ignored.
     */
    public void setGazeTrackerCallbacks(GazeTrackerCallback... callbacks) {
        for (GazeTrackerCallback callback : callbacks) {

            if (callback instanceof GazeCallback) {
                gazeCallbacks.add((GazeCallback) callback);
            } else if (callback instanceof CalibrationCallback) {
                calibrationCallbacks.add((CalibrationCallback) callback);
            } else if (callback instanceof StatusCallback) {
                statusCallbacks.add((StatusCallback) callback);
            } else if (callback instanceof UserStatusCallback) {
                userStatusCallbacks.add((UserStatusCallback) callback);
            }
        }
    }

    /**
     * Tries all four lists, so callers need not know which list a callback was sorted into.
     */
    public void removeCallbacks(GazeTrackerCallback... callbacks) {
        for (GazeTrackerCallback callback : callbacks) {
            gazeCallbacks.remove(callback);
            calibrationCallbacks.remove(callback);
            statusCallbacks.remove(callback);
            userStatusCallbacks.remove(callback);
        }
    }

    /**
     * True means startTracking was called on the tracker, not that tracking is already running.
     */
    public boolean startGazeTracking() {
        if (hasGazeTracker()) {
            gazeTracker.startTracking();
            Log.d("~~~", "~~StartTracking: ");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops only when the tracker reports it is tracking; otherwise returns false and does
     * nothing.
     */
    public boolean stopGazeTracking() {
        if (isTracking()){
            gazeTracker.stopTracking();
            return true;
        }else {
            return false;
        }
    }

    /**
     * Short-circuits to false without a tracker; otherwise returns the library's answer for a
     * one-point calibration.
     */
    public boolean startCalibration() {
        return hasGazeTracker() && gazeTracker.startCalibration(CalibrationModeType.ONE_POINT);
    }

    public boolean stopCalibration() {
        if (isCalibrating()){
            Log.d("~~~", "~~stopCalibration");
            gazeTracker.stopCalibration();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only valid during calibration; returns what startCollectSamples reports. It is also called
     * for each new calibration point.
     */
    public boolean startCollectingCalibrationSamples() {
        if (isCalibrating()) {
            boolean started = gazeTracker.startCollectSamples();
            Log.d("~~~", "~~startCollectingCalibrationSamples " + started);
            return started;
        } else {
            return false;
        }
    }

    public boolean isTracking() {
      if (hasGazeTracker()){
          return gazeTracker.isTracking();
      }else return false;

    }

    public boolean isCalibrating() {
       if (hasGazeTracker()){
           return gazeTracker.isCalibrating();
       } else return false;
    }

    /**
     * Always remembers the view, but attaches it now only if a tracker exists; otherwise
     * onInitialized attaches it later.
     */
    public void setCameraPreview(TextureView textureView) {
        cameraPreview = new WeakReference<>(textureView);
        if (hasGazeTracker()) {
            gazeTracker.setCameraPreview(textureView);
        }
    }

    /**
     * Acts only when the given view is the remembered one, compared by reference; a different view
     * leaves both the field and the tracker unchanged.
     */
    public void removeCameraPreview(TextureView textureView) {
        if (cameraPreview != null && cameraPreview.get() == textureView) {
            cameraPreview = null;

            if (hasGazeTracker()) {
                gazeTracker.removeCameraPreview();
            }
        }
    }


    private boolean startCollectSamples() {
        return startCollectingCalibrationSamples();
    }

    /**
     * Reads the tracker's current attention score as text, so a tracker must exist when this is
     * called.
     */
    public String getAttentionScore(){
        return String.valueOf(gazeTracker.getAttentionScore());
    }

    private CalibrationCallback calibrationCallback = new CalibrationCallback() {
        @Override
        public void onCalibrationProgress(float progress) {
            Log.d("~~~", "~~onCalibrationProgress"+progress);
        }

        @Override
        public void onCalibrationNextPoint(float x, float y) {
            // WebView calls must run on the UI thread, so the script is posted through the caller
            // activity.
            if (callerObject != null) {
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("x", x);
                            data.put("y", y);

                            // A point at (540, 960) produces
                            // javascript:onCalibrationPoint({"x":540,"y":960}).
                            StringBuffer js = new StringBuffer("javascript:onCalibrationPoint(");
                            js.append(data.toString()).append(")");
                            webView.evaluateJavascript(js.toString(), null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            Log.d("~~~", "~~onCalibrationNextPoint"+x+y);
            // Sample collection for the point starts right away, whether or not the page was
            // notified.
            startCollectSamples();

        }

        @Override
        public void onCalibrationFinished(double[] calibrationData) {
            Log.d("~~~", "~~onCalibrationFinished"+calibrationData);
            // The result is applied to the running tracker before the page is told that
            // calibration finished.
            gazeTracker.setCalibrationData(calibrationData);
            if (callerObject != null) {
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("onCalibrationFinished", "o");
                            StringBuffer js = new StringBuffer("javascript:onCalibrationFinished(");
                            js.append(data.toString()).append(")");
                            webView.evaluateJavascript(js.toString(), null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    private void setGazeTracker(GazeTracker gazeTracker) {
        this.gazeTracker = gazeTracker;
    }

    private final InitializationCallback initializationCallback = new InitializationCallback() {
        @Override
        public void onInitialized(GazeTracker gazeTracker, InitializationErrorType error) {
            NLog.d("~~~", "\uc2dc\uc9c1");
            // Stored even when null, so a failed init leaves hasGazeTracker false.
            setGazeTracker(gazeTracker);
            // the tracker is null when initialization failed
            if (gazeTracker != null) {
                gazeTracker.setAttentionInterval(10);
                gazeTracker.setTrackingFPS(5);
            }
            // Queued callbacks run before the internal callbacks are attached.
            for (InitializationCallback callback : initializationCallbacks) {
                callback.onInitialized(gazeTracker, error);
            }
            initializationCallbacks.clear();
            if (gazeTracker != null) {
                // Internal callbacks attach only on success; the remembered preview is attached
                // here because an earlier setCameraPreview had no tracker to pass it to.
                gazeTracker.setCallbacks(gazeCallback, calibrationCallback, statusCallback, userStatusCallback);
                if (cameraPreview != null) {
                    setCameraPreview(cameraPreview.get());
                }
            }

            // The page's initResult is called on success and failure alike.
            if (callerObject != null) {
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("x", 0);
                            data.put("x", 0);
                            StringBuffer js = new StringBuffer("javascript:initResult(");
                            Log.d("~~~", "~~initResult");
                            js.append(data.toString()).append(")");
                            webView.evaluateJavascript(js.toString(), null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };
    /**
     * One filter shared across all samples, so smoothing carries from one gaze point to the next;
     * its two outputs are x and y.
     */
    private final OneEuroFilterManager oneEuroFilterManager = new OneEuroFilterManager(2, 30f, 0.5f, 0.001f, 1.0f);

    private GazeCallback gazeCallback = new GazeCallback() {
        @Override
        public void onGaze(GazeInfo gazeInfo) {
            // Only samples the filter accepts reach the page, as the filter's output.
            if (oneEuroFilterManager.filterValues(gazeInfo.timestamp, gazeInfo.x, gazeInfo.y)) {
                float[] filtered = oneEuroFilterManager.getFilteredValues();

                if (callerObject != null) {
                    // The raw coordinates are checked for NaN, so samples without a valid gaze
                    // point are not sent even when the filter accepts them.
                    if (!Double.isNaN(gazeInfo.x) && !Double.isNaN(gazeInfo.y)) {
                        callerObject.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject data = new JSONObject();
                                    // The page gets the filtered coordinates but the raw timestamp
                                    // and screen state.
                                    data.put("x", filtered[0]);
                                    data.put("y", filtered[1]);
                                    data.put("timestamp", gazeInfo.timestamp);

                                    data.put("screenState", gazeInfo.screenState);
                                    StringBuffer js = new StringBuffer("javascript:receiveOnGazeAndroid(");
                                    js.append(data.toString()).append(")");
                                    webView.evaluateJavascript(js.toString(), null);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }


        }
    };

    private UserStatusCallback userStatusCallback = new UserStatusCallback() {
        @Override
        public void onAttention(long timestampBegin, long timestampEnd, float attentionScore) {
            Log.d("~~~", "~~onAttention: " +attentionScore);
            // The page is notified first, then outside listeners, each with the same begin, end
            // and score.
            if (callerObject != null) callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("timestampBegin", timestampBegin);
                        data.put("timestampEnd", timestampEnd);
                        data.put("attentionScore", attentionScore);

                        StringBuffer js = new StringBuffer("javascript:getAttentionScoreAndroid(");
                        js.append(data.toString()).append(")");
                        webView.evaluateJavascript(js.toString(), null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            for (UserStatusCallback callback : userStatusCallbacks) {
                callback.onAttention(timestampBegin, timestampEnd, attentionScore);
            }
        }

        // Blink events go only to outside listeners, never to the page.
        @Override
        public void onBlink(long timestamp, boolean isBlinkLeft, boolean isBlinkRight, boolean isBlink, float eyeOpenness) {
            for (UserStatusCallback callback : userStatusCallbacks) {
                callback.onBlink(timestamp, isBlinkLeft, isBlinkRight, isBlink, eyeOpenness);
            }
        }

        @Override
        public void onDrowsiness(long timestamp, boolean isDrowsiness) {
            Log.d("~~~", "~~isDrowsiness: " +timestamp);

            for (UserStatusCallback callback : userStatusCallbacks) {
                callback.onDrowsiness(timestamp, isDrowsiness);
            }

            if (callerObject != null) {
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("timeStampAndroid", timestamp);
                            data.put("isDrowsinessAndroid", isDrowsiness);
                            StringBuffer js = new StringBuffer("javascript:getIsDrowsiness(");
                            js.append(data.toString()).append(")");
                            webView.evaluateJavascript(js.toString(), null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }
    };

    /**
     * Only relays start and stop events to outside listeners, in the order they were registered.
     */
    private final StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStarted() {
            for (StatusCallback callback : statusCallbacks) {
                callback.onStarted();
            }
        }

        @Override
        public void onStopped(StatusErrorType error) {
            for (StatusCallback callback : statusCallbacks) {
                callback.onStopped(error);
            }
        }
    };
}
