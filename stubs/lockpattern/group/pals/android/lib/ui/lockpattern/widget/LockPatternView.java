/*
 * This project's stand-in for the pattern-lock library's LockPatternView (the library is not
 * served by any registry); written from what this app's code calls.
 */
package group.pals.android.lib.ui.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots. A touch that passes near a dot adds its cell to the pattern; lifting the
 * finger reports the pattern.
 */
public class LockPatternView extends View {

    /** One dot of the grid. */
    public static class Cell {
        private final int mRow;
        private final int mColumn;

        private Cell(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        /**
         * Returns a new Cell on every call and never checks the range; the library's Cell.of hands
         * out one shared instance per dot and throws IllegalArgumentException for a row or column
         * outside 0 to 2.
         */
        public static Cell of(int row, int column) {
            return new Cell(row, column);
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).mRow == mRow && ((Cell) o).mColumn == mColumn;
        }

        @Override
        public int hashCode() {
            return mRow * 3 + mColumn;
        }
    }

    /** How the drawn pattern is shown. */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private static final int DEFAULT_SIZE = 300;

    private final ArrayList<Cell> mPattern = new ArrayList<Cell>();
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mOnPatternListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mPatternInProgress;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        mPatternInProgress = false;
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(DEFAULT_SIZE, widthMeasureSpec);
        int h = resolveSize(DEFAULT_SIZE, heightMeasureSpec);
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /** The cell whose dot lies near (x, y), or null. */
    private Cell cellAt(float x, float y) {
        float radius = 0.35f * Math.min(cellWidth(), cellHeight());
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(row, column);
                }
            }
        }
        return null;
    }

    /**
     * Only the dot under the touch is added; the library also adds a dot that the line passes over
     * between two chosen dots, which this stub never does.
     */
    private void addCellAt(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell == null || mPattern.contains(cell)) {
            return;
        }
        if (!mPatternInProgress) {
            mPatternInProgress = true;
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternStart();
            }
        }
        mPattern.add(cell);
        if (isHapticFeedbackEnabled()) {
            performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mPattern.clear();
            mPatternInProgress = false;
            mDisplayMode = DisplayMode.Correct;
            addCellAt(event.getX(), event.getY());
            invalidate();
            return true;
        case MotionEvent.ACTION_MOVE:
            for (int i = 0; i < event.getHistorySize(); i++) {
                addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            addCellAt(event.getX(), event.getY());
            return true;
        case MotionEvent.ACTION_UP:
            addCellAt(event.getX(), event.getY());
            if (mPatternInProgress) {
                mPatternInProgress = false;
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                }
            }
            invalidate();
            return true;
        case MotionEvent.ACTION_CANCEL:
            clearPattern();
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternCleared();
            }
            return true;
        default:
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Animate is drawn exactly like Correct here, without the library's replay of the pattern.
        int color = mDisplayMode == DisplayMode.Wrong ? Color.RED : Color.GREEN;
        float radius = 0.12f * Math.min(cellWidth(), cellHeight());
        mPathPaint.setColor(color);
        mPathPaint.setStrokeWidth(radius / 2f);
        for (int i = 1; i < mPattern.size(); i++) {
            Cell a = mPattern.get(i - 1);
            Cell b = mPattern.get(i);
            canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
                    centerX(b.getColumn()), centerY(b.getRow()), mPathPaint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                mDotPaint.setColor(mPattern.contains(Cell.of(row, column)) ? color : Color.LTGRAY);
                canvas.drawCircle(centerX(column), centerY(row), radius, mDotPaint);
            }
        }
    }
}
