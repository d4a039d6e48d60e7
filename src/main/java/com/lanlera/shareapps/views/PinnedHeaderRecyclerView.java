/*
 * After the list draws its rows, dispatchDraw finds the section of the first visible row through
 * the adapter's getSection, binds the one header view the listener created to it, and paints it
 * over the rows. The header view is never added as a child: it is measured and laid out by hand
 * and drawn through the canvas. boundSection caches which section is bound, so binding and layout
 * rerun only when the top section or the inner width changes.
 */
package com.lanlera.shareapps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A RecyclerView over a SectionedAdapter that keeps the header of the section at the top of the
 * list pinned while scrolling. The next section's header row pushes it up as it arrives.
 */
public class PinnedHeaderRecyclerView extends RecyclerView {
    private PinnedHeaderListener headerListener;
    private View headerView;
    private SectionedAdapter.Section boundSection;

    public PinnedHeaderRecyclerView(Context context) {
        super(context);
    }

    public PinnedHeaderRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHeaderUpdateListener(PinnedHeaderListener listener) {
        headerListener = listener;
        // Resetting boundSection makes the new view get bound on the next draw even if the top
        // section is unchanged.
        headerView = listener != null ? listener.createHeaderView() : null;
        boundSection = null;
        invalidate();
    }

    private void layoutHeader() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        // A fixed positive layout height is kept exactly; wrap_content, match_parent or missing
        // params give the header its natural height.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin; dispatchDraw positions it with a canvas translation instead.
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerView == null || getChildCount() == 0 || !(getAdapter() instanceof SectionedAdapter)) {
            return;
        }
        SectionedAdapter adapter = (SectionedAdapter) getAdapter();
        // A row without a position yet gives -1, which getSection turns into null, so nothing is
        // drawn.
        SectionedAdapter.Section section = adapter.getSection(getChildAdapterPosition(getChildAt(0)));
        if (section == null) {
            return;
        }
        // On the first draw the header has never been laid out and is 0 wide, which forces the
        // first bind and layout.
        if (section != boundSection || headerView.getWidth() != getWidth() - getPaddingLeft() - getPaddingRight()) {
            headerListener.bindHeader(headerView, section);
            boundSection = section;
            layoutHeader();
        }

        // The next section's header row, when visible, pushes the pinned header up.
        int top = getPaddingTop();
        int headerHeight = headerView.getHeight();
        // Starts at 1 because row 0 defines the current section, and stops at the first row that
        // is the header of another section. Example: header height 40, top padding 0, that row's
        // top at 25 gives top = 25 - 40 = -15, so the pinned header is drawn 15 px higher.
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getChildAdapterPosition(child);
            SectionedAdapter.Section next = adapter.getSection(position);
            if (next != null && next != section && next.getPosition() == position) {
                if (child.getTop() < top + headerHeight) {
                    top = child.getTop() - headerHeight;
                }
                break;
            }
        }

        canvas.save();
        // The clip keeps a pushed-up header from painting over the top padding.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top);
        headerView.draw(canvas);
        canvas.restore();
    }

    public interface PinnedHeaderListener {
        View createHeaderView();

        void bindHeader(View headerView, SectionedAdapter.Section section);
    }
}
