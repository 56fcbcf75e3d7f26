// Platform stand-in for kd.bos.entity.EntityTypeUtil: lists the filter fields of an entity and its entries.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {

    /**
     * 主实体的字段（fieldName 为字段标识），及各分录、子分录的字段（fieldName 为 分录标识.字段标识）
     */
    public static List<FilterField> getFilterFields(GetFilterFieldsParameter parameter) {
        EntityType mainType = (EntityType) parameter.getDataEntityType();
        Map<String, EntityType> entities = mainType instanceof MainEntityType
            ? ((MainEntityType) mainType).getAllEntities() : Map.of(mainType.getName(), mainType);
        List<FilterField> filterFields = new ArrayList<>();
        for (EntityType entity : entities.values()) {
            boolean main = entity == mainType;
            if (!main && parameter.isOnlyMainEntityField()) {
                continue;
            }
            String prefix = main ? "" : entity.getName() + ".";
            String captionPrefix = main ? "" : entity.getDisplayName() + ".";
            for (IDataEntityProperty prop : entity.getFields().values()) {
                if (prop instanceof MulBasedataProp && !parameter.isNeedMulBasedataField()) {
                    continue;
                }
                String caption = prop instanceof FieldProp ? ((FieldProp) prop).getDisplayName() : prop.getName();
                filterFields.add(new FilterField(prefix + prop.getName(), entity.getName(), captionPrefix + caption, prop));
            }
        }
        return filterFields;
    }
}
