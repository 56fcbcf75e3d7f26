/*
 * A compiled formula that can list the variables it reads and evaluate itself for one data entity.
 */
package kd.bos.service.filter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.track.getvaluemode.FieldVariable;
import kd.bos.service.botp.track.getvaluemode.ReplaceVerValue;

/**
 * 公式计算接口
 */
public interface IFormulaMode {

    /**
     * 公式涉及的变量
     *
     * @return 变量列表
     */
    List<FieldVariable> getVars();

    /**
     * 按数据对象计算公式
     *
     * @param dataEntity 数据对象
     * @return 计算结果
     */
    Object execute(DynamicObject dataEntity);

    /**
     * 按数据对象计算公式
     *
     * @param dataEntity  数据对象
     * @param replaceFunc 取值替换函数
     * @return 计算结果
     */
    Object execute(DynamicObject dataEntity, ReplaceVerValue replaceFunc);
}
