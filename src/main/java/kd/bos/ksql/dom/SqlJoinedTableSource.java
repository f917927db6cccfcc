package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * Two table sources joined. joinType: 0 inner, 1 left, 2 right, 3 full, 4 comma (no condition).
 */
public class SqlJoinedTableSource extends SqlTableSourceBase {

    public SqlTableSourceBase left;
    public SqlTableSourceBase right;
    public int joinType;
    public SqlExpr condition;

    public SqlJoinedTableSource(SqlTableSourceBase left, SqlTableSourceBase right, int joinType, SqlExpr condition) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
        this.condition = condition;
    }
}
