package camp.visual.gazetracker.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import camp.visual.gazetracker.debug.DebugLogger;
import camp.visual.libgaze.camera.CameraConfig;
import camp.visual.libgaze.camera.DeviceMeta;
import camp.visual.libgaze.image.VCImage;
import camp.visual.libgaze.image.jni.NativeImageConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * 이 클래스는 Camera2 API를 제어하기 위한 방법들을 감싸는 역할을 합니다.
 * {@link #destroy()} 가 호출된 이후 다시 사용하기 위해서는 새로운 {@link Camera2Container} 객체가 필요합니다.
 */
public class Camera2Container {
  /* 로그 태그 명 */
  private final static String TAG = Camera2Container.class.getSimpleName();

  /* 타깃 영상 크기 기본값 */
  private final static int TARGET_PREVIEW_WIDTH = 640;
  private final static int TARGET_PREVIEW_HEIGHT = 480;

  /* 타깃 영상 포맷 */
  private final static int IMAGE_FORMAT = ImageFormat.YUV_420_888;

  /* 타깃 영상의 프레임률 기본값 */
  private final static int FPS_DEFAULT = 30;

  /* 변환을 위한 상수 */
  private final static long NANO_FOR_MILLI = 1000000L;
  private final static long RESET_MILLI = 1000L;

  /* 관리 객체 */
  private Handler cameraHandler;
  private HandlerThread cameraThread = new HandlerThread("CameraThread");
  private Handler lifeHandler;
  private HandlerThread lifeThread = new HandlerThread("CameraLifeThread");

  /* 시스템 컨텍스트 */
  private Context context;

  /* 디바이스정보 */
  private DeviceMeta deviceMeta;

  /* 이미지 포맷 변환기 */
  private NativeImageConverter imageConverter;

  /* 카메라 시스템 객체 */
  private CameraManager cameraManager;
  private CameraDevice cameraDevice;
  private String cameraId;

  /* 카메라 상태 객체 */
  private final Object cameraStatusLock = new Object();
  private boolean isCameraOpened = false;
  private boolean isCameraOpening = false;
  private boolean isCameraClosing = false;

  /**
   * This is used only to log how long opening and session setup took.
   */
  private long openCameraStartTime = 0L;

  /* 세션 상태 객체 */
  private final Object sessionStatusLock = new Object();
  private boolean isSessionCreating = false;

  /* 시선 추적을 위한 결과 객체  */
  private CameraConfig cameraConfig;

  /* 목표로 하는 미리보기 크기 */
  private Size previewSize = new Size(TARGET_PREVIEW_WIDTH, TARGET_PREVIEW_HEIGHT);
  private Rect pxArraySize;
  private ImageReader imageReader;

  /* 처리를 위해 카메라에서 전달 받는 콜백 참조 객체 */
  private CameraCallback cameraCallback;

  /* 이미지 처리 수신 콜백 */
  private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
    @Override
    public void onImageAvailable(ImageReader reader) {
      Image image = reader.acquireNextImage();
      long frameTimestamp = image.getTimestamp();
      try {
        /* YUV420 이미지를 VCImage로 변환하고 변환에 걸린 시간을 기록합니다. */
        long open = System.currentTimeMillis();
        VCImage vcImage = VCImage.YUV420ToImage(image);
        long close = System.currentTimeMillis();
        DebugLogger.i(TAG, "nv21 converting " + (close-open) + ", " + vcImage.getColorFormat());
        if (cameraCallback != null) {
          /* image 데이터를 외부로 전달합니다. */
          cameraCallback.onPreviewFrame(setTimestampToUtcMillisecond(frameTimestamp), vcImage);
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Closing in finally returns the buffer even when conversion or the callback throws.
        // Without it the two-image reader stalls.
        image.close();
      }
    }
  };

  /* 카메라 상태 수신 콜백 */
  private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback(){
    @Override
    public void onClosed(CameraDevice camera) {
      synchronized (cameraStatusLock) {
        isCameraClosing = false;
        isCameraOpened = false;
      }
      DebugLogger.i(TAG, "life cycle onClosed " + Thread.currentThread().getName());
      if (null != cameraCallback) {
        cameraCallback.onClosed();
      }
    }

    @Override
    public void onOpened(CameraDevice camera) {
      synchronized (cameraStatusLock) {
        isCameraOpening = false;
        if (isCameraClosing) {
          camera.close();
          return;
        }
        isCameraOpened = true;
        cameraDevice = camera;
        /*
         * Camera2 API를 활성화 하는 데 걸린 시간을 계산합니다.
         */
        long diffTime = System.currentTimeMillis() - openCameraStartTime;
        DebugLogger.i(TAG, "life cycle onOpened " + Thread.currentThread().getName() + ": duration " + diffTime);
      }
      if (null != cameraCallback) {
        cameraCallback.onOpened();
      }
      // The session is created only once the device exists. Surfaces added earlier wait for this
      // point.
      createCameraCaptureSession();
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
      synchronized (cameraStatusLock) {
        isCameraOpening = false;
        isCameraOpened = false;
        cameraDevice = null;
        DebugLogger.i(TAG, "life cycle onDisconnected " + Thread.currentThread().getName());
      }
      // The device is closed here as well as the fields cleared, so its resources are released
      // even though no close request was made.
      camera.close();
      if (null != cameraCallback) {
        cameraCallback.onDisconnect();
      }
    }

    @Override
    public void onError(CameraDevice camera, int error) {
      synchronized (cameraStatusLock) {
        isCameraOpening = false;
        isCameraOpened = false;
        cameraDevice = null;
        DebugLogger.e(TAG, "life cycle onError " + error);
      }
      camera.close();
      if (null != cameraCallback) {
        cameraCallback.onError(error);
      }
      switch (error) {
        case ERROR_CAMERA_DEVICE:
          Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_DEVICE\n" + "The camera device has encountered a fatal error.");
          break;
        case ERROR_CAMERA_SERVICE:
          Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_SERVICE\n" + "The camera service has encountered a fatal error.");
          break;
        case ERROR_CAMERA_DISABLED:
          Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_DISABLED\n" + "The camera device could not be opened due to a device policy.");
          break;
        case ERROR_CAMERA_IN_USE:
          Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_IN_USE\n" + "The camera device is in use already.");
          break;
        case ERROR_MAX_CAMERAS_IN_USE:
          Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_MAX_CAMERAS_IN_USE\n" + "The camera device could not be opened because there are too many other open camera devices.");
          break;
      }
    }
  };

  /* 현재 세션의 참조 객체 */
  private List<Surface> sessionSurfaces;
  private TextureView cameraPreview;
  private CameraCaptureSession cameraCaptureSession = null;

  /* 현재 세션의 상태 콜백 */
  CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
    @Override
    public void onConfigured(CameraCaptureSession session) {
      DebugLogger.v(TAG, "session onSessionConfigureSuccess");
      synchronized (sessionStatusLock) {
        isSessionCreating = false;
        cameraCaptureSession = session;
      }
      // The first request carries no face, so auto exposure starts over the whole frame.
      requestVideo(null);
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
      DebugLogger.w(TAG, "session onConfiguredFailed");
      synchronized (sessionStatusLock) {
        isSessionCreating = false;
        cameraCaptureSession = null;
      }
    }
  };

  /**
   * This is the minimum interval, in milliseconds, between AE region updates.
   */
  private final long FACE_REGION_UPDATE_TIME = 3000L;

  /* 얼굴 위치 정보를 카메라 노출 제어에 사용하기 위한 콜백 */
  private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback(){
    private long lastUpdateTime = -1L;

    public boolean needUpdateFaceRegion() {
      long current = System.currentTimeMillis();
      // lastUpdateTime starts at -1, so the first face always passes. After that, the AE region is
      // re-sent at most once every 3000 ms.
      if ((current - lastUpdateTime) > FACE_REGION_UPDATE_TIME) {
        lastUpdateTime = current;
        return true;
      }
      return false;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
      Integer visionMode = result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
      Face[] faces = result.get(CaptureResult.STATISTICS_FACES);

      // Both keys must be reported. Face statistics appear only because makeCaptureRequest enables
      // STATISTICS_FACE_DETECT_MODE.
      if (null != visionMode && null != faces) {
        if (faces.length > 0) {
          /* 인식된 얼굴 중, 첫 번째 얼굴 정보를 사용합니다. */
          if (needUpdateFaceRegion()) {
            // Each call replaces the repeating request, so the face region stays in effect until
            // the next update.
            requestVideo(faces[0]);
          }
        }
      }
    }
  };

  /* 디바이스로부터 오는 타임스탬프 시간에 대해 매 초마다 UTC 시간을 기반으로 계산하도록 데이터 */
  private long utcTimestampMilli = 0L;
  /**
   * These two values carry the sensor-to-UTC mapping between frames. They are read and written
   * only by the image listener on the camera thread.
   */
  private long frameTimestampNano = 0L;

  /**
   * 등록된 작업을 주어진 Handler의 스레드로 위임합니다.
   */
  private static class HandlerExecutor implements Executor {
    private final Handler mHandler;

    HandlerExecutor(Handler handler) {
      this.mHandler = handler;
    }

    @Override
    public void execute(Runnable runCmd) {
      // post returns false once the looper is quitting. The session event is then dropped and only
      // logged.
      if (!mHandler.post(runCmd))
        DebugLogger.e(TAG, mHandler + " is shutting down");
    }
  }

  /**
   * Camera2 API 기반의 영상 소스를 가져와 시선 추적에 필요한 카메라 제어기 생성
   * @param context : 시스템 컨텍스트
   * @param deviceMeta : 디바이스 개별 특성
   */
  public Camera2Container(Context context, DeviceMeta deviceMeta) {
    DebugLogger.d(TAG, "life cycle CameraContainer(Context) " + this);
    init(context, deviceMeta);
  }

  /**
   * Camera2 API 기반의 영상 소스를 가져와 시선 추적에 필요한 카메라 제어기 생성
   * @param context : 시스템 컨텍스트
   * @param cameraPreview : 사용자에게 출력되는 미리보기 화면
   * @param deviceMeta : 디바이스 개별 특성
   */
  public Camera2Container(Context context, TextureView cameraPreview, DeviceMeta deviceMeta) {
    DebugLogger.d(TAG, "life cycle CameraContainer(Context, CameraPreview)" + this);
    init(context, deviceMeta);
    this.cameraPreview = cameraPreview;
  }

  /**
   * {@link Camera2Container} 객체를 초기화 합니다.
   * @param context : 시스템 컨텍스트
   * @param deviceMeta : 디바이스 개별 특성
   */
  private void init(Context context, DeviceMeta deviceMeta) {
    DebugLogger.d(TAG, "life cycle init");
    this.deviceMeta = deviceMeta;
    this.context = context;
    imageConverter = new NativeImageConverter();
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    cameraThread.start();
    cameraHandler = new Handler(cameraThread.getLooper());
    lifeThread.start();
    lifeHandler = new Handler(lifeThread.getLooper());
    // The threads must already be started at this point. setCameraParameter builds the
    // ImageReader, and the reader's listener is bound to cameraHandler.
    cameraId = findCameraId();
    setCameraParameter(cameraId);
  }

  /**
   * 카메라 캡처를 시작합니다.
   */
  public void startStream() {
    // isCameraOpened is read without the lock here. openCamera checks it again under
    // cameraStatusLock.
    if (!isCameraOpened) {
      openCamera();
    }
  }

  /**
   * 카메라 캡처를 중지합니다.
   */
  public void stopStream() {
    if (isCameraOpened || isCameraOpening) {
      closeCamera();
    }
  }

  /**
   * 등록한 객체를 해제합니다.
   * 더이상 카메라 자원을 사용할 수 없기 때문에, 외부에서는 새로운 {@link Camera2Container} 객체를 생성해야 합니다.
   */
  public void destroy() {
    DebugLogger.d(TAG, "life cycle destroyContainer");
    // The order matters: captures are aborted, then the reader and session are closed before the
    // device, then the threads are drained and joined. References are dropped only after that, so
    // queued callbacks still find their fields.
    abortCameraSession();
    closeSessionAndReader();
    closeCamera();
    terminateThread();
    removeCameraPreview();
    removeReference();
    removeCameraCallback();
    imageConverter.release();
  }

  /**
   * 카메라 디바이스를 오픈 합니다.
   */
  private void openCamera() {
    synchronized (cameraStatusLock) {
      // All state checks and the transition to opening happen under one lock. This lets concurrent
      // start calls open the device only once.
      if (isCameraOpening || isCameraClosing) {
        DebugLogger.w(TAG, "Camera is opening or closing");
        return;
      } else if (isCameraOpened || null == cameraId) {
        DebugLogger.w(TAG, "Camera is already opened or unable to use camera2 api");
        return;
      }
      isCameraOpening = true;
    }
    openCameraStartTime = System.currentTimeMillis();
    try {
      // State callbacks arrive on lifeThread, separate from the thread that handles frames.
      cameraManager.openCamera(cameraId, cameraStateCallback, lifeHandler);
    } catch (CameraAccessException e) {
      /*
       * 이벤트에 따른 처리는 콜백을 통해서만 처리됩니다.
       */
      e.printStackTrace();
      synchronized (cameraStatusLock) {
        isCameraOpening = false;
      }
      if (null != cameraCallback) {
        cameraCallback.onError(e.getReason());
      }
    }
  }

  /**
   * 카메라 디바이스를 닫습니다.
   */
  private void closeCamera() {
    DebugLogger.d(TAG, "life cycle closeCamera");
    synchronized (cameraStatusLock) {
      if (!isCameraClosing && (isCameraOpened || isCameraOpening)) {
        // isCameraClosing stays true until onClosed clears it. Until then, openCamera refuses to
        // start. A device still opening is closed as soon as onOpened hands it over.
        isCameraClosing = true;
        if (cameraDevice != null) {
          cameraDevice.close();
          cameraDevice = null;
        }
        // The opened flag is cleared right away, so a second stopStream or destroy does not close
        // the device again.
        isCameraOpened = false;
      }
    }
  }

  /**
   * 카메라 설정 객체를 반환합니다.
   * @return {@link CameraConfig}
   */
  public CameraConfig getCameraConfig() {
    return cameraConfig;
  }

  /**
   * 전달받은 콜백을 등록합니다.
   * 카메라에 대한 특성을 받을 수 있으며, 프레임 콜백이 구현되어 있습니다.
   * @param cameraCallback : {@link CameraCallback}
   */
  public void setCameraCallback(CameraCallback cameraCallback) {
    this.cameraCallback = cameraCallback;
  }

  /**
   * 콜백을 해제합니다.
   * 콜백을 받는 시점보다, 객체 자원을 먼저 해제할 수 있습니다. 이때는 NPE를 발생시킬 수 있습니다.
   * 그래서, 이때 콜백을 잠시 비활성 하여 NPE를 예방할 수 있습니다.
   */
  public void removeCameraCallback() {
    this.cameraCallback = null;
  }

  /**
   * 현재 실행중인 캡처 요청을 중단하고, 성공하면 콜백으로 세션 중단을 알립니다.
   */
  private void abortCameraSession() {
    DebugLogger.d(TAG, "life cycle abortCameraSession");
    if (cameraCaptureSession != null) {
      /*
       * abortCaptures를 지원하지 않거나 세션이 닫힌 경우 예외가 발생할 수 있습니다.
       */
      try {
        cameraCaptureSession.abortCaptures();
        if (cameraCallback != null) {
          cameraCallback.onSessionAborted();
        }
      } catch (CameraAccessException | IllegalStateException e) {
        e.printStackTrace();
        // After a failed abort, the session is dropped so requestVideo stops using it.
        cameraCaptureSession = null;
      }
    }
  }

  /**
   * 시스템에서 제공하는 프리뷰 객체를 설정합니다.
   * 이를 통해 시스템에서 영상 데이터를 전달받고 처리할 수 있습니다.
   * @param cameraPreview : 미리보기를 제공하는 텍스처 뷰
   */
  public void setCameraPreview(TextureView cameraPreview) {
    DebugLogger.d(TAG, "setCameraPreview ");
    // Current captures stop first. A new session is built only if the device is already open;
    // otherwise onOpened builds it later with the new preview.
    abortCameraSession();
    this.cameraPreview = cameraPreview;
    createCameraCaptureSession();
  }

  /**
   * 프리뷰 객체의 참조를 해제합니다. 참조되는 객체는 상태를 관리하는 필드 값이 아니기 때문에, 외부에서 해제를 요청하는 즉시 수행됩니다.
   */
  public void removeCameraPreview() {
    DebugLogger.d(TAG, "removeCameraPreview ");
    this.cameraPreview = null;
  }

  /**
   * 디바이스 세션, 이미지 리더를 닫습니다.
   * 디바이스 자원을 닫기 전 무조건 실행되어야 합니다.
   */
  private void closeSessionAndReader() {
    DebugLogger.d(TAG, "life cycle closeSessionAndReader");
    if (imageReader != null) {
      imageReader.close();
      imageReader = null;
      DebugLogger.i(TAG, "close imageReader");
    }
    synchronized (sessionStatusLock) {
      if (cameraCaptureSession != null) {
        cameraCaptureSession.close();
        cameraCaptureSession = null;
        DebugLogger.i(TAG, "close session");
      }
    }
  }

  /**
   * 시스템 컨텍스트 등 자원의 의존 관계를 명시적으로 해제합니다.
   */
  private void removeReference() {
    cameraManager = null;
    cameraPreview = null;
    context = null;
  }

  /**
   * 작업을 처리하기 위한 스레드를 종료합니다.
   */
  private void terminateThread() {
    /*
     * looper에 적재된 message를 모두 처리하고 종료하기 위해 quitSafely를 사용합니다.
     */
    lifeThread.quitSafely();
    cameraThread.quitSafely();
    try {
      /*
       * 스레드가 완전히 종료될 때까지 기다립니다.
       */
      lifeThread.join();
      cameraThread.join();

      // The handlers are cleared only after both joins succeed. After an interrupt they stay set.
      lifeHandler = null;
      lifeThread = null;

      cameraHandler = null;
      cameraThread = null;
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * 영상 데이터를 화면에 출력할 때 필요한 변환에 사용합니다.
   * @param w 대상 출력 객체의 너비 값
   * @param h 대상 출력 객체의 높이 값
   */
  private void configureTransformPreview(int w, int h) {
    if (cameraPreview == null) {
      return;
    }
    DisplayManager dm = context.getSystemService(DisplayManager.class);
    int rotation = dm.getDisplay(Display.DEFAULT_DISPLAY).getRotation();
    DebugLogger.d(TAG, "check rotation: " + rotation);
    Matrix matrix = new Matrix();
    RectF viewRect = new RectF(0, 0, w, h);
    // Width and height are swapped here, so the buffer rectangle is 480x640 against the view.
    RectF previewRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
    float centerX = viewRect.centerX();
    float centerY = viewRect.centerY();

    if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
      previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY());
      matrix.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.FILL);
      // This scales so the buffer covers the whole view, cropping the overflow. Example: a
      // 1920x1080 view with a 640x480 preview gives max(1080/480, 1920/640) = max(2.25, 3.0) =
      // 3.0.
      float scale = Math.max((float) h / previewSize.getHeight(), (float) w / previewSize.getWidth());
      matrix.postScale(scale, scale, centerX, centerY);
      // ROTATION_90 (1) rotates by -90 degrees and ROTATION_270 (3) rotates by +90 degrees around
      // the view centre.
      matrix.postRotate(90 * (rotation - 2), centerX, centerY);
    } else if (Surface.ROTATION_180 == rotation) {
      matrix.postRotate(180, centerX, centerY);
    }
    // 변환은 뷰의 스레드에서 적용합니다.
    try {
      cameraPreview.post(new Runnable() {
        @Override
        public void run() {
          // The preview can be removed between posting and running, so it is checked again on the
          // view thread.
          if (cameraPreview != null) {
            cameraPreview.setTransform(matrix);
          }
        }
      });
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  /**
   * 카메라 디바이스에서 사용할 id 값을 탐색합니다.
   * @return String
   */
  private String findCameraId() {
    if (null == cameraManager) {
      return null;
    }
    String[] cameraIdList;
    try {
      cameraIdList = cameraManager.getCameraIdList();
      DebugLogger.i(TAG, "cameraIdList size: " + cameraIdList.length);
      for (String id : cameraIdList) {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
        // Camera2 API is not available, early case.
        if (!isCamera2Available(characteristics)) {
          return null;
        }
        // Get Front Side Camera
        if (isFrontCamera(characteristics)) {
          // exclude Depth camera
          if (isDepthCamera(characteristics)) {
            continue;
          }
          // check YUV_420 format
          if (!isYUV420Available(characteristics)) {
            continue;
          }
          DebugLogger.i(TAG, "select CameraId " + id);
          return id;
        }
      }
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * 카메라의 디바이스 특성을 제어 메타 데이터로 변환합니다.
   * 이때, 사용되는 값들은 카메라 디바이스의 특성으로 결정됩니다.
   * @param id : findCameraId 메서드를 통해 얻어진 값
   */
  private boolean setCameraParameter(String id) {
    DebugLogger.d(TAG, "life cycle setCameraParameter");
    if (null == cameraManager || null == id) {
      return false;
    }
    CameraCharacteristics characteristics;
    try {
      characteristics = cameraManager.getCameraCharacteristics(id);
    } catch (CameraAccessException e) {
      e.printStackTrace();
      return false;
    }
    previewSize = getPreviewSize(characteristics, TARGET_PREVIEW_WIDTH, TARGET_PREVIEW_HEIGHT);
    // set image reader with preview size.
    imageReader = makeImageReader(previewSize);
    // Set camera vendor metadata
    cameraConfig = makeCameraConfig(characteristics);
    // Set active sensor area rect
    pxArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    return true;
  }

  /**
   * 카메라 디바이스에서 viewport를 전송받기 위한 캡처 세션을 생성합니다.
   */
  private void createCameraCaptureSession() {
    DebugLogger.i(TAG, "createCameraCaptureSession " + Thread.currentThread().getName());
    synchronized (sessionStatusLock) {
      // At most one session is created at a time. The flag is cleared in onConfigured or
      // onConfigureFailed.
      if (null == cameraDevice || isSessionCreating) {
        return;
      }
      isSessionCreating = true;
      // The surface list is captured under the lock. requestVideo later targets exactly these
      // surfaces.
      sessionSurfaces = getAvailableSurfaceList();
    }
    try {
      createSession();
    } catch (CameraAccessException e) {
      Log.e(TAG, "Create CameraSession failed : " + e.getReason());
      synchronized (sessionStatusLock) {
        isSessionCreating = false;
      }
    }
  }

  /**
   * viewport를 포함하는 surface를 전달할 수 있도록 준비된 상태의 리스트를 전달합니다.
   * @return List<Surface>
   */
  private List<Surface> getAvailableSurfaceList() {
    List<Surface> availables = new ArrayList<>();
    // The preview surface comes first when it is available. The list may hold only the reader
    // surface, or be empty.
    Surface prevSurface = getPreviewSurface();
    Surface plotSurface = getImageReaderSurface();
    if (null != prevSurface) {
      availables.add(prevSurface);
    }
    if (null != plotSurface) {
      availables.add(plotSurface);
    }
    return availables;
  }

  /**
   * 미리보기 화면을 출력하기 위한 surface를 얻습니다.
   * 미리보기를 사용할 수 없는 경우 null을 반환합니다.
   * @return Surface
   */
  private Surface getPreviewSurface() {
    Surface previewSurface = null;
    if (cameraPreview != null && cameraPreview.isAvailable()) {
      SurfaceTexture surfaceTexture = cameraPreview.getSurfaceTexture();
      // The buffer size must be set before the Surface is made, so the preview receives 640x480
      // frames rather than the view's size.
      surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      previewSurface = new Surface(surfaceTexture);

      configureTransformPreview(cameraPreview.getWidth(), cameraPreview.getHeight());
    } else {
      DebugLogger.w(TAG, "cameraPreview unavailable");
    }
    return previewSurface;
  }

  /**
   * 이미지리더를 통해 전달된 viewport를 사용해서 데이터 처리를 수행할 수 있습니다.
   * @return Surface
   */
  private Surface getImageReaderSurface() {
    if (null == imageReader) {
      return null;
    }
    return imageReader.getSurface();
  }

  /**
   * SessionConfiguration을 사용해 세션을 생성합니다.
   * Executor를 통해 세션 이벤트를 처리하는 스레드를 지정합니다.
   * @throws CameraAccessException If cameraDevice close or error
   */
  private void createSession() throws CameraAccessException {
    List<OutputConfiguration> outputConfigurationList = new ArrayList<>();
    for (Surface surface : sessionSurfaces) {
      outputConfigurationList.add(new OutputConfiguration(surface));
    }
    SessionConfiguration sessionConfiguration = new SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            outputConfigurationList,
            new HandlerExecutor(lifeHandler),
            stateCallback);
    cameraDevice.createCaptureSession(sessionConfiguration);
  }

  /**
   * Surface 리스트와 Handler를 사용해 세션을 생성합니다.
   * @throws CameraAccessException : If cameraDevice close or error
   */
  private void createSessionUnderR() throws CameraAccessException {
    cameraDevice.createCaptureSession(sessionSurfaces, stateCallback, lifeHandler);
  }

  /**
   * 정의된 캡처 요청을 통해 영상 데이터를 전달받는 repeating request를 실행합니다.
   */
  private void requestVideo(Face face) {
    // This is reached from lifeThread after configuration and from cameraThread for face updates,
    // so the session fields are read under the lock.
    synchronized (sessionStatusLock) {
      if (!isSessionAvailable()) {
        DebugLogger.w(TAG, "session or surfaces are not available");
        return;
      }
      CaptureRequest request = makeCaptureRequest(sessionSurfaces, face);
      try {
        cameraCaptureSession.setRepeatingRequest(request, captureCallback, cameraHandler);
        if (cameraCallback != null) {
          cameraCallback.onSessionConfigured();
        }
        long diffTime = System.currentTimeMillis() - openCameraStartTime;
        DebugLogger.i(TAG, "life cycle CaptureSession success " + diffTime);
      } catch (CameraAccessException | IllegalStateException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 디바이스 카메라 제어를 위한 캡처 리퀘스트 생성
   * @param surfaces : 미리보기, imageReader surface
   * @param f : 노출 영역으로 사용할 얼굴 정보
   */
  private CaptureRequest makeCaptureRequest(List<Surface> surfaces, Face f) {
    CaptureRequest.Builder builder;
    try {
      // The record template is used, with AE fixed to a 30 to 30 fps range below.
      builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
    } catch (CameraAccessException e) {
      e.printStackTrace();
      return null;
    }

    builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    /* 프레임률을 30fps로 고정합니다. */
    int[] availableTargetFpsRanges = new int[]{FPS_DEFAULT, FPS_DEFAULT};
    // CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE: Range<Integer>
    Range<Integer> targetFpsRange = Range.create(availableTargetFpsRanges[0], availableTargetFpsRanges[1]);
    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, targetFpsRange);

    /* 얼굴 인식 통계를 활성화합니다. */
    int mode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE;
    // This enables the face results that captureCallback reads to steer auto exposure. Without it,
    // requestVideo(face) is never triggered.
    builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mode);

    for (Surface surface : surfaces) {
      builder.addTarget(surface);
    }

    if (f != null) {
      /* 얼굴 영역을 자동 노출 영역으로 지정합니다. */
      builder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { new MeteringRectangle(f.getBounds(), 1) });
    }

    return builder.build();
  }

  private boolean isFrontCamera(CameraCharacteristics cs) {
    Integer f = cs.get(CameraCharacteristics.LENS_FACING);
    if (null == f) {
      return false;
    }
    return f == CameraCharacteristics.LENS_FACING_FRONT;
  }

  private boolean isCamera2Available(CameraCharacteristics cs) {
    return cs.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) != null;
  }

  private boolean isDepthCamera(CameraCharacteristics cs) {
    // The array is non-null here, because findCameraId calls this only after isCamera2Available
    // has passed.
    int[] capabilities = cs.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    for (int c : capabilities) {
      if (c == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT) {
        return true;
      }
    }
    return false;
  }

  private boolean isYUV420Available(CameraCharacteristics cs) {
    StreamConfigurationMap map = cs.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    if (null == map) {
      return false;
    }
    return map.getOutputSizes(ImageFormat.YUV_420_888) != null;
  }

  private boolean isSessionAvailable() {
    return isCameraOpened && sessionSurfaces != null && cameraCaptureSession != null;
  }

  private Size getPreviewSize(CameraCharacteristics cs, int w, int h) {
    StreamConfigurationMap map = cs.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    if (null == map) {
      return new Size(TARGET_PREVIEW_WIDTH, TARGET_PREVIEW_HEIGHT);
    }

    Size[] outputSizes = map.getOutputSizes(IMAGE_FORMAT);
    // check size
    for (Size size : outputSizes) {
      if (size.getWidth() == w && size.getHeight() == h) {
        return new Size(w, h);
      }
    }
    DebugLogger.w(TAG, "set default preview size " + TARGET_PREVIEW_WIDTH + "x" + TARGET_PREVIEW_HEIGHT);
    // set default value
    return new Size(TARGET_PREVIEW_WIDTH, TARGET_PREVIEW_HEIGHT);
  }

  private ImageReader makeImageReader(Size size) {
    ImageReader imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
            ImageFormat.YUV_420_888, 2);
    imageReader.setOnImageAvailableListener(onImageAvailableListener, cameraHandler);
    return imageReader;
  }

  /**
   * 카메라 2 API를 통해 얻을 수 있는 카메라 특성 정보로 {@link CameraConfig} 객체를 생성합니다.
   * @param cs : 카메라 특성
   * @return CameraConfig
   */
  private CameraConfig makeCameraConfig(CameraCharacteristics cs) {
    int sensorOrientation = cs.get(CameraCharacteristics.SENSOR_ORIENTATION);
    SizeF size = cs.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
    float[] focalLengths = cs.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    /* Find minimum focal length. for Auto focus camera */
    float focalLength = 1E08F;
    for (float length : focalLengths) {
      if (length < focalLength) {
        focalLength = length;
      }
    }
    // The raw orientation passes through deviceMeta before the sensor size is adjusted, so the
    // size follows the adjusted orientation.
    int modifiedOrientation = deviceMeta.modifySensorOrientation(sensorOrientation);
    SizeF modifiedSize = deviceMeta.modifySensorSize(size, modifiedOrientation);

    DebugLogger.i(TAG, "sensorOrientation2 " + modifiedOrientation);
    DebugLogger.i(TAG, "Sensor Size : " + modifiedSize);
    DebugLogger.i(TAG, "Focal Length selected : " + focalLength);
    CameraConfig cc = new CameraConfig();
    cc.setSensorRotation(modifiedOrientation);
    cc.setSensorSize(modifiedSize);
    // 특정 모델은 고정된 초점 거리를 사용합니다.
    cc.setFocalLength(Build.MODEL.equals("HL106") ? 3.6f : focalLength);
    return cc;
  }

  /**
   * 부팅 시간을 기준으로 있는 타임 스탬프를 UTC 밀리세컨드 시간으로 변환합니다.
   * ELAPSED_BOOT_TIME
   * @param timeNano 디바이스 타임
   * @return UTC 밀리세컨드 시간
   */
  private long setTimestampToUtcMillisecond(long timeNano) {
    /* RTC_TIME(주기:1초)의 값에 대해서 ELAPSED_BOOT_TIME의 값을 계속하여 더해줍니다. */
    /* timeNano는 고해상도 타이머의 시간을 제공합니다. */
    long diff = timeNano - frameTimestampNano;
    // The anchor is reset once frames are 1,000,000,000 ns (1 s) apart. The first call always
    // resets, because frameTimestampNano starts at 0 and sensor timestamps are far larger.
    if (diff >= (RESET_MILLI * NANO_FOR_MILLI)) {
      // utcTimestampMilli holds nanoseconds here: wall-clock milliseconds times 1,000,000. The
      // return divides back down to milliseconds.
      utcTimestampMilli = System.currentTimeMillis() * NANO_FOR_MILLI;
      frameTimestampNano = timeNano;
    } else {
      // Between anchors, the sensor's own nanosecond step is added. Example: anchor at 1,000 ms
      // gives 1,000,000,000 ns; a frame 33,333,333 ns later gives 1,033,333,333 ns, which returns
      // 1,033 ms. A timestamp earlier than the last one adds a negative step.
      utcTimestampMilli += diff;
      frameTimestampNano = timeNano;
    }
    return utcTimestampMilli / NANO_FOR_MILLI;
  }

  private void resolvePendingWorks() {
  }
}
