// Platform stand-in for kd.bos.entity.EntityMetadataCache: the entity types the host registers.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /**
     * 未注册的实体给出只有主键 id 的主实体
     */
    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> new MainEntityType(name, name));
    }
}
