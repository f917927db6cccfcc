package kd.bos.ksql.dom;

/**
 * A named table, with the locking hint from WITH (hint) as written, or null.
 */
public class SqlTableSource extends SqlTableSourceBase {

    public String name;
    public String lockingHint;

    public SqlTableSource(String name) {
        this.name = name;
    }
}
