/*
 * Holds a parsed INSERT so the formatter can dispatch on statement type.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlInsert;

/**
 * An INSERT statement.
 */
public class SqlInsertStmt extends SqlStmt {

    public SqlInsert insert;

    public SqlInsertStmt(SqlInsert insert) {
        this.insert = insert;
    }
}
