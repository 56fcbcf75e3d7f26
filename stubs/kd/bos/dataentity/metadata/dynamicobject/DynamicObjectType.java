// Platform stand-in for kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a name, properties and the primary key "id".
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    /**
     * The primary key is always "id" on column FID in this stub, whereas the platform takes it
     * from the property its entity metadata marks as the key.
     */
    private final IDataEntityProperty primaryKey = new FieldProp("id", "FID");

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty findProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }
}
