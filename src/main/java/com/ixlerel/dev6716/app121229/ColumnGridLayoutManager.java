package com.ixlerel.dev6716.app121229;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that recalculates its number of spans from the width of
 * the RecyclerView it is attached to, choosing the span count whose column width
 * comes closest to the thumbnail size.
 */
public class ColumnGridLayoutManager
	extends GridLayoutManager
{
	/**
	 * Held weakly so the view is not kept alive. It is cleared on detach, after which
	 * calculateSpanCount returns its argument unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerView =
		new WeakReference<RecyclerView>(null);

	protected int spanCount;

	protected final class ViewWidthLayoutListener
		implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public ViewWidthLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		@Override public final void onGlobalLayout()
		{
			View view = recyclerView;

			// The listener removes itself first, so it fires only once.
			// removeOnGlobalLayoutListener exists only from Jelly Bean on.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			GridLayoutManager manager = (GridLayoutManager)this.recyclerView.getLayoutManager();
			// The recalculation starts from the span count given to the constructor. If the width
			// is still zero, a new listener is registered.
			int actualSpanCount = calculateSpanCount(spanCount);
			manager.setSpanCount(actualSpanCount);
		}
	}

	public ColumnGridLayoutManager(Context context, int calculateSpanCount)
	{
		super(context, calculateSpanCount);
	}

	@Override public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerView = new WeakReference<RecyclerView>(view);
		int actualSpanCount = calculateSpanCount(spanCount);
		setSpanCount(actualSpanCount);
	}

	@Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerView = new WeakReference<RecyclerView>(null);

	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// Keeps the first count set, the one given to the constructor: every recalculation starts
		// from it, so one width always gives one span count.
		if(this.spanCount == 0)
			this.spanCount = spanCount;
	}

	protected final int calculateSpanCount(int spanCount)
	{
		RecyclerView r = recyclerView.get();

		if(r == null)
			return spanCount;

		// The recyclerView's width is not known before layout, so keep using
		// the provided span count until then.
		if(r.getWidth() == 0)
		{
			// Recalculation takes place once the onGlobalLayoutListener has fired,
			// when the recyclerView has got its width.
			r.getViewTreeObserver().addOnGlobalLayoutListener
				(
					new ViewWidthLayoutListener(r)
				);
			return spanCount;
		}
		else
		{
			Context context = r.getContext();

			if(ThemeUtils.isAutoColumnCount(context))
			{
				int viewWidthPx = r.getWidth();
				// For example, with a width of 1080, a target of 300 and a span count of 2, the
				// candidates give 540, 360, 270 and 216 (scores 240, 60, 30, 84). The search stops
				// at 5 and chooses 4. The result is never below spanCount or above spanCount + 8.
				int thumbnailBaseSize = ThemeUtils.getThumbnailBaseSize(context);

				int bestScore = Integer.MAX_VALUE;
				int newSpanCount = spanCount;
				int lastScore = Integer.MAX_VALUE;

				// Try up to 9 span counts, stopping once the fit gets worse
				for(int i = 0; i < 9; i++)
				{
					int candidateSpanCount = spanCount + i;
					int thumbSize = viewWidthPx / candidateSpanCount;
					int score = Math.abs(thumbSize - thumbnailBaseSize);

					if(score < bestScore)
					{
						bestScore = score;
						newSpanCount = candidateSpanCount;
					}
					else if(score > lastScore)
						break;

					lastScore = score;
				}

				return newSpanCount;
			}
			else
			{
				int viewWidthPx = r.getWidth();

				return spanCount;
			}
		}
	}
}
