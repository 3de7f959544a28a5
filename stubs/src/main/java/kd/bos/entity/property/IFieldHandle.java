// Stand-in for the Kingdee Cosmic platform: a field that can put its default value into an object.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public interface IFieldHandle {
    /** model: the form's IDataModel (not read by the stand-in). */
    void applyDefaultValue(Object model, DynamicObject dataEntity, int rowIndex);
}
