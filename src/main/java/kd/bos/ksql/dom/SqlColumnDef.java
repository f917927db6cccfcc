package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * One column of CREATE TABLE.
 */
public class SqlColumnDef {

    public String name;
    public String dataType;
    // Size of non-numeric types, 0 when none is given.
    public int length;
    // Precision and scale of NUMBER and DECIMAL; precision is -1 when no size is given.
    public int precision = -1;
    public int scale;
    public boolean autoIncrement;
    public SqlExpr defaultValueExpr;
    // TRUE for NULL, FALSE for NOT NULL, null when neither is given.
    public Boolean allowNull;
    public boolean isPrimaryKey;
    public String containtName;
    public boolean isUnique;
    public SqlExpr checkExpr;
}
