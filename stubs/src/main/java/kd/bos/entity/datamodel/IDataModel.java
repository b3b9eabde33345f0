// Stand-in for the host platform interface kd.bos.entity.datamodel.IDataModel: the data behind a page.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    Object getValue(String propertyName);
}
