/*
 * A RecyclerView that clears its adapter whenever it is detached from its window; the three
 * constructors only pass their arguments through to RecyclerView.
 */
package com.cyrevik.saad_ghamidi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView
        extends RecyclerView {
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

        // Passing true also recycles the existing item views while the adapter is set to null.
        this.swapAdapter(null, true);
    }
}
