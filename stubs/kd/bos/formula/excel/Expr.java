// Platform stand-in for kd.bos.formula.excel.Expr: a parsed formula.
package kd.bos.formula.excel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlScript;

import kd.bos.entity.function.UDFunctionVisitor;

public class Expr {

    private static final Pattern STRING = Pattern.compile("'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"");

    /**
     * 函数调用：不跟在 . 之后的名称（可带 命名空间:）后接 (
     */
    private static final Pattern CALL = Pattern.compile("(?<![\\w.$])([A-Za-z_$][\\w$]*(?::[A-Za-z_$][\\w$]*)?)\\s*\\(");

    private final JexlScript script;

    public Expr(JexlScript script) {
        this.script = script;
    }

    public JexlScript getScript() {
        return script;
    }

    /**
     * 把公式调用的函数名交给访问器
     */
    public void accept(UDFunctionVisitor visitor) {
        Matcher matcher = CALL.matcher(STRING.matcher(script.getParsedText()).replaceAll("''"));
        while (matcher.find()) {
            visitor.getFuncNames().add(matcher.group(1));
        }
    }
}
