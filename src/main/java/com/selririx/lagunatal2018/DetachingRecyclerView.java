/*
 * Subclass of RecyclerView whose three constructors pass straight through to the superclass; its
 * only added behavior runs after the superclass detach handling.
 */
package com.selririx.lagunatal2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// A RecyclerView that drops its adapter once it is detached from the window.
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already shown, and null leaves the view with
        // no adapter, so a later reattach displays nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
