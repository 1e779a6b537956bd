/*
 * Shows the image file named by the intent extras as a canvas the user can draw on, then saves the
 * result and reports back to the caller. onCreate reads the extras and the stored pen settings,
 * may fit the canvas size (nLCD_W, nLCD_H) to the image's aspect ratio, builds the layout, and
 * decodes a downsampled copy into the static mBitmap, turned by its EXIF orientation. MyView shows
 * mBitmap with the live stroke on top. When a finger lifts, it paints the stroke into mBitmap
 * through mCanvas, and onSizeChanged rebuilds mCanvas over a rescaled mBitmap. clear rebuilds the
 * view and either reloads the image or turns it by 90 degrees. The settings screen returns colour
 * and width through onActivityResult, and the save dialog hands mBitmap to ImageSaveManager, which
 * reports to Controller.actionHistoryBack.
 */
package m.client.library.plugin.drawing.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.drawing.ImageSaveManager;
import m.client.library.plugin.drawing.WNInterfaceDrawing;

/**
 * The canvas size nLCD_W and nLCD_H is not declared here, so it comes from AbstractActivity;
 * layout, decoding, rotation and onSizeChanged all read it. The network and restore callbacks near
 * the end have empty bodies.
 */
public class ImageDrawingActivity extends AbstractActivity {

    /**
     * Degrees added each time the spin button or menu item is pressed.
     */
    private static final int ROTATE_VALUE = 90;

    private ScaleGestureDetector mScaleDetector;
    /**
     * ScaleListener multiplies this by each pinch factor and keeps it between 0.7 and 3.0; the
     * focus fields hold the last pinch centre.
     */
    private float mScaleFactor = 1.f;
    private float mScaleFocusX;
    private float mScaleFocusY;
    /**
     * Last stroke point in canvas coordinates; touch_move uses it as the quadTo control point. The
     * locals of the same names in onTouchEvent hide these and hold raw view coordinates.
     */
    private float mX;
    private float mY;
    private Paint mPaint;
    /**
     * Working image: strokes are painted into it and it is what gets saved. Being static, it is
     * shared by every instance of this activity; onDestroy recycles it and sets it to null.
     */
    private static Bitmap mBitmap;

    View view;
    /**
     * Downsampled decode of the file; rotate recycles it whenever it returns a new bitmap.
     */
    Bitmap decodedBitmap;

    /**
     * Pen defaults of opaque red and a 10 pixel stroke, used only when no stored IMAGEMEMO_* value
     * exists.
     */
    int red = 0xFF;
    int green = 0x00;
    int blue = 0x00;
    int trans = 0xFF;
    int width = 10;

    /**
     * These defaults are replaced by the intent extras read in onCreate.
     */
    String path = "";
    String cbFunction = "";
    String savePoint = "";
    String format = "";
    String privacy = "NO";
    String orientation = "PORT";
    String userInterfaceType = "DEFAULT";

    /**
     * ACTION_MENU_MODE drives the screen through the action bar items from onCreateOptionsMenu;
     * BUTTON_MENU_MODE uses the four buttons of the inflated layout instead.
     */
    int screenMode = PenDrawingActivity.ACTION_MENU_MODE;

    /**
     * Passed to rotate as the first angle. At 0, rotate only rescales the bitmap to the canvas
     * size.
     */
    private int currentAngle = 0;
    private boolean zoomFlag = false;

    /**
     * Pixel size of the source file from a bounds-only decode; set only when KEY_USE_IMAGE_RATIO
     * is true.
     */
    double oriImageWidth = 0;
    double oriImageHeight = 0;
    /**
     * When true, onSizeChanged sizes the bitmap to nLCD_W x nLCD_H instead of the view, and
     * spinning in clear refits those sizes to the screen.
     */
    boolean mIsFixedLayout = false;

    /**
     * The steps run in a fixed order: extras, pen settings, orientation, optional ratio fit of
     * nLCD_W and nLCD_H, layout, decode, paint, then rotation. Any exception or OutOfMemoryError
     * in the second try block shows cancleAlert, which leads back out of the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            // A stored "true" (any case) adds FLAG_SECURE so the window cannot be captured, and
            // "false" removes it. An empty value, another value or a failed read leaves the window
            // flags unchanged.
            String insecureMode = CommonLibUtil.getVariableFromStorage("FLAG_SEURE", this);

            if (!TextUtils.isEmpty(insecureMode)) {

                if (insecureMode.toLowerCase().equals("true")) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else if (insecureMode.toLowerCase().equals("false")) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

                }
            }
        } catch (Exception e) {

        }

        path = this.getIntent().getStringExtra("path");
        Logger.i("### onCreate path:: " + path);
        cbFunction = this.getIntent().getStringExtra("doneCB");
        savePoint = this.getIntent().getStringExtra("savePoint");
        format = this.getIntent().getStringExtra("format");
        privacy = this.getIntent().getStringExtra("privacy");
        orientation = this.getIntent().getStringExtra("orientation");
        userInterfaceType = this.getIntent().getStringExtra("userInterfaceType");

        // Any value other than exactly "DEFAULT" selects the button layout.
        if (userInterfaceType.equals("DEFAULT")) {
            screenMode = PenDrawingActivity.ACTION_MENU_MODE;
        } else {
            screenMode = PenDrawingActivity.BUTTON_MENU_MODE;
        }

        // The action bar is shown only in menu mode, where it carries the items added in
        // onCreateOptionsMenu.
        if (screenMode == PenDrawingActivity.ACTION_MENU_MODE) {
            ActionBar actionBar = getActionBar();
            actionBar.show();
        }

        try {

            // Empty or missing values keep the defaults above. A non-numeric value throws
            // NumberFormatException, which the catch below turns into cancleAlert.
            String red_str = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_RED", this);
            if (null != red_str && red_str.length() > 0) {
                red = Integer.parseInt(red_str);
            }

            String green_str = CommonLibUtil
                    .getUserConfigInfomation("IMAGEMEMO_GREEN", this);
            if (null != green_str && green_str.length() > 0) {
                green = Integer.parseInt(green_str);
            }

            String blue_str = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_BLUE", this);
            if (null != blue_str && blue_str.length() > 0) {
                blue = Integer.parseInt(blue_str);
            }

            String trans_str = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_TRANS", this);
            if (null != trans_str && trans_str.length() > 0) {
                trans = Integer.parseInt(trans_str);
            }

            String width_str = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_WIDTH", this);
            if (null != width_str && width_str.length() > 0) {
                width = Integer.parseInt(width_str);
            }

            CommonLibUtil.setOrientation(this, orientation);

            // Boolean.valueOf is true only for "true" in any case, so any other stored text leaves
            // the canvas at the full nLCD size.
            String keyUseImageRatio = CommonLibUtil.getVariableFromStorage("KEY_USE_IMAGE_RATIO", this);
            if (!TextUtils.isEmpty(keyUseImageRatio)) {
                if (Boolean.valueOf(keyUseImageRatio)) {
                    mIsFixedLayout = true;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // With inJustDecodeBounds set, no pixels are loaded; only outWidth and
                    // outHeight are filled in.
                    BitmapFactory.decodeFile(path, options);
                    oriImageWidth = options.outWidth;
                    oriImageHeight = options.outHeight;

                    // These lines fit the canvas to the image's aspect ratio before the layout and
                    // the decode use nLCD_W and nLCD_H. The smaller scale wins, so both sides fit.
                    // For example, an 800x600 image on 1080x1920 gives scales 1.35 and 3.2, and
                    // the canvas becomes 1080x810.
                    double widthScale = nLCD_W / oriImageWidth;
                    double heightScale = nLCD_H / oriImageHeight;

                    widthScale = Math.min(widthScale, heightScale);

                    nLCD_H = (int) (oriImageHeight * widthScale);
                    nLCD_W = (int) (oriImageWidth * widthScale);
                }

            }

            // setScreenLayout must run after the ratio fit because the fixed layout sizes the view
            // from nLCD_W and nLCD_H. Its onSizeChanged runs in a later layout pass, by which time
            // mBitmap has been set below.
            setScreenLayout();

            // Downsampled so the decode stays near the canvas size instead of the full photo; it
            // returns null if the file cannot be decoded.
            decodedBitmap = decodeSampledBitmapFromFile(path, nLCD_W, nLCD_H);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.argb(trans, red, green, blue));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(width);

            if (mScaleDetector != null) {
                mScaleDetector = null;
            }

            mScaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());

            if (mBitmap != null) {
                mBitmap = null;
            }

            mBitmap = Bitmap.createBitmap(nLCD_W, nLCD_H, Bitmap.Config.ARGB_8888);

            ExifInterface exifInterface = new ExifInterface(path);
            // A file without an orientation tag falls back to ORIENTATION_NORMAL, which maps to 0
            // degrees.
            int exifDegree = exifOrientationToDegrees(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

            Log.d("ImageDrawingActivity", "exifDegree::" + exifDegree);

            // Order matters here. With angle 0, rotate only rescales to nLCD_W x nLCD_H and
            // recycles decodedBitmap if a new bitmap results. The EXIF rotation then turns that scaled copy
            // about its centre, so a 90 or 270 degree photo comes out with width and height
            // swapped until onSizeChanged rescales it to the view.
            mBitmap = rotate(decodedBitmap, currentAngle, nLCD_W, nLCD_H);

            mBitmap = rotate(mBitmap, exifDegree, nLCD_W, nLCD_H);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            cancleAlert();
        } catch (Exception e) {
            e.printStackTrace();
            cancleAlert();
        }
    }

    /**
     * Each call creates a new MyView and replaces the content view, so clear throws away the old
     * view together with any unfinished stroke.
     */
    private void setScreenLayout() {

        if (screenMode == PenDrawingActivity.BUTTON_MENU_MODE) {

            Resources _res = getResources();

            // Resources are found by name at run time, so the host app's package must provide a
            // layout named plugin_drawing_drawinglayout with these ids.
            int plugin_drawinglayout = _res.getIdentifier("plugin_drawing_drawinglayout", "layout", this.getPackageName());
            int id_cancel = _res.getIdentifier("cancel", "id", this.getPackageName());
            int id_option = _res.getIdentifier("option", "id", this.getPackageName());
            int id_save = _res.getIdentifier("save", "id", this.getPackageName());
            int id_spin = _res.getIdentifier("spin", "id", this.getPackageName());
            int main_layout_id = _res.getIdentifier("main_layout", "id", this.getPackageName());

            setContentView(plugin_drawinglayout);

            // Button wiring: cancel reloads the image with strokes dropped, option opens settings,
            // save opens the save dialog, and spin turns the image 90 degrees.
            Button cancelbtn = findViewById(id_cancel);
            cancelbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    clear(false);
                }
            });

            Button optionbtn = findViewById(id_option);
            optionbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    moveSettingActivity();
                }
            });

            Button savebtn = findViewById(id_save);
            savebtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            Button spinbtn = findViewById(id_spin);
            spinbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    clear(true);
                }
            });


            view = new MyView(this);
            if (mIsFixedLayout) {
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            LinearLayout main_layout = findViewById(main_layout_id);
            main_layout.addView(view);

            Logger.i("### setLayout => view.getHeight():: " + view.getHeight());
        } else {
            view = new MyView(this);

            if (mIsFixedLayout) {
                LinearLayout drawinglayout = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                drawinglayout.setLayoutParams(params);
                drawinglayout.setOrientation(LinearLayout.VERTICAL);
                drawinglayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // The child gets exactly the fitted canvas size and is centred, so the view and
                // mBitmap have the same size and touches map one to one.
                LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(nLCD_W, nLCD_H);
                childParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

                drawinglayout.addView(view, childParams);

                this.setContentView(drawinglayout);
            } else {
                this.setContentView(view);
            }
        }
    }

    /**
     * Returns the largest power of two that keeps both halved sides above the request. For
     * example, a 4000x3000 file with a 1080x810 request gives halves 2000x1500. At 1, 1500 > 810
     * and 2000 > 1080, so the size becomes 2. At 2, 750 > 810 fails, so the result is 2 and the
     * decode is 2000x1500.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        Log.d("ImageDrawingActivity", "height: " + height + "width: " + width);
        Log.d("ImageDrawingActivity", "reqHeight: " + reqHeight + "reqWidth: " + reqWidth);

        // A file no larger than the request on both sides decodes at full size with a sample size
        // of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        Log.d("ImageDrawingActivity", "calculateInSampleSize: " + inSampleSize);

        return inSampleSize;
    }

    /**
     * Two passes: the first reads only the bounds to choose inSampleSize, and the second decodes
     * the pixels at that size.
     */
    public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Shown when loading fails. setCancelable(false) means the only way out of the dialog is the
     * button.
     */
    public void cancleAlert() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Utils.getTheme(this));
        String ok_Str = CommonLibUtil.getResourceString(this, "mp_ok");
        String yes_Str = CommonLibUtil.getResourceString(this, "mp_yes");
        String cantloading = CommonLibUtil.getResourceString(this, "plugin_drawing_cannot_loading", "Image를 정상적으로 읽어오지 못했습니다!");
        alertBuilder.setTitle(ok_Str)
                .setMessage(cantloading)
                .setPositiveButton(yes_Str,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The empty Parameters carry no CBFUNC or CBSTATUS to the previous
                                // screen.
                                Parameters param = new Parameters();
                                Controller.getInstance().actionHistoryBack(param, "DEFALUT");
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Parameters param = new Parameters();
                        Controller.getInstance().actionHistoryBack(param, "DEFALUT");
                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * Updates the shared paint in place. The live stroke and later strokes use the new colour and
     * width, while strokes already painted into mBitmap keep theirs.
     */
    public void settingsChanged() {
        mPaint.setColor(Color.argb(trans, red, green, blue));
        mPaint.setStrokeWidth(width);
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            mScaleFocusX = detector.getFocusX();
            mScaleFocusY = detector.getFocusY();

            // Clamp, e.g. 2.5 times a pinch factor of 1.5 gives 3.75, which becomes 3.0.
            mScaleFactor = Math.max(0.7f, Math.min(mScaleFactor, 3.0f));
            return true;
        }
    }

    /**
     * Drawing surface. It renders mBitmap and the live path, and in drawing mode turns
     * single-finger touches into strokes that are painted into mBitmap through mCanvas.
     */
    public class MyView extends ImageView {

        /**
         * Touch modes used only by the zoom branch of onTouchEvent.
         */
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        int mode = NONE;
        /**
         * posX1 and posY1 are the pivot that onDraw scales about; posX2 and posY2 are the latest
         * drag position.
         */
        int posX1 = 0, posX2 = 0, posY1 = 0, posY2 = 0;
        float oldDist = 1f;
        float newDist = 1f;
        /**
         * Zoom level used by onDraw, stepped by 0.05 and kept between 0.7 and 3.
         */
        float bitmapScale = 1f;
        private float X, Y, Width, Height, offsetX, offsetY;

        private Paint mBitmapPaint;
        private Path mPath;
        private Canvas mCanvas;

        /**
         * Minimum movement in pixels on either axis before touch_move extends the path.
         */
        private static final float TOUCH_TOLERANCE = 4;

        public MyView(Context context) {
            super(context);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }

        /**
         * createScaledBitmap stretches mBitmap to exactly w x h, so its own ratio is not kept. In
         * the fixed layout, w and h are forced to nLCD_W and nLCD_H.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            Logger.i("### onSizeChanged => w : " + w + " , h : " + h + " , oldw : " + oldw + h + " , oldh : " + oldh);
            if (mIsFixedLayout) {
                w = nLCD_W;
                h = nLCD_H;
            }
            // The old bitmap is recycled only when a new object came back; createScaledBitmap
            // returns the same bitmap when the size already matches.
            Bitmap temp = Bitmap.createScaledBitmap(mBitmap, w, h, true);
            if (mBitmap != temp) {
                mBitmap.recycle();
                mBitmap = null;
                mBitmap = temp;
            }

            if (mCanvas != null) {
                mCanvas = null;
            }

            // mCanvas must wrap the current mBitmap, because touch_up paints finished strokes
            // through it; a canvas on the recycled bitmap could not be drawn into.
            mCanvas = new Canvas(mBitmap);
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * save and restore keep the zoom scale from leaking into later drawing.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            Logger.i("### onDraw  => mScaleFocusX : " + mScaleFocusX + " , mScaleFocusY : " + mScaleFocusY);

            canvas.save();
            newDist = Math.max(0.7f, Math.min(newDist, 3.0f));
            canvas.scale(bitmapScale, bitmapScale, posX1, posY1);
            // The white fill shows through any transparent parts of the image.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
            canvas.restore();
        }

        /**
         * Fits source inside the bounds while keeping its ratio, with the longer side deciding.
         * For example, 2000x1500 into 1080x1920 is landscape: the width becomes 1080, the factor
         * is 0.54 and the height becomes 810. A source already inside the bounds keeps its size.
         */
        public Bitmap resizeBitmapImage(Bitmap source, int maxWidth, int maxHeight) {
            int originalWidth = source.getWidth();
            int originalHeight = source.getHeight();
            int resizedWidth = maxWidth;
            int resizedHeight = maxHeight;

            if (originalWidth > originalHeight) {
                if (maxWidth < originalWidth) {
                    resizedWidth = maxWidth;
                    float cs = (float) maxWidth / (float) originalWidth;
                    resizedHeight = (int) (originalHeight * cs);
                    if (resizedHeight <= maxHeight)
                        resizedHeight = resizedHeight;
                    else
                        resizedHeight = maxHeight;
                } else {
                    resizedHeight = originalHeight;
                    resizedWidth = originalWidth;
                }
            } else {
                if (maxHeight < originalHeight) {
                    resizedHeight = maxHeight;
                    float cs = (float) maxHeight / (float) originalHeight;
                    resizedWidth = (int) (originalWidth * cs);

                    if (resizedWidth <= maxWidth)
                        resizedWidth = resizedWidth;
                    else
                        resizedWidth = maxWidth;
                } else {
                    resizedHeight = originalHeight;
                    resizedWidth = originalWidth;
                }
            }
            return Bitmap.createScaledBitmap(source, resizedWidth, resizedHeight, true);
        }

        /**
         * Resets the path so each touch starts a new stroke, since the previous one was already
         * painted into mBitmap.
         */
        private void touch_start(float x, float y) {
            Logger.i("### touch_start => x : " + x + " , y : " + y);
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void touch_move(float x, float y) {
            Logger.i("### touch_move => x : " + x + " , y : " + y);

            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            Logger.i("touch_move => dx : " + dx + " , dy : " + dy);

            // Smoothing: the previous point becomes the control point and the midpoint becomes the
            // curve's end. For example, going from (100,100) to (110,104) gives dx 10, which is at
            // least 4, so the curve ends at (105,102).
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        /**
         * The final lineTo reaches the last accepted point. The path is then painted into mBitmap
         * and cleared, so onDraw shows only the painted result.
         */
        private void touch_up() {
            Logger.i("### touch_up => mX : " + mX + " , mY : " + mY);
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
        }

        /**
         * Returns true in both branches so the view keeps getting the rest of each gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Zoom and drag branch: it changes only bitmapScale and the pivot, never the image
            // pixels.
            if (zoomFlag == true) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:

                        posX1 = (int) event.getX();
                        posY1 = (int) event.getY();
                        offsetX = posX1 - X;
                        offsetY = posY1 - Y;

                        PLog.d("zoom", "mode=DRAG");
                        mode = DRAG;
                        break;

                    // A second finger switches to ZOOM and sets both distances to the current
                    // finger gap, so the next step is measured from here.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mode = ZOOM;
                        newDist = spacing(event);
                        oldDist = spacing(event);

                        PLog.d("zoom", "newDist=" + newDist);
                        PLog.d("zoom", "oldDist=" + oldDist);

                        PLog.d("zoom", "mode=ZOOM");
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        if (mode == DRAG) {

                            X = posX2 - offsetX;
                            Y = posY2 - offsetY;
                            posX2 = (int) event.getX();
                            posY2 = (int) event.getY();

                            // The pivot follows the finger only after a move of more than 20
                            // pixels on either axis.
                            if (Math.abs(posX2 - posX1) > 20 || Math.abs(posY2 - posY1) > 20) {
                                posX1 = posX2;
                                posY1 = posY2;

                                PLog.d("drag", "mode=DRAG  X=> " + X + ", Y=> " + Y);
                                PLog.d("drag", "mode=DRAG");
                            }
                            invalidate();
                        } else if (mode == ZOOM) {

                            newDist = spacing(event);

                            // Each move that widens the gap by more than 20 pixels since the last
                            // step adds 0.05 to the zoom. For example, a gap going from 200 to 225
                            // pixels gives one step.
                            if (newDist - oldDist > 20) {
                                float temp = (float) Math.sqrt((newDist - oldDist) * (newDist - oldDist) / (Height * Height + Width * Width));

                                Y = Y - temp * Height / 2;
                                X = X - temp * Width / 2;
                                Height = Height * (temp + 1.0f);
                                Width = Width * (temp + 1.0f);

                                PLog.d("drag", "zoom in  X=> " + X + ", Y=> " + Y);

                                oldDist = newDist;
                                bitmapScale += 0.05;

                                if (3 < bitmapScale)
                                    bitmapScale = 3;

                            } else if (oldDist - newDist > 20) {
                                float temp = (float) Math.sqrt((newDist - oldDist) * (newDist - oldDist) / (Height * Height + Width * Width));
                                temp = -1f * temp;

                                Y = Y - temp * Height / 2;
                                X = X - temp * Width / 2;
                                Height = Height * (temp + 1.0f);
                                Width = Width * (temp + 1.0f);

                                PLog.d("drag", "zoom out  X=> " + X + ", Y=> " + Y);

                                oldDist = newDist;
                                bitmapScale -= 0.05;

                                if (bitmapScale < 0.7f)
                                    bitmapScale = 0.7f;
                            }
                            invalidate();
                        }
                        break;
                }
                return true;
            } else {

                // Two or more fingers fall through without drawing, so a pinch in drawing mode
                // leaves no stroke.
                int fingerCount = event.getPointerCount();
                fingerCount = fingerCount > 2 ? 2 : fingerCount;
                if (fingerCount < 2) {
                    float mX = event.getX();
                    float mY = event.getY();

                    // Map the touch point into canvas coordinates
                    Matrix m = mCanvas.getMatrix();
                    float[] mValues = new float[9];
                    m.getValues(mValues);

                    // Undoes mCanvas's scale and translation. With scale 1 and no translation, the
                    // view point is used unchanged.
                    float canvasX = (mX / mValues[0]) - (mValues[Matrix.MTRANS_X] / mValues[0]);
                    float canvasY = (mY / mValues[4]) - (mValues[Matrix.MTRANS_Y] / mValues[4]);

                    Logger.i("### onTouchEvent => " + canvasX + ", " + canvasY + ", " + mScaleFocusX + ", " + mScaleFocusY + ", " + mScaleFactor);

                    // getAction is not masked here, so only first-finger down, move and up events
                    // reach these cases.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touch_start(canvasX, canvasY);
                            invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            touch_move(canvasX, canvasY);
                            invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            touch_up();
                            invalidate();
                            break;
                    }
                }
                return true;
            }
        }

        /**
         * Distance between the first two pointers, e.g. fingers at (0,0) and (30,40) are 50 pixels
         * apart.
         */
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);

            return (float) Math.sqrt(x * x + y * y);
        }
    }

    /**
     * isSpinCg true turns the current image, strokes included, by 90 degrees. False decodes the
     * file again, which drops every stroke.
     */
    public void clear(boolean isSpinCg) {

        if (view != null) {
            view = null;
        }

        Logger.i("### clear");

        if (isSpinCg && mIsFixedLayout) {
            // The fitted canvas turns with the image and is fitted to the screen again.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The sides swap, then fit inside the screen. For example, a 1000x500 canvas on a
            // 1080x1920 screen gives scale min(1080/500, 1920/1000) = 1.92, so the canvas becomes
            // about 960x1920.
            double scale = Math.min(metrics.widthPixels / (double) nLCD_H, metrics.heightPixels / (double) nLCD_W);
            int turnedHeight = (int) (nLCD_W * scale);
            nLCD_W = (int) (nLCD_H * scale);
            nLCD_H = turnedHeight;
        }

        // Rebuilt after the resize so the fixed layout uses the new nLCD sizes; the new view's
        // onSizeChanged then rescales mBitmap to them.
        setScreenLayout();

        if (mPaint != null) {
            mPaint = null;
        }

        // A fresh paint from the current fields, so settings from the last onActivityResult still
        // apply.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.argb(trans, red, green, blue));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(width);


        // rotate recycles the old mBitmap when it returns a new one. The result has its sides
        // swapped and is stretched to the new view size when the view is sized.
        if (isSpinCg) {
            Logger.i("### clear ROTATE_VALUE90");
            mBitmap = rotate(mBitmap, ROTATE_VALUE, nLCD_W, nLCD_H);
        } else {
            Logger.i("### clear else");
            // Same decode and EXIF steps as onCreate, using the current nLCD sizes.
            decodedBitmap = decodeSampledBitmapFromFile(path, nLCD_W, nLCD_H);
            try {
                ExifInterface exifInterface = new ExifInterface(path);
                int exifDegree = exifOrientationToDegrees(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

                Log.d("ImageDrawingActivity", "exifDegree::" + exifDegree);

                mBitmap = rotate(decodedBitmap, currentAngle, nLCD_W, nLCD_H);

                mBitmap = rotate(mBitmap, exifDegree, nLCD_W, nLCD_H);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // After the rotate calls, this bitmap has either been recycled or is the same object
            // mBitmap now holds, so the reference is dropped here.
            decodedBitmap = null;
        }

    }

    /**
     * A non-zero angle turns src about its centre and ignores width and height; 90 or 270 swaps
     * the sides, e.g. 1080x810 becomes 810x1080. A zero angle only scales to width x height.
     */
    public Bitmap rotate(Bitmap src, int degrees, int width, int height) {

        PLog.i("rotate", "degrees => " + degrees);

        Bitmap rotatedBitmap = null;

        if ((degrees != 0) && (src != null)) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees, src.getWidth() / 2.0f, src.getHeight() / 2.0f);

            try {
                rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                // src is recycled when a new bitmap results, so callers must use the return value
                // and never the argument again.
                if (src != rotatedBitmap) {
                    src.recycle();
                    src = rotatedBitmap;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else if ((degrees == 0) && (src != null)) {
            try {
                rotatedBitmap = Bitmap.createScaledBitmap(src, width, height, true);
                if (src != rotatedBitmap) {
                    src.recycle();
                    src = rotatedBitmap;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        // Null src comes back as null. After an OutOfMemoryError, src comes back unchanged.
        return src;
    }

    /**
     * The settings activity is resolved by name through ClassManager, and the values go as strings
     * under the keys onActivityResult reads back.
     */
    public void moveSettingActivity() {
        Intent intent = new Intent(this,
                ClassManager.getClass(getApplicationContext(), "SettingActivity"));

        intent.putExtra("RED", "" + red);
        intent.putExtra("GREEN", "" + green);
        intent.putExtra("BLUE", "" + blue);
        intent.putExtra("TRANS", "" + trans);
        intent.putExtra("LINE_WIDTH", "" + width);
        startActivityForResult(intent, WNInterfaceDrawing.ACTY_SETTINGS);
    }

    /**
     * super is not called, so the back key always opens this dialog instead of closing the screen.
     */
    @Override
    public void onBackPressed() {

        String confirm_save = CommonLibUtil.getResourceString(this, "plugin_drawing_confirm_save", "저장 하시겠습니까?");

        new AlertDialog.Builder(Utils.getTheme(this))
                .setTitle(CommonLibUtil.getResourceString(this, "mp_notice"))
                .setMessage(confirm_save)
                .setPositiveButton(CommonLibUtil.getResourceString(this, "save_label"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface _dialog, int which) {
                        _dialog.dismiss();

                        String Progress_Save = CommonLibUtil.getResourceString(ImageDrawingActivity.this, "plugin_drawing_saving", "저장중..");
                        String Progress_Save_Image = CommonLibUtil.getResourceString(ImageDrawingActivity.this, "plugin_drawing_saving_image", "이미지를 저장중입니다.");
                        final ProgressDialog dialog = ProgressDialog.show(ImageDrawingActivity.this, Progress_Save, Progress_Save_Image);

                        final Parameters param = new Parameters();
                        // Every outcome sends back CBFUNC with CBSTATUS and CBSAVE, so the caller
                        // can tell a save, a failure and a cancel apart.
                        param.putParam("CBFUNC", cbFunction);

                        // privacy must be exactly "YES"; any other value saves into the visible
                        // folder.
                        String save_Path = "sign";
                        if (privacy.equals("YES")) {
                            save_Path = "sign_nomedia";
                        }

                        // The default is the public Pictures folder under the app name. APPOUTSIDE
                        // and APPINSIDE switch to the app's external or internal files folder, and
                        // any other savePoint keeps the default.
                        String mSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + File.separator
                                + CommonLibHandler.getInstance().g_strAppName + File.separator + save_Path + File.separator;
                        try {
                            if (savePoint.equals("APPOUTSIDE")) {
                                mSavePath = CommonLibHandler.getInstance().getExternalFilesDir(getApplicationContext()) + File.separator + "sign" + File.separator;
                            } else if (savePoint.equals("APPINSIDE")) {
                                mSavePath = CommonLibHandler.getInstance().getInternalFileDir(getApplicationContext()) + File.separator + "sign" + File.separator;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        File dir = new File(mSavePath);
                        dir.mkdirs();

                        // A .nomedia file marks the folder to be skipped by the Android media
                        // scanner; it is added to whichever folder was chosen above.
                        if (privacy.equals("YES")) {
                            File noMedia = new File(mSavePath + ".nomedia");

                            if (!noMedia.exists()) {
                                try {
                                    noMedia.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        ImageSaveManager.ImageSaveCallBack saveCallBack = new ImageSaveManager.ImageSaveCallBack() {

                            @Override
                            public void onSuccess(String filePath) {

                                dialog.dismiss();
                                // A success with an empty path is still reported as FAIL.
                                if (filePath.length() > 0) {
                                    param.putParam("CBSTATUS", "SUCCESS");
                                    param.putParam("CBSAVE", savePoint);
                                    param.putParam("CBSAVEIMAGEPATH", filePath);
                                } else {
                                    param.putParam("CBSTATUS", "FAIL");
                                    param.putParam("CBSAVE", savePoint);
                                    param.putParam("CBSAVEIMAGEPATH", filePath);
                                }
                                Controller.getInstance().actionHistoryBack(param, "DEFAULT");
                            }

                            @Override
                            public void onFail(String filePath, Exception e) {
                                dialog.dismiss();
                                param.putParam("CBSTATUS", "FAIL");
                                param.putParam("CBSAVE", savePoint);
                                param.putParam("CBSAVEIMAGEPATH", "");
                                Controller.getInstance().actionHistoryBack(param, "DEFAULT");
                            }
                        };
                        // The save runs through ImageSaveManager and its callback. The progress
                        // dialog stays up until onSuccess or onFail dismisses it.
                        new ImageSaveManager(ImageDrawingActivity.this, mSavePath, mBitmap, format, saveCallBack).start();

                    }

                }).setNegativeButton(CommonLibUtil.getResourceString(this, "cancel_label"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A cancel reports CANCEL with an empty image path and leaves the screen
                        // without saving.
                        Parameters param = new Parameters();
                        param.putParam("CBFUNC", cbFunction);
                        param.putParam("CBSTATUS", "CANCEL");
                        param.putParam("CBSAVE", savePoint);
                        param.putParam("CBSAVEIMAGEPATH", "");
                        Controller.getInstance().actionHistoryBack(param, "DEFAULT");
                    }

                }).show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = super.onCreateOptionsMenu(menu);

        if (screenMode == PenDrawingActivity.ACTION_MENU_MODE) {

            // Item ids 1 to 4 must match the cases in onOptionsItemSelected.
            MenuItem usage = menu.add(0, 1, 0,
                    (CommonLibUtil.getResourceString(this, "cancel_label", "취소")));
            MenuItem edit = menu.add(0, 2, 0,
                    (CommonLibUtil.getResourceString(this, "plugin_drawing_edit", "편집")));
            MenuItem save = menu.add(0, 3, 0,
                    (CommonLibUtil.getResourceString(this, "save_label", "저장")));
            MenuItem spin = menu.add(0, 4, 0,
                    (CommonLibUtil.getResourceString(this, "spin_label", "회전")));

            usage.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            save.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            spin.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            return true;
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        return true;
    }

    /**
     * Items match the buttons in button mode: 1 reloads, 2 opens settings, 3 asks to save, and 4
     * spins.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case 1:
                clear(false);
                break;
            case 2:
                moveSettingActivity();
                break;
            case 3:
                onBackPressed();
                break;
            case 4:
                clear(true);
                break;
        }

        return true;
    }

    /**
     * requestCode is not checked, so any RESULT_OK result is read as new pen settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            try {

                // The values come from the back parameter kept by CommonLibHandler, not from the
                // data intent.
                Parameters param = new Parameters(CommonLibHandler.getInstance().getBackParameter());

                red = Integer.parseInt((String) param.getParam("RED"));
                green = Integer.parseInt((String) param.getParam("GREEN"));
                blue = Integer.parseInt((String) param.getParam("BLUE"));
                trans = Integer.parseInt((String) param.getParam("TRANS"));
                width = Integer.parseInt((String) param.getParam("LINE_WIDTH"));

                // Stored so the next launch of onCreate starts with these settings.
                CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_RED", "" + red, this);
                CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_GREEN", "" + green, this);
                CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_BLUE", "" + blue, this);
                CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_TRANS", "" + trans, this);
                CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_WIDTH", "" + width, this);

                // If any value is missing or not a number, the catch ends the update. Fields
                // already parsed keep their new values, but nothing is stored and the paint is not
                // updated.
                settingsChanged();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both bitmaps are released. mBitmap is static, so setting it to null also drops it for any
     * later instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (decodedBitmap != null) {
            decodedBitmap.recycle();
            decodedBitmap = null;
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }

    @Override
    public void onFinishedCaptureView() {

    }

    @Override
    public void onApplicationWillTerminate() {

    }

    @Override
    public void requestData(String action, String strData, DataHandler callback, NetReqOptions options) {

    }

    @Override
    public void handlingError(String errCode, String custMsg, String sysErrorMsg, String action,
                              NetReqOptions options) {

    }

    @Override
    public void responseData(int statusCode, String action, String strData, String headers, NetReqOptions options) {

    }

    @Override
    public void onRestoreActivity(Parameters params) {

    }

    /**
     * Only the three pure rotations map to an angle; a missing tag, flips and transposes all give
     * 0.
     */
    public int exifOrientationToDegrees(int exifOrientation) {

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

}
