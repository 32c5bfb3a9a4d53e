/*
 * Backs a tag autocomplete dropdown with an ArrayAdapter. The Filter narrows the full tag list
 * into filterItemTags, which getCount, getItem and getView read. Tags whose name is already in
 * itemTagsFromView are left out. If a non-empty query matches nothing and isEmptyPopUp is still
 * true, a placeholder with id -1 shows a "No tag for keyword" line; disableEmptyPopUp turns this
 * off. Clicking a row hands its item, placeholder included, to ViewOptionItemTags.
 */
package com.lordera.agent.ui.adapter.autocompletetext;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lordera.agent.R;
import com.lordera.agent.data.model.userinfo.tags.DataItemTags;

import java.util.ArrayList;
import java.util.List;

public class OptionTagsAdapter extends ArrayAdapter<DataItemTags> {
    private final Context context;
    /**
     * The reference is stored without copying, so changes the caller makes show up at the next
     * filtering.
     */
    private final List<DataItemTags> itemTags;
    /**
     * The rows currently shown. Only publishResults replaces them.
     */
    private final List<DataItemTags> filterItemTags = new ArrayList<>();
    private final ViewOptionItemTags viewItem;
    /**
     * Read both while filtering, to add the placeholder, and in getView, to render its text.
     */
    private boolean isEmptyPopUp = true;
    private final List<DataItemTags> itemTagsFromView;

    public OptionTagsAdapter(Context context, List<DataItemTags> itemTags, ViewOptionItemTags viewItem, List<DataItemTags> itemTagsFromView) {
        // No list goes to the superclass, because getCount and getItem are overridden to read
        // filterItemTags.
        super(context, R.layout.item_option_tags);
        this.context = context;
        this.itemTags = itemTags;
        this.viewItem = viewItem;
        this.itemTagsFromView = itemTagsFromView;
    }

    public void disableEmptyPopUp() {
        isEmptyPopUp = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates a row only when there is no recycled view to reuse.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.item_option_tags, parent, false);
        }
        DataItemTags item = getItem(position);
        if (item != null) {
            TextView textView = v.findViewById(android.R.id.text1);
            // Real tags have ids of 0 or more; the placeholder built by the filter uses -1.
            if (item.getId() > -1) {
                textView.setText(item.getName());
            } else {
                if (isEmptyPopUp) {
                    textView.setText(Html.fromHtml("No tag for keyword <font color=#212121><b> &#34;" + item.getName() + "&#34;</b></font>"));
                }
            }
            // The click is bound to the text view, and it forwards the placeholder item as well.
            textView.setOnClickListener(view1 -> {
                viewItem.onClickOptionItemTags(item);
            });
        }
        return v;
    }

    @Override
    public int getCount() {
        return filterItemTags.size();
    }

    @Nullable
    @Override
    public DataItemTags getItem(int position) {
        // An empty list or an index out of range gives null, and getView then leaves the row
        // unfilled.
        if (filterItemTags.size() > 0) {
            if (position < filterItemTags.size()) {
                return filterItemTags.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<DataItemTags> filterItems = new ArrayList<>();
                FilterResults results = new FilterResults();
                // Lowercasing makes the match case-insensitive, since tag names are lowercased too
                // before comparing.
                String filterQuery = constraint.toString().toLowerCase();
                if (filterQuery.equals("") || filterQuery == null) {
                    // Empty query: offer the first few tags
                    for (int i = 0; i < 5 && i < itemTags.size(); i++) {
                        // The limit counts source tags, not added ones, so if one of the first
                        // five is already in the view, only four are offered.
                        filterShowing(filterItems, itemTags.get(i));
                    }
                } else if (!filterQuery.equals("")) {
                    for (DataItemTags item : itemTags) {
                        // Substring match: the query "dev" matches a tag named "Frontend Dev".
                        if (item.getName().toLowerCase().contains(filterQuery)) {
                            filterShowing(filterItems, item);
                        }
                    }
                }
                if (!filterQuery.equals("")) {
                    if (isEmptyPopUp && filterItems.size() == 0) {
                        // The placeholder name is the lowercased query, and it still goes through
                        // filterShowing, so no placeholder appears when the view already holds a
                        // tag of exactly that name.
                        filterShowing(filterItems, new DataItemTags(filterQuery, -1));
                    }
                }
                results.values = filterItems;
                results.count = filterItems.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The old rows are cleared before the new ones are added, so a null result leaves
                // the dropdown empty.
                filterItemTags.clear();
                if ((List<DataItemTags>) results.values != null) {
                    filterItemTags.addAll((List<DataItemTags>) results.values);
                }
                notifyDataSetChanged();
            }

        };
    }

    // Adds the tag unless a tag with the same name is already shown in the view
    private void filterShowing(List<DataItemTags> filterItems, DataItemTags item) {
        // With nothing shown in the view, every candidate is kept without scanning.
        if (itemTagsFromView.size() == 0) {
            filterItems.add(item);
        } else {
            boolean isHaveSameTag = false;
            for (DataItemTags tagsFromView : itemTagsFromView) {
                // This name comparison is case-sensitive, unlike the query match.
                if (tagsFromView.getName().equals(item.getName())) {
                    isHaveSameTag = true;
                    break;
                }
            }
            if (!isHaveSameTag) {
                filterItems.add(item);
            }
        }
    }

    public interface ViewOptionItemTags {
        void onClickOptionItemTags(DataItemTags item);
    }
}
