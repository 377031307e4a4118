/*
 * The constructor builds everything once: it resolves four colours from resources, inflates the
 * list layout, gives the ListView an adapter over the caller's list, and hands the caller's
 * item-click listener straight to that ListView, so the listener gets ListView positions that
 * index the same list. The adapter reads the list, the row height and the selected index captured
 * here on every row it draws, and the popup itself adds no behaviour after construction.
 */
package com.midevia.magicBox.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midevia.magicBox.R;

import java.util.List;

/**
 * Drop-down list shown under a field: one row per item (its toString()), each row as tall as
 * height, the popup as wide as width. The row at selectedIndex is highlighted (none when it is out
 * of range, e.g. -1). A tap on a row goes to the given listener, which dismisses the popup itself;
 * a tap outside dismisses it.
 */
public class SpinerPopWindow<T> extends PopupWindow {

    private final LayoutInflater inflater;
    private final List<T> list;
    private final int itemHeight;
    /**
     * Compared with each row position in getView; a value outside 0 to size minus 1 matches no
     * row, so every row draws in the normal colours.
     */
    private final int selectedIndex;
    /**
     * These four hold resolved ARGB colour values, not resource ids, so getView can set them
     * without a lookup per row.
     */
    private final int normalBackground;
    private final int normalText;
    private final int selectedBackground;
    private final int selectedText;

    public SpinerPopWindow(Context context, List<T> list, int width, int height, int selectedIndex, AdapterView.OnItemClickListener clickListener) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        // Used as a minimum row height in pixels; zero or a negative value leaves the row layout's
        // own height.
        this.itemHeight = height;
        this.selectedIndex = selectedIndex;
        normalBackground = ContextCompat.getColor(context, R.color.view_spiner_background);
        normalText = ContextCompat.getColor(context, R.color.view_spiner_text);
        selectedBackground = ContextCompat.getColor(context, R.color.view_spiner_selected_background);
        selectedText = ContextCompat.getColor(context, R.color.view_spiner_selected_text);
        View view = inflater.inflate(R.layout.view_spiner_window, null);
        ListView listView = view.findViewById(R.id.spiner_list);
        listView.setAdapter(new SpinerAdapter());
        // getItemId returns the position, so the id and the position the listener receives are the
        // same index into list.
        listView.setOnItemClickListener(clickListener);
        setContentView(view);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside-touchable is what lets a tap outside the popup dismiss
        // it and lets the popup take key events while shown.
        setFocusable(true);
        setOutsideTouchable(true);
        // The window background uses the normal row colour, so any space not covered by rows
        // matches them.
        setBackgroundDrawable(new ColorDrawable(normalBackground));
    }

    private class SpinerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; a new one is inflated against parent for its layout
            // params but not attached. The cast requires item_spiner's root to be a TextView.
            TextView textView = (TextView) (convertView != null ? convertView
                    : inflater.inflate(R.layout.item_spiner, parent, false));
            if (itemHeight > 0) {
                textView.setMinHeight(itemHeight);
            }
            // String.valueOf prints a null item as "null" instead of throwing.
            textView.setText(String.valueOf(list.get(position)));
            boolean selected = position == selectedIndex;
            // Both colours are set on every call, because a recycled view may come from the
            // selected row: with selectedIndex 2, the view that drew row 2 and is reused for row 9
            // gets the normal colours back here.
            textView.setBackgroundColor(selected ? selectedBackground : normalBackground);
            textView.setTextColor(selected ? selectedText : normalText);
            return textView;
        }
    }
}
