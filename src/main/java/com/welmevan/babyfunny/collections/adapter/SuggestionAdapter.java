/*
 * Supplies drop-down search suggestions through Android's Filter. Typed text is turned into
 * Ringtone entries and then shown by getView. Text starting with "#" is matched against collection
 * names, which are wrapped as Ringtone rows. Any other text asks RingtoneRepository for
 * suggestions. The field query remembers the last searched text so that the filter can skip a
 * repeated constraint.
 */
package com.welmevan.babyfunny.collections.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.model.Collection;
import com.welmevan.babyfunny.collections.model.Ringtone;
import com.welmevan.babyfunny.collections.network.RingtoneRepository;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private List<Ringtone> suggestions = new ArrayList<>();
    /**
     * Written by setQuery and by performFiltering, which Filter runs on a worker thread.
     */
    private String query = "";

    public SuggestionAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty list for empty text or on any error, and logs the error.
     */
    private List<Ringtone> searchSuggestions(String query) {
        List<Ringtone> data = new ArrayList<>();
        try {
            if (!CommonUtils.isEmpty(query)) {
                if (!query.startsWith("#")) {
                    // Plain text is sent to the repository together with the count 5.
                    data = RingtoneRepository.getSuggestions(query, 5);
                } else {
                    List<Collection> collections = RingtoneRepository.getCollections();
                    // Matches collection names by case-insensitive prefix. For example, "#Ani"
                    // becomes "ani" and matches a collection named "Animals".
                    if(query.length() > 1) {
                        String collectionName = query.substring(1).toLowerCase();
                        for (Collection collection : collections) {
                            if(collection.getName().toLowerCase().startsWith(collectionName)) {
                                data.add(
                                        Ringtone.newRingtone(
                                                collection.getId(), "#" + collection.getName(), collection.getHashtag()
                                        )
                                );
                            }
                        }
                    } else {
                        // A lone "#" lists every collection.
                        for (Collection collection : collections) {
                            data.add(
                                    Ringtone.newRingtone(
                                            collection.getId(), "#" + collection.getName(), collection.getHashtag()
                                    )
                            );
                        }
                    }
                }
            }
        } catch (Exception e) {
            CommonUtils.logError(e);
        }

        return data;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Ringtone getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. A new one is inflated only when none is given.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.dropdown_item_line, parent, false);
            }
        }

        final TextView textView = convertView != null ? convertView.findViewById(R.id.text_display) : null;

        if (textView != null) {
            textView.setText(getItem(position).getName());
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A constraint equal to the last query is not searched again. It also resets query
                // to "", so the next identical constraint is searched anew.
                if (constraint != null && constraint.length() > 0 && !query.equals(constraint.toString())) {
                    query = constraint.toString();

                    List<Ringtone> data = searchSuggestions(query);
                    filterResults.values = data;
                    filterResults.count = data.size();
                } else {
                    // Empty, null or repeated text produces results with count 0.
                    query = "";
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    // Only results with at least one entry replace the shown suggestions.
                    suggestions = (List<Ringtone>) results.values;
                    notifyDataSetChanged();
                } else {
                    // For zero results the previous suggestions are kept, but the view is told the
                    // data set is invalid.
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
