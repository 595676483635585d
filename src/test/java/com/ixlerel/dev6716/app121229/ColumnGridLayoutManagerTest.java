/*
 * Checks how ColumnGridLayoutManager sets its span count from the width that a RecyclerView gets
 * on layout. Each width is a multiple of the theme's thumbnail base size, and every manager starts
 * with 2 spans, a count that holds until the first layout.
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    @Test
    public void picksTheSpanCountWhoseColumnsComeClosestToTheThumbnailSize()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // A column aims at the theme's base size.
        int base = ThemeUtils.getThumbnailBaseSize(activity);

        assertEquals(4, spanCountAtWidth(root, 4 * base));
        // A width of a single base size still gives 2, the count the manager was built with.
        assertEquals(2, spanCountAtWidth(root, base));
        assertEquals(3, spanCountAtWidth(root, 3 * base));
        // Never more than 8 spans above the start.
        assertEquals(10, spanCountAtWidth(root, 20 * base));
    }

    @Test
    public void reattachedAtTheSameWidthKeepsItsSpanCount()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        int width = 20 * ThemeUtils.getThumbnailBaseSize(activity);

        // The same view and manager are attached twice at a width of 20 base sizes, and both
        // layouts must give 10 spans.
        for(int attach = 0; attach < 2; attach++)
        {
            root.addView(view, new FrameLayout.LayoutParams(width, 100));
            // Idling the main looper runs the layout that sets the span count.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(10, manager.getSpanCount());
            root.removeView(view);
        }
    }

    /**
     * Each call builds a fresh view and manager, lays them out at the given width and removes the
     * view again, so the root holds one view at a time.
     */
    private static int spanCountAtWidth(FrameLayout root, int width)
    {
        RecyclerView view = new RecyclerView(root.getContext());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(root.getContext(), 2);
        view.setLayoutManager(manager);
        root.addView(view, new FrameLayout.LayoutParams(width, 100));
        // Attached before its first layout the view has no width yet: the count follows the layout.
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The span count read after removal is the one set by the layout.
        root.removeView(view);
        return manager.getSpanCount();
    }
}
