/*
 * Checks the name formats UUTN produces and the predicates that classify those names by prefix.
 */
package kd.bos.ksql.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class UUTNTest {

    @Test
    public void makesDistinctTemporaryNames() {
        // Plain names are VT, then S_ID, then 32 hex digits; constraint names are ZC plus 16 hex
        // digits. Two names made in a row must differ.
        String table = new UUTN().toString();
        assertTrue(UUTN.S_ID.matches("[0-9A-Z]+"), UUTN.S_ID);
        assertTrue(table.matches("VT" + UUTN.S_ID + "[0-9A-F]{32}"), table);
        assertNotEquals(table, new UUTN().toString());

        String constraint = new UUTN(UUTN.CONSTRAINT_PREFIX).toString();
        assertTrue(constraint.matches("ZC[0-9A-F]{16}"), constraint);
        assertNotEquals(constraint, new UUTN(UUTN.CONSTRAINT_PREFIX).toString());
    }

    @Test
    public void tellsTemporaryTablesApart() {
        // isTempTable accepts only the default prefix and is case-sensitive: global-temporary
        // names, sequence names, lower-cased names and null all give false.
        String table = new UUTN().toString();
        String global = new UUTN(UUTN.GLOBAL_TEMPORARY_TABLE_PREFIX).toString();
        assertTrue(UUTN.isTempTable(table));
        assertFalse(UUTN.isGlobalTempTable(table));
        assertTrue(UUTN.isGlobalTempTable(global));
        assertFalse(UUTN.isTempTable(global));
        assertFalse(UUTN.isTempTable(new UUTN(UUTN.SEQUENCE_PREFIX).toString()));
        assertFalse(UUTN.isTempTable(table.toLowerCase()));
        assertFalse(UUTN.isTempTable(null));
        assertFalse(UUTN.isGlobalTempTable(null));
    }
}
