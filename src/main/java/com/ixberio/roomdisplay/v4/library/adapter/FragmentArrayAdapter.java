package com.ixberio.roomdisplay.v4.library.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists fragments by the views they inflated themselves. The caller's list is the backing list,
 * so adding to it and calling notifyDataSetChanged shows the new items.
 */
public class FragmentArrayAdapter<T extends Fragment> extends ArrayAdapter<T> {

    /**
     * @param resource not inflated; each row is the fragment's own view
     */
    public FragmentArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fragment's view is its own row, so convertView is never reused.
        View view = getItem(position).getView();
        // A fragment whose view is not created yet gets an empty row.
        if (view == null) {
            return new View(getContext());
        }
        return view;
    }
}
