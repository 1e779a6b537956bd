package com.milavo.uclass21;

import android.content.Context;

import hwr.HwrEngine;

/**
 * Handwriting recognition of math (language 203, content 16777216) or, once switched, chemical
 * formulas (204, 33554432).
 */
public class WritingRecognizerMath extends WritingRecognizer {
    static final int CONTENT_MATH = 16777216;

    public WritingRecognizerMath(Context context) {
        super(context, HwrEngine.LANGUAGE_MATH, CONTENT_MATH);
    }

    public void setLanguage(int languageCode, int contentType) {
        engine.setLanguage(languageCode, contentType);
    }
}
