package kd.bos.ksql.dom.expr;

import java.util.List;

/**
 * COUNT, SUM, AVG, MIN or MAX; methodName is kept as written.
 */
public class SqlAggregateExpr extends SqlExpr {

    public String methodName;
    public List<SqlExpr> paramList;

    public SqlAggregateExpr(String methodName, List<SqlExpr> paramList) {
        this.methodName = methodName;
        this.paramList = paramList;
    }
}
