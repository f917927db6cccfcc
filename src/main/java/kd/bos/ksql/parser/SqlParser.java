/*
 * Recursive-descent parser over a token list. parseStmt tokenizes the whole text first, then every
 * method moves the shared index pos through that list. The list always ends with an END token,
 * which next never steps past, so peek is safe at any point. Expressions descend from parseExpr
 * through AND, comparison, additive, multiplicative and unary levels to parsePrimary, and each
 * binary level folds left to right. Any failure, lexical or syntactic, is a SqlTranslateException
 * that carries the character offset. parseStmt resets pos and the tokens, so it can be called
 * again on the same instance.
 */
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.ksql.dom.SqlCaseItem;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlHierarchicalQueryClause;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectInto;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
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
import kd.bos.ksql.exception.SqlTranslateException;

/**
 * Parses one KSQL statement (SELECT, INSERT or CREATE TABLE) into the syntax tree. Keywords are
 * matched in any case; function names are upper-cased, other names and literals are kept as written.
 */
public class SqlParser {

    private enum Kind { WORD, STRING, NSTRING, NUMBER, SYMBOL, HINT, END }

    // One lexical token; pos is its offset in the KSQL text.
    private record Tok(Kind kind, String text, int pos) {
    }

    // Words that end an expression or a table source, so they are never taken as names or aliases.
    private static final Set<String> KEYWORDS = Set.of("SELECT", "DISTINCT", "TOP", "INTO", "FROM", "WHERE",
            "START", "WITH", "CONNECT", "BY", "GROUP", "ROLLUP", "HAVING", "ORDER", "ASC", "DESC", "LIMIT",
            "OFFSET", "AS", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "JOIN", "ON", "INSERT", "VALUES", "CREATE",
            "TABLE", "AND", "OR", "NOT", "IS", "NULL", "LIKE", "ESCAPE", "PRIOR", "CASE", "WHEN", "THEN", "ELSE",
            "END", "IDENTITY", "DEFAULT", "CONSTRAINT", "PRIMARY", "KEY", "UNIQUE", "CHECK");
    /**
     * Matched against the upper-cased function name; only calls without an owner are checked.
     */
    private static final Set<String> AGGREGATES = Set.of("COUNT", "SUM", "AVG", "MIN", "MAX");
    /**
     * Two-character symbols are tried before single characters, so <> is one token rather than <
     * then >. A lone ! is not a symbol at all.
     */
    private static final Set<String> TWO_CHAR_SYMBOLS = Set.of("<>", "!=", ">=", "<=", "!<", "!>", "||");
    private static final Map<String, Integer> COMPARE_OPS = Map.of("=", 10, "<>", 16, "!=", 23, ">", 11,
            ">=", 12, "<", 14, "<=", 15, "!<", 24, "!>", 25);
    /**
     * || sits at the same level as + and -, so a || b + c parses as ((a || b) + c).
     */
    private static final Map<String, Integer> ADD_OPS = Map.of("+", 0, "-", 26, "||", 42);
    private static final Map<String, Integer> MUL_OPS = Map.of("*", 22, "/", 9, "%", 21);

    private final String ksql;
    private List<Tok> tokens;
    /**
     * Index of the next unread token, shared by all parse methods.
     */
    private int pos;

    public SqlParser(String ksql) {
        this.ksql = ksql;
    }

    /**
     * Parses the whole text as one statement.
     */
    public SqlStmt parseStmt() throws SqlTranslateException {
        // Lexing the whole text first means an unclosed string or comment is reported before any
        // syntax error.
        tokens = tokenize(ksql);
        pos = 0;
        SqlStmt stmt;
        // SELECT is only peeked at here, because parseSelect expects the keyword itself. That lets
        // the same method serve sub queries and INSERT ... SELECT.
        if (isWord("SELECT")) {
            stmt = new SqlSelectStmt(parseSelect());
        } else if (acceptWord("INSERT")) {
            stmt = new SqlInsertStmt(parseInsert());
        } else if (acceptWord("CREATE")) {
            expectWord("TABLE");
            stmt = parseCreateTable();
        } else {
            throw error(peek(), "SELECT, INSERT or CREATE TABLE");
        }
        // Leftover tokens are rejected. In "SELECT a FROM t x y", x becomes the alias and y fails
        // with "expected end of statement".
        if (peek().kind != Kind.END) {
            throw error(peek(), "end of statement");
        }
        return stmt;
    }

    // ---- statements

    private SqlSelect parseSelect() throws SqlTranslateException {
        expectWord("SELECT");
        SqlSelect select = new SqlSelect();
        // Hints must come before DISTINCT, since the lexer only makes HINT tokens right after
        // SELECT.
        parseHints(select.getHints());
        if (acceptWord("DISTINCT")) {
            select.distinct = 1;
        }
        // TOP n is stored as a limit with offset 0, and a later LIMIT clause replaces it.
        if (acceptWord("TOP")) {
            select.limit = new SqlSelectLimit(parseInt(), 0);
        }
        do {
            // Java evaluates arguments left to right, so the expression is read before its alias.
            select.selectList.add(new SqlSelectItem(parseExpr(), parseAlias()));
        } while (acceptSymbol(","));
        if (acceptWord("INTO")) {
            select.into = new SqlSelectInto(expectName());
        }
        if (acceptWord("FROM")) {
            select.tableSource = parseJoin();
            // Comma-separated sources fold left: FROM a, b, c becomes join(join(a, b, 4), c, 4),
            // with no condition.
            while (acceptSymbol(",")) {
                select.tableSource = new SqlJoinedTableSource(select.tableSource, parseJoin(), 4, null);
            }
        }
        if (acceptWord("WHERE")) {
            select.condition = parseExpr();
        }
        // START WITH must come before CONNECT BY. In the reverse order, the leftover START makes
        // parseStmt fail at end of statement.
        if (isWord("START") || isWord("CONNECT")) {
            select.hierarchicalQueryClause = new SqlHierarchicalQueryClause();
            if (acceptWord("START")) {
                expectWord("WITH");
                select.hierarchicalQueryClause.startWithCondition = parseExpr();
            }
            if (acceptWord("CONNECT")) {
                expectWord("BY");
                select.hierarchicalQueryClause.connectByCondition = parseExpr();
            }
        }
        if (acceptWord("GROUP")) {
            expectWord("BY");
            select.groupBy = parseExprList();
            // WITH after GROUP BY must be followed by ROLLUP; anything else is an error.
            if (acceptWord("WITH")) {
                expectWord("ROLLUP");
                select.hasWithRollUp = true;
            }
        }
        if (acceptWord("HAVING")) {
            select.having = parseExpr();
        }
        if (acceptWord("ORDER")) {
            expectWord("BY");
            do {
                SqlExpr expr = parseExpr();
                // DESC gives mode 1. ASC is optional and gives mode 0, as does no keyword.
                boolean desc = acceptWord("DESC");
                if (!desc) {
                    acceptWord("ASC");
                }
                select.orderBy.add(new SqlOrderByItem(expr, desc ? 1 : 0));
            } while (acceptSymbol(","));
        }
        if (acceptWord("LIMIT")) {
            int rowCount = parseInt();
            // LIMIT 10 OFFSET 5 gives rowCount 10 and offset 5; LIMIT 10 alone gives offset 0.
            select.limit = new SqlSelectLimit(rowCount, acceptWord("OFFSET") ? parseInt() : 0);
        }
        return select;
    }

    // A table source followed by any number of [INNER|LEFT|RIGHT|FULL [OUTER]] JOIN ... ON ...
    private SqlTableSourceBase parseJoin() throws SqlTranslateException {
        SqlTableSourceBase source = parseTableSource();
        for (;;) {
            // JOIN or INNER gives 0, LEFT 1, RIGHT 2 and FULL 3. -1 means no join follows.
            int joinType = isWord("JOIN") || isWord("INNER") ? 0
                    : isWord("LEFT") ? 1 : isWord("RIGHT") ? 2 : isWord("FULL") ? 3 : -1;
            if (joinType < 0) {
                return source;
            }
            // A bare JOIN is taken at once; otherwise the type word is skipped. OUTER is allowed
            // only after LEFT, RIGHT or FULL, so INNER OUTER JOIN fails on the missing JOIN. Every
            // explicit join needs ON. "a LEFT OUTER JOIN b ON c" becomes join(a, b, 1, c), and
            // further joins fold left onto it.
            if (!acceptWord("JOIN")) {
                pos++;
                if (joinType > 0) {
                    acceptWord("OUTER");
                }
                expectWord("JOIN");
            }
            SqlTableSourceBase right = parseTableSource();
            expectWord("ON");
            source = new SqlJoinedTableSource(source, right, joinType, parseExpr());
        }
    }

    private SqlTableSourceBase parseTableSource() throws SqlTranslateException {
        // An opening parenthesis here always means a sub query, and its alias comes after the
        // closing parenthesis.
        if (acceptSymbol("(")) {
            SqlSubQueryTableSource subQuery = new SqlSubQueryTableSource(parseSelect());
            expectSymbol(")");
            subQuery.alias = parseAlias();
            return subQuery;
        }
        SqlTableSource table = new SqlTableSource(expectName());
        table.alias = parseAlias();
        // WITH (hint) comes after any alias: in "t x WITH (NOLOCK)" the alias is x. WITH is a
        // keyword, so "t WITH (...)" gets no alias. The hint must be a single non-keyword name.
        if (acceptWord("WITH")) {
            expectSymbol("(");
            table.lockingHint = expectName();
            expectSymbol(")");
        }
        return table;
    }

    private SqlInsert parseInsert() throws SqlTranslateException {
        SqlInsert insert = new SqlInsert();
        // INSERT hints sit between INSERT and INTO.
        parseHints(insert.getHints());
        expectWord("INTO");
        insert.tableName = expectName();
        if (acceptSymbol("(")) {
            do {
                insert.columnList.add(new SqlIdentifierExpr(expectName()));
            } while (acceptSymbol(","));
            expectSymbol(")");
        }
        // VALUES takes exactly one parenthesized row. Without VALUES, a SELECT must follow, since
        // parseSelect expects that keyword.
        if (acceptWord("VALUES")) {
            expectSymbol("(");
            insert.valueList = parseExprList();
            expectSymbol(")");
        } else {
            insert.subQuery = parseSelect();
        }
        return insert;
    }

    private SqlCreateTableStmt parseCreateTable() throws SqlTranslateException {
        String name = expectName();
        expectSymbol("(");
        List<SqlColumnDef> columns = new ArrayList<>();
        do {
            columns.add(parseColumnDef());
        } while (acceptSymbol(","));
        expectSymbol(")");
        return new SqlCreateTableStmt(name, columns);
    }

    private SqlColumnDef parseColumnDef() throws SqlTranslateException {
        SqlColumnDef column = new SqlColumnDef();
        column.name = expectName();
        // Any word is accepted as a type, keywords included; no check against a list of types is
        // made.
        Tok type = next();
        if (type.kind != Kind.WORD) {
            throw error(type, "data type");
        }
        column.dataType = type.text;
        // LONG followed by RAW is merged into the single type "LONG RAW".
        if (type.text.equalsIgnoreCase("LONG") && acceptWord("RAW")) {
            column.dataType = "LONG RAW";
        }
        if (acceptSymbol("(")) {
            int size = parseInt();
            // NUMBER(10,2) gives precision 10 and scale 2, and NUMBER(10) gives scale 0.
            // VARCHAR(20) gives length 20. Without a size, precision stays -1 and length stays 0.
            if (type.text.equalsIgnoreCase("NUMBER") || type.text.equalsIgnoreCase("DECIMAL")) {
                column.precision = size;
                column.scale = acceptSymbol(",") ? parseInt() : 0;
            } else {
                column.length = size;
            }
            expectSymbol(")");
        }
        // Attributes may come in any order; a repeated one overwrites the earlier value. The loop
        // ends at the first token that starts no attribute.
        for (;;) {
            if (acceptWord("IDENTITY")) {
                column.autoIncrement = true;
                // IDENTITY(seed, step) is checked for syntax, but both numbers are discarded; only
                // the flag is kept.
                if (acceptSymbol("(")) {
                    parseInt();
                    expectSymbol(",");
                    parseInt();
                    expectSymbol(")");
                }
            } else if (acceptWord("DEFAULT")) {
                // "DEFAULT 0 NOT NULL" stops the default at 0, because NOT is not followed by
                // LIKE.
                column.defaultValueExpr = parseExpr();
            } else if (acceptWord("NULL")) {
                column.allowNull = Boolean.TRUE;
            } else if (acceptWord("NOT")) {
                expectWord("NULL");
                column.allowNull = Boolean.FALSE;
            } else if (acceptWord("CONSTRAINT")) {
                // Only the name is recorded; the attributes that follow are stored as separate
                // flags.
                column.containtName = expectName();
            } else if (acceptWord("PRIMARY")) {
                expectWord("KEY");
                column.isPrimaryKey = true;
            } else if (acceptWord("UNIQUE")) {
                column.isUnique = true;
            } else if (acceptWord("CHECK")) {
                expectSymbol("(");
                column.checkExpr = parseExpr();
                expectSymbol(")");
            } else {
                return column;
            }
        }
    }

    private void parseHints(List<String> hints) {
        // Consecutive hint comments become separate list entries, in order.
        while (peek().kind == Kind.HINT) {
            hints.add(next().text);
        }
    }

    // [AS] alias, or null when no alias follows.
    private String parseAlias() throws SqlTranslateException {
        if (acceptWord("AS")) {
            return expectName();
        }
        Tok tok = peek();
        // A bare word that is not a keyword is an alias, as in "SELECT a b", so keywords such as
        // FROM end the item instead.
        if (tok.kind == Kind.WORD && !isKeyword(tok)) {
            pos++;
            return tok.text;
        }
        return null;
    }

    // ---- expressions, loosest first

    private List<SqlExpr> parseExprList() throws SqlTranslateException {
        List<SqlExpr> list = new ArrayList<>();
        do {
            list.add(parseExpr());
        } while (acceptSymbol(","));
        return list;
    }

    private SqlExpr parseExpr() throws SqlTranslateException {
        // OR binds loosest and folds left: a OR b AND c becomes a OR (b AND c).
        SqlExpr expr = parseAnd();
        while (acceptWord("OR")) {
            expr = new SqlBinaryOpExpr(expr, 8, parseAnd());
        }
        return expr;
    }

    private SqlExpr parseAnd() throws SqlTranslateException {
        SqlExpr expr = parseComparison();
        while (acceptWord("AND")) {
            expr = new SqlBinaryOpExpr(expr, 7, parseComparison());
        }
        return expr;
    }

    private SqlExpr parseComparison() throws SqlTranslateException {
        SqlExpr expr = parseAdditive();
        for (;;) {
            // Comparisons chain left to right, so a = b = c is accepted as ((a = b) = c).
            int op = acceptOperator(COMPARE_OPS);
            if (op >= 0) {
                expr = new SqlBinaryOpExpr(expr, op, parseAdditive());
            } else if (acceptWord("IS")) {
                boolean not = acceptWord("NOT");
                expectWord("NULL");
                expr = new SqlBinaryOpExpr(expr, not ? 41 : 13, new SqlNullExpr());
            } else if (acceptWord("LIKE")) {
                expr = parseLike(expr, 18);
            } else if (isWord("NOT") && isKeyword(tokens.get(pos + 1), "LIKE")) {
                pos += 2;
                expr = parseLike(expr, 40);
            } else {
                return expr;
            }
        }
    }

    private SqlExpr parseLike(SqlExpr left, int op) throws SqlTranslateException {
        SqlExpr like = new SqlBinaryOpExpr(left, op, parseAdditive());
        // ESCAPE wraps the whole LIKE. a LIKE 'x!%' ESCAPE '!' becomes ((a LIKE 'x!%') ESCAPE
        // '!'), and the escape operand must be a primary.
        return acceptWord("ESCAPE") ? new SqlBinaryOpExpr(like, 43, parsePrimary()) : like;
    }

    private SqlExpr parseAdditive() throws SqlTranslateException {
        SqlExpr expr = parseMultiplicative();
        for (int op; (op = acceptOperator(ADD_OPS)) >= 0;) {
            expr = new SqlBinaryOpExpr(expr, op, parseMultiplicative());
        }
        return expr;
    }

    private SqlExpr parseMultiplicative() throws SqlTranslateException {
        SqlExpr expr = parseUnary();
        // Multiplication binds tighter than addition: a + b * c becomes a + (b * c).
        for (int op; (op = acceptOperator(MUL_OPS)) >= 0;) {
            expr = new SqlBinaryOpExpr(expr, op, parseUnary());
        }
        return expr;
    }

    // PRIOR e, or a primary with any .name, .* or .name(args) after it.
    private SqlExpr parseUnary() throws SqlTranslateException {
        if (acceptWord("PRIOR")) {
            // PRIOR applies to a single unary operand: PRIOR a = b becomes (PRIOR a) = b.
            return new SqlPriorExpr(parseUnary());
        }
        SqlExpr expr = parsePrimary();
        // Dots fold left: t.a becomes (t . a) with code 20, and t.* ends in an all-column node.
        while (acceptSymbol(".")) {
            if (acceptSymbol("*")) {
                expr = new SqlBinaryOpExpr(expr, 20, new SqlAllColumnExpr());
                continue;
            }
            String name = expectName();
            // s.f(x) becomes a call with owner s only when the left side is a plain name. With a
            // longer prefix such as a.b.f(x), f stays a name and the parenthesis is left unread.
            if (isSymbol("(") && expr instanceof SqlIdentifierExpr) {
                expr = parseCall(expr, name);
            } else {
                expr = new SqlBinaryOpExpr(expr, 20, new SqlIdentifierExpr(name));
            }
        }
        return expr;
    }

    private SqlExpr parsePrimary() throws SqlTranslateException {
        Tok tok = next();
        switch (tok.kind) {
            case STRING:
                return new SqlCharExpr(tok.text);
            case NSTRING:
                return new SqlNCharExpr(tok.text);
            case NUMBER:
                return new SqlNumberExpr(tok.text);
            case SYMBOL:
                // A leading * is the all-column marker, as in SELECT * or COUNT(*). A * between
                // operands was already taken as multiplication one level up.
                if (tok.text.equals("*")) {
                    return new SqlAllColumnExpr();
                }
                // Parentheses leave no node of their own; the grouping survives only in the tree's
                // shape.
                if (tok.text.equals("(")) {
                    SqlExpr expr = parseExpr();
                    expectSymbol(")");
                    return expr;
                }
                // A minus sign where an operand starts, right before a number literal, is part of that number.
                if (tok.text.equals("-") && peek().kind == Kind.NUMBER) {
                    return new SqlNumberExpr("-" + next().text);
                }
                break;
            case WORD:
                // CASE and NULL are tested before the keyword check, because both are keywords.
                if (tok.text.equalsIgnoreCase("CASE")) {
                    return parseCase();
                }
                if (tok.text.equalsIgnoreCase("NULL")) {
                    return new SqlNullExpr();
                }
                // Any word directly before "(" is a call, even a keyword, so LEFT(a, 2) parses as
                // a function.
                if (isSymbol("(")) {
                    return parseCall(null, tok.text);
                }
                if (!isKeyword(tok)) {
                    return new SqlIdentifierExpr(tok.text);
                }
                break;
            default:
                break;
        }
        // A keyword where an operand should start lands here. "SELECT FROM t" reports "at position
        // 7 near 'FROM': expected an expression".
        throw error(tok, "an expression");
    }

    // name(args) after the name, upper-cased; CAST(e AS type) and aggregates get their own nodes.
    private SqlExpr parseCall(SqlExpr owner, String name) throws SqlTranslateException {
        expectSymbol("(");
        // CAST(a AS VARCHAR(20)) becomes a CAST call with one argument, (a AS VARCHAR(20)) under
        // code 1. The type is a primary, so VARCHAR(20) itself parses as a call.
        if (owner == null && name.equalsIgnoreCase("CAST")) {
            SqlExpr value = parseExpr();
            expectWord("AS");
            SqlExpr type = parsePrimary();
            expectSymbol(")");
            return new SqlMethodInvokeExpr(null, "CAST", List.of(new SqlBinaryOpExpr(value, 1, type)));
        }
        List<SqlExpr> args = new ArrayList<>();
        // Empty parentheses, as in NOW(), give an empty argument list.
        if (!acceptSymbol(")")) {
            args = parseExprList();
            expectSymbol(")");
        }
        if (owner == null && AGGREGATES.contains(name.toUpperCase())) {
            // An aggregate keeps its name as written, e.g. count; other calls are upper-cased with
            // Locale.ENGLISH.
            return new SqlAggregateExpr(name, args);
        }
        return new SqlMethodInvokeExpr(owner, name.toUpperCase(Locale.ENGLISH), args);
    }

    // After CASE: [value] WHEN c THEN v ... [ELSE e] END
    private SqlExpr parseCase() throws SqlTranslateException {
        SqlCaseExpr caseExpr = new SqlCaseExpr();
        // With no value before WHEN it is a searched CASE. At least one WHEN is required in either
        // form.
        if (!isWord("WHEN")) {
            caseExpr.valueExpr = parseExpr();
        }
        do {
            expectWord("WHEN");
            SqlExpr condition = parseExpr();
            expectWord("THEN");
            caseExpr.itemList.add(new SqlCaseItem(condition, parseExpr()));
        } while (isWord("WHEN"));
        if (acceptWord("ELSE")) {
            caseExpr.elseExpr = parseExpr();
        }
        expectWord("END");
        return caseExpr;
    }

    // ---- token helpers

    private Tok peek() {
        return tokens.get(pos);
    }

    private Tok next() {
        Tok tok = tokens.get(pos);
        // Stopping at END makes repeated reads past the end return END, not fail with an index
        // error.
        if (tok.kind != Kind.END) {
            pos++;
        }
        return tok;
    }

    private static boolean isKeyword(Tok tok) {
        return tok.kind == Kind.WORD && KEYWORDS.contains(tok.text.toUpperCase());
    }

    private static boolean isKeyword(Tok tok, String word) {
        return tok.kind == Kind.WORD && tok.text.equalsIgnoreCase(word);
    }

    private boolean isWord(String word) {
        return isKeyword(peek(), word);
    }

    private boolean acceptWord(String word) {
        if (isWord(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectWord(String word) throws SqlTranslateException {
        if (!acceptWord(word)) {
            throw error(peek(), word);
        }
    }

    private boolean isSymbol(String symbol) {
        return peek().kind == Kind.SYMBOL && peek().text.equals(symbol);
    }

    private boolean acceptSymbol(String symbol) {
        if (isSymbol(symbol)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectSymbol(String symbol) throws SqlTranslateException {
        if (!acceptSymbol(symbol)) {
            throw error(peek(), "'" + symbol + "'");
        }
    }

    // The operator code of the next symbol if it is in ops (then consumed), otherwise -1.
    private int acceptOperator(Map<String, Integer> ops) {
        Integer op = peek().kind == Kind.SYMBOL ? ops.get(peek().text) : null;
        if (op == null) {
            return -1;
        }
        pos++;
        return op;
    }

    private String expectName() throws SqlTranslateException {
        Tok tok = next();
        if (tok.kind != Kind.WORD || isKeyword(tok)) {
            throw error(tok, "a name");
        }
        return tok.text;
    }

    private int parseInt() throws SqlTranslateException {
        Tok tok = next();
        // Only plain digit strings pass: 10 is accepted, while 1.5 is rejected, and so is -1,
        // whose minus is a separate symbol token.
        if (tok.kind != Kind.NUMBER || !tok.text.chars().allMatch(Character::isDigit)) {
            throw error(tok, "an integer");
        }
        return Integer.parseInt(tok.text);
    }

    private SqlTranslateException error(Tok tok, String expected) {
        // An error at END reads "near end of text", with the text's length as its position.
        String near = tok.kind == Kind.END ? "end of text" : "'" + tok.text + "'";
        return new SqlTranslateException("KSQL syntax error at position " + tok.pos + " near " + near
                + ": expected " + expected);
    }

    // ---- lexer

    private static List<Tok> tokenize(String s) throws SqlTranslateException {
        List<Tok> list = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("/*", i)) {
                int end = s.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new SqlTranslateException("KSQL syntax error: comment at position " + i + " is not closed");
                }
                // A hint counts only right after SELECT or INSERT (or another hint); other comments are dropped.
                Tok last = list.isEmpty() ? null : list.get(list.size() - 1);
                if (s.startsWith("/*+", i) && last != null
                        && (last.kind == Kind.HINT || isKeyword(last, "SELECT") || isKeyword(last, "INSERT"))) {
                    list.add(new Tok(Kind.HINT, s.substring(i + 3, end).trim(), start));
                }
                i = end + 2;
            } else if (c == '\'' || (c == 'N' || c == 'n') && s.startsWith("'", i + 1)) {
                int quote = c == '\'' ? i : i + 1;
                int j = quote + 1;
                // A doubled quote is part of the text and stays doubled.
                while (j < n && (s.charAt(j) != '\'' || s.startsWith("''", j))) {
                    j += s.startsWith("''", j) ? 2 : 1;
                }
                // Reaching the end without a lone closing quote fails. 'it''s' gives the text
                // it''s.
                if (j >= n) {
                    throw new SqlTranslateException("KSQL syntax error: string at position " + i + " is not closed");
                }
                list.add(new Tok(c == '\'' ? Kind.STRING : Kind.NSTRING, s.substring(quote + 1, j), start));
                i = j + 1;
            } else if (Character.isDigit(c)) {
                // Digits and dots form one number with no further check, so 1.2.3 is a single
                // token. A sign is never part of it here.
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                list.add(new Tok(Kind.NUMBER, s.substring(start, i), start));
            } else if (Character.isLetter(c) || c == '_') {
                // Words start with a letter or underscore and may continue with letters, digits,
                // _, $ and #.
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_$#".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                list.add(new Tok(Kind.WORD, s.substring(start, i), start));
            } else if (i + 1 < n && TWO_CHAR_SYMBOLS.contains(s.substring(i, i + 2))) {
                i += 2;
                list.add(new Tok(Kind.SYMBOL, s.substring(start, i), start));
            } else if ("=<>+-*/%(),.".indexOf(c) >= 0) {
                i++;
                list.add(new Tok(Kind.SYMBOL, String.valueOf(c), start));
            } else {
                throw new SqlTranslateException("KSQL syntax error: unexpected character '" + c + "' at position " + i);
            }
        }
        // END sits at the text's length, which is the position error messages report for it.
        list.add(new Tok(Kind.END, "", n));
        return list;
    }
}
