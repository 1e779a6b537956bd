package hwr;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the licensed handwriting recognition engine behind WritingRecognizer and
 * WritingRecognizerMath, which cannot be had here. It reads the shape of each stroke it is given
 * (a dot, an upright or flat line, a closed loop, a rising or falling slant) and answers two
 * candidates built from the characters those shapes stand for in the chosen language: math
 * (203, content 16777216), chemical (204, content 33554432) or text (any other code). No ink gives
 * no candidates.
 */
public class HwrEngine {
    public static final int LANGUAGE_TEXT = 1;
    public static final int CONTENT_TEXT = 1;
    public static final int LANGUAGE_MATH = 203;
    public static final int LANGUAGE_CHEMICAL = 204;

    private static final String VERSION = "hwr-stand-in 1.0";
    private static final String DUE_DATE = "none (stand-in engine)";

    /** Two readings per shape: dot, upright, flat, loop, rising slant, falling slant. */
    private static final String[][] TEXT = {{".", ","}, {"l", "1"}, {"-", "_"}, {"o", "0"}, {"/", "l"}, {"\\", "x"}};
    private static final String[][] MATH = {{".", "·"}, {"1", "|"}, {"-", "—"}, {"0", "o"}, {"/", "1"}, {"\\", "x"}};
    private static final String[][] CHEMICAL = {{"·", "."}, {"I", "l"}, {"-", "="}, {"O", "o"}, {"/", "l"}, {"\\", "x"}};

    private int languageCode;
    private boolean destroyed;

    public HwrEngine(int languageCode, int contentType) {
        setLanguage(languageCode, contentType);
    }

    public String getVersion() {
        return VERSION;
    }

    public String getDueDate() {
        return DUE_DATE;
    }

    public void setLanguage(int languageCode, int contentType) {
        // The stand-in reads shapes alike for every content type; the language picks the characters.
        this.languageCode = languageCode;
    }

    /**
     * @param strokes each stroke as x,y pairs
     * @return the candidates, best first; none for no ink
     */
    public String[] recognize(List<int[]> strokes) {
        if (destroyed) {
            throw new IllegalStateException("engine destroyed");
        }
        String[][] labels = languageCode == LANGUAGE_MATH ? MATH : languageCode == LANGUAGE_CHEMICAL ? CHEMICAL : TEXT;
        StringBuilder first = new StringBuilder();
        StringBuilder second = new StringBuilder();
        for (int[] stroke : strokes) {
            String[] reading = labels[shapeOf(stroke)];
            first.append(reading[0]);
            second.append(reading[1]);
        }
        List<String> candidates = new ArrayList<String>();
        if (first.length() > 0) {
            candidates.add(first.toString());
            if (!second.toString().equals(first.toString())) {
                candidates.add(second.toString());
            }
        }
        return candidates.toArray(new String[0]);
    }

    public void destroy() {
        destroyed = true;
    }

    private static int shapeOf(int[] stroke) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i + 1 < stroke.length; i += 2) {
            minX = Math.min(minX, stroke[i]);
            maxX = Math.max(maxX, stroke[i]);
            minY = Math.min(minY, stroke[i + 1]);
            maxY = Math.max(maxY, stroke[i + 1]);
        }
        int w = maxX - minX, h = maxY - minY, size = Math.max(w, h);
        int dx = stroke[stroke.length - 2] - stroke[0];
        int dy = stroke[stroke.length - 1] - stroke[1];
        if (size < 5) {
            return 0;
        }
        if (stroke.length >= 8 && Math.hypot(dx, dy) < size / 4.0) {
            return 3;
        }
        if (h > 2 * w) {
            return 1;
        }
        if (w > 2 * h) {
            return 2;
        }
        // Screen y grows downwards: a stroke that goes right and up rises.
        return (dx >= 0) == (dy <= 0) ? 4 : 5;
    }
}
