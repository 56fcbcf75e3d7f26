// Platform stand-in for kd.bos.entity.SubEntryType: an entry under an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.ISubEntryType;

public class SubEntryType extends EntryType implements ISubEntryType {

    public SubEntryType(String name, String displayName) {
        super(name, displayName);
    }
}
