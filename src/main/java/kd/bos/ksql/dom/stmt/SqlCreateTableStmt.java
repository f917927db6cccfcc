/*
 * Parsed CREATE TABLE: the name as written and the columns in declared order, which the formatter
 * keeps.
 */
package kd.bos.ksql.dom.stmt;

import java.util.List;

import kd.bos.ksql.dom.SqlColumnDef;

/**
 * CREATE TABLE name (columns).
 */
public class SqlCreateTableStmt extends SqlStmt {

    public String name;
    public List<SqlColumnDef> columnList;

    public SqlCreateTableStmt(String name, List<SqlColumnDef> columnList) {
        this.name = name;
        this.columnList = columnList;
    }
}
