/*
 * Maps adapter positions of a list that mixes header rows with the wrapped adapter's rows.
 * setSections turns each section's first item index into a header position and keys the sections
 * by it. Every other call (count, view type, bind, section lookup, grid span) asks that
 * SparseArray whether a position is a header. If it is not, the call subtracts the headers at or
 * before it to get the wrapped position. Any change the wrapped adapter reports becomes a full
 * notifyDataSetChanged, since every later position may shift.
 */
package com.lanlera.shareapps.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps an adapter and puts a header row before each section. Item rows keep the wrapped
 * adapter's view types (shifted by one) and are created, bound and clicked by it at their own
 * positions. In a GridLayoutManager a header row spans the whole grid row.
 */
public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Type 0 is reserved for headers, which is why wrapped types are returned plus one and passed
     * back minus one in onCreateViewHolder.
     */
    private static final int SECTION_TYPE = 0;

    private final Context context;
    private final int sectionLayout;
    private final int sectionTextId;
    private final RecyclerView.Adapter baseAdapter;
    /**
     * Keyed by the header row's adapter position.
     */
    private final SparseArray<Section> sections = new SparseArray<Section>();

    public SectionedAdapter(Context context, int sectionLayout, int sectionTextId,
                            RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        this.context = context;
        this.sectionLayout = sectionLayout;
        this.sectionTextId = sectionTextId;
        this.baseAdapter = baseAdapter;

        // Even ranged changes are forwarded as a full refresh, because a ranged notice in wrapped
        // positions would point at the wrong rows here.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });

        // Only a GridLayoutManager already set on the RecyclerView at construction gets this span
        // lookup; one set afterwards does not.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Places the sections: each header row goes before its first item, so a section's position
     * becomes its first item's index plus the number of headers before it.
     */
    public void setSections(Section[] newSections) {
        sections.clear();
        // The clone keeps the caller's array order untouched, but the Section objects are shared
        // and get their sectionedPosition written.
        Section[] sorted = newSections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section o1, Section o2) {
                return o1.firstPosition < o2.firstPosition ? -1 : (o1.firstPosition == o2.firstPosition ? 0 : 1);
            }
        });
        // offset counts the headers already placed. Example: sections starting at items 0 and 3
        // get header positions 0 and 4, so rows 1 to 3 are items 0 to 2 and row 5 is item 3. Two
        // sections with the same first item get adjacent headers, the first with no items.
        int offset = 0;
        for (Section section : sorted) {
            section.sectionedPosition = section.firstPosition + offset;
            sections.append(section.sectionedPosition, section);
            offset++;
        }
        notifyDataSetChanged();
    }

    /**
     * The section whose header or items are at this adapter position, or null.
     */
    public Section getSection(int adapterPosition) {
        // Rows before the first header also return null, since no key is at or below them. With
        // headers at 0 and 4, position 3 takes key 0, stops at key 4 and returns the section at 0.
        if (adapterPosition < 0 || adapterPosition >= getItemCount()) {
            return null;
        }
        Section found = null;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.keyAt(i) > adapterPosition) {
                break;
            }
            found = sections.valueAt(i);
        }
        return found;
    }

    private boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    /**
     * The wrapped adapter's position for an item row.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        // Counts the headers at or before the position and subtracts them. Example: with headers
        // at 0 and 4, position 5 has two, so it maps to item 3. Callers here check for a header
        // first, so only item rows reach this.
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.keyAt(i) > sectionedPosition) {
                break;
            }
            offset++;
        }
        return sectionedPosition - offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(context).inflate(sectionLayout, parent, false);
            return new SectionViewHolder(view, sectionTextId);
        }
        // The wrapped adapter creates holders for its own types; header holders never reach it.
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(sections.get(position).title);
        } else {
            // The wrapped adapter binds the holder it created, at its own position.
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return SECTION_TYPE;
        }
        return baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // One extra row per section, including a section with no items.
        return baseAdapter.getItemCount() + sections.size();
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        SectionViewHolder(View view, int textId) {
            super(view);
            title = view.findViewById(textId);
        }
    }

    /**
     * firstPosition is the index of the section's first item in the wrapped adapter.
     */
    public static class Section {
        /**
         * Set by the caller; setSections reads it and never changes it.
         */
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        /**
         * The adapter position of the section's header row, once setSections has placed it.
         */
        public int getPosition() {
            return sectionedPosition;
        }

        public CharSequence getTitle() {
            return title;
        }
    }
}
