// Platform stand-in for kd.bos.entity.datamodel.IDataModel: the page's values by key.
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);
}
