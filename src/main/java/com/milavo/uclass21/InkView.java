package com.milavo.uclass21;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The writing area of the SelvyMath screen: it shows the strokes as they are drawn and hands each
 * touch point, in its own coordinates, to the recognizer, ending the stroke when the finger lifts.
 */
public class InkView extends View {
    private final Path strokes = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WritingRecognizer recognizer;

    public InkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setRecognizer(WritingRecognizer recognizer) {
        this.recognizer = recognizer;
    }

    public void clear() {
        strokes.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                strokes.moveTo(x, y);
                // A tap alone shows as a dot.
                strokes.lineTo(x, y);
                recognizer.addPoint(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                strokes.lineTo(x, y);
                recognizer.addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                recognizer.endStroke();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(strokes, paint);
    }
}
