package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * One SELECT query. Optional clauses are null, and the lists are empty when absent.
 */
public class SqlSelect {

    // 1 for SELECT DISTINCT, 0 otherwise.
    public int distinct;
    public List<SqlSelectItem> selectList = new ArrayList<>();
    public SqlSelectInto into;
    public SqlTableSourceBase tableSource;
    public SqlExpr condition;
    public SqlHierarchicalQueryClause hierarchicalQueryClause;
    public List<SqlExpr> groupBy = new ArrayList<>();
    public boolean hasWithRollUp;
    public SqlExpr having;
    public List<SqlOrderByItem> orderBy = new ArrayList<>();
    public SqlSelectLimit limit;
    private final List<String> hints = new ArrayList<>();

    /**
     * Optimizer hint texts written right after SELECT, without the comment markers.
     */
    public List<String> getHints() {
        return hints;
    }
}
