// Stand-in for the Kingdee Cosmic platform: createNewData may hand the model its own data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class BizDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private DynamicObject dataEntity;

    public BizDataEventArgs(Object source) { super(source); }

    public DynamicObject getDataEntity() { return dataEntity; }
    public void setDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; }
}
