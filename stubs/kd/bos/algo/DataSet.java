// Platform stand-in for kd.bos.algo.DataSet: the rows of a query, closed after use.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
