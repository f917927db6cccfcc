package kd.bos.ksql.dom;

/**
 * Anything that can follow FROM.
 */
public abstract class SqlTableSourceBase {

    public String alias;
}
