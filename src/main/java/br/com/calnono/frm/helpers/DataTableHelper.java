package br.com.calnono.frm.helpers;

import br.com.calnono.frm.utils.DataTable;
import br.com.calnono.frm.utils.GenericDataTable;
import br.com.calnono.frm.utils.NewGenericDataTable;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.testng.log4testng.Logger;

/**
 * Keeps one DataTable per thread so parallel tests each use their own sheet; the static helpers
 * act on the calling thread's instance.
 */
public class DataTableHelper {

	private boolean isDtInitialized = false;
	private ThreadLocal<DataTable> dt = new ThreadLocal<>();
	private static ThreadLocal<DataTableHelper> instance = new ThreadLocal<>();
	private static final Object objectLock = new Object();
	/**
	 * A per-thread file name set here wins over the env.dt.filename property.
	 */
	private static final ThreadLocal<String> dataTableFile = new ThreadLocal<>();
	private static final ThreadLocal<String> absoluteDataTableFilePath = new ThreadLocal<>();
	private static Logger logger = Logger.getLogger(DataTableHelper.class);

	/**
	 * Returns the instance of the class for the current thread
	 * 
	 * @return Object DataTableHelper
	 */
	public static synchronized DataTableHelper getInstance() {
		if (instance == null)
			instance = new ThreadLocal<>();

		if (instance.get() == null)
			instance.set(new DataTableHelper());

		return instance.get();
	}

	/**
	 * Helper method to start a DataTable
	 * 
	 * @param ct
	 *            number of CT
	 */
	public static void initializeDt_(int ct) throws InterruptedException, IOException, URISyntaxException {
		getInstance().initializeDt(String.valueOf(ct), "");
	}

	/**
	 * Helper method to start a DataTable on the given worksheet
	 * 
	 * @param ct
	 *            number of CT
	 * @param wsName
	 *            name of the worksheet
	 */
	public static void initializeDt_(int ct, String wsName) throws InterruptedException, IOException, URISyntaxException {
		getInstance().initializeDt(String.valueOf(ct), wsName);
	}

	/**
	 * Helper method to save and end a DataTable
	 */
	public static void terminateDt_() throws IOException {
		getInstance().terminateDt();
	}
	
	/**
	 * Defines datatable filename beforehand
	 * 
	 * @param dataTableFile
	 *            String name of the datatable
	 */
	public static void setDataTableFile(String dataTableFile) {
		DataTableHelper.dataTableFile.set(dataTableFile);
	}

	/**
	 * Opens the datatable and positions it on the first row of the given CT.
	 */
	public void initializeDt(String ct, String wsName) throws InterruptedException, IOException, URISyntaxException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String dtFileName = "";


		// With no thread file name and a blank or absent env.dt.filename nothing is opened, and
		// the previous table, path and flag stay as they were.
		if (dataTableFile.get() != null && !dataTableFile.get().isEmpty())
			dtFileName = dataTableFile.get();
		else if (PropertyHelper.containsProperty("env.dt.filename") && !PropertyHelper.getProperty("env.dt.filename").trim().isEmpty())
			dtFileName = PropertyHelper.getProperty("env.dt.filename");

		if (!dtFileName.trim().isEmpty()) {

			if (!wsName.equals("")){
				// With env.dt.local true the name is a filesystem path read by GenericDataTable
				// whatever its extension; from the classpath only ".xls" uses GenericDataTable.
				if (dtFileName.endsWith(".xls")){
						if (PropertyHelper.containsProperty("env.dt.local") && PropertyHelper.getBooleanProperty("env.dt.local"))
							dt.set(new GenericDataTable(dtFileName,wsName));
						else
							dt.set(new GenericDataTable(loader.getResourceAsStream(dtFileName),wsName));
				} else {
					if (PropertyHelper.containsProperty("env.dt.local") && PropertyHelper.getBooleanProperty("env.dt.local"))
						dt.set(new GenericDataTable(dtFileName,wsName));
					else
						dt.set(new NewGenericDataTable<>(loader.getResourceAsStream(dtFileName),wsName));
				}
			} else {
				if (dtFileName.endsWith(".xls")){

					if (PropertyHelper.containsProperty("env.dt.local") && PropertyHelper.getBooleanProperty("env.dt.local"))
						dt.set(new GenericDataTable(dtFileName));
					else
						dt.set(new GenericDataTable(loader.getResourceAsStream(dtFileName)));
				} else {
					if (PropertyHelper.containsProperty("env.dt.local") && PropertyHelper.getBooleanProperty("env.dt.local"))
						dt.set(new GenericDataTable(dtFileName));
					else
						dt.set(new NewGenericDataTable<>(loader.getResourceAsStream(dtFileName)));
				}
			}
			dt.get().setFirstRow();
			// Stops on the first row whose CT column equals ct as text; with no match it calls
			// setNextRow up to getRowCount() times, and isDtInitialized is still set.
			for (int i = 0; i < dt.get().getRowCount() && !dt.get().getStringOf("CT").equals(ct); i++) {
				dt.get().setNextRow();
			}
			isDtInitialized = true;
			logger.debug("Recovering absolute path for dtFileName [" + dtFileName + "] if env.dt.local = false");
			// An empty path means terminateDt never saves; a classpath resource is resolved to a
			// file path only when env.appium.aws is present and false.
			if (PropertyHelper.containsProperty("env.dt.local") && PropertyHelper.getBooleanProperty("env.dt.local"))
				absoluteDataTableFilePath.set(dtFileName);
			else if (PropertyHelper.containsProperty("env.appium.aws") && !PropertyHelper.getBooleanProperty("env.appium.aws")) {
				logger.debug(
						"Absolute value for dtFileName [" + dtFileName + "] is [" + Paths
								.get(loader.getResource(dtFileName).toURI()).toFile().getAbsolutePath()
								+ "]");
				absoluteDataTableFilePath.set(
						Paths.get(loader.getResource(dtFileName).toURI()).toFile().getAbsolutePath());
			} else
				absoluteDataTableFilePath.set("");
		}
	}

	/**
	 * Saves the datatable if it changed and a path is known, then closes it.
	 */
	public void terminateDt() throws IOException {
		// Throws if this thread has no table opened by initializeDt.
		logger.debug("Checking if datatable was updated during execution [" + dt.get().hasChanges());
		logger.debug("Checking if datatable absolute path was found [" + (!absoluteDataTableFilePath.get().isEmpty()) + "]");
		if (dt.get().hasChanges() && !absoluteDataTableFilePath.get().isEmpty())
			dt.get().save(absoluteDataTableFilePath.get());
		// Closes even when nothing was saved, so changes are dropped if no path is known.
		dt.get().close();
		dt.set(null);
		isDtInitialized = false;
	}

	/**
	 * Helper method to recover the rows of a CT
	 * 
	 * @param ct
	 *            the number of CT
	 * @return Array of integers containing CT's rows
	 */
	public static ArrayList<Integer> getRows(int ct) {

		DataTable dt = DataTableHelper.getDt_();
		ArrayList<Integer> rows = new ArrayList<>();
		if (dt != null) {
			// Scans the whole table, so the row chosen by initializeDt is lost; with no open table
			// the list is empty.
			dt.setFirstRow();
			while (dt.read()) {
				if (dt.getStringOf("CT").equals(String.valueOf(ct)))
					rows.add(dt.getCurrentRow());
				dt.setNextRow();
			}
		}

		return rows;
	}

	/**
	 * Helper method to recover DataTable
	 * 
	 * @return Object DataTable
	 */
	public static DataTable getDt_() {
		return DataTableHelper.getInstance().getDt();
	}

	/**
	 * Helper method to recover DataTable
	 * 
	 * @return Object DataTable
	 */
	public DataTable getDt() {
		return dt.get();
	}

	public static boolean isDtInitialized() {
		return DataTableHelper.getInstance().isDtInitialized;
	}

	/**
	 * Throws if no table is open on this thread.
	 */
	public static String getWorksheetName_() {
		return DataTableHelper.getInstance().getDt().getWorksheetName();
	}
	
	
	public static void setWorksheet_(String worksheetName) {
		DataTableHelper.getInstance().getDt().setWorksheet(worksheetName);
	}


}
