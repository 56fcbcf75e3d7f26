// Platform stand-in for kd.bos.entity.formula.BOSExpressionContext: the data context of a formula evaluation.
package kd.bos.entity.formula;

public class BOSExpressionContext {

    /**
     * @param rowDataModel 替身不读取行数据模型，取值由子类提供
     */
    public BOSExpressionContext(RowDataModel rowDataModel) {
    }
}
