// Stand-in for the Kingdee Cosmic platform: the grid of an entry (its key is the entry's key).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        int row = view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[]{row};
    }

    /** The user clicks a row. */
    public void entryRowClick(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) l.entryRowClick(new RowClickEvent(this, row));
    }
}
