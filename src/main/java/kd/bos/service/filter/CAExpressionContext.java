/*
 * Supplies field values to formula evaluation from one data entity that the caller swaps in before
 * each lookup. tryGetValue reads the named property and reduces it to a scalar: a referenced
 * object becomes its primary key and a localized text becomes its text in the current locale. The
 * ReplaceVerValue held here is stored for formula functions that take this context.
 */
package kd.bos.service.filter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.getvaluemode.ReplaceVerValue;

/**
 * 获取变量、函数使用的数据上下文
 */
public class CAExpressionContext extends BOSExpressionContext {

    ReplaceVerValue replaceFunc;
    private DynamicObject dataEntity;

    public ReplaceVerValue getReplaceFunc() {
        return replaceFunc;
    }

    public void setReplaceFunc(ReplaceVerValue replaceFunc) {
        this.replaceFunc = replaceFunc;
    }

    /**
     * No row data model is given; values then come only from the entity set by setDataEntity.
     */
    public CAExpressionContext() {
        super(null);
    }

    public CAExpressionContext(RowDataModel rowDataModel, ReplaceVerValue replaceFunc) {
        super(rowDataModel);
        this.replaceFunc = replaceFunc;
    }

    /**
     * 当前执行公式的数据对象
     *
     * @return
     */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /**
     * 获取变量值，数据从外部通过 setDataEntity 传入
     *
     * @param key
     * @param value
     * @return
     */
    public Boolean tryGetValue(String key, OutValue<Object> value) {

        // With no entity set, lookup fails and the caller must default the variable.
        DynamicObject dataEntity = getDataEntity();
        if (dataEntity == null) {
            return false;
        }
        Object fldValue = dataEntity.get(key);
        // Example: a customer reference field yields that customer's primary key, not the whole
        // object.
        if (fldValue instanceof DynamicObject) {
            fldValue = ((DynamicObject) fldValue).getPkValue();
        }
        if (fldValue instanceof OrmLocaleValue) {
            fldValue = ((OrmLocaleValue) fldValue).getLocaleValue();
        }
        // True is returned once an entity exists, even when the value read is null.
        value.set(fldValue);
        return true;
    }

}
