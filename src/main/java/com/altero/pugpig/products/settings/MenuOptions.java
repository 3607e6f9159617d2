package com.altero.pugpig.products.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a settings or account menu, in one list that stays the same object.
 */
public class MenuOptions {
    public static class Item {
        public String id;
        public String content;

        Item(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            return content;
        }
    }

    private final ArrayList<Item> items = new ArrayList<>();

    public void clear() {
        items.clear();
    }

    public void add(String id, String content) {
        items.add(new Item(id, content));
    }

    public List<Item> list() {
        return items;
    }

    /**
     * Null for an index out of range.
     */
    public Item get(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public Item get(String id) {
        for (Item item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }
}
