package kd.bos.ksql.dom;

/**
 * A parenthesized SELECT used as a table source.
 */
public class SqlSubQueryTableSource extends SqlTableSourceBase {

    public SqlSelect subQuery;

    public SqlSubQueryTableSource(SqlSelect subQuery) {
        this.subQuery = subQuery;
    }
}
