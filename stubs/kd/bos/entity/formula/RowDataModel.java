// Platform stand-in for kd.bos.entity.formula.RowDataModel: the row data a formula context may read (no members needed).
package kd.bos.entity.formula;

public interface RowDataModel {
}
