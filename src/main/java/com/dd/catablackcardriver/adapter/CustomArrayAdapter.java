/*
 * Provides an ArrayAdapter of strings with a case-insensitive substring filter, for views that
 * show filtered suggestions. It keeps its own copy of the items as originalItems and shows
 * filteredItems. getCount, getItem and getView all read filteredItems, not the list held by the
 * base ArrayAdapter. Each filter pass starts again from originalItems, so both narrowing and
 * widening a query work. publishResults swaps in the new list and notifies the view.
 */
package com.dd.catablackcardriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapter<T> extends ArrayAdapter<String> implements Filterable {

    private Context context;
    private int layoutResource;
    private List<String> originalItems;
    private List<String> filteredItems;
    private int viewId;

    public CustomArrayAdapter(Context context, int layoutResource, int viewId, List<String> items) {
        super(context, layoutResource, items);
        this.context = context;
        this.layoutResource = layoutResource;
        // Copies the caller's list, so later changes to it do not change what the filter searches.
        this.originalItems = new ArrayList<String>(items);
        this.filteredItems = new ArrayList<String>(originalItems);
        this.viewId = viewId;
    }

    /**
     * Reports the filtered size, so rows removed by the filter are not counted.
     */
    public int getCount() {
        return filteredItems.size();
    }

    public String getItem(int position) {
        return filteredItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when given and inflates only when it is null; the text view at viewId is
     * filled on every call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String item = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(layoutResource, parent, false);
        }

        TextView itemNameView = convertView.findViewById(viewId);
        itemNameView.setText(item);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Returns a new filter each call, but every instance reads and replaces the same adapter
        // lists.
        return new SpecialFilter();
    }

    private class SpecialFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence sequence) {
            FilterResults result = new FilterResults();
            // A null or empty query restores every original item.
            if (sequence != null && sequence.length() != 0) {
                String strKeyword = sequence.toString().toLowerCase();
                // Filter runs performFiltering on a background thread, so it works on a copy and
                // leaves the shared lists alone until publishResults.
                ArrayList<String> values = new ArrayList<>(originalItems);
                ArrayList<String> newValues = new ArrayList<>();
                for (String s : values) {
                    String name = s.toLowerCase();
                    // The contains test already covers startsWith, so any substring matches; for
                    // example, "an" keeps both "Canada" and "Andorra".
                    if (name.startsWith(strKeyword) || name.contains(strKeyword)) {
                        newValues.add(s);
                    }
                }
                result.values = newValues;
                result.count = newValues.size();
            }
            else {
                ArrayList<String> values = new ArrayList<String>(originalItems);
                result.values = values;
                result.count = values.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence sequence, FilterResults results) {
            // publishResults runs on the UI thread. With zero matches it calls
            // notifyDataSetInvalidated, which tells attached views the data is no longer valid,
            // instead of notifyDataSetChanged.
            filteredItems = (List<String>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            }
            else {
                notifyDataSetInvalidated();
            }
        }
    }
}
