// Platform stand-in for kd.bos.formula.FormulaEngine: parses and evaluates formulas with Apache Commons JEXL.
package kd.bos.formula;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.Expr;

public class FormulaEngine {

    /**
     * 带点的名称（如 entryentity.qty）作为一个变量；空值参与比较得 false 而不抛出；出错时抛出
     */
    private static final JexlEngine ENGINE = new JexlBuilder().antish(true).strict(false).silent(false).create();

    /**
     * 公式中的变量，按出现顺序、不重复；公式无法解析时抛出
     */
    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        parseFormula(formula).getScript().getVariables().forEach(path -> names.add(String.join(".", path)));
        return names.toArray(new String[0]);
    }

    /**
     * 解析公式，无法解析时抛出
     */
    public static Expr parseFormula(String formula) {
        return new Expr(ENGINE.createScript(formula));
    }

    /**
     * 以变量值计算公式；替身的函数库为空，funcs 不参与计算
     */
    public static Object execExcelFormula(Expr expr, Map<String, Object> ctx, BOSUDFunction[] funcs) {
        return expr.getScript().execute(new MapContext(ctx == null ? new HashMap<>() : ctx));
    }
}
