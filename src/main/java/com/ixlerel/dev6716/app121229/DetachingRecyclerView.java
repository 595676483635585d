/*
 * A RecyclerView that gives up its adapter whenever it is detached from its window, recycling the
 * item views it currently shows.
 */
package com.ixlerel.dev6716.app121229;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Runs after the base detach; passing true removes and recycles the existing item views
        // along with the adapter.
        swapAdapter(null, true);
    }
}
