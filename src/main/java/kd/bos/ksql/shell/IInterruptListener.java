package kd.bos.ksql.shell;

/**
 * A party that KDStatement tells of interrupts; the statements register it and call nothing on it
 * yet.
 */
public interface IInterruptListener {
}
