/*
 * Asserts the translator's exact output for KSQL selects, inserts, DDL, paging, catalog queries,
 * expressions, joins, lock hints and rejected input. Both helpers call TransUtil.translate with
 * new FormatOptions and FormaterContext objects and false as the last argument. Without a dbType
 * the target is TransUtil.DBTYPE_OCEANBASE_ORACLE, so the expected strings use Oracle forms such
 * as ROWNUM, DUAL, VARCHAR2 and ||.
 */
package kd.bos.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;

/**
 * KSQL in, target SQL out. Expectations follow the formatter's output exactly, spacing included.
 */
class TransUtilTest {

    private static String translate(String ksql) throws SqlTranslateException {
        return translate(ksql, TransUtil.DBTYPE_OCEANBASE_ORACLE);
    }

    private static String translate(String ksql, int dbType) throws SqlTranslateException {
        return TransUtil.translate(ksql, dbType, new FormatOptions(), new FormaterContext(), false);
    }

    @Test
    void select() throws Exception {
        // Keywords and the column alias come out upper-case with AS dropped, and the table alias
        // becomes U while the qualifier in u.FAGE keeps its case.
        assertEquals("SELECT DISTINCT FID, FNAME N FROM T_USER U WHERE (u.FAGE > 18) ORDER BY FNAME DESC",
                translate("select distinct FID, FNAME as n from T_USER u where u.FAGE > 18 order by FNAME desc"));
    }

    @Test
    void insertValues() throws Exception {
        // Optimizer hints and doubled quotes inside literals must pass through unchanged.
        assertEquals("INSERT /*+ append */ INTO T_USER (FID, FNAME) VALUES (1, 'it''s')",
                translate("INSERT /*+ append */ INTO T_USER (FID, FNAME) VALUES (1, 'it''s')"));
    }

    @Test
    void insertSelectWithKsqlSeq() throws Exception {
        // A KSQL_SEQ target column is filled from ROWNUM: the source select is wrapped as KSQL_V1
        // and ROWNUM is put before its columns.
        assertEquals("INSERT INTO T_B (KSQL_SEQ, FID) SELECT ROWNUM,KSQL_V1.* FROM (SELECT FID FROM T_A) KSQL_V1",
                translate("INSERT INTO T_B (KSQL_SEQ, FID) SELECT FID FROM T_A"));
    }

    @Test
    void createTable() throws Exception {
        // VARCHAR becomes VARCHAR2, NVARCHAR NVARCHAR2, DECIMAL NUMBER, NUMBER(10) gains scale 0,
        // INT, INTEGER and SMALLINT NUMBER (10), BIGINT NUMBER (19), DATETIME DATE, BINARY and
        // VARBINARY RAW, LONG RAW RAW (0), NCLOB CLOB, XML XMLTYPE, and INT IDENTITY keeps INT
        // without the identity.
        assertEquals("CREATE TABLE T_ALL (A CHAR (10), B VARCHAR2 (50), C VARCHAR2 (50), D NCHAR (10),"
                + " E NVARCHAR2 (100), F NVARCHAR2 (100), G NUMBER, H NUMBER (18, 2), I NUMBER (10, 0),"
                + " J NUMBER (10), K NUMBER (10), L NUMBER (10), M NUMBER (19), O DATE, P DATE, Q LONG,"
                + " R RAW (16), S RAW (16), T RAW (0), U RAW (200), V ROWID, W BLOB, X CLOB, Y CLOB,"
                + " Z BFILE, A1 UROWID, A2 FLOAT, A3 FLOAT (24), A4 INT, A5 XMLTYPE, A6 XMLTYPE)",
                translate("CREATE TABLE T_ALL (A CHAR(10), B VARCHAR(50), C varchar2(50), D NCHAR(10),"
                        + " E NVARCHAR(100), F NVARCHAR2(100), G NUMBER, H DECIMAL(18, 2), I NUMBER(10),"
                        + " J INT, K INTEGER, L SMALLINT, M BIGINT, O DATETIME, P DATE, Q LONG,"
                        + " R RAW(16), S BINARY(16), T LONG RAW, U VARBINARY(200), V ROWID, W BLOB, X CLOB, Y NCLOB,"
                        + " Z BFILE, A1 UROWID, A2 FLOAT, A3 FLOAT(24), A4 INT IDENTITY(1, 1), A5 XMLTYPE, A6 XML)"));
        // NULL before a CONSTRAINT clause is dropped, DEFAULT '' is written as a padded quoted
        // single space, and CHECK gains a second pair of parentheses.
        assertEquals("CREATE TABLE T_USER (FID NUMBER (10) CONSTRAINT PK_USER PRIMARY KEY,"
                + " FNAME NVARCHAR2 (50) DEFAULT  ' '  NOT NULL, FAGE NUMBER (10) DEFAULT 0 NULL CHECK ((FAGE >= 0)),"
                + " FCODE VARCHAR2 (20) UNIQUE)",
                translate("CREATE TABLE T_USER (FID INT NULL CONSTRAINT PK_USER PRIMARY KEY,"
                        + " FNAME NVARCHAR(50) DEFAULT '' NOT NULL, FAGE INT DEFAULT 0 NULL CHECK (FAGE >= 0),"
                        + " FCODE VARCHAR(20) UNIQUE)"));
    }

    @Test
    void selectInto() throws Exception {
        assertEquals("CREATE TABLE T_COPY AS SELECT FID, FNAME FROM T_USER",
                translate("SELECT FID, FNAME INTO T_COPY FROM T_USER"));
    }

    @Test
    void paging() throws Exception {
        // With ORDER BY, TOP wraps the sorted query so ROWNUM counts rows after sorting; without
        // it, the next case just ANDs ROWNUM onto the WHERE.
        assertEquals("SELECT * FROM (SELECT FID, FNAME FROM T_USER WHERE (FAGE > 18) ORDER BY FNAME ASC) WHERE ROWNUM <= 10",
                translate("SELECT TOP 10 FID, FNAME FROM T_USER WHERE FAGE > 18 ORDER BY FNAME"));
        assertEquals("SELECT FID FROM T_USER WHERE (FAGE > 18) AND ROWNUM <= 5",
                translate("SELECT TOP 5 FID FROM T_USER WHERE FAGE > 18"));
        // For LIMIT 10 OFFSET 20 the inner cap is 20 + 10 = 30 and rows 21 to 30 are kept; %s is
        // the select list.
        String page = "* FROM ( SELECT rownum_t.*,ROWNUM as rownum_r FROM ( SELECT %s FROM T_USER WHERE ROWNUM <= 30)"
                + "  rownum_t) rownum_t2 WHERE rownum_t2.rownum_r BETWEEN 21 AND 30";
        // The translator adds the parallel(8) hint to the outer select of each LIMIT/OFFSET query
        // here.
        assertEquals("SELECT /*+parallel(8)*/" + String.format(page, "FID"),
                translate("SELECT FID FROM T_USER LIMIT 10 OFFSET 20"));
        // The select hint is taken out of the query and put in front of the wrapper.
        assertEquals("/*+ FIRST_ROWS */SELECT /*+parallel(8)*/" + String.format(page, " FID"),
                translate("select /*+ FIRST_ROWS */ FID from T_USER limit 10 offset 20"));
        // A paged select that is not the whole statement: the wrapper goes around its own text.
        assertEquals("SELECT X.FID FROM (SELECT /*+parallel(8)*/" + String.format(page, "FID") + ") X",
                translate("SELECT X.FID FROM (SELECT FID FROM T_USER LIMIT 10 OFFSET 20) X"));
        // With ORDER BY and INTO together, the sorted query gets its own ROWNUM <= 30 wrapper
        // inside the paging one.
        assertEquals("CREATE TABLE T_COPY AS SELECT /*+parallel(8)*/* FROM ( SELECT rownum_t.*,ROWNUM as rownum_r FROM ("
                + " SELECT * FROM (SELECT FID FROM T ORDER BY FID ASC) WHERE ROWNUM <= 30)  rownum_t) rownum_t2"
                + " WHERE rownum_t2.rownum_r BETWEEN 21 AND 30",
                translate("SELECT FID INTO T_COPY FROM T ORDER BY FID LIMIT 10 OFFSET 20"));
    }

    @Test
    void pseudoColumnsAndSystemTables() throws Exception {
        // Catalog pseudo-columns map to USER_TAB_COLUMNS names with the KSQL name kept as alias,
        // and the table-name literal is upper-cased.
        assertEquals("SELECT COLUMN_NAME KSQL_COL_NAME, DATA_TYPE T FROM USER_TAB_COLUMNS WHERE TABLE_NAME = 'T_USER'",
                translate("SELECT KSQL_COL_NAME, KSQL_COL_TYPE AS t FROM USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_user'"));
        // USERTABLES expands to a subquery over USER_OBJECTS limited to tables and views; the LIKE
        // pattern is upper-cased too.
        assertEquals("SELECT TABLE_NAME KSQL_TAB_NAME FROM (SELECT OBJECT_NAME TABLE_NAME,CREATED CREATE_TIME FROM"
                + " USER_OBJECTS WHERE OBJECT_TYPE='TABLE' OR OBJECT_TYPE='VIEW') WHERE (TABLE_NAME LIKE 'T_%')",
                translate("SELECT KSQL_TAB_NAME FROM USERTABLES WHERE ksql_tab_name LIKE 't_%'"));
        assertEquals("SELECT INDEX_NAME INDNAME FROM USER_INDEXES", translate("SELECT INDNAME FROM SYSINDEXES"));
        assertEquals("SELECT CONSTRAINT_NAME KSQL_CONS_NAME, COUNT(CONSTRAINT_TYPE) FROM USER_CONSTRAINTS",
                translate("SELECT KSQL_CONS_NAME, COUNT(KSQL_CONS_TYPE) FROM SYSCONSTRAINTS"));
    }

    @Test
    void expressions() throws Exception {
        // Plus with a string literal operand becomes ||, % becomes MOD, and arithmetic and each OR
        // term gain parentheses.
        assertEquals("SELECT N'abc', 'a' || FNAME, MOD(FAGE, 2), ((FAGE + 1) * 2) X FROM T"
                + " WHERE ((FNAME IS NULL) OR (FID IS NOT NULL) OR (FAGE >= 3))",
                translate("SELECT N'abc', 'a' + FNAME, FAGE % 2, (FAGE + 1) * 2 x FROM T"
                        + " WHERE FNAME IS NULL OR FID IS NOT NULL OR FAGE >= 3"));
        // LIKE with ESCAPE stays bare inside the AND while NOT LIKE is parenthesized.
        assertEquals("SELECT FID FROM T WHERE (FNAME LIKE 'a!%' ESCAPE '!' AND (FNAME NOT LIKE 'b%'))",
                translate("SELECT FID FROM T WHERE FNAME LIKE 'a!%' ESCAPE '!' AND FNAME NOT LIKE 'b%'"));
        // The searched CASE prints two spaces after CASE; the simple CASE does not.
        assertEquals("SELECT CASE  WHEN (FAGE > 18) THEN 'A' ELSE 'B' END, CASE FTYPE WHEN 1 THEN 'x' END K FROM T",
                translate("SELECT CASE WHEN FAGE > 18 THEN 'A' ELSE 'B' END, CASE FTYPE WHEN 1 THEN 'x' END k FROM T"));
        // Two-argument DATEDIFF builds on TO_CHAR of (FB - FA) * 60 * 60 * 24; with day first it
        // rounds the difference of day-truncated dates.
        assertEquals("SELECT FLOOR(SUBSTR(TO_CHAR((FB - FA) * 60 * 60 * 24),0,LENGTH(TO_CHAR((FB - FA) * 60 * 60 * 24))-19)),"
                + " ROUND( TRUNC( CAST(FB AS DATE), 'DD') - TRUNC( CAST(FA AS DATE), 'DD')) FROM T",
                translate("SELECT DATEDIFF(FA, FB), DATEDIFF(day, FA, FB) FROM T"));
        // A select with no FROM gets FROM DUAL; casts and SUBSTR otherwise only change case.
        assertEquals("SELECT CAST(FAGE AS VARCHAR2(10)), CAST(FAGE AS INT), SUBSTR(FNAME, 1, 2) FROM DUAL",
                translate("SELECT CAST(FAGE AS VARCHAR2(10)), cast(FAGE as int), substr(FNAME, 1, 2)"));
        // KSQL's string functions get Oracle's names, and a function name in any case is a string function.
        assertEquals("SELECT UPPER(FNAME) || CHR(65), LOWER(FNAME) FROM T",
                translate("SELECT UCASE(FNAME) + CHAR(65), lcase(FNAME) FROM T"));
        // One string-function operand is enough for + to become ||, even when the other is a bare
        // column.
        assertEquals("SELECT UPPER(FNAME) || FCODE FROM T", translate("SELECT upper(FNAME) + FCODE FROM T"));
        assertEquals("SELECT FID FROM T WHERE FA = -1", translate("SELECT FID FROM T WHERE FA = -1"));
    }

    @Test
    void queryClauses() throws Exception {
        // LEFT JOIN gains OUTER, a compound ON condition is wrapped whole, and the comma join to
        // T_D stays.
        assertEquals("SELECT a.FID, b.* FROM T_A A LEFT OUTER JOIN T_B B ON a.FID = b.FID INNER JOIN T_C C"
                + " ON (c.FID = a.FID AND (c.FX > 0)), T_D D",
                translate("SELECT a.FID, b.* FROM T_A a LEFT JOIN T_B b ON a.FID = b.FID"
                        + " INNER JOIN T_C c ON c.FID = a.FID AND c.FX > 0, T_D d"));
        assertEquals("SELECT X.FID FROM (SELECT FID FROM T) X", translate("SELECT X.FID FROM (SELECT FID FROM T) AS X"));
        assertEquals("SELECT FID FROM T WHERE (FLEVEL > 1) START WITH FPARENTID = 0 CONNECT BY PRIOR FID = FPARENTID",
                translate("SELECT FID FROM T WHERE FLEVEL > 1 START WITH FPARENTID = 0 CONNECT BY PRIOR FID = FPARENTID"));
        // WITH ROLLUP after GROUP BY becomes ROLLUP around the grouping column.
        assertEquals("SELECT FDEPT, COUNT(*) CNT FROM T GROUP BY ROLLUP(FDEPT) HAVING (COUNT(*) > 1)",
                translate("SELECT FDEPT, count(*) cnt FROM T GROUP BY FDEPT WITH ROLLUP HAVING COUNT(*) > 1"));
        // FOR UPDATE follows the last clause of the select that holds the table.
        assertEquals("SELECT FID FROM T WHERE FID = 1 FOR UPDATE",
                translate("SELECT FID FROM T WITH (HOLDLOCK) WHERE FID = 1"));
        // With a join and ORDER BY, FOR UPDATE lands after ORDER BY and HOLDLOCK disappears.
        assertEquals("SELECT A.FID FROM T_A A INNER JOIN T_B B ON A.FID = B.FID WHERE (B.FX > 0) ORDER BY A.FID ASC FOR UPDATE",
                translate("SELECT A.FID FROM T_A A WITH (HOLDLOCK) INNER JOIN T_B B ON A.FID = B.FID WHERE B.FX > 0 ORDER BY A.FID"));
    }

    @Test
    void errors() throws Exception {
        // These must be rejected: unknown type FOO, DATEDIFF with WEEK, one-argument DATEDIFF, a
        // 34-character constraint name and a WHERE with no condition.
        assertThrows(SqlTranslateException.class, () -> translate("CREATE TABLE T_X (FA CHAR(10), FB FOO)"));
        assertThrows(SqlTranslateException.class, () -> translate("SELECT DATEDIFF(WEEK, FA, FB) FROM T"));
        assertThrows(SqlTranslateException.class, () -> translate("SELECT DATEDIFF(FA) FROM T"));
        assertThrows(SqlTranslateException.class,
                () -> translate("CREATE TABLE T_X (FA INT CONSTRAINT PK_A_NAME_LONGER_THAN_THIRTY_CHARS PRIMARY KEY)"));
        assertThrows(SqlTranslateException.class, () -> translate("SELECT FID FROM T WHERE"));
        assertThrows(SqlTranslateException.class, () -> translate("SELECT FID FROM T", 1));
        assertEquals("/*dialect*/SELECT now()", translate("/*dialect*/SELECT now()", 1));
    }
}
