package kd.bos.ksql.dom.stmt;

/**
 * Base of all parsed statements.
 */
public abstract class SqlStmt {
}
