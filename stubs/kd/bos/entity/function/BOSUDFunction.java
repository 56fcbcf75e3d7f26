// Platform stand-in for kd.bos.entity.function.BOSUDFunction: a user-defined formula function.
package kd.bos.entity.function;

import kd.bos.entity.formula.BOSExpressionContext;

public interface BOSUDFunction {

    /**
     * 绑定到某次计算上下文的函数实例
     */
    BOSUDFunction getInstance(BOSExpressionContext context);
}
