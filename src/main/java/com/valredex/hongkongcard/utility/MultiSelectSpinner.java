package com.valredex.hongkongcard.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * A Spinner that picks several of its items: a tap opens a dialog with a check box per item, and
 * the spinner shows the picked items.
 */
public class MultiSelectSpinner extends Spinner {

    public interface SelectedListener {
        /**
         * Called after each change the user makes.
         */
        void onEventOccurred();
    }

    private String[] mItems = new String[0];
    private boolean[] mSelection = new boolean[0];
    private final ArrayAdapter<String> mAdapter;
    private SelectedListener mListener;

    public MultiSelectSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        setAdapter(mAdapter);
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(mItems, mSelection, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mSelection[which] = isChecked;
                        notifyChanged();
                        if (mListener != null) {
                            mListener.onEventOccurred();
                        }
                    }
                })
                .setPositiveButton("確定", null)
                .show();
        return true;
    }

    public void setItems(String[] items) {
        mItems = items;
        mSelection = new boolean[items.length];
        notifyChanged();
    }

    /**
     * Picks exactly the items named; names that are not items are passed over.
     */
    public void setSelection(String[] selection) {
        setSelection(Arrays.asList(selection));
    }

    public void setSelection(List<String> selection) {
        for (int i = 0; i < mItems.length; i++) {
            mSelection[i] = selection.contains(mItems[i]);
        }
        notifyChanged();
    }

    public void setSelectedListener(SelectedListener listener) {
        mListener = listener;
    }

    /**
     * The picked items joined with "," (no spaces), in item order; "" when none is picked.
     */
    public String getSelectedItemsAsString() {
        return join(",");
    }

    /**
     * Shows the current pick.
     */
    public void notifyChanged() {
        String text = join("、");
        mAdapter.clear();
        mAdapter.add(text.length() == 0 ? "未選擇" : text);
        mAdapter.notifyDataSetChanged();
    }

    private String join(String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mItems.length; i++) {
            if (mSelection[i]) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(mItems[i]);
            }
        }
        return sb.toString();
    }
}
