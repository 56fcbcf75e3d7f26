// Platform stand-in for kd.bos.entity.MainEntityType: the main entity of a form.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(entities);
        return entities;
    }
}
