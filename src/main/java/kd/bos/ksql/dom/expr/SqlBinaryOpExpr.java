package kd.bos.ksql.dom.expr;

/**
 * left operator right. Operator codes: 0 +, 1 AS (in CAST), 7 AND, 8 OR, 9 /, 10 =, 11 >, 12 >=,
 * 13 IS NULL, 14 <, 15 <=, 16 <>, 18 LIKE, 20 . (qualified name), 21 %, 22 *, 23 !=, 24 !<, 25 !>,
 * 26 -, 40 NOT LIKE, 41 IS NOT NULL, 42 ||, 43 ESCAPE.
 */
public class SqlBinaryOpExpr extends SqlExpr {

    public SqlExpr left;
    public int operator;
    public SqlExpr right;

    public SqlBinaryOpExpr(SqlExpr left, int operator, SqlExpr right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }
}
