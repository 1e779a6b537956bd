/*
 * Drives the image drawing plugin end to end under Robolectric. Each test writes a picture into
 * the app's files folder and asks the page's bridge for wn2PluginImageDrawing. It then steps into
 * the started ImageDrawingActivity with AppHost. Strokes are made by dispatching touch events to
 * the canvas view and are read back from the activity's static mBitmap. Pen settings go through
 * SettingActivity and come back via AppHost.back. When the drawing screen finishes, its result
 * reaches the page as a call of drawDone, and the tests check that call's JSON argument. Every
 * test starts from the inherited screen, the page activity already on show.
 */
package com.milavo.uclass21;

import static com.milavo.uclass21.AppHost.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.library.plugin.drawing.activity.ImageDrawingActivity;
import m.client.library.plugin.drawing.activity.SettingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest extends StartedAppTest {

    /**
     * Runs before each test and writes picture.png, a 100x80 PNG, into the files folder for the
     * tests that open it by that name.
     */
    @Before
    public void start() throws Exception {
        Bitmap picture = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        // White, so a red stroke pixel can be told apart from the background;
        // drawSpinChangeThePenAndSave checks that the pixel at (30,30) is white before drawing.
        picture.eraseColor(Color.WHITE);
        try (OutputStream out = new FileOutputStream(new File(screen.getFilesDir(), "picture.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Calls the bridge as the page would, with the request JSON as the single element of a JSON
     * array. The bridge must answer SUCCESS at once, and the activity it started is then launched
     * while screen is paused. In these tests BUTTON gives clickable spin, option and save buttons,
     * and DEFAULT shows the action bar.
     */
    private ImageDrawingActivity open(String picture, String userInterfaceType) throws Exception {
        JSONObject request = new JSONObject().put("path", picture).put("callback", "drawDone")
                .put("savePoint", "APPINSIDE").put("userInterfaceType", userInterfaceType);
        String answer = screen.getCurrentWNInterfaceManager().exec("wn2PluginImageDrawing",
                new JSONArray(Arrays.asList(request.toString())).toString());
        assertEquals("{\"status\":\"SUCCESS\"}", answer);
        return (ImageDrawingActivity) AppHost.next(screen);
    }

    /**
     * The bitmap being drawn on lives in a static field of ImageDrawingActivity, so it is read by
     * reflection; anUnreadablePictureShowsTheLoadFailureAlert relies on it being set even after a
     * failed load.
     */
    private static Bitmap drawn() {
        return ReflectionHelpers.getStaticField(ImageDrawingActivity.class, "mBitmap");
    }

    /**
     * Down time and event time are both now and metaState is 0; dispatchTouchEvent routes the
     * event through the view as a finger would.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Clicks one button of the alert shown last, such as the positive button of the save
     * confirmation or the negative one of the cancel question.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
    }

    /**
     * The drawing screen is taken as the top activity of the history. The loop waits up to 100
     * rounds of 20 ms (about two seconds) for it to finish, running the main looper each round.
     * back then hands its result to screen, whose drawDone call is parsed.
     */
    private JSONObject awaitDone() throws Exception {
        ImageDrawingActivity drawing = (ImageDrawingActivity) m.client.android.library.core.managers.ActivityHistoryManager.getInstance().getTopActivity();
        for (int i = 0; i < 100 && !drawing.isFinishing(); i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
        AppHost.back(screen, drawing);
        return new JSONObject(pageCall(screen.getWebView(), "drawDone"));
    }

    @Test
    public void drawSpinChangeThePenAndSave() throws Exception {
        ImageDrawingActivity drawing = open("picture.png", "BUTTON");
        View canvas = ReflectionHelpers.getField(drawing, "view");
        int before = drawn().getPixel(30, 30);
        // A horizontal stroke at y=30 from x=10 to x=50 passes over (30,30), which must turn from
        // white to the default pen's opaque red.
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 30);
        touch(canvas, MotionEvent.ACTION_MOVE, 30, 30);
        touch(canvas, MotionEvent.ACTION_MOVE, 50, 30);
        touch(canvas, MotionEvent.ACTION_UP, 50, 30);
        assertEquals(Color.WHITE, before);
        assertEquals("the default pen is opaque red", Color.RED, drawn().getPixel(30, 30));

        int width = drawn().getWidth();
        int height = drawn().getHeight();
        // Spin turns the picture a quarter turn, so the bitmap's width and height swap.
        drawing.findViewById(R.id.spin).performClick();
        assertEquals(height, drawn().getWidth());
        assertEquals(width, drawn().getHeight());

        // The option button starts SettingActivity with the current pen as extras, so its sliders
        // show red 255 and line width 10.
        drawing.findViewById(R.id.option).performClick();
        SettingActivity settings = (SettingActivity) AppHost.next(drawing);
        assertEquals(255, ((SeekBar) settings.findViewById(R.id.red)).getProgress());
        assertEquals(10, ((SeekBar) settings.findViewById(R.id.line_width)).getProgress());
        ((SeekBar) settings.findViewById(R.id.red)).setProgress(0);
        ((SeekBar) settings.findViewById(R.id.blue)).setProgress(200);
        ((SeekBar) settings.findViewById(R.id.line_width)).setProgress(4);
        // OK stores the slider values as the back parameter. back delivers them, and the drawing
        // screen rebuilds its paint: red 0, green 0, blue 200 at alpha 255 (argb 255,0,0,200),
        // with stroke width 4. It also keeps blue under IMAGEMEMO_BLUE in mcore_user_config.
        settings.findViewById(R.id.setting_ok).performClick();
        AppHost.back(drawing, settings);
        Paint paint = ReflectionHelpers.getField(drawing, "mPaint");
        assertEquals(Color.argb(255, 0, 0, 200), paint.getColor());
        assertEquals(4f, paint.getStrokeWidth(), 0f);
        assertEquals("200", drawing.getSharedPreferences("mcore_user_config", Context.MODE_PRIVATE).getString("IMAGEMEMO_BLUE", null));

        // Save asks for confirmation first. The positive answer saves to the APPINSIDE point, and
        // the callback gives the path of a non-empty PNG inside the files folder's sign directory.
        drawing.findViewById(R.id.save).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        JSONObject done = awaitDone();
        assertEquals("SUCCESS", done.getString("CBSTATUS"));
        assertEquals("APPINSIDE", done.getString("CBSAVE"));
        File saved = new File(done.getString("CBSAVEIMAGEPATH"));
        assertEquals(new File(screen.getFilesDir(), "sign"), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".png"));
        assertTrue(saved.length() > 0);
    }

    @Test
    public void aFixedRatioCanvasFitsTheScreenAndTurnsWithThePicture() throws Exception {
        // A 1000x600 picture with KEY_USE_IMAGE_RATIO stored as true before opening. The canvas
        // then takes the full screen width and keeps the 600/1000 = 0.6 height-to-width ratio.
        Bitmap wide = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(new File(screen.getFilesDir(), "wide.png"))) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CommonLibUtil.setVariableToStorage("KEY_USE_IMAGE_RATIO", "true", screen);
        ImageDrawingActivity drawing = open("wide.png", "BUTTON");
        AppHost.idle();
        DisplayMetrics metrics = drawing.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, drawn().getWidth());
        assertEquals(600.0 / 1000, drawn().getHeight() / (double) drawn().getWidth(), 0.01);

        // After a spin the ratio becomes 1000/600, about 1.67, and the canvas must still fit
        // inside the screen in both directions.
        drawing.findViewById(R.id.spin).performClick();
        AppHost.idle();
        assertTrue(drawn().getWidth() <= metrics.widthPixels && drawn().getHeight() <= metrics.heightPixels);
        assertEquals(1000.0 / 600, drawn().getHeight() / (double) drawn().getWidth(), 0.01);
    }

    @Test
    public void cancellingInTheMenuModeGivesCancelWithoutAPath() throws Exception {
        // DEFAULT mode uses the action bar. Back asks for confirmation, and the negative answer
        // ends with CANCEL and an empty image path.
        ImageDrawingActivity drawing = open("picture.png", "DEFAULT");
        assertTrue(drawing.getActionBar().isShowing());
        drawing.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        JSONObject done = awaitDone();
        assertEquals("CANCEL", done.getString("CBSTATUS"));
        assertEquals("", done.getString("CBSAVEIMAGEPATH"));
    }

    @Test
    public void anUnreadablePictureShowsTheLoadFailureAlert() throws Exception {
        // A folder where the picture should be: it cannot be opened as a file.
        new File(screen.getFilesDir(), "folder.png").mkdirs();
        // The bridge still answers SUCCESS, and the failure only shows as an alert from the opened
        // activity. Its message is read by reflection through the dialog's shadow.
        open("folder.png", "DEFAULT");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals("Image를 정상적으로 읽어오지 못했습니다!", ReflectionHelpers.callInstanceMethod(
                org.robolectric.Shadows.shadowOf(alert), "getMessage").toString());
        assertNotNull(drawn());
    }
}
