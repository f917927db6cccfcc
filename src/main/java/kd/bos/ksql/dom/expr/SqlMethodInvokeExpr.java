package kd.bos.ksql.dom.expr;

import java.util.List;

/**
 * A function call [owner.]methodName(parameters); methodName is kept as written.
 */
public class SqlMethodInvokeExpr extends SqlExpr {

    public SqlExpr owner;
    public String methodName;
    public List<SqlExpr> parameters;

    public SqlMethodInvokeExpr(SqlExpr owner, String methodName, List<SqlExpr> parameters) {
        this.owner = owner;
        this.methodName = methodName;
        this.parameters = parameters;
    }
}
