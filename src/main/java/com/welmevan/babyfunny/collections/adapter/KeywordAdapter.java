/*
 * Shows a list of search keywords in a RecyclerView and reports taps by position. The first three
 * rows always show fixed "#"-prefixed labels from string resources, whatever the list holds at
 * those indexes. Every row from index 3 on shows the list's own text. A click listener set through
 * setOnKeywordClickListener receives the tapped row's index.
 */
package com.welmevan.babyfunny.collections.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class KeywordAdapter extends RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder> {
    private List<String> keywords = new ArrayList<>();
    private OnKeywordClickListener listener;

    public KeywordAdapter(List<String> keywords) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show up
        // at the next bind.
        this.keywords = keywords;
    }

    @Override
    public KeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_row, parent, false);
        return new KeywordViewHolder(view);
    }

    public void setOnKeywordClickListener(OnKeywordClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The first three entries still count toward the row total even though their text is never
        // displayed.
        return keywords.size();
    }

    @Override
    public void onBindViewHolder(KeywordViewHolder holder, final int position) {
        try {
            // Indexes 0, 1 and 2 are fixed label rows. For example, with five keywords, rows 0–2
            // show the labels and rows 3–4 show keywords.get(3) and keywords.get(4).
            if (position == 0) {
                holder.nameView.setText("#" + holder.nameView.getContext().getString(R.string.top_new));
            } else if (position == 1) {
                holder.nameView.setText("#" + holder.nameView.getContext().getString(R.string.top_downloads));
            } else if (position == 2) {
                holder.nameView.setText("#" + holder.nameView.getContext().getString(R.string.top_downloads_global));
            } else {
                holder.nameView.setText(keywords.get(position));
            }

            // The listener is read at click time, so one set after binding still gets the event.
            // The index passed is the position captured when the row was bound.
            holder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onKeywordClick(position);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while binding is logged, and the row keeps whatever text it already had.
            CommonUtils.logError(e);
        }
    }

    public interface OnKeywordClickListener {
        void onKeywordClick(int position);
    }

    public class KeywordViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private View layoutView;

        private KeywordViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name_item);
            layoutView = itemView.findViewById(R.id.layout_keyword);
        }
    }
}
