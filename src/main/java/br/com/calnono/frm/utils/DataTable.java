package br.com.calnono.frm.utils;

import java.io.IOException;

/**
 * A worksheet read row by row. The first row names the columns; the rows after it hold the data,
 * numbered as {@link #getCurrentRow()} returns them.
 */
public interface DataTable {

	/** Moves to the first data row. */
	void setFirstRow();

	/** True while the current row is a data row. */
	boolean read();

	/** Moves to the next row. */
	void setNextRow();

	/** Number of data rows. */
	int getRowCount();

	int getCurrentRow();

	void setCurrentRow(int row);

	/** Text of the column in the current row; empty when the row or cell is absent. */
	String getStringOf(String column);

	/** Writes the text into the column of the current row. */
	void setStringOf(String column, String value);

	String getWorksheetName();

	/** Switches to the named worksheet, on its first data row. */
	void setWorksheet(String worksheetName);

	/** True once a cell was written. */
	boolean hasChanges();

	void save(String path) throws IOException;

	void close() throws IOException;

}
