// Platform stand-in for kd.bos.dataentity.metadata.IDataEntityProperty: a property's name and alias.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();
}
