package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * START WITH ... CONNECT BY ... of a hierarchical query; startWithCondition may be null.
 */
public class SqlHierarchicalQueryClause {

    public SqlExpr startWithCondition;
    public SqlExpr connectByCondition;
}
