package kd.bos.ksql.dom.expr;

/**
 * The * of SELECT *, t.* or COUNT(*).
 */
public class SqlAllColumnExpr extends SqlExpr {
}
