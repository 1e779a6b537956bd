package com.milavo.uclass21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HandwritingTest extends StartedAppTest {

    /** Draws strokes through the page's calls; each stroke is x,y pairs. */
    private void draw(String suffix, int[]... strokes) {
        for (int[] stroke : strokes) {
            for (int i = 0; i < stroke.length; i += 2) {
                call("addPoint" + suffix, stroke[i] + ".6", String.valueOf(stroke[i + 1]));
            }
            call("endStroke" + suffix);
        }
    }

    private static final int[] UPRIGHT = {10, 10, 10, 30, 11, 50};
    private static final int[] FLAT = {0, 60, 20, 61, 40, 60};
    private static final int[] LOOP = {20, 0, 40, 20, 20, 40, 0, 20, 19, 1};

    @Test
    public void textRecognitionGivesTheEnginesCandidatesAndClearsTheInk() {
        assertEquals("Model : " + Build.MODEL + "\nVersion : hwr-stand-in 1.0\nDue date : none (stand-in engine)",
                call("initWritingRecognizer"));
        draw("", UPRIGHT, FLAT);
        assertEquals("l-\n1_", call("handleRecognize"));
        assertEquals("recognizing cleared the ink", "", call("handleRecognize"));

        draw("", LOOP);
        call("handleClear");
        assertEquals("", call("handleRecognize"));

        call("destoryWritingRecognizer");
        assertNull("the freed engine answers nothing", call("handleRecognize"));
    }

    @Test
    public void mathRecognitionWorksWithoutTheTextRecognizer() {
        assertEquals("Model : " + Build.MODEL + "\nVersion : hwr-stand-in 1.0\nDue date : none (stand-in engine)",
                call("initWritingRecognizermath"));
        draw("math", LOOP, FLAT, UPRIGHT);
        assertEquals("0-1\no—|", call("handleRecognizemath"));
        assertEquals("", call("handleRecognizemath"));

        draw("math", new int[] {5, 5, 6, 6});
        call("handleClearmath");
        assertEquals("", call("handleRecognizemath"));

        call("destoryWritingRecognizermath");
        assertNull(call("handleRecognizemath"));
    }

    @Test
    public void theSelvyMathScreenRecognizesAndSwitchesToChemistry() {
        SelvyMath math = Robolectric.buildActivity(SelvyMath.class).setup().get();
        assertEquals("hwr-stand-in 1.0", ((TextView) math.findViewById(R.id.version)).getText().toString());
        TextView candidates = math.findViewById(R.id.candidates);
        WritingRecognizerMath recognizer = ReflectionHelpers.getField(math, "mWritingRecognizer");

        stroke(recognizer, UPRIGHT);
        math.findViewById(R.id.recognize).performClick();
        assertEquals(View.VISIBLE, candidates.getVisibility());
        assertEquals("1\n|", candidates.getText().toString());

        math.findViewById(R.id.chemical).performClick();
        stroke(recognizer, UPRIGHT);
        math.findViewById(R.id.recognize).performClick();
        assertEquals("I\nl", candidates.getText().toString());

        math.findViewById(R.id.clear).performClick();
        assertEquals(View.GONE, candidates.getVisibility());
        assertEquals("", candidates.getText().toString());
    }

    private static void stroke(WritingRecognizer recognizer, int[] points) {
        for (int i = 0; i < points.length; i += 2) {
            recognizer.addPoint(points[i], points[i + 1]);
        }
        recognizer.endStroke();
    }
}
