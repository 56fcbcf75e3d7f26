// Platform stand-in for kd.bos.orm.query.WithEntityEntryDistinctable: one row per document.
package kd.bos.orm.query;

public class WithEntityEntryDistinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
