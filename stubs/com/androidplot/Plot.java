/*
 * Stand-in for the androidplot chart library: the served versions have another API, so this has
 * only the members the app calls, and draws plain lines.
 */
package com.androidplot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.androidplot.ui.layout.AnchorPosition;
import com.androidplot.ui.layout.XLayoutStyle;
import com.androidplot.ui.layout.YLayoutStyle;
import com.androidplot.ui.widget.Widget;

/**
 * A View that draws a chart with a title and an optional border.
 */
public abstract class Plot extends View {

    public enum BorderStyle {
        NO_BORDER
    }

    private final Widget mTitleWidget = new Widget();
    private String mTitle = "";
    private boolean mMarkup = true;
    private boolean mDrawBorder = true;
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Plot(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(14);
    }

    /** Hides the title and the labels, which stay settable. */
    public void disableAllMarkup() {
        mMarkup = false;
    }

    public void setBorderStyle(BorderStyle style, Float radiusX, Float radiusY) {
        // The radii are ignored here and any style but NO_BORDER turns the border on; androidplot
        // uses the radii to round the border's corners.
        mDrawBorder = style != BorderStyle.NO_BORDER;
    }

    public void setDrawBorderEnabled(boolean enabled) {
        mDrawBorder = enabled;
    }

    public Widget getTitleWidget() {
        return mTitleWidget;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Widgets keep their place: the title at the top, the domain label at the bottom. */
    public void position(Widget widget, float x, XLayoutStyle xStyle, float y, YLayoutStyle yStyle,
            AnchorPosition anchor) {
    }

    public void redraw() {
        invalidate();
    }

    /** Asks for a redraw from a thread other than the UI thread. */
    public void postRedraw() throws InterruptedException {
        postInvalidate();
    }

    protected boolean isMarkupEnabled() {
        return mMarkup;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawBorder) {
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.GRAY);
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, border);
        }
        if (mMarkup && mTitle.length() > 0) {
            canvas.drawText(mTitle, getWidth() / 2f - mTextPaint.measureText(mTitle) / 2f,
                    mTextPaint.getTextSize(), mTextPaint);
        }
    }
}
