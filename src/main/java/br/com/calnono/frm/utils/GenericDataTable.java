/*
 * Reads and writes cells of one sheet of a POI workbook by column name. The header row maps names
 * to indexes, and currentRow picks the row that get and set act on. Callers loop with read and
 * setNextRow, call save when hasChanges is true, then close.
 */
package br.com.calnono.frm.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * {@link DataTable} over an Excel workbook (.xls or .xlsx), on its first sheet or on the named
 * one. Rows are numbered as in the sheet, the header being row 0.
 */
public class GenericDataTable implements DataTable {

	protected Workbook workbook;
	protected Sheet sheet;
	/**
	 * Sheet row index of the current row. Any value is accepted, and read reports whether the row
	 * holds data.
	 */
	protected int currentRow;
	/**
	 * Set by setStringOf and cleared only by save.
	 */
	protected boolean changes = false;
	/**
	 * Renders cells as they display, so a numeric cell holding 1 reads as "1", not "1.0".
	 */
	private final DataFormatter formatter = new DataFormatter();

	public GenericDataTable(String path) throws IOException {
		this(path, "");
	}

	public GenericDataTable(String path, String wsName) throws IOException {
		try (InputStream input = new FileInputStream(path)) {
			open(WorkbookFactory.create(input), wsName);
		}
	}

	public GenericDataTable(InputStream input) throws IOException {
		this(input, "");
	}

	public GenericDataTable(InputStream input, String wsName) throws IOException {
		this(WorkbookFactory.create(input), wsName);
	}

	protected GenericDataTable(Workbook workbook, String wsName) {
		open(workbook, wsName);
	}

	private void open(Workbook workbook, String wsName) {
		this.workbook = workbook;
		// A null or empty name selects the first sheet; an unknown name throws
		// IllegalArgumentException from setWorksheet.
		if (wsName == null || wsName.isEmpty()) {
			sheet = workbook.getSheetAt(0);
			setFirstRow();
		} else {
			setWorksheet(wsName);
		}
	}

	@Override
	public void setFirstRow() {
		currentRow = 1;
	}

	@Override
	public boolean read() {
		// Returns false past the last row and also at a missing row, so a blank row in the middle
		// of the sheet ends a read loop early.
		return currentRow >= 1 && currentRow <= sheet.getLastRowNum() && sheet.getRow(currentRow) != null;
	}

	@Override
	public void setNextRow() {
		currentRow++;
	}

	@Override
	public int getRowCount() {
		// Row 0 is the header, so the last index equals the number of data rows. A header plus 3
		// rows with no gaps gives 3.
		return sheet.getLastRowNum();
	}

	@Override
	public int getCurrentRow() {
		return currentRow;
	}

	@Override
	public void setCurrentRow(int row) {
		currentRow = row;
	}

	@Override
	public String getStringOf(String column) {
		Row row = sheet.getRow(currentRow);
		if (row == null) {
			return "";
		}
		// An unknown column throws IllegalArgumentException even when the row exists.
		Cell cell = row.getCell(getColumnIndex(column));
		return cell == null ? "" : formatter.formatCellValue(cell);
	}

	@Override
	public void setStringOf(String column, String value) {
		Row row = sheet.getRow(currentRow);
		if (row == null) {
			row = sheet.createRow(currentRow);
		}
		int index = getColumnIndex(column);
		Cell cell = row.getCell(index);
		if (cell == null) {
			cell = row.createCell(index);
		}
		cell.setCellValue(value);
		changes = true;
	}

	/**
	 * Index of the header cell holding the column name; IllegalArgumentException when none does.
	 */
	protected int getColumnIndex(String column) {
		Row header = sheet.getRow(0);
		if (header != null) {
			for (Cell cell : header) {
				// Names must match exactly, including case; if header names repeat, the leftmost
				// one wins.
				if (formatter.formatCellValue(cell).equals(column)) {
					return cell.getColumnIndex();
				}
			}
		}
		throw new IllegalArgumentException("Column [" + column + "] not found in worksheet [" + sheet.getSheetName() + "]");
	}

	@Override
	public String getWorksheetName() {
		return sheet.getSheetName();
	}

	@Override
	public void setWorksheet(String worksheetName) {
		Sheet named = workbook.getSheet(worksheetName);
		if (named == null) {
			throw new IllegalArgumentException("Worksheet [" + worksheetName + "] not found");
		}
		sheet = named;
		setFirstRow();
	}

	@Override
	public boolean hasChanges() {
		return changes;
	}

	@Override
	public void save(String path) throws IOException {
		try (OutputStream output = new FileOutputStream(path)) {
			workbook.write(output);
		}
		changes = false;
	}

	@Override
	public void close() throws IOException {
		workbook.close();
	}

}
