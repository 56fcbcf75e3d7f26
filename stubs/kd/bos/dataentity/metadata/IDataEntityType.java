// Platform stand-in for kd.bos.dataentity.metadata.IDataEntityType.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
