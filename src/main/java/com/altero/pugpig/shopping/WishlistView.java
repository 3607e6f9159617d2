/*
 * Lists a copy of the wishlist that WishlistManager gives at construction. The list doesn't follow
 * later changes by itself; notifyDataSetChanged takes a fresh copy and redraws. Each row is a
 * plain padded TextView, reused when the list hands one back.
 */
package com.altero.pugpig.shopping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;

import java.util.List;

/**
 * The wishlist's products, a row each with the title and price.
 */
public class WishlistView extends ListView {
    private List<Dictionary> items;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Counts the copy held here, not the live wishlist.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids aren't stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            Dictionary item = items.get(position);
            // 16 density-independent units of padding, which the theme scales to pixels.
            int padding = Math.round(PPTheme.currentTheme().scaleToDisplayDensity(16));
            row.setPadding(padding, padding, padding, padding);
            // Two spaces separate title and price; a product without a price shows its title
            // alone.
            row.setText(item.objectForKey("price") == null ? (String) item.objectForKey("title")
                    : item.objectForKey("title") + "  " + item.objectForKey("price"));
            return row;
        }
    };

    public WishlistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = WishlistManager.sharedManager().wishlist();
        setAdapter(adapter);
    }

    public void notifyDataSetChanged() {
        items = WishlistManager.sharedManager().wishlist();
        adapter.notifyDataSetChanged();
    }
}
