/*
 * Writes a syntax tree into a single StringBuilder. format dispatches on statement type. SELECT
 * goes through formatSelectBase to the subclass's formatSelect, INSERT goes to the subclass, and
 * CREATE TABLE is framed here while the subclass writes each column. formatExpr dispatches on
 * expression type and recurses through formatArguments and formatMethodInvokeExpr. Binary
 * operators, CASE and N'...' literals go to the subclass. The buffer, the context map and
 * formaterContext are shared instance state, and the buffer is never reset. A second format call
 * on the same instance therefore returns both statements' text, so each statement needs its own
 * instance.
 */
package kd.bos.ksql.formater;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.ksql.FormaterContext;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.expr.SqlNumberExpr;
import kd.bos.ksql.dom.expr.SqlPriorExpr;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.parser.Token;

/**
 * Writes a parsed KSQL statement as Oracle SQL. Subclasses supply the statement, table source and
 * operator rules; this class dispatches statements and writes the common expressions.
 */
public abstract class OracleSQLFormater {

    // KSQL pseudo columns and the dictionary view columns they stand for, keys ignoring case.
    private static final Map<String, String> PSEUDO_COLUMNS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // The TreeMap's comparator makes lookups ignore case, so a pseudo column written in any
        // case is replaced. Several different pseudo columns map to TABLE_NAME.
        PSEUDO_COLUMNS.put(Token.KSQL_COL_NAME.value, "COLUMN_NAME");
        PSEUDO_COLUMNS.put(Token.TABNAME.value, "TABLE_NAME");
        PSEUDO_COLUMNS.put(Token.KSQL_COL_TABNAME.value, "TABLE_NAME");
        PSEUDO_COLUMNS.put(Token.KSQL_CONS_TABNAME.value, "TABLE_NAME");
        PSEUDO_COLUMNS.put(Token.KSQL_CREATETIME.value, "CREATE_TIME");
        PSEUDO_COLUMNS.put(Token.INDNAME.value, "INDEX_NAME");
        PSEUDO_COLUMNS.put(Token.KSQL_CONS_NAME.value, "CONSTRAINT_NAME");
        PSEUDO_COLUMNS.put(Token.KSQL_CONS_TYPE.value, "CONSTRAINT_TYPE");
        PSEUDO_COLUMNS.put(Token.KSQL_COL_DEFAULT.value, "DATA_DEFAULT");
        PSEUDO_COLUMNS.put(Token.KSQL_COL_NULLABLE.value, "NULLABLE");
        PSEUDO_COLUMNS.put(Token.KSQL_COL_TYPE.value, "DATA_TYPE");
        PSEUDO_COLUMNS.put(Token.KSQL_COL_LENGTH.value, "DATA_LENGTH");
    }

    // KSQL string functions and the Oracle functions that stand for them.
    private static final Map<String, String> FUNCTIONS = Map.of("CHAR", "CHR", "UCASE", "UPPER", "LCASE", "LOWER");

    // Output; a subclass may replace it while formatting, so read the field afterwards.
    protected StringBuilder buffer;
    // Formatting state such as "toUpperCase"; takes null values.
    protected Map<String, Object> context = new HashMap<>();
    protected FormaterContext formaterContext;

    /**
     * A caller's builder is appended to, not cleared, so any text already in it is part of what
     * format returns.
     */
    protected OracleSQLFormater(StringBuilder sb) {
        this.buffer = sb != null ? sb : new StringBuilder();
    }

    public abstract OracleHints getHints();

    protected abstract void formatSelect(SqlSelect select) throws FormaterException;

    protected abstract void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException;

    protected abstract void formatColumnDef(SqlColumnDef column) throws FormaterException;

    protected abstract void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException;

    protected abstract void formatCaseExpr(SqlCaseExpr expr) throws FormaterException;

    protected abstract void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException;

    protected abstract void formatNChar(SqlNCharExpr expr) throws FormaterException;

    /**
     * Writes the statement and returns the whole output.
     */
    public String format(SqlStmt stmt, FormaterContext formaterContext) throws FormaterException {
        // Stored before dispatch so subclass methods can read the caller's context while they
        // write.
        this.formaterContext = formaterContext;
        // SELECT goes through the formatSelectBase hook rather than straight to formatSelect, so a
        // subclass can override either one.
        if (stmt instanceof SqlSelectStmt selectStmt) {
            formatSelectBase(selectStmt.select);
        } else if (stmt instanceof SqlInsertStmt insertStmt) {
            formatInsertStmt(insertStmt);
        } else if (stmt instanceof SqlCreateTableStmt createStmt) {
            // For table T with columns a and b this writes "CREATE TABLE T (" + a + ", " + b +
            // ")". The parser always yields at least one column.
            buffer.append("CREATE TABLE ").append(createStmt.name).append(" (");
            for (int i = 0; i < createStmt.columnList.size(); i++) {
                if (i > 0) {
                    buffer.append(", ");
                }
                formatColumnDef(createStmt.columnList.get(i));
            }
            buffer.append(")");
        } else {
            // Any other statement node, such as SqlExecStmt, is rejected, and the message shows
            // the node's default toString.
            throw new FormaterException("not support statement: " + stmt);
        }
        return buffer.toString();
    }

    protected void formatSelectBase(SqlSelect select) throws FormaterException {
        formatSelect(select);
    }

    protected void formatExpr(SqlExpr expr) throws FormaterException {
        // Callers using the one-argument form always ask nested binary operators for parentheses.
        formatExpr(expr, true);
    }

    /**
     * Writes one expression; appendBrace asks binary operators to wrap themselves in parentheses.
     */
    protected void formatExpr(SqlExpr expr, boolean appendBrace) throws FormaterException {
        if (expr instanceof SqlIdentifierExpr identifier) {
            // A name matching a pseudo column in any case is replaced by its dictionary column
            // name; any other name is written exactly as parsed. A qualified name arrives here
            // part by part, since the parser builds it as operator 20.
            buffer.append(PSEUDO_COLUMNS.getOrDefault(identifier.value, identifier.value));
        } else if (expr instanceof SqlCharExpr charExpr) {
            formatChar(charExpr);
        } else if (expr instanceof SqlNCharExpr ncharExpr) {
            formatNChar(ncharExpr);
        } else if (expr instanceof SqlNumberExpr number) {
            // Written as parsed, including a minus sign the parser folded into the literal, e.g.
            // -5.
            buffer.append(number.text);
        } else if (expr instanceof SqlNullExpr) {
            buffer.append("NULL");
        } else if (expr instanceof SqlAllColumnExpr) {
            buffer.append("*");
        } else if (expr instanceof SqlPriorExpr prior) {
            buffer.append("PRIOR ");
            formatExpr(prior.expr);
        } else if (expr instanceof SqlBinaryOpExpr binary) {
            formatBinaryOpExpr(binary, appendBrace);
        } else if (expr instanceof SqlAggregateExpr aggregate) {
            // Locale.ENGLISH keeps the upper-casing independent of the default locale: count(*) is
            // written COUNT(*).
            buffer.append(aggregate.methodName.toUpperCase(Locale.ENGLISH));
            formatArguments(aggregate.paramList);
        } else if (expr instanceof SqlMethodInvokeExpr method) {
            formatMethodInvokeExpr(method);
        } else if (expr instanceof SqlCaseExpr caseExpr) {
            formatCaseExpr(caseExpr);
        } else {
            throw new FormaterException("not support expression: " + expr);
        }
    }

    /**
     * Writes 'text', upper-cased while the "toUpperCase" context entry is set.
     */
    protected void formatChar(SqlCharExpr expr) throws FormaterException {
        // Any non-null value turns upper-casing on, and a key mapped to null counts as unset.
        // Doubled quotes stay in the text, so 'it''s' is written back as 'it''s'.
        String text = context.get("toUpperCase") != null ? expr.text.toUpperCase() : expr.text;
        buffer.append('\'').append(text).append('\'');
    }

    /**
     * Whether the identifier names a KSQL pseudo column, whose values are stored in upper case.
     */
    protected boolean isToUpperCaseExpr(SqlIdentifierExpr expr) {
        // The check uses the same case-insensitive map, so an identifier is matched regardless of
        // case.
        return PSEUDO_COLUMNS.containsKey(expr.value);
    }

    protected void validConstraintName(String name) throws FormaterException {
        // A name of exactly 30 characters passes, and 31 is rejected.
        if (name.length() > 30) {
            throw new FormaterException("constraint name '" + name + "' is longer than 30 characters");
        }
    }

    /**
     * Writes [owner.]NAME(arg1, arg2), with KSQL's CHAR, UCASE and LCASE as CHR, UPPER and LOWER.
     */
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // With an owner, x.f(a) is written as x.F(a), and the owner is formatted as a full
        // expression.
        if (expr.owner != null) {
            formatExpr(expr.owner);
            buffer.append('.');
        }
        // Example: ucase becomes UCASE and then UPPER, while substr becomes SUBSTR and is kept.
        String name = expr.methodName.toUpperCase(Locale.ENGLISH);
        buffer.append(FUNCTIONS.getOrDefault(name, name));
        formatArguments(expr.parameters);
    }

    // Writes (a1, a2).
    private void formatArguments(List<SqlExpr> arguments) throws FormaterException {
        // An empty list gives "()". Each argument goes through formatExpr, so binary operators
        // inside are asked for parentheses.
        buffer.append('(');
        for (int i = 0; i < arguments.size(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            formatExpr(arguments.get(i));
        }
        buffer.append(')');
    }
}
