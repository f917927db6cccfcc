package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * One WHEN ... THEN ... branch of a CASE expression.
 */
public class SqlCaseItem {

    public SqlExpr conditionExpr;
    public SqlExpr valueExpr;

    public SqlCaseItem(SqlExpr conditionExpr, SqlExpr valueExpr) {
        this.conditionExpr = conditionExpr;
        this.valueExpr = valueExpr;
    }
}
