/*
 * Grid layout manager that, once attached to a RecyclerView, may raise the span count so that item
 * widths come close to the screen width divided by the requested column count, when ThemeUtils
 * enables adaptive columns. If the view has no width yet, the calculation is deferred to a
 * one-shot global layout listener. Because setSpanCount records every span in columnCount, the
 * last applied count is the base for the next calculation.
 */
package com.lanlania.laguRamadhan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int columnCount;
	/**
	 * Weak so a detached view is not kept alive; it holds null while detached, and
	 * computeSpanCount then keeps the given count.
	 */
	protected WeakReference<RecyclerView> 	recyclerViewRef = 
			new WeakReference<RecyclerView>(null);

	/** On global layout change. */
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		
		
		public SpanUpdateListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		
		@Override
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		public final void onGlobalLayout() 
		{
			// The listener removes itself first so it runs only once; the removal method differs
			// before and after API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
			}
				
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
		}		
	}

	public ColumnGridLayoutManager(Context context, int columnCount)
	{
		super(context, columnCount);
	}
	
	/** Return calculated span count.
	 * 
	 * @param columnCount	Column count.
	 * @return			Actual column count.
	 */
	protected final int computeSpanCount(int columnCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		
		if (recyclerView == null)
		{
			// not attached: keep the given column count.
		}
		else if (recyclerView.getWidth() == 0)
		{
			// not laid out yet: recalculate once the layout is known.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));	
		}
		else 
		{
			Context context = recyclerView.getContext();

			if (ThemeUtils.useAdaptiveColumns(context))
			{
				int 	width       = recyclerView.getWidth();
				// With a 1080 px screen and 2 columns the target is 540; a 1000 px view gives 500
				// px items at 2 columns (delta 40) and 333 px at 3 (delta 207), so the loop stops
				// and keeps 2.
				int		targetWidth = ThemeUtils.getScreenWidth(context) / columnCount;
				int  	returnValue = columnCount;
				int		oldDelta    = Integer.MAX_VALUE;
				int		bestDelta   = Integer.MAX_VALUE;
	
				
				// pick the column count whose item width comes closest to the target width.
				for (int index = 0; index < 9; index++)
				{
					int 	realColumnCount = columnCount + index;
					int 	itemSize = width / realColumnCount;
					int		delta    = Math.abs(itemSize - targetWidth);
					
					if (delta < bestDelta)
					{
						returnValue = realColumnCount;
						bestDelta   = delta;
					}
					else if (delta > oldDelta)
					{
						break;
					}
					
					oldDelta = delta;
				}
				
				columnCount = returnValue;
			}
		}
		return columnCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) 
	{
		super.onAttachedToWindow(recyclerView);
		
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		
		// Applied through setSpanCount, so columnCount then holds the adjusted count.
		setSpanCount(computeSpanCount(this.columnCount));
	}
	

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) 
	{
		super.onDetachedFromWindow(recyclerView, recycler);
		
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	
	@Override
	public void setSpanCount(int spanCount) 
	{
		super.setSpanCount(spanCount);
		
		// Keeps columnCount equal to the span actually in use.
		this.columnCount = spanCount;
	}
}
