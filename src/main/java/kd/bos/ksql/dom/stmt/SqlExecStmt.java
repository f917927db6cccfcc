package kd.bos.ksql.dom.stmt;

/**
 * A stored procedure call. The parser does not produce it; callers only test for this type.
 */
public class SqlExecStmt extends SqlStmt {
}
