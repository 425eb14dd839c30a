package com.cyrobex.tdlink.mp.widget.wheel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Supplies the rows of a WheelView. Each row is inflated from the item layout; the text view with
 * the item text id gets getItemText, the image view with the item image id gets getItemImage, and
 * a non-zero getItemColor colours the text.
 */
public abstract class ArrayWheelAdapter {

    private final LayoutInflater inflater;
    private final int itemResourceId;
    private int itemTextResourceId;
    private int itemImageResourceId;

    public ArrayWheelAdapter(Context context, int itemResource, int itemTextResource) {
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public void setItemImageResource(int itemImageResourceId) {
        this.itemImageResourceId = itemImageResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * Layout of one row; 0 keeps the layout given to the constructor.
     */
    protected int getItemResource(int index) {
        return 0;
    }

    protected int getItemColor(int index) {
        return 0;
    }

    protected int getItemImage(int index) {
        return 0;
    }

    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = convertView;
        int resource = getItemResource(index) != 0 ? getItemResource(index) : itemResourceId;
        if (view == null || !Integer.valueOf(resource).equals(view.getTag())) {
            view = inflater.inflate(resource, parent, false);
            view.setTag(resource);
        }
        TextView textView = (TextView) (itemTextResourceId != 0 ? view.findViewById(itemTextResourceId)
                : (view instanceof TextView ? view : null));
        if (textView != null) {
            textView.setText(getItemText(index));
            if (getItemColor(index) != 0) {
                textView.setTextColor(getItemColor(index));
            }
        }
        if (itemImageResourceId != 0) {
            ImageView imageView = view.findViewById(itemImageResourceId);
            if (imageView != null && getItemImage(index) != 0) {
                imageView.setImageResource(getItemImage(index));
            } else if (imageView != null) {
                imageView.setImageDrawable(null);
            }
        }
        return view;
    }
}
