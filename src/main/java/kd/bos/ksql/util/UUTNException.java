package kd.bos.ksql.util;

/**
 * A temporary name that could not be made.
 */
public class UUTNException extends RuntimeException {
}
