// Stand-in for the host platform: the data of a form page (header fields and entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    Object getValue(String name);

    Object getValue(String name, int row);

    void batchCreateNewEntryRow(String entryKey, int count);

    void setDataChanged(boolean changed);

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void beginInit();

    void endInit();
}
