// Platform stand-in for kd.bos.entity.GetFilterFieldsParameter: which filter fields of an entity to list.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class GetFilterFieldsParameter {

    private final IDataEntityType dataEntityType;

    private boolean onlyMainEntityField;

    private boolean needMulBasedataField;

    public GetFilterFieldsParameter(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * 替身不区分兼容模式
     */
    public void setbCompatibleProductMode(boolean compatibleProductMode) {
    }

    public boolean isOnlyMainEntityField() {
        return onlyMainEntityField;
    }

    public void setOnlyMainEntityField(boolean onlyMainEntityField) {
        this.onlyMainEntityField = onlyMainEntityField;
    }

    public boolean isNeedMulBasedataField() {
        return needMulBasedataField;
    }

    public void setNeedMulBasedataField(boolean needMulBasedataField) {
        this.needMulBasedataField = needMulBasedataField;
    }
}
