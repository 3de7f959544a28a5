// Stand-in for the Kingdee Cosmic platform: the data of a form (a DynamicObject of the form's entity).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);
    boolean getDataChanged();
    void setDataChanged(boolean changed);
    void beginInit();
    void endInit();
    void createNewData(DynamicObject data);
    int createNewEntryRow(String entryKey);
    int[] batchCreateNewEntryRow(String entryKey, int count);
    void deleteEntryData(String entryKey);
    void deleteEntryRow(String entryKey, int row);
    DynamicObjectCollection getEntryEntity(String entryKey);
    int getEntryRowCount(String entryKey);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int row);
}
