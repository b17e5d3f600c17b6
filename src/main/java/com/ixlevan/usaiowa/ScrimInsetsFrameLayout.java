/*
 * Frame layout that paints a drawable over the system-window inset bands at its edges, on top of
 * its children. The drawable comes from the first attribute of its styleable in XML.
 * fitSystemWindows stores the insets, turns drawing on only when that drawable exists and asks for
 * a redraw; draw then fills the top, bottom, left and right bands. The drawable's callback points
 * at this view only while it is attached to a window.
 */
package com.ixlevan.usaiowa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable statusBarBackground;

    private OnInsetsCallback insetsCallback;

    private Rect insets;
    private Rect drawRect = new Rect();

    public interface OnInsetsCallback {}

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        // getDrawable(0) takes the first attribute of the styleable; it is null when the XML sets
        // none, and then no band is ever painted.
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(typedArray == null) {
            return;
        }
        statusBarBackground = typedArray.getDrawable(0);
        typedArray.recycle();

        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first, so the bands are painted over the children.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        // Example with a 1080 by 1920 view and insets top 63, bottom 126, left and right 0: the
        // top band covers y 0 to 63, the bottom y 1794 to 1920, and the side bands have zero
        // width. Side bands span only y 63 to 1794, so no corner is painted twice.
        if (insets != null && statusBarBackground != null) {
            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the bands fixed on screen while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            drawRect.set(0, 0, width, insets.top);
            statusBarBackground.setBounds(drawRect);
            statusBarBackground.draw(canvas);

            // Bottom
            drawRect.set(0, height - insets.bottom, width, height);
            statusBarBackground.setBounds(drawRect);
            statusBarBackground.draw(canvas);

            // Left
            drawRect.set(0, insets.top, insets.left, height - insets.bottom);
            statusBarBackground.setBounds(drawRect);
            statusBarBackground.draw(canvas);

            // Right
            drawRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            statusBarBackground.setBounds(drawRect);
            statusBarBackground.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);

        setWillNotDraw(statusBarBackground == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true without calling super marks the insets as consumed and applies no padding
        // here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (statusBarBackground != null) {
            // Lets the drawable ask this view to redraw, for example when it animates; cleared on
            // detach.
            statusBarBackground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (statusBarBackground != null) {
            statusBarBackground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }
}
