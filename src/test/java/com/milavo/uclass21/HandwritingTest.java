/*
 * Checks handwriting recognition two ways: through page calls that start an engine, feed stroke
 * points, recognize, clear and free it, and through the SelvyMath screen driven by touch events on
 * its ink view. The draw helper sends points as page calls, while write dispatches MotionEvents to
 * a view. showsInk renders that view into a bitmap and looks for black pixels. Every test expects
 * recognizing to use up the ink, so a second recognize returns an empty string, and a freed engine
 * makes later recognize calls return null.
 */
package com.milavo.uclass21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandwritingTest extends StartedAppTest {

    /** Draws strokes through the page's calls; each stroke is x,y pairs. */
    private void draw(String suffix, int[]... strokes) {
        // Each stroke is sent as its points followed by an endStroke call. The suffix picks the
        // engine: "" for the text recognizer, "math" for the math one.
        for (int[] stroke : strokes) {
            for (int i = 0; i < stroke.length; i += 2) {
                // Points are read in pairs at i and i+1. The x value is sent with ".6" appended,
                // so 10 becomes "10.6" and the page receives a fractional coordinate.
                call("addPoint" + suffix, stroke[i] + ".6", String.valueOf(stroke[i + 1]));
            }
            call("endStroke" + suffix);
        }
    }

    /**
     * UPRIGHT runs nearly straight down from (10,10) to (11,50), FLAT runs across near y=60, and
     * LOOP circles back to (19,1), next to its start at (20,0).
     */
    private static final int[] UPRIGHT = {10, 10, 10, 30, 11, 50};
    private static final int[] FLAT = {0, 60, 20, 61, 40, 60};
    private static final int[] LOOP = {20, 0, 40, 20, 20, 40, 0, 20, 19, 1};

    @Test
    public void textRecognitionGivesTheEnginesCandidatesAndClearsTheInk() {
        // The engine's info text has three lines: the device model from Build.MODEL, the engine
        // version and a due date.
        assertEquals("Model : " + Build.MODEL + "\nVersion : hwr-stand-in 1.0\nDue date : none (stand-in engine)",
                call("initWritingRecognizer"));
        draw("", UPRIGHT, FLAT);
        // Two candidate lines come back, each with one character for each of the two strokes, in
        // the order drawn.
        assertEquals("l-\n1_", call("handleRecognize"));
        assertEquals("recognizing cleared the ink", "", call("handleRecognize"));

        draw("", LOOP);
        // Clearing drops the LOOP stroke before it is recognized, so the next result is empty.
        call("handleClear");
        assertEquals("", call("handleRecognize"));

        call("destoryWritingRecognizer");
        assertNull("the freed engine answers nothing", call("handleRecognize"));
    }

    @Test
    public void mathRecognitionWorksWithoutTheTextRecognizer() {
        // The text recognizer is never started here, which shows the math engine initializes on
        // its own.
        assertEquals("Model : " + Build.MODEL + "\nVersion : hwr-stand-in 1.0\nDue date : none (stand-in engine)",
                call("initWritingRecognizermath"));
        draw("math", LOOP, FLAT, UPRIGHT);
        // Three strokes give candidates three characters long, such as "0-1".
        assertEquals("0-1\no—|", call("handleRecognizemath"));
        assertEquals("", call("handleRecognizemath"));

        draw("math", new int[] {5, 5, 6, 6});
        call("handleClearmath");
        assertEquals("", call("handleRecognizemath"));

        call("destoryWritingRecognizermath");
        assertNull(call("handleRecognizemath"));
    }

    @Test
    public void theSelvyMathScreenRecognizesWhatIsWrittenOnItAndSwitchesToChemistry() {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out for touches and drawing.
        SelvyMath math = Robolectric.buildActivity(SelvyMath.class).setup().get();
        assertEquals("hwr-stand-in 1.0", ((TextView) math.findViewById(R.id.version)).getText().toString());
        TextView candidates = math.findViewById(R.id.candidates);
        View area = math.findViewById(R.id.ink);

        write(area, UPRIGHT, LOOP);
        assertTrue("the area shows the strokes", showsInk(area));
        math.findViewById(R.id.recognize).performClick();
        assertEquals(View.VISIBLE, candidates.getVisibility());
        // UPRIGHT then LOOP gives two candidates of two characters each.
        assertEquals("10\n|o", candidates.getText().toString());
        assertFalse("recognizing cleared the strokes shown", showsInk(area));

        // After switching to chemistry mode, the same UPRIGHT stroke is read as "I" or "l".
        math.findViewById(R.id.chemical).performClick();
        write(area, UPRIGHT);
        math.findViewById(R.id.recognize).performClick();
        assertEquals("I\nl", candidates.getText().toString());

        write(area, FLAT);
        math.findViewById(R.id.clear).performClick();
        // Clearing hides the candidate view as well as emptying its text.
        assertEquals(View.GONE, candidates.getVisibility());
        assertEquals("", candidates.getText().toString());
        assertFalse("clearing emptied the area", showsInk(area));
        math.findViewById(R.id.recognize).performClick();
        assertEquals("the cleared ink is not recognized", "", candidates.getText().toString());
    }

    /** Writes each stroke with a finger on the area: down, moves, up. */
    private static void write(View area, int[]... strokes) {
        for (int[] stroke : strokes) {
            for (int i = 0; i < stroke.length; i += 2) {
                // Only the first point is a down event; the rest are moves. For UPRIGHT this gives
                // down (10,10), move (10,30), move (11,50).
                int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
                area.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, stroke[i], stroke[i + 1], 0));
            }
            // The up event repeats the last point, at (11,50) for UPRIGHT.
            int last = stroke.length - 2;
            area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stroke[last], stroke[last + 1], 0));
        }
    }

    private static boolean showsInk(View area) {
        // The bitmap matches the view's size, so the view must already be laid out;
        // Bitmap.createBitmap rejects a width or height of zero.
        Bitmap screen = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
        area.draw(new Canvas(screen));
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                // Only exactly opaque black counts as ink, so grey antialiased edges alone would
                // not count.
                if (screen.getPixel(x, y) == Color.BLACK) {
                    return true;
                }
            }
        }
        return false;
    }
}
