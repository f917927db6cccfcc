package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;

/**
 * INSERT INTO with either a VALUES list or a sub query (subQuery is null when VALUES is used).
 */
public class SqlInsert {

    public String tableName;
    public List<SqlIdentifierExpr> columnList = new ArrayList<>();
    public List<SqlExpr> valueList = new ArrayList<>();
    public SqlSelect subQuery;
    private final List<String> hints = new ArrayList<>();

    /**
     * Optimizer hint texts written right after INSERT, without the comment markers.
     */
    public List<String> getHints() {
        return hints;
    }
}
