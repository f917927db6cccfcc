/*
 * Converts a parsed KSQL statement tree into Oracle-style SQL text, overriding how the Oracle
 * formatter writes inserts, column definitions, selects, table sources, CASE, DATEDIFF and binary
 * operators. The format methods write into the inherited buffer and recurse through formatExpr,
 * formatTableSource and formatSelectBase, so nested expressions and subqueries come back through
 * these same overrides. State crosses calls through shared entries: formatTableSource sets
 * "forUpdate" on a holdlock table and formatSelect consumes it after its last clause,
 * "toUpperCase" is set only around a formatChar call, and the formaterContext property
 * "binaryOpWithEscape" is set while an ESCAPE expression is written. Row limits are written with
 * ROWNUM: a bare cap goes into WHERE, sorted or grouped selects are wrapped first, and a nonzero
 * offset adds an outer numbered wrapper.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.ksql.dom.SqlCaseItem;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

/**
 * Inherits buffer, context, formaterContext and the generic formatExpr dispatch from
 * OracleSQLFormater; only the methods overridden here differ from the Oracle output.
 */
public class OceanBaseForOracleSQLFormater extends OracleSQLFormater {

    /**
     * System property names read on every getParallelNum call, so changing them at runtime affects
     * the next paginated select without restarting.
     */
    private static String KEY_PARALLEL_ENABLE = "oracle.parallel.enable";
    private static String KEY_PARALLEL_NUM    = "oracle.parallel.num";

    /**
     * SQLFormater默认构造函数
     */
    public OceanBaseForOracleSQLFormater() {
        super(null);
    }

    /**
     * 使用指定缓冲区构造SQLFormater
     */
    public OceanBaseForOracleSQLFormater(StringBuilder sb) {
        super(sb);
    }

    @Override
    public OracleHints getHints() {
        // Hints on INSERT and SELECT are written by the object that Oracle9iHints.getInstance()
        // returns, so hint syntax follows that class and not this one.
        return Oracle9iHints.getInstance();
    }

    protected String getParallelHint() {
        int num = getParallelNum();
        return num > 0 ? "/*+parallel(" + num + ")*/" : "";
    }

    private int getParallelNum() {
        // Parallelism is on unless the enable property is present and parses to false.
        boolean enable = true;
        String propValue = System.getProperty(KEY_PARALLEL_ENABLE);
        if (propValue != null) {
            try {
                // Boolean.parseBoolean does not throw and returns true only for "true" in any
                // letter case, so any other text, such as "yes", turns parallelism off.
                enable = Boolean.parseBoolean(propValue);
            } catch (Exception t) {
                DisCardUtil.discard();
            }
        }

        if (enable == false) {
            // A negative count makes getParallelHint return an empty string.
            return -1;
        }

        // Default degree when the number property is absent or not an integer.
        int num = 8;
        {
            propValue = System.getProperty(KEY_PARALLEL_NUM);
            if (propValue != null) {
                try {
                    // A non-numeric value throws NumberFormatException, which is swallowed and
                    // leaves the default of 8; a value such as "0" or "-3" is accepted here and
                    // suppresses the hint later.
                    num = Integer.parseInt(propValue);
                } catch (Exception t) {
                    DisCardUtil.discard();
                }
            }
        }

        return num;
    }

    @Override
    protected void formatNChar(SqlNCharExpr expr) throws FormaterException {
        // Writes the text between N' and ' exactly as stored in expr.text.
        buffer.append("N'");
        buffer.append(expr.text);
        buffer.append("'");
    }

    @Override
    protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
        // Set while scanning the column list when a KSQL_SEQ column is present; it only changes
        // the INSERT ... SELECT form, never the VALUES form.
        boolean hasRowNum = false;
        SqlInsert insert = stmt.insert;
        buffer.append("INSERT ");

        // Hints, when present, are written between INSERT and INTO by the hints object; both
        // branches then write INTO.
        if (insert.getHints() != null && insert.getHints().isEmpty() == false) {
            getHints().formatHints(insert.getHints(), insert, buffer);
            buffer.append("INTO ");
        } else {
            buffer.append("INTO ");
        }

        buffer.append(insert.tableName);

        if (insert.columnList.isEmpty() == false) {
            buffer.append(" (");

            boolean flag = false;
            // Columns are joined with ", " using a flag that is false only before the first item;
            // an empty column list writes no parentheses at all.
            Iterator iterator = insert.columnList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }

                Object colItem = iterator.next();
                if (colItem instanceof SqlIdentifierExpr) {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
                    // Compared ignoring case, so ksql_seq also triggers the ROWNUM wrapper; the
                    // identifier text itself is still written unchanged.
                    if (identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
                        hasRowNum = true;
                    }
                    buffer.append(identExpr.value);
                } else if (colItem instanceof String) {
                    buffer.append((String) colItem);
                } else {
                    // Only identifier expressions and plain strings are valid column items;
                    // anything else aborts with the partially written statement left in the
                    // buffer.
                    throw new FormaterException("unexpect expression: '" + colItem + "'");
                }
                flag = true;
            }
            buffer.append(")");
        }

        // A non-empty value list produces a VALUES clause; otherwise the statement is written as
        // INSERT ... SELECT from insert.subQuery.
        if (insert.valueList.size() != 0) {
            buffer.append(" VALUES (");

            boolean flag = false;
            Iterator iterator = insert.valueList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }

                SqlExpr valueExpr = (SqlExpr) iterator.next();
                formatExpr(valueExpr);
                flag = true;
            }

            buffer.append(")");

        } else {
            buffer.append(" ");
            // With KSQL_SEQ the subquery is numbered by ROWNUM, e.g. INSERT INTO T (KSQL_SEQ, A)
            // with subquery SELECT A FROM S becomes INSERT INTO T (KSQL_SEQ, A) SELECT
            // ROWNUM,KSQL_V1.* FROM (SELECT A FROM S) KSQL_V1, so the sequence fills the first
            // listed column.
            if (hasRowNum) {
                buffer.append("SELECT ROWNUM,KSQL_V1.* FROM (");
            }
            formatSelectBase(stmt.insert.subQuery);
            if (hasRowNum) {
                buffer.append(") KSQL_V1");
            }
        }
    }

    @Override
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        // Writes name, mapped type, default, nullability, constraint name, PRIMARY KEY, UNIQUE and
        // CHECK in that fixed order; type names are matched ignoring case and the first matching
        // branch wins.
        buffer.append(column.name);
        buffer.append(" ");

        if (column.dataType.equalsIgnoreCase("CHAR")) {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(")");

        } else if (column.dataType.equalsIgnoreCase("VARCHAR") || column.dataType.equalsIgnoreCase("VARCHAR2")) {
            buffer.append("VARCHAR2 (");
            buffer.append(column.length);
            buffer.append(")");

        } else if (column.dataType.equalsIgnoreCase("NCHAR")) {
            buffer.append("NCHAR (");
            buffer.append(column.length);
            buffer.append(")");

        } else if (column.dataType.equalsIgnoreCase("NVARCHAR") || column.dataType.equalsIgnoreCase("NVARCHAR2")) {
            buffer.append("NVARCHAR2 (");
            buffer.append(column.length);
            buffer.append(")");

        } else if (column.dataType.equalsIgnoreCase("NUMBER") || column.dataType.equalsIgnoreCase("DECIMAL")) {
            // A negative precision means none was given and yields a bare NUMBER; otherwise both
            // precision and scale are written, e.g. precision 18 and scale 2 give NUMBER (18, 2).
            if (column.precision >= 0) {
                buffer.append("NUMBER (");
                buffer.append(column.precision);
                buffer.append(", ");
                buffer.append(column.scale);
                buffer.append(")");

            } else {
                buffer.append("NUMBER");
            }

        } else if (column.dataType.equalsIgnoreCase("INT") && column.autoIncrement == false
                || column.dataType.equalsIgnoreCase("INTEGER") && column.autoIncrement == false) {
            // Reached for INT or INTEGER only when autoIncrement is false. An auto-increment INT
            // skips this branch and is handled further down; an auto-increment INTEGER matches no
            // branch and is rejected with the unsupported-datatype exception.
            buffer.append("NUMBER (10)");
        } else if (column.dataType.equalsIgnoreCase("SMALLINT")) {
            buffer.append("NUMBER (10)");
        } else if (column.dataType.equalsIgnoreCase("BIGINT")) {
            buffer.append("NUMBER (19)");

        } else if (column.dataType.equalsIgnoreCase("DATETIME") || column.dataType.equalsIgnoreCase("DATE")) {
            buffer.append("DATE");
        } else if (column.dataType.equalsIgnoreCase("LONG")) {
            buffer.append("LONG");

        } else if (column.dataType.equalsIgnoreCase("RAW") || column.dataType.equalsIgnoreCase("BINARY")) {
            buffer.append("RAW (");
            buffer.append(column.length);
            buffer.append(")");

        } else if (column.dataType.equalsIgnoreCase("LONG RAW") || column.dataType.equalsIgnoreCase("VARBINARY")) {
            buffer.append("RAW (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("ROWID")) {
            buffer.append("ROWID");

        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            buffer.append("BLOB");
        } else if (column.dataType.equalsIgnoreCase("CLOB") || column.dataType.equalsIgnoreCase("NCLOB")) {
            buffer.append("CLOB");

        } else if (column.dataType.equalsIgnoreCase("BFILE")) {
            buffer.append("BFILE");

        } else if (column.dataType.equalsIgnoreCase("UROWID")) {
            buffer.append("UROWID");

        }

        else if (column.dataType.equalsIgnoreCase("FLOAT")) {
            // A length of 0 is treated as unspecified and yields a bare FLOAT.
            if (column.length != 0) {
                buffer.append("FLOAT (");
                buffer.append(column.length);
                buffer.append(")");
            } else {
                buffer.append("FLOAT");
            }
        } else if (column.dataType.equalsIgnoreCase("INT") && column.autoIncrement == true) {
            // Writes plain INT and records the column name in context under "Identity" for
            // whatever later step reads it; only this branch sets that entry.
            buffer.append("INT");
            context.put("Identity", column.name);
        } else if (column.dataType.equalsIgnoreCase("XMLTYPE") || column.dataType.equalsIgnoreCase("XML")) {
            buffer.append("XMLTYPE");
        } else {
            // Every type name not matched above fails here, after the column name and a space were
            // already written to the buffer.
            throw new FormaterException(
                    "not support datatype, column name is '" + column.name + "' datatype is '" + column.dataType + "'");
        }

        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            // When a character literal default prints as an empty string through toString(), a
            // quoted single space is written instead of formatting the literal.
            if ((column.defaultValueExpr instanceof SqlCharExpr
                    || column.defaultValueExpr instanceof SqlNCharExpr)
                    && "".equals(column.defaultValueExpr.toString())) {
                buffer.append(" ' ' ");
            } else {
                formatExpr(column.defaultValueExpr);
            }
        }

        // TRUE writes NULL except on primary-key columns, FALSE writes NOT NULL, and an unset
        // allowNull writes nothing so the database default applies.
        if (column.allowNull != null && column.allowNull == Boolean.TRUE) {
            if (!column.isPrimaryKey) {
                buffer.append(" NULL");
            }
        } else if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
            buffer.append(" NOT NULL");
        } else {
            DisCardUtil.discard();
        }

        if (column.containtName != null && column.containtName.length() != 0) {

            // The name is checked by the inherited validConstraintName before anything is written
            // for it.
            validConstraintName(column.containtName);

            buffer.append(" CONSTRAINT ");
            buffer.append(column.containtName);
        }

        // PRIMARY KEY and UNIQUE come after the constraint name, so a named constraint applies to
        // the first of them written.
        if (column.isPrimaryKey) {
            buffer.append(" PRIMARY KEY");
        }

        if (column.isUnique) {
            buffer.append(" UNIQUE");
        }

        if (column.checkExpr != null) {
            buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }

    @Override
    protected void formatSelect(SqlSelect select) throws FormaterException {
        // SELECT ... INTO becomes CREATE TABLE ... AS, written before selectStart is taken so
        // pagination wrapping never moves this prefix.
        if (select.into != null) {
            buffer.append("CREATE TABLE ");
            buffer.append(select.into.new_table);
            buffer.append(" AS ");
        }
        // The page wrapper below goes around this select's own text, which starts here.
        int selectStart = buffer.length();
        // A HOLDLOCK table of this select sets "forUpdate"; a subquery keeps the outer one aside.
        Object outerForUpdate = context.remove("forUpdate");
        {
            // A limit combined with ORDER BY or GROUP BY opens an extra SELECT * FROM ( so the
            // ROWNUM cap is applied outside, to the sorted or grouped rows; the matching close is
            // written after the ORDER BY clause.
            if ((select.limit != null)
                    && ((select.orderBy.size() != 0) || (select.groupBy.size() != 0))) {
                buffer.append("SELECT * FROM (SELECT ");
            } else {
                buffer.append("SELECT ");
            }
        }

        // Hints follow SELECT (or the inner SELECT of the wrapper) directly.
        this.getHints().formatHints(select.getHints(), select, buffer);

        // Only 0 (none) and 1 (DISTINCT) are accepted; any other distinct value aborts the whole
        // select.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct == 0) {
            DisCardUtil.discard();
        } else {
            throw new FormaterException("distinct option not support.");
        }

        boolean flag = false;
        // Each item is processed in three steps: bare dictionary tokens get a default alias,
        // aggregate parameters are renamed in place, then the item is written with dictionary
        // tokens replaced by the real dictionary column names.
        Iterator iterator = select.selectList.iterator();
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }

            SqlSelectItem item = (SqlSelectItem) iterator.next();
            // A bare identifier equal, ignoring case, to one of the listed Token values and having
            // a null alias is given that token's text as its alias. The select item is changed in
            // the tree, so formatting the same select again sees the alias already set.
            if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)
                    && item.alias == null) {
                item.alias = Token.KSQL_COL_NAME.value;
            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)
                    && item.alias == null) {
                item.alias = Token.KSQL_COL_DEFAULT.value;
            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)
                    && item.alias == null) {
                item.alias = Token.TABNAME.value;
            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)
                    && item.alias == null) {
                item.alias = Token.KSQL_CREATETIME.value;
            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)
                    && item.alias == null) {
                item.alias = Token.KSQL_COL_TABNAME.value;
            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)
                    && item.alias == null) {
                item.alias = Token.KSQL_COL_LENGTH.value;
            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)
                    && item.alias == null) {
                item.alias = Token.KSQL_COL_TYPE.value;
            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)
                    && item.alias == null) {
                item.alias = Token.KSQL_COL_NULLABLE.value;
            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)
                    && item.alias == null) {
                item.alias = Token.INDNAME.value;
            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)
                    && item.alias == null) {
                item.alias = Token.KSQL_CONS_NAME.value;

            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)
                    && item.alias == null) {
                item.alias = Token.KSQL_CONS_TABNAME.value;

            } else if ((item.expr instanceof SqlIdentifierExpr)
                    && ((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)
                    && item.alias == null) {
                item.alias = Token.KSQL_CONS_TYPE.value;
            } else if (item.expr instanceof SqlAggregateExpr) {

                // Identifier parameters of an aggregate that match a dictionary token are
                // overwritten in the tree with dictionary column names, e.g. a KSQL_COL_NAME
                // argument becomes COLUMN_NAME; the change persists in the parsed statement.
                List paramList = ((SqlAggregateExpr) item.expr).paramList;
                Iterator paramListItor = paramList.iterator();
                while (paramListItor.hasNext()) {

                    SqlExpr param = (SqlExpr) paramListItor.next();

                    if (param instanceof SqlIdentifierExpr) {

                        if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                            ((SqlIdentifierExpr) param).value = "COLUMN_NAME";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.TABNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.INDNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "INDEX_NAME";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                            ((SqlIdentifierExpr) param).value = "CONSTRAINT_NAME";

                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "TABLE_NAME";

                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                            ((SqlIdentifierExpr) param).value = "CONSTRAINT_TYPE";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                            ((SqlIdentifierExpr) param).value = "DATA_DEFAULT";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                            ((SqlIdentifierExpr) param).value = "NULLABLE";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                            ((SqlIdentifierExpr) param).value = "DATA_LENGTH";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                            ((SqlIdentifierExpr) param).value = "DATA_TYPE";
                        }

                    }
                }

            }
            //　针对系统表转换，是否要输出别名，如表USERTABLES，别名TABLE来自KSQL_TAB_NAME
            // 结转换后，就要把ALIAS输出为TABLE，避免KSQL_TAB_NAME字样输出，同样KSQL_COL_NAME这种字样
            if (item.alias != null && item.alias.length() != 0) {

                // With an alias, a dictionary token is written as a new identifier holding the
                // dictionary column name, so the token text appears only as the alias after it;
                // all other expressions are formatted as given.
                if (item.expr instanceof SqlIdentifierExpr) {

                    if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                        columnNameExpr.value = "COLUMN_NAME";
                        formatExpr(columnNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                        SqlIdentifierExpr createTimeExpr = new SqlIdentifierExpr();
                        createTimeExpr.value = "CREATE_TIME";
                        formatExpr(createTimeExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr indexNameExpr = new SqlIdentifierExpr();
                        indexNameExpr.value = "INDEX_NAME";

                        formatExpr(indexNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr constraintNameExpr = new SqlIdentifierExpr();
                        constraintNameExpr.value = "CONSTRAINT_NAME";

                        formatExpr(constraintNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr constraintTypeExpr = new SqlIdentifierExpr();
                        constraintTypeExpr.value = "CONSTRAINT_TYPE";

                        formatExpr(constraintTypeExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr dataDefaultExpr = new SqlIdentifierExpr();
                        dataDefaultExpr.value = "DATA_DEFAULT";

                        formatExpr(dataDefaultExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr nullableExpr = new SqlIdentifierExpr();
                        nullableExpr.value = "NULLABLE";

                        formatExpr(nullableExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                        SqlIdentifierExpr dataTypeExpr = new SqlIdentifierExpr();
                        dataTypeExpr.value = "DATA_TYPE";

                        formatExpr(dataTypeExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                        SqlIdentifierExpr dataLengthExpr = new SqlIdentifierExpr();
                        dataLengthExpr.value = "DATA_LENGTH";
                        formatExpr(dataLengthExpr);
                    } else {
                        formatExpr(item.expr);
                    }

                } else {
                    formatExpr(item.expr);
                }

                buffer.append(" ");
                // The alias is always upper-cased and separated by a space, without AS.
                buffer.append(item.alias.toUpperCase());
            } else {
                // Reached when the alias is null or empty. Because null-alias dictionary tokens
                // were aliased above, these mappings act on items whose alias is the empty string;
                // they use the two-argument formatExpr with false.
                if (item.expr instanceof SqlIdentifierExpr) {
                    if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                        columnNameExpr.value = "COLUMN_NAME";
                        formatExpr(columnNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                        SqlIdentifierExpr createTimeExpr = new SqlIdentifierExpr();
                        createTimeExpr.value = "CREATE_TIME";
                        formatExpr(createTimeExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr indexNameExpr = new SqlIdentifierExpr();
                        indexNameExpr.value = "INDEX_NAME";
                        formatExpr(indexNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr constraintNameExpr = new SqlIdentifierExpr();
                        constraintNameExpr.value = "CONSTRAINT_NAME";

                        formatExpr(constraintNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";

                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr constraintTypeExpr = new SqlIdentifierExpr();
                        constraintTypeExpr.value = "CONSTRAINT_TYPE";
                        formatExpr(constraintTypeExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr dataDefaultExpr = new SqlIdentifierExpr();
                        dataDefaultExpr.value = "DATA_DEFAULT";
                        formatExpr(dataDefaultExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr nullableExpr = new SqlIdentifierExpr();
                        nullableExpr.value = "NULLABLE";
                        formatExpr(nullableExpr, false);
                    } else {
                        formatExpr(item.expr, false);
                    }
                } else {
                    formatExpr(item.expr, false);
                }

            }
            flag = true;
        }

        // A select without any table source reads FROM DUAL.
        if (select.tableSource != null) {
            buffer.append(" FROM ");

            formatTableSource(select.tableSource);
        } else {
            buffer.append(" FROM DUAL");
        }

        boolean whereFlag = false;

        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
            whereFlag = true;
        }

        // Without ORDER BY or GROUP BY the cap goes straight into this select's WHERE, joined with
        // AND when a condition was already written.
        if (select.limit != null && select.orderBy.size() == 0
                && select.groupBy.size() == 0) {
            if (!whereFlag) {
                buffer.append(" WHERE ROWNUM <= ");
            } else {
                buffer.append(" AND ROWNUM <= ");
            }
            // The cap counts skipped rows too: offset 20 with rowCount 10 writes ROWNUM <= 30, and
            // the offset wrapper below then keeps rows 21 to 30.
            buffer.append(select.limit.rowCount + select.limit.offset);

            // A limit of type 1 is rejected after the ROWNUM text was already appended, leaving
            // partial text in the buffer.
            if (select.limit.type == 1) {
                throw new FormaterException("Not support");
            }

            whereFlag = true;
        }

        // start with
        if (select.hierarchicalQueryClause != null) {
            // START WITH is optional, but a hierarchical clause without a CONNECT BY condition is
            // rejected.
            if (select.hierarchicalQueryClause.startWithCondition != null) {
                buffer.append(" START WITH ");
                formatExpr(select.hierarchicalQueryClause.startWithCondition);
            }

            if (select.hierarchicalQueryClause.connectByCondition == null) {
                throw new FormaterException("connectByCondition is null");
            }
            buffer.append(" CONNECT BY ");
            formatExpr(select.hierarchicalQueryClause.connectByCondition);
        }

        if (select.groupBy.size() != 0) {
            buffer.append(" GROUP BY ");
            // With rollup the whole group list is wrapped, e.g. GROUP BY ROLLUP(A, B).
            if (select.hasWithRollUp) {
                buffer.append("ROLLUP(");
            }
            flag = false;
            iterator = select.groupBy.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr expr = (SqlExpr) iterator.next();
                formatExpr(expr);

                flag = true;
            }

            if (select.hasWithRollUp) {
                buffer.append(")");
            }
        }

        if (select.having != null) {
            buffer.append(" HAVING ");
            formatExpr(select.having);
        }

        if (select.orderBy.size() != 0) {
            buffer.append(" ORDER BY ");
            flag = false;
            iterator = select.orderBy.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }

                SqlOrderByItem orderByItem = (SqlOrderByItem) iterator.next();
                // Chinese
                if (orderByItem.chineseOrderByMode != -1) {
                    // Modes 2, 3 and 4 sort through NLSSORT with the Chinese pinyin, stroke and
                    // radical linguistic sorts respectively; -1 means an ordinary sort key.
                    buffer.append("NLSSORT(");
                    formatExpr(orderByItem.expr);
                    buffer.append(",'NLS_SORT=");
                    if (orderByItem.chineseOrderByMode == 2) {
                        buffer.append("SCHINESE_PINYIN_M')");
                    } else if (orderByItem.chineseOrderByMode == 3) {
                        buffer.append("SCHINESE_STROKE_M')");
                    } else if (orderByItem.chineseOrderByMode == 4) {
                        buffer.append("SCHINESE_RADICAL_M')");
                    }
                } else {
                    formatExpr(orderByItem.expr);
                }

                // Mode 0 writes ASC; every other mode value writes DESC.
                if (orderByItem.mode == 0) {
                    buffer.append(" ASC");
                } else {
                    buffer.append(" DESC");
                }
                flag = true;
            }

            if (select.distinct != 1 && select.limit != null && select.groupBy.size() == 0) {
                DisCardUtil.discard();
            }
        }

        // FOR UPDATE follows the last clause of the select that holds the locked table.
        if (context.remove("forUpdate") != null) {
            // Taking the entry out here means a holdlock table in this select adds FOR UPDATE
            // exactly once, after GROUP BY, HAVING and ORDER BY but inside any ROWNUM wrapper.
            buffer.append(" FOR UPDATE");
        }
        // Puts back the value saved before this select's table sources were formatted, so a nested
        // select neither loses nor triggers the enclosing select's FOR UPDATE.
        context.put("forUpdate", outerForUpdate);

        if ((select.limit != null) && (select.groupBy.size() != 0 || select.orderBy.size() != 0)) {
            if (select.limit != null) {
                // Closes the wrapper opened at the start with the same total cap of rowCount plus
                // offset.
                buffer.append(") WHERE ROWNUM <= ");
                buffer.append(select.limit.rowCount + select.limit.offset);
                if (select.limit.type == 1) {
                    throw new FormaterException("Not support");
                }
            }
        }

        // A nonzero offset needs row numbers, so this select's whole text from selectStart is
        // wrapped in two more selects that number rows and keep a range; comments such as hints
        // are lifted out first so they stay at the front.
        if ((select.limit != null) && (select.limit.offset != 0)) {

            // 分页包装前先把本select中的注释（如hint）摘出，包装后放回到本select的最前面
            List<CommentsPos> comments = this.collectCommentsPos(buffer, selectStart);

            // buffer2 receives the buffer text with every comment found after selectStart cut out;
            // commentStr collects the cut comments in order.
            StringBuilder buffer2 = new StringBuilder();
            StringBuilder commentStr = new StringBuilder();

            if (comments.size() > 0) {
                int lastCommentEnd = 0;

                // Copies the gaps between comments, starting at offset 0 so text before
                // selectStart is kept, then the tail after the last comment. Since all cuts lie
                // after selectStart, selectStart still marks where this select begins in buffer2.
                for (int i = 0; i < comments.size(); i++) {
                    CommentsPos comment = comments.get(i);
                    commentStr.append(buffer.substring(comment.commentStart, comment.commentEnd));
                    if (lastCommentEnd < comment.commentStart) {
                        buffer2.append(buffer.substring(lastCommentEnd, comment.commentStart));
                    }
                    if (i == comments.size() - 1) {
                        buffer2.append(buffer.substring(comment.commentEnd, buffer.length()));
                    }
                    lastCommentEnd = comment.commentEnd;
                }

                // From here on the formatter writes into buffer2, which replaces the buffer field.
                buffer = buffer2;
            }

            buffer.insert(selectStart, "SELECT " + getParallelHint()
                    + "* FROM ( SELECT rownum_t.*,ROWNUM as rownum_r FROM ( ");
            buffer.append(")  rownum_t) rownum_t2 WHERE rownum_t2.rownum_r BETWEEN ")
                    .append(select.limit.offset + 1).append(" AND ")
                    .append(select.limit.rowCount + select.limit.offset);

            // The comments go back in front of this select, ahead of the wrapper's SELECT.
            if (comments.size() > 0) {
                buffer.insert(selectStart, commentStr);
            }

        }
    }

    @Override
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        // A null table source writes nothing and returns.
        if (tableSource == null) {
            return;
        }

        if (tableSource instanceof SqlTableSource) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            // Dictionary pseudo-table names, compared ignoring case, are replaced by Oracle
            // dictionary views; USERTABLES becomes an inline view that names OBJECT_NAME as
            // TABLE_NAME and CREATED as CREATE_TIME to match the column mapping in formatSelect.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                buffer.append(
                        "(SELECT OBJECT_NAME TABLE_NAME,CREATED CREATE_TIME FROM USER_OBJECTS WHERE OBJECT_TYPE='TABLE' OR OBJECT_TYPE='VIEW')");

            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("USER_TAB_COLUMNS");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.TABLECOLUMNDEFAULTVALUE.value)) {
                buffer.append("USER_TAB_COLUMNS");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append("USER_INDEXES");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("USER_CONSTRAINTS");
            } else {
                buffer.append(simpleTableSource.name);
            }

            // Aliases are upper-cased and written without AS.
            if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toUpperCase());
            }
            // Only a "holdlock" hint (in any case) has an effect: formatSelect writes FOR UPDATE
            // after the select's last clause. Any other locking hint is dropped.
            if (simpleTableSource.lockingHint != null && simpleTableSource.lockingHint.length() > 0) {
                // Only the flag is recorded here; FOR UPDATE itself is written by formatSelect, so
                // a holdlock outside a select being formatted has no visible effect until that
                // select ends.
                if ("holdlock".equalsIgnoreCase(simpleTableSource.lockingHint)) {
                    context.put("forUpdate", "forUpdate");
                }
            }
        } else if (tableSource instanceof SqlJoinedTableSource) {
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            // Left side, join keyword, right side, then ON; nesting recurses, so a chain of joins
            // is written left to right.
            formatTableSource(joinedTable.left);

            switch (joinedTable.joinType) {
            case 0:
                buffer.append(" INNER JOIN ");
                break;

            case 1:
                buffer.append(" LEFT OUTER JOIN ");
                break;

            case 2:
                buffer.append(" RIGHT OUTER JOIN ");
                break;
            case 3:
                buffer.append(" FULL OUTER JOIN ");
                break;
            case 4:
                // Join type 4 is a comma join; any value outside 0 to 4 throws after the left side
                // was written.
                buffer.append(", ");
                break;
            default:
                throw new FormaterException("error");
            }
            formatTableSource(joinedTable.right);
            // ON is written only when the join carries a condition, which is how comma joins and
            // condition-less joins come out.
            if (joinedTable.condition != null) {
                buffer.append(" ON ");
                formatExpr(joinedTable.condition);
            }

        } else if (tableSource instanceof SqlSubQueryTableSource) {
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            // A subquery source is written in parentheses through formatSelectBase, followed by
            // its upper-cased alias when one is set.
            buffer.append("(");
            this.formatSelectBase(subQueryTableSource.subQuery);
            buffer.append(")");
            if (tableSource.alias != null) {
                buffer.append(" ");
                buffer.append(tableSource.alias.toUpperCase());
            }
        } else {
            throw new FormaterException("not support tableSource:" + tableSource);
        }
    }

    // 找出从start起所有 /* ... */ 注释的起止位置
    private List<CommentsPos> collectCommentsPos(StringBuilder buffer, int start) {
        char query[] = buffer.toString().toCharArray();
        int queryLength = query.length;
        char lastChar = 0, car = 0;
        int commentEnd = 0;
        int commentStart = -1;
        List<CommentsPos> comments = new ArrayList<CommentsPos>();

        for (int i = start; i < queryLength; i++) {
            car = query[i];
            switch (car) {
            case '/':
                if (lastChar == '*') {
                    commentEnd = i + 1;
                    if (commentEnd > commentStart && commentStart != -1) {
                        comments.add(new CommentsPos(commentStart, commentEnd));
                        commentStart = -1;
                    }
                }
                lastChar = car;
                break;
            case '*':
                if (lastChar == '/') {
                    commentStart = i - 1;
                }
                lastChar = car;
                break;
            default:
                lastChar = car;
            }
        }
        return comments;
    }

    static class CommentsPos {
        /**
         * Start is inclusive and end exclusive, matching StringBuilder.substring.
         */
        int commentEnd = 0, commentStart = -1;

        CommentsPos(int commentStart, int commentEnd) {
            this.commentStart = commentStart;
            this.commentEnd = commentEnd;
        }
    }

    @Override
    protected void formatCaseExpr(SqlCaseExpr expr) throws FormaterException {
        // With a value expression this writes the simple CASE x WHEN ... form; without one each
        // WHEN holds a full condition.
        buffer.append("CASE ");
        if (expr.valueExpr != null) {
            formatExpr(expr.valueExpr);
        }
        Iterator iterator = expr.itemList.iterator();
        while (iterator.hasNext()) {
            buffer.append(" WHEN ");
            SqlCaseItem caseItem = (SqlCaseItem) iterator.next();
            formatExpr(caseItem.conditionExpr);
            buffer.append(" THEN ");
            formatExpr(caseItem.valueExpr);
        }

        if (expr.elseExpr != null) {
            buffer.append(" ELSE ");
            formatExpr(expr.elseExpr);
        }
        // ELSE is optional; every CASE ends with END even with no items.
        buffer.append(" END");
    }

    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // Upper-casing with Locale.ENGLISH keeps the DATEDIFF match independent of the default
        // locale; every other function goes to the Oracle formatter.
        String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
        if (methodNameI.compareTo("DATEDIFF") == 0) {
            // An owner is written as a dotted prefix before whatever DATEDIFF text follows.
            if (expr.owner != null) {
                this.formatExpr(expr.owner);
                buffer.append('.');
            }
            // The two-argument form subtracts the first argument from the second, scales the
            // difference by 60 * 60 * 24, and keeps only part of its TO_CHAR text through SUBSTR
            // before FLOOR; the difference expression is written twice.
            if (expr.parameters.size() == 2) {
                buffer.append("FLOOR(SUBSTR(TO_CHAR((");
                this.formatExpr(expr.parameters.get(1));
                buffer.append(" - ");
                this.formatExpr(expr.parameters.get(0));
                buffer.append(") * 60 * 60 * 24),0,LENGTH(TO_CHAR((");
                this.formatExpr(expr.parameters.get(1));
                buffer.append(" - ");
                this.formatExpr(expr.parameters.get(0));
                buffer.append(") * 60 * 60 * 24))-19))");
            } else {
                if (expr.parameters.size() == 3) {

                    // In the three-argument form the first argument must be a bare identifier
                    // naming the unit, the second is the start and the third the end; the result
                    // is end minus start.
                    SqlExpr datepartExpr = expr.parameters.get(0);
                    String datepart;
                    if (datepartExpr instanceof SqlIdentifierExpr) {
                        datepart = ((SqlIdentifierExpr) datepartExpr).value;
                    } else {
                        throw new FormaterException("illegal datepart.");
                    }

                    if (datepart == null || datepart.length() == 0) {
                        throw new FormaterException("illegal datepart.");
                    }

                    datepart = datepart.toUpperCase(Locale.ENGLISH);
                    if (("YEAR").equals(datepart) || ("YY").equals(datepart)
                            || ("YYYY").equals(datepart)) {
                        // Both dates are truncated to their year before MONTHS_BETWEEN, so the
                        // month gap is a multiple of 12 and dividing by 12 gives whole years.
                        buffer.append("ROUND(MONTHS_BETWEEN(TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'YYYY'), TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'YYYY'))/12)");
                    } else if (("MONTH").equals(datepart) || ("MM").equals(datepart)
                            || ("M").equals(datepart)) {
                        buffer.append("ROUND(MONTHS_BETWEEN(TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'MM'), TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'MM')))");
                    } else if (("DAY").equals(datepart) || ("DD").equals(datepart)
                            || ("D").equals(datepart)) {
                        // Truncating to the day removes times, so the subtraction counts calendar
                        // days; ROUND makes the result a whole number.
                        buffer.append("ROUND( TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'DD') - TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'DD'))");
                    } else if (("HOUR").equals(datepart) || ("HH").equals(datepart)) {
                        // 小时为单位
                        buffer.append("((TRUNC( CAST(");
                        // Hour truncation then multiplying the day fraction by 24: start 10:50 and
                        // end 11:10 on the same day truncate to 10:00 and 11:00, a difference of
                        // 1/24 day, giving 1.
                        this.formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'HH')  - TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'HH') ) * 24)");
                    } else if (("MINUTE").equals(datepart) || ("MI").equals(datepart)
                            || ("N").equals(datepart)) {
                        // 分钟为单位
                        buffer.append("(( TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'MI') - TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'MI')) * 24 * 60)");
                    } else if (("SECOND").equals(datepart) || ("SS").equals(datepart)
                            || ("S").equals(datepart)) {
                        // 秒为单位
                        buffer.append("((TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(2));
                        buffer.append(" AS DATE), 'SS') - TRUNC( CAST(");
                        this.formatExpr(expr.parameters.get(1));
                        buffer.append(" AS DATE), 'SS')) * 24 * 60 * 60)");
                    } else {
                        // Unit names are matched after upper-casing, so "yy" works, but anything
                        // outside the listed spellings is rejected.
                        throw new FormaterException("not support datepart:" + datepart);
                    }

                } else {
                    throw new FormaterException("unexpect parameters.");
                }
            }
        } else {
            // Non-DATEDIFF calls are left to the Oracle formatter unchanged.
            super.formatMethodInvokeExpr(expr);
        }
    }

    @Override
    protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
        // Operator 21 is written as MOD(left, right) rather than an infix sign.
        if (expr.operator == 21) {
            buffer.append("MOD(");
            formatExpr(expr.left);
            buffer.append(", ");
            formatExpr(expr.right);
            buffer.append(")");
            return;
        } else if (expr.operator == 13) {
            // Operators 13 and 41 ignore the right operand and write a parenthesized IS NULL or IS
            // NOT NULL test.
            buffer.append("(");
            formatExpr(expr.left);
            buffer.append(" IS NULL)");
            return;
        } else if (expr.operator == 41) {
            buffer.append("(");
            formatExpr(expr.left);
            buffer.append(" IS NOT NULL)");
            return;
        } else if (expr.operator == 0) {
            // Operator 0 becomes string concatenation with || when either operand is a character
            // literal; otherwise the checks below look one level deeper, and if none matches it
            // falls through to the generic + at the end.
            if ((expr.left instanceof SqlCharExpr)
                    || (expr.left instanceof SqlNCharExpr)
                    || (expr.right instanceof SqlCharExpr)
                    || (expr.right instanceof SqlNCharExpr)) {
                formatExpr(expr.left);
                buffer.append(" || ");
                formatExpr(expr.right);
                return;
            }

            // Function names are compared with equals, so only the exact upper-case spellings
            // listed switch to ||.
            if (expr.left instanceof SqlMethodInvokeExpr) {
                SqlMethodInvokeExpr funcExpr = (SqlMethodInvokeExpr) expr.left;
                // The parser hands function names over upper-cased, so "upper" in any case
                // switches to "||".
                if (funcExpr.methodName.equals("CHAR")
                        || funcExpr.methodName.equals("LTRIM")
                        || funcExpr.methodName.equals("RTRIM")
                        || funcExpr.methodName.equals("LCASE")
                        || funcExpr.methodName.equals("LOWER")
                        || funcExpr.methodName.equals("UPPER")
                        || funcExpr.methodName.equals("UCASE")
                        || funcExpr.methodName.equals("SUBSTR")) {
                    formatExpr(expr.left);
                    buffer.append(" || ");
                    formatExpr(expr.right);
                    return;
                }
            }

            // On the right side only a CHAR call switches to ||.
            if (expr.right instanceof SqlMethodInvokeExpr) {
                SqlMethodInvokeExpr funcExpr = (SqlMethodInvokeExpr) expr.right;
                if (funcExpr.methodName.equals("CHAR")) {
                    formatExpr(expr.left);
                    buffer.append(" || ");
                    formatExpr(expr.right);
                    return;
                }
            }

            // A nested binary operand with a literal on either side also counts as string text,
            // e.g. ('A' + x) + y becomes 'A' || x || y through the recursive calls.
            if (expr.left instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr) expr.left;
                if ((binaryOpExpr.left instanceof SqlCharExpr)
                        || (binaryOpExpr.left instanceof SqlNCharExpr)
                        || (binaryOpExpr.right instanceof SqlCharExpr)
                        || (binaryOpExpr.right instanceof SqlNCharExpr)) {
                    formatExpr(expr.left);
                    buffer.append(" || ");
                    formatExpr(expr.right);
                    return;
                }
            }

            if (expr.right instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr) expr.right;
                if ((binaryOpExpr.left instanceof SqlCharExpr)
                        || (binaryOpExpr.left instanceof SqlNCharExpr)
                        || (binaryOpExpr.right instanceof SqlCharExpr)
                        || (binaryOpExpr.right instanceof SqlNCharExpr)) {
                    formatExpr(expr.left);
                    buffer.append(" || ");
                    formatExpr(expr.right);
                    return;
                }
            }

        } else if (expr.operator == 8) {
            // An OR chain is written without nested parentheses, with at most one pair around the
            // whole chain when appendBrace is set.
            if (appendBrace) {
                buffer.append("(");
            }

            // 非递归展开嵌套的 OR，避免深层递归
            List list = new ArrayList();
            // Walks left-nested ORs iteratively: each right branch of an OR whose left side is
            // also an OR is pushed on the list, then the walk moves left. For ((a OR b) OR c) OR
            // d, d and c are pushed, a OR b is written, then c and d are popped in that order,
            // giving a OR b OR c OR d.
            SqlExpr sqlExpr = expr;
            for (;;) {
                if (sqlExpr == null) {
                    if (list.isEmpty()) {
                        break;
                    }
                }

                for (; sqlExpr != null;) {
                    if (sqlExpr instanceof SqlBinaryOpExpr == false) {
                        // A non-binary operand ends the inner walk after being written.
                        formatExpr(sqlExpr);
                        sqlExpr = null;
                        break;
                    }

                    SqlBinaryOpExpr sqlBExpr = (SqlBinaryOpExpr) sqlExpr;
                    if (sqlBExpr.operator == 8) {
                        if (sqlBExpr.left instanceof SqlBinaryOpExpr) {
                            SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) sqlBExpr.left;
                            if (binaryOpLeft.operator == 8) {
                                list.add(sqlBExpr.right);
                                sqlExpr = binaryOpLeft;
                                continue;
                            }

                            // A left operand that is a binary expression of another operator is
                            // written whole through formatExpr; the walk continues with the right
                            // side.
                            formatExpr(binaryOpLeft);
                            this.buffer.append(" OR ");
                            sqlExpr = sqlBExpr.right;
                        } else {
                            formatExpr(sqlBExpr.left);
                            this.buffer.append(" OR ");

                            sqlExpr = sqlBExpr.right;
                        }
                    } else {
                        // A right side that is not an OR is written as one operand and ends the
                        // inner walk.
                        formatExpr(sqlExpr);
                        sqlExpr = null;
                        break;
                    }
                }

                // Pending right branches are popped last-in first-out, which restores
                // left-to-right order because they were pushed while descending.
                if (list.isEmpty() == false) {
                    this.buffer.append(" OR ");

                    sqlExpr = (SqlExpr) list.remove(list.size() - 1);
                }
            }

            if (appendBrace) {
                buffer.append(")");
            }
            return;
        } else if (expr.operator == 10) {
            // Equality on a column that isToUpperCaseExpr accepts, compared with a character
            // literal, writes the literal with the "toUpperCase" flag set.
            formatExpr(expr.left);

            buffer.append(" = ");
            if (expr.left instanceof SqlIdentifierExpr
                    && isToUpperCaseExpr((SqlIdentifierExpr) expr.left)
                    && (expr.right instanceof SqlCharExpr)) {

                // The flag is set only around this formatChar call and reset to null afterwards,
                // so it affects just this literal.
                this.context.put("toUpperCase", "toUpperCase");
                formatChar((SqlCharExpr) expr.right);
                this.context.put("toUpperCase", null);
            } else {
                formatExpr(expr.right);
            }
            return;

        } else if (expr.operator == 20) {
            // Operator 20 joins both sides with a dot and no spaces or parentheses.
            formatExpr(expr.left);
            buffer.append(".");
            formatExpr(expr.right);
            return;
        } else if (expr.operator == 43) {
            // The property stays "true" while both sides are written, so a LIKE on the left is
            // formatted through the generic path below with its left operand passed to formatExpr
            // with false; it is set back to "false" afterwards.
            formaterContext.setProperty("binaryOpWithEscape", "true");
            formatExpr(expr.left, false);
            buffer.append(" ESCAPE ");
            formatExpr(expr.right, false);
            formaterContext.setProperty("binaryOpWithEscape", "false");
            return;
        } else if (expr.operator == 1) {
            // Operator 1 writes left AS alias, upper-casing identifier and literal aliases and
            // writing the literal's text without quotes.
            formatExpr(expr.left);

            buffer.append(" AS ");
            if (expr.right instanceof SqlIdentifierExpr) {
                String alias = ((SqlIdentifierExpr) expr.right).value.toUpperCase();
                buffer.append(alias);
            } else if (expr.right instanceof SqlCharExpr) {
                String alias = ((SqlCharExpr) expr.right).text.toUpperCase();
                buffer.append(alias);
            } else if (expr.right instanceof SqlNCharExpr) {
                String alias = ((SqlNCharExpr) expr.right).text.toUpperCase();
                buffer.append(alias);
            } else {
                formatExpr(expr.right);
            }
            return;

        }

        // Generic path: optional parenthesis, left operand, operator text, right operand, closing
        // parenthesis.
        if (appendBrace) {
            buffer.append("(");
        }

        // Read from formaterContext; an absent property parses as false, so outside an ESCAPE
        // expression the left operand is formatted normally.
        boolean binaryOpWithEscape = Boolean
                .parseBoolean((String) formaterContext
                        .getProperty("binaryOpWithEscape"));
        if (binaryOpWithEscape) {
            formatExpr(expr.left, false);
        } else {
            formatExpr(expr.left);
        }

        // Operator codes map to SQL text here; unlisted codes and 3, 4, 5 and 17 throw after the
        // left operand and any opening parenthesis were written.
        switch (expr.operator) {
        case 0:
            this.buffer.append(" + ");
            break;
        case 1:
            this.buffer.append(" AS ");
            break;
        case 2:
            this.buffer.append(" = ");
            break;
        case 3:
            throw new FormaterException("not support");
        case 4:
            throw new FormaterException("not support");
        case 5:
            throw new FormaterException("not support");
        case 7:
            this.buffer.append(" AND ");
            break;
        case 8:
            this.buffer.append(" OR ");
            break;
        case 9:
            this.buffer.append(" / ");
            break;
        case 10:
            this.buffer.append(" = ");
            break;
        case 11:
            this.buffer.append(" > ");
            break;
        case 12:
            this.buffer.append(" >= ");
            break;
        case 14:
            this.buffer.append(" < ");
            break;
        case 15:
            this.buffer.append(" <= ");
            break;
        case 16:
            this.buffer.append(" <> ");
            break;
        case 17:
            throw new FormaterException("not support");
        case 18:
        case 45:
            // For LIKE codes 18, 45 and 44, a literal pattern against a column accepted by
            // isToUpperCaseExpr is written here with the "toUpperCase" flag, and the method
            // returns early so the right operand is not written a second time.
            this.buffer.append(" LIKE ");
            if ((expr.left instanceof SqlIdentifierExpr)
                    && isToUpperCaseExpr((SqlIdentifierExpr) expr.left)
                    && (expr.right instanceof SqlCharExpr)) {

                this.context.put("toUpperCase", "toUpperCase");
                formatChar((SqlCharExpr) expr.right);
                this.context.put("toUpperCase", null);

                // The early return has to close the parenthesis itself because it skips the common
                // closing step at the end.
                if (appendBrace) {
                    buffer.append(")");
                }
                return;
            }

            break;
        case 19:
            this.buffer.append(" >> ");
            break;
        case 20:
            this.buffer.append(".");
            break;
        case 21:
            buffer.append(" % ");
            break;
        case 22:
            this.buffer.append(" * ");
            break;
        case 23:
            this.buffer.append(" != ");
            break;
        case 24:
            this.buffer.append(" !< ");
            break;
        case 25:
            this.buffer.append(" !> ");
            break;
        case 26:
            this.buffer.append(" - ");
            break;
        case 27:
            this.buffer.append(" UNION ");
            break;
        case 40:
        case 46:
            this.buffer.append(" NOT LIKE ");
            break;
        case 42:
            this.buffer.append(" || ");
            break;
        case 44:
            this.buffer.append(" LIKE ");

            if ((expr.left instanceof SqlIdentifierExpr)
                    && isToUpperCaseExpr((SqlIdentifierExpr) expr.left)
                    && (expr.right instanceof SqlCharExpr)) {

                this.context.put("toUpperCase", "toUpperCase");
                formatChar((SqlCharExpr) expr.right);
                this.context.put("toUpperCase", null);

                if (appendBrace) {
                    buffer.append(")");
                }
                return;
            }

            break;

        default:
            throw new FormaterException("not support");

        }

        // Written for every operator that reached the switch without returning or throwing.
        formatExpr(expr.right);


        if (appendBrace) {
            this.buffer.append(")");
        }
    }

}
