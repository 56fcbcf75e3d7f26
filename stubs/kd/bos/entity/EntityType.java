// Platform stand-in for kd.bos.entity.EntityType: an entity with a display name, fields and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    private final OrmLocaleValue displayName;

    public EntityType(String name, String displayName) {
        super(name);
        this.displayName = new OrmLocaleValue(displayName);
    }

    public OrmLocaleValue getDisplayName() {
        return displayName;
    }

    /**
     * 字段（不含分录）
     */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach((key, prop) -> {
            if (!(prop instanceof EntryProp)) {
                fields.put(key, prop);
            }
        });
        return fields;
    }

    public void addEntry(EntryType entry) {
        addProperty(new EntryProp(entry));
    }

    /**
     * 本实体及其下级分录，按实体标识
     */
    protected void collectEntities(Map<String, EntityType> entities) {
        entities.put(getName(), this);
        for (IDataEntityProperty prop : getProperties().values()) {
            if (prop instanceof EntryProp) {
                ((EntryProp) prop).getItemType().collectEntities(entities);
            }
        }
    }
}
