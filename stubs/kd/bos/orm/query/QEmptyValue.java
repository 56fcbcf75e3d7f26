// Platform stand-in for kd.bos.orm.query.QEmptyValue: the value of an "is empty" condition (null or blank).
package kd.bos.orm.query;

public class QEmptyValue {

    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }
}
