package kd.bos.ksql.formater;

import java.util.List;

/**
 * Writes optimizer hints as one Oracle hint comment.
 */
public class OracleHints {

    // Appends "/*+ h1 h2 */ " for a non-empty hint list and nothing otherwise.
    public void formatHints(List<?> hints, Object node, StringBuilder buffer) {
        if (hints.isEmpty()) {
            return;
        }
        buffer.append("/*+");
        for (Object hint : hints) {
            buffer.append(' ').append(hint);
        }
        buffer.append(" */ ");
    }
}
