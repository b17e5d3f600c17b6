/*
 * Provides a RecyclerView whose three constructors only forward to the platform ones, adding a
 * single behavior when the view leaves its window.
 */
package com.ixlevan.usaiowa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaches its adapter when the view is detached from window.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the base detach work; passing null with true unregisters from the old adapter
		// and removes and recycles the current child views, and this class never restores the
		// adapter on reattach.
		swapAdapter(null, true);
	}
}
