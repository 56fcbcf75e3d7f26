/*
 * Holds static helpers over filter metadata and keeps no state. One collects the ids of compare
 * types flagged as field comparisons. The other maps a field key, written plain or with a dot, to
 * the key of the entity whose field map contains it.
 */
package kd.bos.ca.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareCategory;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.FilterObject;

/**
 * @Description 过滤字段相关工具类
 */
public class FilterFieldUtil {


    /**
     * 根据过滤字段对象：FilterObject，获取其中策略为“字段”的数据比较策略id
     * @param filterObject 过滤字段对象
     * @return 策略为“字段”的数据比较策略id
     */
    public static Set<String> getFieldCompareTypeIds(FilterObject filterObject) {
        FilterMetadata filterMetaData = filterObject.getFilterMetaData();
        List<CompareCategory> compareCategories = filterMetaData.getCompareCategories();
        // Using a set means an id that appears in several categories is returned only once. The
        // result is empty when no compare type is a field comparison.
        Set<String> fieldCompareTypes = new HashSet<>(16);
        for (CompareCategory compareCategory : compareCategories) {
            List<CompareType> compareTypes = compareCategory.getCompareTypes();
            for (CompareType compareType : compareTypes) {
                if (compareType.isFieldCompare()) {
                    fieldCompareTypes.add(compareType.getId());
                }
            }
        }
        return fieldCompareTypes;
    }

    /**
     * 根据过滤字段id（如：sign1或sign_detail.sign2）得到与之所匹配的实体key，未匹配时返回空字符串
     * @param mainEntityType 主实体元数据
     * @param fieldKey 主单字段key或分录字段key
     * @return entityKey 字段id对应的实体key
     */
    public static String getEntityKeyFromMainEntity(MainEntityType mainEntityType, String fieldKey) {
        // Only the text after the last dot, the field's own key, is kept. For example,
        // sign_detail.sign2 splits into [sign_detail, sign2] and sign2 is searched for, while sign1
        // is searched for unchanged.
        String[] splitFieldAry = fieldKey.split("\\.");
        if (splitFieldAry.length > 1) {
            fieldKey = splitFieldAry[splitFieldAry.length - 1];
        }
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        // Returns the first entity whose field map contains the key, so with several matches the
        // result follows the map's iteration order. When nothing matches, the empty string is
        // returned.
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            String entityKey = entry.getKey();
            EntityType entityType = entry.getValue();
            Set<String> entityKeySet = entityType.getFields().keySet();
            if (entityKeySet.contains(fieldKey)) {
                return entityKey;
            }
        }
        return "";
    }
}
