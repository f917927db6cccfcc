package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * One ORDER BY entry.
 */
public class SqlOrderByItem {

    public SqlExpr expr;
    // 0 is ASC, 1 is DESC.
    public int mode;
    // -1 is a plain sort; 2, 3 and 4 select a Chinese collation.
    public int chineseOrderByMode = -1;

    public SqlOrderByItem(SqlExpr expr, int mode) {
        this.expr = expr;
        this.mode = mode;
    }
}
