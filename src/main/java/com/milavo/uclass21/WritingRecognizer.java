package com.milavo.uclass21;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import hwr.HwrEngine;

/**
 * Handwriting recognition of text. It keeps the ink itself (the points of the stroke in progress
 * and the finished strokes) and hands the finished strokes to the recognition engine.
 */
public class WritingRecognizer {
    private static final String ENGINE_DATA = "hdb";

    protected final Context context;
    protected final HwrEngine engine;

    private final List<int[]> strokes = new ArrayList<int[]>();
    private final List<Integer> currentStroke = new ArrayList<Integer>();

    public WritingRecognizer(Context context) {
        this(context, HwrEngine.LANGUAGE_TEXT, HwrEngine.CONTENT_TEXT);
    }

    protected WritingRecognizer(Context context, int languageCode, int contentType) {
        this.context = context;
        this.engine = new HwrEngine(languageCode, contentType);
    }

    /**
     * Copies the engine's data files from the assets' hdb folder into app storage, leaving files
     * already there. Without the folder nothing is copied.
     */
    public void copyResourceToStorage() {
        String[] files;
        try {
            files = context.getAssets().list(ENGINE_DATA);
        } catch (IOException e) {
            return;
        }
        for (String file : files == null ? new String[0] : files) {
            File target = new File(context.getFilesDir(), file);
            if (target.exists()) {
                continue;
            }
            try (InputStream in = context.getAssets().open(ENGINE_DATA + "/" + file);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getVersion() {
        return engine.getVersion();
    }

    public String getDueDate() {
        return engine.getDueDate();
    }

    public void addPoint(int x, int y) {
        currentStroke.add(x);
        currentStroke.add(y);
    }

    /**
     * Finishes the stroke in progress; a stroke without points adds nothing.
     */
    public void endStroke() {
        if (currentStroke.isEmpty()) {
            return;
        }
        int[] stroke = new int[currentStroke.size()];
        for (int i = 0; i < stroke.length; i++) {
            stroke[i] = currentStroke.get(i);
        }
        strokes.add(stroke);
        currentStroke.clear();
    }

    /**
     * The engine's candidates for the finished strokes, one a line.
     */
    public String recognize() {
        return String.join("\n", engine.recognize(strokes));
    }

    public void clearInk() {
        strokes.clear();
        currentStroke.clear();
    }

    /**
     * Frees the engine; the recognizer is not to be used afterwards.
     */
    public void destroy() {
        clearInk();
        engine.destroy();
    }
}
