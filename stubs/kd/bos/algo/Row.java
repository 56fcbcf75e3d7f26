// Platform stand-in for kd.bos.algo.Row: one row of a DataSet, values by column index.
package kd.bos.algo;

public interface Row {

    Object get(int index);
}
