// Platform stand-in for kd.bos.entity.property.EntryProp: the property that holds an entry's rows.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {

    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        super(itemType.getName(), itemType.getDisplayName().toString());
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
