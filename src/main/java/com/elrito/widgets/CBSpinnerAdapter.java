/*
 * An ArrayAdapter of CharSequence that lets the base adapter build or recycle each item view, then
 * sets a CBFont typeface on it. This happens for both the closed spinner view and the drop-down
 * rows.
 */
package com.elrito.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrito.util.CBFont;

/**
 * A spinner adapter whose item and drop-down texts use Museo Sans 300.
 */
public class CBSpinnerAdapter extends ArrayAdapter<CharSequence> {

    public CBSpinnerAdapter(Context context, int textViewResId, CharSequence[] items) {
        super(context, textViewResId, items);
    }

    public static CBSpinnerAdapter createFromResource(Context context, int textArrayResId, int textViewResId) {
        // Loads the items from a string-array resource.
        return new CBSpinnerAdapter(context, textViewResId, context.getResources().getTextArray(textArrayResId));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView gets the typeface set again on each bind, so reuse never drops
        // it.
        return applyFont(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return applyFont(super.getDropDownView(position, convertView, parent));
    }

    private static View applyFont(View view) {
        // A layout whose root is not a TextView, such as a container, is returned with no font
        // change.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(CBFont.TYPEFACE.museoSans300());
        }
        return view;
    }
}
