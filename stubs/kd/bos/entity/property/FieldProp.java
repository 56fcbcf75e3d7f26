// Platform stand-in for kd.bos.entity.property.FieldProp: a field with a key, a column alias and a caption.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;

    private final String alias;

    private String displayName;

    public FieldProp(String name, String displayName) {
        this.name = name;
        this.alias = "F" + name.toUpperCase();
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
