package kd.bos.ksql.parser;

/**
 * KSQL pseudo column and system table names that the formatter rewrites for the target database.
 * The value is the text written in KSQL; it is the constant's name except for TABNAME.
 */
public enum Token {
    KSQL_COL_NAME,
    KSQL_COL_DEFAULT,
    TABNAME("KSQL_TAB_NAME"),
    KSQL_CREATETIME,
    KSQL_COL_TABNAME,
    KSQL_COL_LENGTH,
    KSQL_COL_TYPE,
    KSQL_COL_NULLABLE,
    INDNAME,
    KSQL_CONS_NAME,
    KSQL_CONS_TABNAME,
    KSQL_CONS_TYPE,
    USERTABLES,
    USERCOLUMNS,
    TABLECOLUMNDEFAULTVALUE,
    SYSINDEXES,
    SYSCONSTRAINTS;

    public final String value;

    Token() {
        this.value = name();
    }

    Token(String value) {
        this.value = value;
    }
}
