/*
 * Chooses a GridLayoutManager span count that fits the RecyclerView it is attached to.
 * onAttachedToWindow keeps a weak reference to the view and calls computeSpanCount. If the view
 * has not been measured yet, a one-shot SpanCountListener reruns the computation after the next
 * global layout. In landscape the count is raised until the column width comes closest to the
 * display width split into the current count; otherwise the current count is kept. The overridden
 * setSpanCount keeps columnCount equal to the span count in use, so each computation starts from
 * the last result.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    
    /**
     * Mirror of the span count last passed to setSpanCount, used as the starting count by
     * computeSpanCount and by SpanCountListener.
     */
    protected int columnCount;
    
    /**
     * Holds the attached RecyclerView without keeping it alive; it starts empty and is emptied
     * again on detach, so computeSpanCount returns its input unchanged while no view is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    
    // Recomputes the span count once the RecyclerView has been laid out
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView rv) {
            this.recyclerView = rv;
        }

        
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override public final void onGlobalLayout() {
            // The listener removes itself first, so each registration recomputes only once.
            // removeOnGlobalLayoutListener exists only from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            ( (GridLayoutManager)(this.recyclerView.getLayoutManager()) )
                    .setSpanCount(computeSpanCount(columnCount));
        }
    }

        
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    
        

    /**
     * Returns currentSpanCount unchanged when no view is attached, when the view's width is still
     * zero (after scheduling a retry), or when DisplayUtils does not report landscape.
     */
    protected final int computeSpanCount(final int currentSpanCount) {
        final int UNDETERMINED = currentSpanCount;
        final RecyclerView rv = this.recyclerViewRef.get();
        if (rv == null) return UNDETERMINED;
        
        final int rvWidth = rv.getWidth();
        if (rvWidth == 0) {
            
            // A zero width means the view has not been laid out yet; the listener recomputes after
            // layout and applies the result through setSpanCount.
            rv.getViewTreeObserver().addOnGlobalLayoutListener( new SpanCountListener(rv) );
            
            
            return UNDETERMINED;
        }

        
        int spanCount = UNDETERMINED;
        
        Context context = rv.getContext();
        boolean isLand = DisplayUtils.isLandscape(context);
        if (isLand) {
            // Pick the column count whose width comes closest to the display-based column width
            int displayWidth = DisplayUtils.getDisplayWidth(context);
            int optimalColWidth = displayWidth / currentSpanCount;
            
            // Tests at most nine counts, from currentSpanCount up to currentSpanCount + 8, so the
            // result never falls below currentSpanCount.
            int RANGE_OF_TESTED_COLUMN_COUNTS = 9;
            int currentColWidth, minColDiff = Integer.MAX_VALUE, prevColDiff = Integer.MAX_VALUE;
            for (int newSpanCount = currentSpanCount; 
                    Math.abs(newSpanCount - currentSpanCount) < RANGE_OF_TESTED_COLUMN_COUNTS; 
                    newSpanCount++) {
                
                currentColWidth = rvWidth / newSpanCount;
                int currentColDiff = Math.abs(currentColWidth - optimalColWidth);
                
                if (currentColDiff < minColDiff) {
                    minColDiff = currentColDiff;
                    spanCount = newSpanCount;
                }
                else if (currentColDiff > prevColDiff) {
                    // Column widths only shrink as the count grows, so a widening gap means the
                    // target has been passed. Example: display 1920 and count 4 give a target of
                    // 480; with a view width of 2400, count 4 gives 600 (gap 120), 5 gives 480
                    // (gap 0), 6 gives 400 (gap 80 > 0), and the loop stops with 5.
                    break;
                }
                prevColDiff = currentColDiff;
            }
        }

        return spanCount;
    }
    
        
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The reference must be set before computing, because computeSpanCount reads the view only
        // through it.
        this.setSpanCount( computeSpanCount(this.columnCount) );
    }

        
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

        
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount in step with every span count change, including those made by
        // SpanCountListener.
        this.columnCount = spanCount;
    }
    
}
