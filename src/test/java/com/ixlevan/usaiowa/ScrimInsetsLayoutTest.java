/*
 * Checks that the scrim-inset layouts turn on drawing only when system-window insets arrive and an
 * insetForeground drawable was given: the frame with a half-transparent scrim starts with
 * willNotDraw set and clears it on fitSystemWindows, while the linear layout without the attribute
 * stays non-drawing.
 */
package com.ixlevan.usaiowa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void drawsOnceInsetsArriveOnlyWithAnInsetDrawable() {
        AttributeSet withScrim = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, withScrim);
        assertTrue(frame.willNotDraw());
        // Top and bottom insets of 24 and 48 are applied, and true shows that the frame consumed
        // them.
        assertTrue(frame.fitSystemWindows(new Rect(0, 24, 0, 48)));
        assertFalse(frame.willNotDraw());

        ScrimInsetsLinearLayout plain = new ScrimInsetsLinearLayout(context, Robolectric.buildAttributeSet().build());
        plain.fitSystemWindows(new Rect(0, 24, 0, 48));
        assertTrue(plain.willNotDraw());
    }
}
