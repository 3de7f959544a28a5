// Stand-in for the Kingdee Cosmic platform: a toolbar; an item bound to an operation runs it after the click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemListeners.contains(listener)) itemListeners.add(listener);
    }

    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemListeners)) l.beforeItemClick(before);
        if (before.isCancel()) {
            record("itemClick", itemKey + " cancelled");
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemListeners)) l.itemClick(evt);
        if (operationKey != null && !operationKey.isEmpty()) view.invokeOperation(operationKey);
    }
}
