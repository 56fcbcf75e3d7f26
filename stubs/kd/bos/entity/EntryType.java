// Platform stand-in for kd.bos.entity.EntryType: an entry of a bill.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name, String displayName) {
        super(name, displayName);
    }
}
