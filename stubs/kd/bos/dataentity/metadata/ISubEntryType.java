// Platform stand-in for kd.bos.dataentity.metadata.ISubEntryType: marks a sub-entry.
package kd.bos.dataentity.metadata;

public interface ISubEntryType {
}
