/*
 * A Spinner that opens a multi-choice AlertDialog instead of a drop-down and shows the checked
 * entries as one comma-joined line. items and checked are parallel arrays, and setItems must run
 * before any selection, query or click. Each dialog click updates checked, enforces an optional
 * maximum through a listener, and rebuilds the single-entry adapter with the new summary.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultiSelectView extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * Labels of the choices; null until setItems is called.
     */
    String[] items = null;
    /**
     * Same length as items; checked[i] tells whether items[i] is selected. performClick hands this
     * array itself to the dialog.
     */
    boolean[] checked = null;
    /**
     * Holds exactly one string, the summary shown in the closed spinner.
     */
    ArrayAdapter adapter;
    String hint = "";

    /**
     * Integer.MAX_VALUE means no limit.
     */
    int maxCount = Integer.MAX_VALUE;

    AlertDialog dialog;

    public MultiSelectView(Context context) {
        super(context);
        // Calls the superclass because this class's own setAdapter always throws.
        super.setAdapter(adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item));
    }

    /**
     * Joins the checked labels in item order with ", "; for example, items A, B, C with A and C
     * checked give "A, C". With nothing checked it falls back to the hint, or to an empty string
     * when the hint is empty.
     */
    private String buildSelectionText() {

        StringBuilder spinnerText = new StringBuilder();

        boolean addComma = false;
        for (int i = 0; i < items.length; i++)
            if (checked[i]) {
                if (addComma) spinnerText.append(", ");
                spinnerText.append(items[i]);
                addComma = true;
            }

        if (spinnerText.length() == 0 && !hint.isEmpty())
            spinnerText.append(hint);

        return spinnerText.toString();

    }

    public void setMaxCount(int maxCount, SelectionLimitListener onSelectionCountExceeded)
    {
        // A value below 1 removes the limit and drops the listener; for example, setMaxCount(0, l)
        // leaves maxCount at Integer.MAX_VALUE and l unused.
        if(maxCount<1)
        {
            this.maxCount = Integer.MAX_VALUE;
            this.limitListener=null;
        }
        else{
            this.maxCount=maxCount;
            this.limitListener=onSelectionCountExceeded;
        }
    }

    /**
     * Rescans checked on every call, so the list is current and ascending; onClick and
     * setSelection use its size as the current count.
     */
    public List<Integer> getSelectedIndexes()
    {
        List<Integer> list = new LinkedList<Integer>();

        for (int i = 0; i < items.length; i++) {
            if (checked[i])
                list.add(i);
        }
        return list;
    }
    public List<String> getSelectedStrings()
    {
        List<String> list = new LinkedList<String>();

        for (int i = 0; i < items.length; i++) {
            if (checked[i])
                list.add(items[i]);
        }
        return list;
    }

    public static interface SelectionLimitListener{
        public void onLimitExceeded(int maxCount);
    }

    /**
     * Called with maxCount when a click is rejected; null when no limit is set.
     */
    private SelectionLimitListener limitListener = null;

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        // Rejects clicks that arrive before setItems or that point past the item list.
        if (checked==null||which >= checked.length)
            throw new IllegalArgumentException("Argument 'which' is out of bounds.");

        // When a check leaves the counted selection above maxCount, the entry is unchecked both in
        // the array and in the dialog's list view, so the two stay in agreement.
        if(isChecked && getSelectedIndexes().size() > maxCount)
        {
            // Abort an operation.
            checked[which]=false;
            ((AlertDialog) dialog).getListView().setItemChecked(which,false);
            if(limitListener!=null) { this.limitListener.onLimitExceeded(this.maxCount); }
        } else {
            // Check and continue an operation.
            checked[which] = isChecked;
        }

        // Replaces the single adapter entry and selects position 0, so the closed spinner shows
        // the new summary.
        adapter.clear();
        adapter.add(buildSelectionText());
        setSelection(0);
    }
    @Override
    public boolean performClick() {
        // A new dialog is built on each click and given the checked array itself, so it opens
        // showing the current state.
        dialog = new AlertDialog.Builder(getContext()).setMultiChoiceItems(items, checked, this).create();
        dialog.show();
        // Returns true to report the click as handled, so the default drop-down never opens.
        return true;
    }
    public void setHint(String hint) {
        // null is stored as an empty string, which turns off the hint fallback in
        // buildSelectionText.
        this.hint=hint!=null?hint:"";
        adapter.clear();
        adapter.add(this.hint);
    }
    /**
     * Replaces the choices and clears every check; the summary text is only rebuilt on the next
     * dialog click.
     */
    public void setItems(List<String> itemList) {
        items = itemList.toArray(new String[itemList.size()]);
        checked = new boolean[items.length];
        Arrays.fill(checked, false);
    }
    /**
     * Checks every item equal to a given string, so duplicate labels are all checked. A match is
     * only checked while the current count is below maxCount, and the summary is not refreshed.
     */
    public void setSelection(List<String> selection) {
        for (String cell : selection) {
            for (int j = 0; j < items.length; ++j) {
                if (items[j].equals(cell) && getSelectedIndexes().size() < maxCount)
                    checked[j] = true;
            }
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Always throws, so the internal summary adapter cannot be replaced.
        throw new RuntimeException(
                "setAdapter is not supported by MultiSelectSpinner."
        );
    }

    /**
     * Stores the caller's array itself rather than a copy.
     */
    public void setItems(String[] items) {
        this.items = items;
        checked = new boolean[items.length];
        for (int i = 0; i < checked.length; i++)
            checked[i] = false;
    }

    public void setSelection(int[] selectedIndexes) {
        for (int index : selectedIndexes) {
            // Throws for an index outside items, or once the current count reaches maxCount;
            // indices handled before the failing one stay checked.
            if (index < 0 || index >= checked.length || getSelectedIndexes().size() >= maxCount) {
                throw new IllegalArgumentException("Index " + index
                        + " is out of bounds.");
            }
            checked[index] = true;
        }
    }


    /**
     * Matches the same way as the List overload.
     */
    public void setSelection(String[] selection) {
        for (String cell : selection) {
            for (int j = 0; j < items.length; ++j) {

                if (items[j].equals(cell) && getSelectedIndexes().size() < maxCount)
                {
                    checked[j] = true;
                }
            }
        }
    }

}
