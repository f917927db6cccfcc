package kd.bos.ksql;

import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.ksql.formater.FormaterException;
import kd.bos.ksql.formater.OceanBaseForOracleSQLFormater;
import kd.bos.ksql.parser.SqlParser;

/**
 * Translates KSQL into the SQL of the database behind a connection.
 */
public class TransUtil {

    // dbType of OceanBase in Oracle mode, the only target translated here.
    public static final int DBTYPE_OCEANBASE_ORACLE = 20;

    /**
     * Returns SQL marked with a leading dialect comment unchanged; otherwise parses one statement,
     * stores it in the context as "sqlStmt" and formats it for the target. The flag is unused.
     */
    public static String translate(String ksql, int dbType, FormatOptions options, FormaterContext context,
            boolean flag) throws SqlTranslateException {
        if (ksql.startsWith("/*dialect*/")) {
            return ksql;
        }
        if (dbType != DBTYPE_OCEANBASE_ORACLE) {
            throw new SqlTranslateException("not support dbType: " + dbType);
        }
        SqlStmt stmt = new SqlParser(ksql).parseStmt();
        context.setProperty("sqlStmt", stmt);
        try {
            return new OceanBaseForOracleSQLFormater().format(stmt, context);
        } catch (FormaterException e) {
            throw new SqlTranslateException(e.getMessage(), e);
        }
    }
}
