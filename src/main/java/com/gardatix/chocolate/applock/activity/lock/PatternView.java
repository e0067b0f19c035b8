/*
 * Turns touch gestures into a string of dot numbers and draws the grid with the touched dots
 * joined. onTouchEvent builds the pattern in a StringBuilder, and onDraw reads the same builder on
 * each redraw. On release the builder is copied, cleared and passed to the listener, so the grid
 * shows empty again. Each dot is a single digit, which lets both methods find and decode dots by
 * character.
 */
package com.gardatix.chocolate.applock.activity.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 3×3 grid of dots joined by touch. The dots are numbered 0 to 8 row by row, and a finished
 * pattern is handed on as their numbers in the order they were touched, e.g. "0123".
 */
public class PatternView extends View {

    public interface OnPatternListener {
        void onPattern(String pattern);
    }

    /**
     * Set directly by the hosting activity; while it is null, finished patterns are dropped.
     */
    public OnPatternListener listener;
    private final StringBuilder pattern = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the paint's default fill style, the stroke width only shows in the joining lines,
        // not in the circles.
        paint.setStrokeWidth(8);
    }

    /**
     * The dot under (x, y), or -1 when the point lies outside every dot's circle.
     */
    private int dotAt(float x, float y) {
        // Truncation picks the cell, and the circle test below rejects points near cell corners.
        // With a 300×300 view the radius is 25 and the centres are 50, 150 and 250; a touch at
        // (170, 60) gives column 1, row 0, dx 20, dy 10, and 500 ≤ 2500, so it hits dot 1.
        int column = (int) (x * 3 / getWidth());
        int row = (int) (y * 3 / getHeight());
        if (column < 0 || column > 2 || row < 0 || row > 2) {
            return -1;
        }
        float dx = x - centre(column, getWidth());
        float dy = y - centre(row, getHeight());
        // The hit area reaches twice the drawn radius, which makes dots easier to catch than they
        // look.
        return dx * dx + dy * dy <= radius() * radius() * 4 ? row * 3 + column : -1;
    }

    private static float centre(int cell, int size) {
        return size * (2 * cell + 1) / 6f;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 12f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new gesture always starts from an empty pattern.
            pattern.setLength(0);
        }
        int dot = dotAt(event.getX(), event.getY());
        // Each dot can be added once; sliding back over a touched dot leaves the pattern
        // unchanged.
        if (dot >= 0 && pattern.indexOf(String.valueOf(dot)) < 0) {
            pattern.append(dot);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            String drawn = pattern.toString();
            // Cleared before the callback, so the listener's reaction happens while the grid is
            // already reset.
            pattern.setLength(0);
            if (listener != null) {
                listener.onPattern(drawn);
            }
        }
        invalidate();
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int dot = 0; dot < 9; dot++) {
            paint.setColor(pattern.indexOf(String.valueOf(dot)) < 0 ? Color.GRAY : Color.rgb(0, 121, 107));
            canvas.drawCircle(centre(dot % 3, getWidth()), centre(dot / 3, getHeight()), radius(), paint);
        }
        for (int i = 1; i < pattern.length(); i++) {
            // Subtracting '0' turns each stored digit back into its dot number.
            int from = pattern.charAt(i - 1) - '0';
            int to = pattern.charAt(i) - '0';
            canvas.drawLine(centre(from % 3, getWidth()), centre(from / 3, getHeight()),
                    centre(to % 3, getWidth()), centre(to / 3, getHeight()), paint);
        }
    }
}
