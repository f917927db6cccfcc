package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.SqlCaseItem;

/**
 * CASE [valueExpr] WHEN ... THEN ... [ELSE elseExpr] END.
 */
public class SqlCaseExpr extends SqlExpr {

    public SqlExpr valueExpr;
    public List<SqlCaseItem> itemList = new ArrayList<>();
    public SqlExpr elseExpr;
}
