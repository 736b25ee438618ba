package com.lorlalin.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The lock mode chooser of the user form. Its listener also hears a selection of the item that is
 * already selected, so choosing pattern again opens the pattern screen again.
 */
public class SecuritySpinner extends Spinner {

    private OnItemSelectedListener mListener;

    public SecuritySpinner(Context context) {
        super(context);
    }

    public SecuritySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecuritySpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
        mListener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position);
        if (unchanged) {
            notifyUnchanged(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (unchanged) {
            notifyUnchanged(position);
        }
    }

    private void notifyUnchanged(int position) {
        if (mListener != null) {
            mListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
