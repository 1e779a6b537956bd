/*
 * Exposes native features to the web page through the JavaScript bridge: Firebase topic
 * subscription and token delivery, pen scanning and connection, voice recording and playback, gaze
 * tracking, two handwriting recognizers, screen orientation and network checks. Each feature keeps
 * its helper in a field that only its init or start method assigns. So the page must call onInit,
 * onStartRecordVoice, initSeeso, initWritingRecognizer or initWritingRecognizermath before the
 * methods that use that helper. Most results go back as return values. The push token instead
 * reaches the page as a JavaScript call evaluated on the UI thread.
 */
package com.milavo.uclass21.implementation;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.milavo.uclass21.CheckNetwork;
import com.milavo.uclass21.GazeTrackerManager;
import com.milavo.uclass21.PenClientCtrl;
import com.milavo.uclass21.PenScanConnect;
import com.milavo.uclass21.RecordVoice;
import com.milavo.uclass21.WritingRecognizer;
import com.milavo.uclass21.WritingRecognizerMath;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IRequestPermissionsListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendWNInterface extends InterfaceJavascript {

  /**
   * Null until initSeeso runs; every gaze method below dereferences it, so initSeeso must come
   * first.
   */
  private GazeTrackerManager gazeTrackerManager;
  /**
   * Assigned anew by each onStartRecordVoice; the stop and playback methods act on the most recent
   * instance, so recording must have started at least once before they are called.
   */
  private RecordVoice recordVoice;
  /**
   * Assigned only by onInit; the scan, stop, connect and disconnect methods need onInit to have
   * run first.
   */
  private PenScanConnect penScanConnect;
  /**
   * <pre>
   * &gt; 생성자
   * &gt;
   * &gt; @param caller
   * &gt; @param webView
   * </pre>
   */
  public ExtendWNInterface(AbstractActivity caller, WebView webView) {

    super(caller, webView);

    // 윈도우와 WebView 에 하드웨어 가속을 켠다.
    try {
      // Window flags and WebView settings are changed on the UI thread, because the constructor
      // may run elsewhere. The try covers only posting the task, so an exception inside run, such
      // as a WebView that is not an MPWebView, is not caught here.
      caller.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          caller.getWindow().setFlags(
                  WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                  WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
          ((MPWebView) webView).setHwAccelerateFlag(true);
        }
      });
    }catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 받은 문자열을 감싸서 돌려준다.
   *
   * @return (<i>String</i>) => "I received [str]"
   */
  public String exWNTestReturnString(String str) {

    return "I received ["+str+"]";
  }

  /**
   * Loading Start Callback Function
   *
   * @param view
   * @param url
   * @param favIcon
   */
  @Override
  public void onExtendPageStarted(WebView view, String url, Bitmap favIcon) {
    PLog.i("", ">>> 여기는 ExtendWNInterface onPageStarted입니다!!!");
  }

  /**
   * Loading Finished Callback Function
   *
   * @param view
   * @param url
   */
  @Override
  public void onExtendPageFinished(WebView view, String url) {
    PLog.i("", ">>> 여기는 ExtendWNInterface onPageFinished!!!");
  }

  /**
   * CallBackActivityResult
   *
   * @param requestCode
   * @param resultCode
   * @param data
   */
  @Override
  public void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent data) {
    PLog.i("", ">>> 여기는 ExtendWNInterface onExtendActivityResult!!!  requestCode => [ "+requestCode+" ], resultCode => [ "+resultCode+" ]");
  }


  /**
   * request permission
   */
  @Override
  public void checkPermission() {
    // The whole set is requested in one batch under request code 999. The listener only logs the
    // outcome, so nothing else here changes when permissions are denied.
    String[] PERMISSIONS = {
            android.Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    callerObject.checkPermissionsFromInterface(PERMISSIONS, 999, new IRequestPermissionsListener() {
      @Override
      public void permissionGranted() {
        PLog.i("~~~~", "permission granted");
      }

      @Override
      public void permissionDenied() {
        PLog.i("~~~~", "permissionDenied");
      }
    });
  }

  /**
   * URL 로딩을 가로채지 않는다.
   *
   * @return (<i>int</i>) => -1
   */
  @Override
  public int extendShouldOverrideUrlLoading(
      WebView webView, String url) {


    return -1;
  }

  /**
   * 키 이벤트를 가로채지 않는다.
   *
   * @return (<i>boolean</i>) => false
   */
  @Override
  public boolean extendShouldOverrideKeyEvent(WebView webView, KeyEvent event) {


    return false;
  }

  @Override
  public void wnCBSecurityKeyboard(Intent intent) {

  }

  /**
   * 펜 초기화
   */
  public void onInit() {
    penScanConnect = new PenScanConnect();
    penScanConnect.onInit();
  }

  /**
   * 로그인 완료되면 호출
   * @param topicList 구독하기
   */
  public void onLogin(String topicList ) {

    // Topics from an earlier login are dropped first. The loop bound 3 matches this fixed list's
    // length, and the returned unsubscribe tasks are not awaited before the new subscriptions
    // start.
    String[] removetopics = {"person", "teacher", "all"};

    for (int ii = 0; ii < 3; ii++) {
      String item2 = removetopics[ii];
      Log.d("~~item2", item2);

      FirebaseMessaging.getInstance().unsubscribeFromTopic(item2);
    }


    // Keeps only Hangul jamo and syllables, ASCII letters, digits and commas, then splits on
    // commas. For example, person, class-1!,teacher becomes person,class1,teacher and yields three
    // topics. topicList must be non-null, and an empty string still yields one empty topic.
    topicList=topicList.replaceAll("[^ㄱ-ㅎㅏ-ㅣ가-힣a-zA-Z0-9,]","");
    String[] topics = topicList.split	(",");

    for (final String topic : topics) {
      Log.d("~~item1", topic);

      // Each subscription completes asynchronously. The listener only logs success or failure per
      // topic, and a failure does not stop the remaining subscriptions.
      FirebaseMessaging.getInstance().subscribeToTopic(topic)
              .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                  if (!task.isSuccessful()) {
                    Log.d("~~~1", topic);
                  }else{
                    Log.d("~~~2", topic);

                  }
                }
              });
    }
    // The registration token is fetched after the subscriptions are requested. On success it is
    // forwarded to the page through sendToken; on failure only the exception is logged.
    FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
              @Override
              public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                  Log.d("~~~token1", String.valueOf(task.getException()));
                }else{
                  sendToken(task.getResult());

                  Log.d("~~~token2", "token received");

                }

              }
            });

  }

  /**
   * 토큰 추가
   * @param refreshedToken
   */
  private void sendToken(String refreshedToken) {
    // A null token sends nothing to the page.
    if (refreshedToken != null ) {
      // Posting to the activity keeps the WebView call on the UI thread, whichever thread this
      // method is called from.
      callerObject.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try{
            // Building the argument through JSONObject quotes and escapes the token. The evaluated
            // script is refreshedToken({"refreshedToken": token}), so the page must define a
            // global refreshedToken function.
            JSONObject messageJson = new JSONObject();
            messageJson.put("refreshedToken", refreshedToken);

            StringBuffer message = new StringBuffer();
            message.append("javascript:refreshedToken(");
            message.append(messageJson.toString());
            message.append(")");

            webView.evaluateJavascript(message.toString(), null);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  //펜 스캔장치를 찾습니다.
  public void onScan() {
    // Requires onInit first, since penScanConnect is assigned only there.
    penScanConnect.onScan();
    //콜백시 replay를 object에 넣어줍니다. replayoid 같은 역할
    PenClientCtrl.myInstance.setWebviewNCallerObject(webView, callerObject);
  }

  /**
   * 펜 스캔 중지합니다.
   */
  public void onStopScan() {
    penScanConnect.onStopScan();
  }

  /**
   * 펜 스캔된 장치를 연결합니다.
   * @param btDevAddress
   */
  public void onConn(String btDevAddress){
    // btDevAddress is passed through unchanged as the device to connect.
    penScanConnect.onConnect(btDevAddress);
  }

  /**
   * 펜 스캔된 장치를 해제합니다.
   * @param btDevAddress
   */
  public void onDisconnect(String btDevAddress){
    Log.d("~~~", "onDisconnect");
    penScanConnect.onDisconnect();
  }

  /**
   * 세로방향
   */
  public void onOrientationToPortrait(){
    callerObject.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
  }

  /**
   * 가로방향
   */
  public void onOrientationToLandscape(){
    callerObject.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
  }

  /**
   *  녹음 시작
   * @param basename => web에서 넘어옴 voice의 파일명
   */
  public void onStartRecordVoice(String basename) {
    // A new recorder is created on every call, so after recording starts again this class no
    // longer holds the previous recorder.
    recordVoice = new RecordVoice(callerObject);
    //콜백시 replay를 object에 넣어줍니다. replayoid 같은 역할
    recordVoice.setWebviewNCallerObject(webView, callerObject);
    recordVoice.startRecording(basename);
  }

  /**
   * 녹음 종료
   */
  public void onStopRecordVoice() {
    recordVoice.stopRecording();
  }

  /**
   * 재생 시작
   * @param callback
   */
  public void onStartPlay(String callback){
    recordVoice.startPlaying(callback);
  }

  /**
   * 재생 멈춤
   */
  public void onStopPlay(){
    recordVoice.stopPlaying();
  }

  /**
   * 아이트 트레킹 초기화
   */
  public void initSeeso() {
    Log.d("~~~", "~~initSeeso: ");

    gazeTrackerManager = new GazeTrackerManager(callerObject,webView, callerObject);
    gazeTrackerManager.initGaze();
  }

  /**
   * 검출된 집중도 수신
   * @return
   */
  public String getAttentionScore(){
    return gazeTrackerManager.getAttentionScore();
  }

  /**
   * 눈추적 시작
   */
  public void StartTracking(){
    gazeTrackerManager.startGazeTracking();
  }

  /**
   * 눈추저 종료
   */
  public void StopTracking(){
    gazeTrackerManager.stopGazeTracking();
  }

  /**
   * 캘리브레이션 시작
   */
  public void startCalibratio(){
    gazeTrackerManager.startCalibration();
  }

  /**
   * 캘리브레이션 종료
   */
  public void stopCalibration(){
    gazeTrackerManager.stopCalibration();
  }

  /**
   * 눈 추적 해제
   */
  public void deinitGazeTracker(){
    gazeTrackerManager.deinitGazeTracker();
  }


  /**
   * 사용자 입력된 글자를 수자로 변환
   */
  private WritingRecognizer mWritingRecognizer;
  public String initWritingRecognizer() {
    Log.d("~~~", "initWritingRecognizer");
    // Resources are copied to storage before any version query or recognition. The returned text
    // has the form Model : X newline Version : Y newline Due date : Z, with no newline after the
    // due date. Every other recognizer method here requires this call first.
    mWritingRecognizer = new WritingRecognizer(callerObject);
    mWritingRecognizer.copyResourceToStorage();
    String version = "Version : " + mWritingRecognizer.getVersion() +"\n";
    String duedate = "Due date : " + mWritingRecognizer.getDueDate() + "";
    String operation = "Model : " + android.os.Build.MODEL +"\n";
    return operation + version + duedate;
  }

  /**
   * 사용자 입력된 글자를 수자로 변환  Free Memory important!!!!!!!!!!!!!!!!!!!!!!!!
   */
  public void destoryWritingRecognizer() {
    Log.d("~~~", "destoryWritingRecognizer");
    mWritingRecognizer.destroy();
  }

  /**
   * 사용자 입력된 글자를 수자로 변환  Get pos X-Y
   * @param x
   * @param y
   */
  public void addPoint(String x, String y) {
    // Coordinates arrive as strings, are parsed as floats and are truncated toward zero, so 12.7
    // becomes 12 and -3.9 becomes -3. A non-numeric string throws NumberFormatException, and each
    // value is parsed twice, once for the log and once for the recognizer.
    Log.d("~~~addPoint", (int)Float.parseFloat(x) + ", "+(int)Float.parseFloat(y));
    mWritingRecognizer.addPoint((int)Float.parseFloat(x), (int)Float.parseFloat(y));
  }

  /**
   * 사용자 입력된 글자를 수자로 변환  Notice penup
   */
  public void endStroke() {
    Log.d("~~~", "endStroke");
    mWritingRecognizer.endStroke();
  }


  /**
   * 사용자 입력된 글자를 숫자로 변환  Get recognization string
   */
  public String handleRecognize() {
    Log.d("~~~", "handleRecognize11");
    // Recognition consumes the current ink. clearInk runs after every recognize, so the next
    // strokes start from an empty canvas and the same ink cannot be recognized twice.
    String result = mWritingRecognizer.recognize();
    Log.d("~~~re", result);
    mWritingRecognizer.clearInk();

    return result;
  }

  /**
   * 사용자 입력된 글자를 수자로 변환  reset
   */
  public void handleClear() {
    Log.d("~~~", "handleClear");
    mWritingRecognizer.clearInk();
  }


  /**
   * 사용자 입력된 글자를 수자로 변환
   */
  private WritingRecognizerMath mWritingRecognizermath;
  public String initWritingRecognizermath() {
    Log.d("~~~", "initWritingRecognizer");
    // Unlike initWritingRecognizer, no resources are copied to storage here. The returned summary
    // has the same three-line form, and the other math methods require this call first.
    mWritingRecognizermath = new WritingRecognizerMath(callerObject);
    String version = "Version : " + mWritingRecognizermath.getVersion() +"\n";
    String duedate = "Due date : " + mWritingRecognizermath.getDueDate() + "";
    String operation = "Model : " + android.os.Build.MODEL +"\n";
    return operation + version + duedate;
  }

  /**
   * 사용자 입력된 글자를 수자로 변환  Free Memory important!!!!!!!!!!!!!!!!!!!!!!!!
   */
  public void destoryWritingRecognizermath() {
    Log.d("~~~", "destoryWritingRecognizer");
    mWritingRecognizermath.destroy();
  }

  /**
   * 사용자 입력된 글자를 수자로 변환  Get pos X-Y
   * @param x
   * @param y
   */
  public void addPointmath(String x, String y) {
    Log.d("~~~addPoint", (int)Float.parseFloat(x) + ", "+(int)Float.parseFloat(y));

    // Uses the same float parsing and truncation as addPoint, but feeds the math recognizer.
    mWritingRecognizermath.addPoint((int)Float.parseFloat(x), (int)Float.parseFloat(y));
  }

  /**
   * 사용자 입력된 글자를 수자로 변환  Notice penup
   */
  public void endStrokemath() {
    Log.d("~~~", "endStroke");
    mWritingRecognizermath.endStroke();
  }


  /**
   * 사용자 입력된 글자를 수자로 변환  Get recognization string
   */
  public String handleRecognizemath() {
    Log.d("~~~", "handleRecognize");
    String result = mWritingRecognizermath.recognize();
    // As in handleRecognize, the ink is cleared right after recognition, so each result covers
    // only the strokes added since the last recognize or clear.
    mWritingRecognizermath.clearInk();

    return result;
  }

  /**
   * 사용자 입력된 글자를 수자로 변환  reset
   */
  public void handleClearmath() {
    Log.d("~~~", "handleClear");
    mWritingRecognizermath.clearInk();
  }

  /**
   * 네트워크 체킹
   */
  public String checkNetwork(){

    try {
      CheckNetwork checkNetwork = new CheckNetwork();
      // The page receives {"result":"wifi"} or {"result":"data"}. Any false result from the Wi-Fi
      // check reports data, and any exception returns null instead of JSON.
      boolean isWifi = checkNetwork.isConnectedToWifi(callerObject);
      JSONObject jsonRet = new JSONObject();
      if (isWifi)
        jsonRet.put("result", "wifi");
      else
        jsonRet.put("result", "data");

      return  jsonRet.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * 네트워크 타입 체킹
   *
   */
  public String getNetworkType() {
    // On success the type name is wrapped as {"result": typeName}. Any exception returns the bare
    // string error instead, so callers must handle both a JSON object and that plain word.
    try {

      CheckNetwork checkNetwork = new CheckNetwork();
      String typeName = checkNetwork.getNetworkType(callerObject);
      Log.i("@@@@@@type = {}", typeName);
      JSONObject jsonRet = new JSONObject();
      jsonRet.put("result", typeName);

      return jsonRet.toString();

    }catch (Exception e) {
      Log.e("@@@@error = {}", e.toString());
      return "error";
    }

  }

}
