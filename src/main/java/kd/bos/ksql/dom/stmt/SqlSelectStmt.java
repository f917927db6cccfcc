/*
 * Holds a parsed SELECT, which the formatter passes to formatSelectBase.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlSelect;

/**
 * A SELECT statement.
 */
public class SqlSelectStmt extends SqlStmt {

    public SqlSelect select;

    public SqlSelectStmt(SqlSelect select) {
        this.select = select;
    }
}
