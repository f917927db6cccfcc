package kd.bos.ksql.dom.expr;

/**
 * The NULL literal.
 */
public class SqlNullExpr extends SqlExpr {
}
