/*
 * A horizontal row of image buttons, one per drawable resource id in the items list, where tapping
 * a button makes its index the selected one. setItems builds the buttons and lays them out, and
 * every colour setter and setSelectedItem repaints them through updateButtonImages, which does
 * nothing until items exist. The selected button's background is tinted with the selected colour
 * and the others with the normal colour. A selection change is reported to listeners registered
 * through the shared EventManager as control event 2.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PPSegmentedControl extends RelativeLayout implements Control {

    /**
     * Horizontal gap in pixels added after each button by layoutItems; it is only read during
     * layout, so changing it does not move buttons already placed.
     */
    public int spacerWidth;

    /**
     * Parallel to _items: button i shows the drawable whose resource id is _items.get(i). Null
     * until setItems receives a non-null list.
     */
    private ArrayList _buttons;
    /**
     * Null until a selection is made; read through selectedItem(), which maps null to 0.
     */
    private Integer _selectedItem;
    private ArrayList _items;
    private int _normalColor;
    private int _selectedColor;
    private int _highlightedColor;

    /**
     * Keeps the target/action registrations that the Control methods below add, remove and fire.
     */
    private final EventManager em = new EventManager(this);

    public PPSegmentedControl(Context context) {
        super(context);
    }
    public PPSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PPSegmentedControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void buttonSelected(Object sender) {
        // The clicked view is always found here, because each click listener is attached to a
        // button that setItems also adds to _buttons.
        int index = this._buttons.indexOf(sender);
        setSelectedItem(index);
    }

    private int highlightedColor() {
        return _highlightedColor;
    }

    private ArrayList items() {
        return _items;
    }

    /**
     * Places the buttons left to right, keeping each one's top and size. For widths 40 and 60 with
     * spacerWidth 8, the first starts at x 0 and the second at x 48.
     */
    private void layoutItems() {
        float x = 0;
        float maxHeight = 0;

        for (int i = 0; i < this._buttons.size(); i++) {
            Button button = (Button)this._buttons.get(i);
            // The frame takes the button's current size, so only its horizontal origin changes.
            Rect frame = new Rect(button.getLeft(), button.getTop(), button.getWidth(), button.getHeight());
            frame.origin.x = x;
            ViewUtils.setViewFrame(button, frame);
            x += frame.size.width + spacerWidth;

            if (frame.size.height > maxHeight) {
                maxHeight = frame.size.height;
            }
        }
    }

    private int normalColor() {
        return _normalColor;
    }

    private int selectedColor() {
        return _selectedColor;
    }

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    // With nothing selected yet, the first item counts as selected.
    public Integer selectedItem() {
        return this._selectedItem == null ? 0 : _selectedItem;
    }

    private void setButtons(ArrayList buttons) {
        this._buttons = buttons;
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void setHighlightedColor(int highlightedColor) {
        if (highlightedColor != this.highlightedColor()) {
            this._highlightedColor = highlightedColor;
            updateButtonImages();
        }
    }

    /**
     * The list is compared by identity, so passing the same list again does nothing, even after
     * its contents have changed. Old buttons are detached from their parent before new ones are
     * built.
     */
    public void setItems(ArrayList items) {

        if (items != this._items) {
            if (this._buttons != null) {
                for (int i = 0; i < this._buttons.size(); i++) {
                    Button button = (Button) _buttons.get(i);
                    ViewGroup parent = (ViewGroup)button.getParent();
                    parent.removeView(button);
                }
                setButtons(null);
            }

            this._items = items;
            if (this._items != null) {
                setButtons(new ArrayList());

                for (int i = 0; i < this._items.size(); i++) {
                    Button button = new Button(getContext());
                    // Each item must be a boxed int resource id, because the cast unboxes it.
                    int buttonImage = (int)_items.get(i);
                    button.setBackgroundResource(buttonImage);

                    // The bitmap is decoded only to size the button: its frame takes the bitmap's
                    // pixel width and height.
                    Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), buttonImage);
                    button.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            buttonSelected(v);
                        }
                    });

                    _buttons.add(button);

                    Rect buttonFrame = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                    ViewUtils.addSubview(this, button, buttonFrame);
                }
            }

            // A null list leaves _buttons null and skips this. An empty list gives an empty button
            // list, so repainting and layout run over nothing.
            if (this._buttons != null) {
                updateButtonImages();
                layoutItems();
            }
        }
    }

    public void setNormalColor(int normalColor) {
        if (normalColor != this.normalColor()) {
            this._normalColor = normalColor;
            updateButtonImages();
        }
    }

    public void setSelectedColor(int selectedColor) {
        if (selectedColor != this.selectedColor()) {
            this._selectedColor = selectedColor;
            this.updateButtonImages();
        }
    }

    /**
     * Compared with selectedItem(), so with nothing selected yet a call with 0 changes nothing and
     * sends no event.
     */
    public void setSelectedItem(int selectedItem) {

        if (selectedItem != this.selectedItem()) {

            // The old selected button is made clickable again and the new one unclickable, each
            // only when its index passes this range check.
            if (this.selectedItem() > 0 && this.selectedItem() < this._buttons.size()) {
                ((Button)this._buttons.get(this.selectedItem())).setClickable(true);
            }

            _selectedItem = selectedItem;

            if (this.selectedItem() > 0 && this.selectedItem() < this._buttons.size()) {
                ((Button) this._buttons.get(this.selectedItem())).setClickable(false);
            }

            this.updateButtonImages();

            // Notify the completion of the change.
            this.sendActionsForControlEvents(2);
        }
    }

    /**
     * Tints every button's background with SRC_ATOP, so only the drawable's opaque pixels take the
     * colour. Index 0 is tinted as selected while nothing has been chosen, because selectedItem()
     * reports 0.
     */
    private void updateButtonImages() {
        // Colours may be set before any items exist.
        if (this.items() == null || this._buttons == null) {
            return;
        }
        for (int i = 0; i < this.items().size(); i++) {
            Button button = (Button)_buttons.get(i);
            button.getBackground().clearColorFilter();

            if (i == selectedItem()) {
                button.getBackground().setColorFilter(this.selectedColor(), PorterDuff.Mode.SRC_ATOP);
            }
            else {
                button.getBackground().setColorFilter(this.normalColor(), PorterDuff.Mode.SRC_ATOP);
            }

            button.setHighlightColor(this.highlightedColor());
            button.invalidate();
        }
    }
}
