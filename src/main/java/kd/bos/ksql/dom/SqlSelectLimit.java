package kd.bos.ksql.dom;

/**
 * Row limit from TOP n or LIMIT n [OFFSET m].
 */
public class SqlSelectLimit {

    public int rowCount;
    public int offset;
    // 0 is a plain row count; the formatter rejects type 1.
    public int type = 0;

    public SqlSelectLimit(int rowCount, int offset) {
        this.rowCount = rowCount;
        this.offset = offset;
    }
}
