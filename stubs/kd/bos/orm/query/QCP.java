// Platform stand-in for kd.bos.orm.query.QCP: compare operators.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";

    public static final String in = "in";
}
