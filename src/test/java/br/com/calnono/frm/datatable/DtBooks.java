package br.com.calnono.frm.datatable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The tiny workbooks of the data table tests: sheet Data (CT 1 Ana, CT 2 Bia, CT 2 Caio) and sheet
 * Other (CT 1 Dora), each with the columns CT, name, result.
 */
public final class DtBooks {

	/** The test classes directory, where classpath resources live. */
	public static File classpathDir() throws Exception {
		return Paths.get(DtBooks.class.getResource("/dt.properties").toURI()).toFile().getParentFile();
	}

	/** Writes dt-data.xlsx and dt-data.xls on the classpath and dt-local.xlsx beside the classpath. */
	public static void make() throws Exception {
		write(new XSSFWorkbook(), new File(classpathDir(), "dt-data.xlsx"));
		write(new HSSFWorkbook(), new File(classpathDir(), "dt-data.xls"));
		write(new XSSFWorkbook(), new File(classpathDir().getParentFile(), "dt-local.xlsx"));
	}

	private static void write(Workbook book, File file) throws Exception {
		fill(book.createSheet("Data"), 1, "Ana", 2, "Bia", 2, "Caio");
		fill(book.createSheet("Other"), 1, "Dora");
		try (OutputStream out = new FileOutputStream(file)) {
			book.write(out);
		}
		book.close();
		file.setLastModified(1000);
	}

	private static void fill(Sheet sheet, Object... rows) {
		Row header = sheet.createRow(0);
		header.createCell(0).setCellValue("CT");
		header.createCell(1).setCellValue("name");
		header.createCell(2).setCellValue("result");
		for (int i = 0; i < rows.length; i += 2) {
			Row row = sheet.createRow(i / 2 + 1);
			row.createCell(0).setCellValue((Integer) rows[i]);
			row.createCell(1).setCellValue((String) rows[i + 1]);
		}
	}

	/** The result column of a sheet row, as text. */
	public static String result(File file, String sheet, int row) throws Exception {
		try (Workbook book = WorkbookFactory.create(file, null, true)) {
			return new DataFormatter().formatCellValue(book.getSheet(sheet).getRow(row).getCell(2));
		}
	}

}
