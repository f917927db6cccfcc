package kd.bos.ksql.dom;

/**
 * The INTO clause of SELECT ... INTO new_table.
 */
public class SqlSelectInto {

    public String new_table;

    public SqlSelectInto(String newTable) {
        this.new_table = newTable;
    }
}
