package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * One entry of a select list; alias is null when none is given.
 */
public class SqlSelectItem {

    public SqlExpr expr;
    public String alias;

    public SqlSelectItem(SqlExpr expr, String alias) {
        this.expr = expr;
        this.alias = alias;
    }
}
