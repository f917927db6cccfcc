package kd.bos.ksql.dom.expr;

/**
 * Base of all expression nodes.
 */
public abstract class SqlExpr {
}
