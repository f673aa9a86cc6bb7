package br.com.calnono.frm.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * {@link DataTable} over an .xlsx workbook read from a stream.
 *
 * @param <T> the workbook type it reads
 */
public class NewGenericDataTable<T extends Workbook> extends GenericDataTable {

	public NewGenericDataTable(InputStream input) throws IOException {
		this(input, "");
	}

	public NewGenericDataTable(InputStream input, String wsName) throws IOException {
		super(new XSSFWorkbook(input), wsName);
	}

}
