/*
 * Provides autocomplete suggestions from a list of app ID strings. The full list and a filtered
 * list are kept separately, and ArrayAdapter's own item list stays empty. Count and item lookups
 * read only the filtered list, so nothing shows until a non-empty filter has run. Filtering
 * collects the distinct items that contain the lowercased input, and publishing swaps them into
 * the filtered list. Tapping a row's text reports that string to the View callback.
 */
package com.peldavik.qismo.chat.ui.adapter.autocompletetext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.peldavik.qismo.chat.R;

import java.util.ArrayList;
import java.util.List;

public class OptionAppIDsAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final List<String> itemAppIds;
    /**
     * The only source for getCount and getItem. It starts empty and is replaced as a whole in
     * publishResults.
     */
    private final List<String> filterItemAppIds = new ArrayList<>();
    private final View viewItem;

    public interface View {
        void onClickOptionItemAppIds(String appIds);
    }

    public OptionAppIDsAdapter(Context context, List<String> itemAppIds, View viewItem) {
        // No list is given to the superclass, so its built-in storage is unused and the overrides
        // below supply the data.
        super(context, R.layout.item_custom_spinner_dropdown_intro);
        this.context = context;
        this.itemAppIds = itemAppIds;
        this.viewItem = viewItem;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public android.view.View getView(final int position, android.view.View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_custom_spinner_dropdown_intro, parent, false);
        }

        String item = getItem(position);
        if (item != null) {
            TextView tv = convertView.findViewById(android.R.id.text1);
            tv.setText(item);
            // The listener sits on the text view, not the row. Each bind replaces it, so a
            // recycled view reports its current item.
            tv.setOnClickListener(v -> viewItem.onClickOptionItemAppIds(item));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return filterItemAppIds.size();
    }

    @Override
    public String getItem(int position) {
        // An empty list or an out-of-range position yields null instead of throwing, and getView
        // then leaves the view unbound.
        return filterItemAppIds.size() > 0 ? (position < filterItemAppIds.size() ? filterItemAppIds.get(position) : null) : null;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> filterResult = new ArrayList<>();
                FilterResults filterResults = new FilterResults();
                // Only the constraint is lowercased; each item is matched with a case-sensitive
                // contains on its stored text.
                String filterString = constraint.toString().toLowerCase();

                // Empty input produces an empty result, which clears the suggestions.
                if (!filterString.equals("")) {
                    for (final String item : itemAppIds) {
                        if (item.contains(filterString)) {
                            filterShowing(filterResult, item);
                        }
                    }
                }

                filterResults.values = filterResult;
                filterResults.count = filterResult.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clearing and refilling happen together on the publishing thread before the
                // notify, so count and items stay consistent.
                filterItemAppIds.clear();
                if (results.values != null) {
                    filterItemAppIds.addAll((List<String>) results.values);
                }
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Keeps the result free of duplicates with a linear scan. For example, items [a1, b1, a1] with
     * input "a" give [a1].
     */
    private void filterShowing(List<String> filterResult, String item) {
        if (filterResult.size() == 0) {
            filterResult.add(item);
        } else {
            boolean isExist = false;
            for (String str : filterResult) {
                if (str.equals(item)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                filterResult.add(item);
            }
        }
    }
}
