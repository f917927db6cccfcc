/*
 * Builds a one-row CachedRowSet in memory and hands it to KDResultSet with a null statement, so
 * getStatement returns null and every read goes to that row set.
 */
package kd.bos.ksql.shell;

import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * A one-row result made here instead of by the database: column i holds values[i] with the SQL
 * type types[i].
 */
public class InternalDataResultSet extends KDResultSet {

	public InternalDataResultSet(String[] values, int[] types) throws SQLException {
		super(createRow(values, types), null);
	}

	private static CachedRowSet createRow(String[] values, int[] types) throws SQLException {
		RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
		metaData.setColumnCount(values.length);
		for (int i = 0; i < values.length; i++) {
			// types must be at least as long as values: index i + 1 reads types[i], so a shorter
			// array throws ArrayIndexOutOfBoundsException.
			metaData.setColumnType(i + 1, types[i]);
		}
		CachedRowSet row = RowSetProvider.newFactory().createCachedRowSet();
		row.setMetaData(metaData);
		row.moveToInsertRow();
		for (int i = 0; i < values.length; i++) {
			row.updateString(i + 1, values[i]);
		}
		row.insertRow();
		row.moveToCurrentRow();
		// The cursor goes back before the only row, so the caller's first next() lands on it.
		row.beforeFirst();
		return row;
	}
}
