/*
 * Hosts a handwriting screen whose ink is recognised as math or chemical notation. On creation it
 * copies every asset under "hdb" into app-private storage, then builds a WritingRecognizerMath and
 * wires the Clear and Recognize buttons and the language radio group to it. The InkView and the
 * button handlers share one recognizer instance. Recognize shows the result and then clears the
 * ink in both the recognizer and the view. The recognizer is released in onDestroy.
 */
package com.milavo.uclass21;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import hwr.HwrEngine;

public class SelvyMath extends Activity {

	private WebView mWebView;
	private WritingRecognizerMath mWritingRecognizer;

	private TextView mVersion;
	private TextView mCandidates;
	private InkView mInkView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selvymath);

		// Runs before initialize(), so the copied files are already in internal storage when the
		// recognizer is constructed.
		copyResourceToStorage();

		initialize();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The recognizer is assigned during onCreate, so it is set by the time the activity is
		// destroyed.
		mWritingRecognizer.destroy();
	}

	private void initialize() {
		mWritingRecognizer = new WritingRecognizerMath(getApplicationContext());

		Button clearButton = findViewById(R.id.clear);
		if (clearButton != null) {
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClear();
				}
			});
		}

		Button recognizeButton = findViewById(R.id.recognize);
		if (recognizeButton != null) {
			recognizeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleRecognize();
				}
			});
		}

		RadioGroup languageGroup = findViewById(R.id.languageGroup);
		if (languageGroup != null) {
			languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					handleLanguageChanged(checkedId);
				}
			});
		}

		mVersion = findViewById(R.id.version);
		mVersion.setText(mWritingRecognizer.getVersion());

		mCandidates = findViewById(R.id.candidates);

		mInkView = findViewById(R.id.ink);
		// Strokes drawn in the view reach the same recognizer that recognize() and clearInk() act
		// on.
		mInkView.setRecognizer(mWritingRecognizer);
	}

	/**
	 * Copies each entry of the asset folder "hdb" to a private file named by its bare name, so
	 * "hdb/x.dat" becomes "x.dat". An entry is skipped when openFileInput can already open that
	 * name. A failure on one entry is printed and the loop moves on to the next.
	 */
	private void copyResourceToStorage() {
		String[] files = null;

		try {
			files = getAssets().list("hdb");
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}

		if (files == null) {
			return;
		}

		for (String file : files) {
			try {
				String destination = "hdb/" + file;

				// If there is a file already, and check the file access.
				try {
					openFileInput(file).close();

				} catch (FileNotFoundException ex) {
					// If there is not a file yet, copy file from assets to storage (internal area).
					InputStream is = getAssets().open(destination);
					// Reads the whole asset in one read() sized by available(). Nothing is written
					// unless more than 0 bytes came back, so an empty asset leaves no private file
					// and is tried again on the next launch.
					int size = is.available();
					byte[] buf = new byte[size];
					int result = is.read(buf);
					is.close();
					if (0 < result) {
						FileOutputStream fos = openFileOutput(file, MODE_PRIVATE);
						fos.write(buf);
						fos.close();
					}
				}

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void handleClear() {
		mCandidates.setVisibility(View.GONE);
		mCandidates.setText("");
		mWritingRecognizer.clearInk();
		mInkView.clear();
	}

	private void handleRecognize() {
		// Ink is cleared after the result is shown, so the next expression starts from empty
		// strokes.
		mCandidates.setText(mWritingRecognizer.recognize());
		mCandidates.setVisibility(View.VISIBLE);

		mWritingRecognizer.clearInk();
		mInkView.clear();
	}

    /**
     * Any checked id other than R.id.chemical keeps the math defaults, and both values always go
     * to setLanguage together.
     */
    private void handleLanguageChanged(int checkedId) {
        // Default: math recognition
        int languageCode = HwrEngine.LANGUAGE_MATH;
        int contentType = WritingRecognizerMath.CONTENT_MATH;
        switch (checkedId) {
            case R.id.chemical:
                languageCode = HwrEngine.LANGUAGE_CHEMICAL;
                contentType = 33554432;
                break;
        }

        mWritingRecognizer.setLanguage(languageCode, contentType);
    }

	/**
	 * Drops newlines, puts a backslash before each apostrophe and doubles each backslash; for
	 * example "a'\b" becomes "a\'\\b".
	 */
	private String doubleEscapeTeX(String tex) {

		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < tex.length(); i++) {

			if (tex.charAt(i) == '\'') {
				stringBuilder.append("\\");
			}

			if (tex.charAt(i) != '\n') {
				stringBuilder.append(tex.charAt(i));
			}

			if (tex.charAt(i) == '\\') {
				stringBuilder.append("\\");
			}
		}

		return stringBuilder.toString();
	}

	private void loadUrl(String url) {
	}
}
