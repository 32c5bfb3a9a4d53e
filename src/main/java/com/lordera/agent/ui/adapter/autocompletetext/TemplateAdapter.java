/*
 * Backs a slash-command template dropdown with an ArrayAdapter. listTemplate holds templates kept
 * unique by command. The Filter builds filterTemplate, which getCount, getItem and getItemId read.
 * Only queries starting with "/" produce rows: a bare "/" lists the first three templates, "/x"
 * lists the templates whose command starts with "x", and when nothing matches, a placeholder shows
 * "No template for keyword " with the typed text in bold. Clicking a row sends the template's
 * message, or an empty string, to ViewItemTemplate.
 */
package com.lordera.agent.ui.adapter.autocompletetext;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lordera.agent.R;
import com.lordera.agent.data.model.template.DataItemTemplate;

import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter extends ArrayAdapter<DataItemTemplate> {
    private final Context context;
    /**
     * The adapter's own list; the constructor copies the caller's templates into it.
     */
    private final List<DataItemTemplate> listTemplate = new ArrayList<>();
    private final List<DataItemTemplate> filterTemplate = new ArrayList<>();
    private final ViewItemTemplate viewItem;

    /**
     * Appends only templates whose command is not yet present, and existing entries are never
     * replaced. With "/hi" already stored, setData of "/hi" and "/bye" adds just "/bye". Because
     * each add is checked against the growing list, a duplicate inside the same input is dropped
     * as well.
     */
    public void setData(List<DataItemTemplate> listTemplate) {
        for (DataItemTemplate template : listTemplate) {
            int position = findPosition(template);
            if (position == -1) {
                this.listTemplate.add(template);
            }
        }
        // The visible rows come from filterTemplate, so new templates appear only after the next
        // filtering.
        notifyDataSetChanged();
    }

    private int findPosition(DataItemTemplate item) {
        int position = -1;
        if (listTemplate != null) {
            // With no break, the scan ends on the lowest matching index; callers only compare the
            // result with -1.
            for (int i = listTemplate.size() - 1; i >= 0; i--) {
                if (listTemplate.get(i).getCommand().equals(item.getCommand())) {
                    position = i;
                }
            }
        }
        return position;
    }

    public TemplateAdapter(Context context, List<DataItemTemplate> listTemplate, ViewItemTemplate viewItem) {
        super(context, R.layout.item_template);
        this.context = context;
        this.viewItem = viewItem;
        // Copying means later changes to the caller's list are not seen here.
        this.listTemplate.addAll(listTemplate);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A fresh row is inflated on every call; convertView is not reused.
        View v = inflater.inflate(R.layout.item_template, parent, false);
        DataItemTemplate dataItem = getItem(position);
        TextView tvTitle = v.findViewById(R.id.tv_template);
        TextView tvContent = v.findViewById(R.id.tv_content);
        LinearLayout container = v.findViewById(R.id.container_template);
        // A template with a messageEmpty part, such as the placeholder, shows its message followed
        // by that part in bold through Html.
        if (dataItem != null && dataItem.getMessageEmpty() != null) {
            tvContent.setText(Html.fromHtml(dataItem.getMessage() + "<font color=#212121><b>" + dataItem.getMessageEmpty() + "</b></font>"));
        } else if (dataItem != null) {
            tvContent.setText(dataItem.getMessage());
        } else {
            tvContent.setText("");
        }
        // Without a command, the title is hidden and a click sends an empty message.
        if (dataItem != null && dataItem.getCommand() != null) {
            tvTitle.setText(dataItem.getCommand());
            container.setOnClickListener(view1 -> {
                viewItem.onClickItemTemplate(dataItem.getMessage());
            });
        } else {
            tvTitle.setVisibility(View.GONE);
            container.setOnClickListener(view1 -> {
                viewItem.onClickItemTemplate("");
            });
        }
        return v;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<DataItemTemplate> filterItems = new ArrayList<>();
                FilterResults results = new FilterResults();
                // The query is lowercased and trimmed before use.
                String filterQuery = constraint.toString().toLowerCase().trim();
                // Command typed after the leading "/"
                String tag = filterQuery.length() > 0 ? filterQuery.trim().substring(1) : "";
                // "/" gives an empty tag and lists the first templates, while "/gr" gives the tag
                // "gr" and goes to the prefix search below.
                if (filterQuery.startsWith("/") && listTemplate.size() > 0 && tag.equals("")) {
                    // Takes at most three: a list of five gives 3, and a list of two gives 2.
                    int size = listTemplate.size() >= 3 ? 3 : listTemplate.size();
                    for (int i = 0; i < size; i++) {
                        filterItems.add(listTemplate.get(i));
                    }
                } else if (filterQuery.startsWith("/") && listTemplate.size() > 0) {
                    for (int i = 0; i < listTemplate.size(); i++) {
                        // A case-insensitive prefix match on the command, so "gr" matches
                        // "Greeting" but not "Bigram".
                        if (listTemplate.get(i).getCommand().toLowerCase().startsWith(tag.toLowerCase())) {
                            filterItems.add(listTemplate.get(i));
                        }
                    }
                }

                // Any "/" query yields at least one row, while other queries yield an empty list
                // and so no dropdown rows.
                if (filterQuery.startsWith("/")) {
                    if (filterItems.size() == 0) {
                        // The placeholder keeps the constraint as typed, neither trimmed nor
                        // lowercased, and uses id 1.
                        filterItems.add(new DataItemTemplate(1, "No template for keyword ", (String) constraint));
                    }
                }
                results.values = filterItems;
                results.count = filterItems.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filterTemplate.clear();
                if ((List<DataItemTemplate>) results.values != null) {
                    filterTemplate.addAll((List<DataItemTemplate>) results.values);
                }
                notifyDataSetChanged();
            }

        };
    }

    @Override
    public int getCount() {
        return filterTemplate.size();
    }

    @Nullable
    @Override
    public DataItemTemplate getItem(int position) {
        if (filterTemplate.size() > 0) {
            if (position < filterTemplate.size()) {
                return filterTemplate.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // In range, the template's own id is used; otherwise the position is returned.
        if (getCount() > 0 && position < getCount()) {
            DataItemTemplate item = filterTemplate.get(position);
            if (item != null) {
                return item.getId();
            }
        }
        return position;
    }

    public interface ViewItemTemplate {
        void loadTemplate(String query);

        void onClickItemTemplate(String message);
    }
}
