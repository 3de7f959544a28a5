// Stand-in for the Kingdee Cosmic platform: the model of a form over a DynamicObject; setValue fires propertyChanged.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class FormModel implements IDataModel {
    private final FormView view;
    private DynamicObject data;
    private boolean changed;
    private int initLevel;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(FormView view) { this.view = view; }

    /** The entry holding the field, or null for a header field. */
    public String entryOf(String key) {
        if (data.getDataEntityType().getProperties().get(key) != null) return null;
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperties().get(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) return data;
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String key, int row) {
        DynamicObject t = target(key, row);
        return t == null ? null : t.get(key);
    }

    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject t = target(key, row);
        if (t == null) throw new IndexOutOfBoundsException("no row " + row + " for " + key);
        Object old = t.get(key);
        t.set(key, value);
        Object now = t.get(key);
        boolean same = old instanceof DynamicObject && now instanceof DynamicObject
                ? Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) now).getPkValue()) : Objects.equals(old, now);
        if (same) return;
        view.recordValue(key, row, now);
        if (initLevel > 0 || data.isInitializing() || t.isInitializing()) return;
        changed = true;
        IDataEntityProperty p = t.getDataEntityType().getProperties().get(key);
        view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(t, row, old, now)}));
    }

    public DynamicObject getDataEntity() { return data; }
    public DynamicObject getDataEntity(boolean includeEntry) { return data; }
    public boolean getDataChanged() { return changed; }
    public void setDataChanged(boolean changed) { this.changed = changed; }
    public void beginInit() { initLevel++; }
    public void endInit() { initLevel = Math.max(0, initLevel - 1); }

    public void createNewData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        changed = false;
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        if (initLevel == 0) changed = true;
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) rows[i] = createNewEntryRow(entryKey);
        return rows;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().getProperties().containsKey("seq")) rows.get(i).set("seq", i + 1);
        }
        setEntryCurrentRowIndex(entryKey, Math.min(row, rows.size() - 1));
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) { return data.getDynamicObjectCollection(entryKey); }
    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey, row); }
}
