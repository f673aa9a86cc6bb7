/*
 * Builds one PDF report per test thread in two passes. initialize opens a document that writes to
 * "<path>_old.pdf". The add and screenshot calls append a page per logged entry (a blank text page
 * or a scaled screenshot) and queue that entry's time, message and optional exception. terminate
 * closes the document, re-reads it and stamps every page into "<path>_PASSED_.pdf" or
 * "<path>_FAILED_.pdf" with a result banner, two logos, the test name, page numbers and the queued
 * text and stack trace. The static underscore methods route each call to the calling thread's
 * instance, so initialize must come first and terminate last.
 */
package br.com.calnono.frm.helpers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.testng.TestConfig;
import br.com.calnono.frm.utils.ScreenshotUtils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.StreamUtil;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.testng.log4testng.Logger;

public class PDFHelper {

	/**
	 * One queued log entry; terminate pairs entries with pages in insertion order, so entry k
	 * labels page k.
	 */
	private class Message {
		public String dateTime;
		public String message;
		public Throwable exception;
		public Message(String _dateTime, String _message, Throwable _exception) {
			dateTime = _dateTime;
			message = _message;
			exception = _exception;
		}
	}

	private Logger logger = Logger.getLogger(PDFHelper.class);
	private Document doc;
	private PdfWriter writer;
	private String testName;
	private String genPath;
	private String onlyPath;
	private String status;
	private Boolean textNewPage;
	private Boolean newPageToText;
	/**
	 * Filled in call order by screenshotHandler and drained from the front by terminate, one entry
	 * per stamped page.
	 */
	private List<Message> msgTotal = new ArrayList<>();
	private FileOutputStream writerOutputStream = null;
	/**
	 * Created once, then holds a separate helper per thread so parallel tests build separate
	 * documents; terminate_ clears the calling thread's slot.
	 */
	private static ThreadLocal<PDFHelper> instance;
	private Class<? extends DefaultBaseController> controllerType;
	
	/**
	 * Synchronized so two threads cannot both see null and create separate ThreadLocal objects;
	 * each thread's helper is then created on its first call.
	 */
	public static synchronized PDFHelper getInstance() {
		if (instance == null) {
			instance = new ThreadLocal<PDFHelper>();
		}
		if (instance.get() == null) {
			instance.set(new PDFHelper());
		}
		return instance.get();
	}
	
	public static void initialize_(String path, String tName, TestConfig controller, SimpleDateFormat date) {
		getInstance().initialize(path, tName, controller, date);
	}
	
	public static void screenshotHandler_(String msg, boolean takeScreenshot, byte[] screenshot) {
		getInstance().screenshotHandler(msg, takeScreenshot, screenshot, null);
	}
	
	public static void addText_(String msg) {
		getInstance().addText(msg);
	}
	
	public static void addScreenshot_(boolean takeScreenshot) {
		getInstance().addScreenshot(takeScreenshot);
	}
	
	public static byte[] addTextScreenshot_(String msg, boolean takeScreenshot) {
		return getInstance().screenshotHandler(msg, takeScreenshot, null, null);
	}
	
	public static byte[] addTextScreenshot_(String msg, boolean takeScreenshot, Throwable e) {
		return getInstance().screenshotHandler(msg, takeScreenshot, null, e);
	}
	
	/**
	 * With a screenshot this queues two entries: a screenshot page without the exception, then a
	 * text page carrying message and exception, so the stack trace lands on the second page.
	 */
	public static void addTextScreenshotFinalReport_(String msg, boolean takeScreenshot, Throwable e) {
		if (takeScreenshot) getInstance().screenshotHandler(msg, true, null, null);
		getInstance().screenshotHandler(msg, false, null, e);
	}
	
	public static void takeScreenshotPDF_(String name, byte[] screenshot) {
		getInstance().takeScreenshotPDF(name, screenshot);
	}
	
	/**
	 * Clearing the slot makes the next getInstance on this thread start a fresh helper with an
	 * empty queue.
	 */
	public static void terminate_(boolean testResult) {
		getInstance().terminate(testResult);
		instance.set(null);
	}
	
	/**
	 * Must run before any other call on the instance, since every later method uses doc; a failure
	 * here is only logged.
	 */
	private void initialize(String path, String tName, TestConfig controller, SimpleDateFormat date) {
		try {
			controllerType = controller.controllerType();
			textNewPage = true;
			testName = tName;
			// Web tests get landscape A4 (842 by 595 points) to fit browser screenshots;
			// everything else stays portrait (595 by 842).
			if (controllerType == WebController.class) {
				doc = new Document(PageSize.A4.rotate());
			}
			else {
				doc = new Document();
			}
			// Collapses each run of slashes or backslashes into one platform separator, e.g.
			// a//b\c becomes a/b/c on Unix; quoteReplacement keeps a backslash separator from
			// being read as an escape in the replacement.
			path = path.replaceAll("[/\\\\]+", Matcher.quoteReplacement(File.separator));
			onlyPath = path;
			// The first pass writes to this intermediate file; terminate reads it back and writes
			// the stamped copy under a different name.
			writerOutputStream = new FileOutputStream(path + "_old.pdf");		
			writer = PdfWriter.getInstance(doc, writerOutputStream);
			this.genPath = path + "_old.pdf";
			logger.debug("Final report path [" + this.genPath + "]");
			doc.open();
		}
		catch (Exception e) {
			logger.error("PDFHelper initialize failed", e);
		}
	}
	
	/**
	 * Returns the bytes actually placed (passed in or captured), or null when there were none.
	 * With takeScreenshot false and an empty message it queues nothing and adds no page.
	 */
	private byte[] screenshotHandler(String msg, boolean takeScreenshot, byte[] screenshot, Throwable e) {
		try {
			String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			// A text entry puts only a blank paragraph on its page; the message itself appears
			// when terminate stamps it. The following newPage closes that page so the next entry
			// starts on a fresh one.
			if (!takeScreenshot && !msg.isEmpty()) {
				msgTotal.add(new Message(formattedDate, msg, e));
				addText(" ");
				doc.newPage();
				textNewPage = true;
			}
			else if (takeScreenshot) {
				if (msg != "") {
					msgTotal.add(new Message(formattedDate, msg, e));
				}
				else {
					msgTotal.add(new Message(formattedDate, "", e));
				}
				// Captures only when the caller passed no bytes. A null capture gets a text page
				// instead, so the entry still labels a page of its own.
				if (screenshot == null) screenshot = ScreenshotUtils.takeScreenshotDry_(msg);
				if (screenshot != null) {
					Image docImg = Image.getInstance(screenshot);
					// Landscape: 800 by 400 centred across 842 gives x = 21, set 40 points above
					// the bottom; portrait: 450 by 650 across 595 gives x = 72.5, set 10 points
					// up. Both leave the top strip free for the header stamped later.
					if (controllerType == WebController.class) {
						docImg.scaleAbsolute(800, 400);
						float xImg = (PageSize.A4.rotate().getWidth() - docImg.getScaledWidth()) / 2;
						docImg.setAbsolutePosition(xImg, 40);
					}
					else {
						docImg.scaleAbsolute(450, 650);
						float xImg = (PageSize.A4.getWidth() - docImg.getScaledWidth()) / 2;
						docImg.setAbsolutePosition(xImg, 10);
					}
					doc.newPage();
					doc.add(docImg);
					textNewPage = true;
				}
				else addText(" ");
			}
		}
		catch (Exception ex) {
			logger.error("PDFHelper screenshot failed", ex);
		}
		return screenshot;
	}

	/**
	 * Calling newPage first makes each paragraph start its own page; the 80-point leading keeps
	 * the text well below the top margin, clear of the stamped header.
	 */
	private void addText(String msg) {
		try {
			// newPage reports whether a page was actually started; it adds none while the current
			// page is still empty.
			textNewPage = doc.newPage();
			Paragraph p = new Paragraph(80f, msg);
			p.setAlignment(Element.ALIGN_CENTER);
			doc.add(p);
		}
		catch (Exception e) {
			logger.error("PDFHelper aditional text failed", e);
		}
	}
	
	private void addScreenshot(boolean takeScreenshot) {
		try {
			screenshotHandler("", takeScreenshot, null, null);
		}
		catch (Exception e) {
			logger.error("PDFHelper aditional screenshoot failed", e);
		}
	}
	
	private void addTextScreenshot(String msg, boolean takeScreenshot) {
		try {
			screenshotHandler(msg, takeScreenshot, null, null);
		}
		catch (Exception e) {
			logger.error("PDFHelper aditional text screenshot failed", e);
		}
	}
	
	private void takeScreenshotPDF(String name, byte[] screenshot) {
		try {
			screenshotHandler(name, true, screenshot, null);
		}
		catch (Exception e) {
			logger.error("PDFHelper aditional screenshot old pdf failed", e);
		}
	}
	
	/**
	 * The status becomes part of the output name, e.g. path "out/login" with a failed result
	 * yields "out/login_FAILED_.pdf".
	 */
	private void terminate(boolean testResult) {
		if (testResult) { status = "PASSED_"; }
		else { status = "FAILED_"; }
		PdfStamper stamper = null;
		PdfReader reader = null;
		Rectangle testNameRect = null;
		Rectangle rect = null;
		Rectangle testExceptionRect = null;
		Image logoInm = null;
		Image logoCustomer = null;
		Image imageResult = null;
		InputStream imageInm = null;
		InputStream fileResult = null;
		InputStream inputCustomer = null;
		FileOutputStream stamperStream = null;
		try {
			// Closing flushes the first pass to "_old.pdf", and the PdfReader below needs the
			// finished file.
			if (doc.isOpen()) doc.close();

			reader = new PdfReader(genPath);
			stamperStream = new FileOutputStream(onlyPath + "_" + status + ".pdf");
			stamper = new PdfStamper(reader, stamperStream);
			
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			
			// from pdfReport/ on the classpath: placeholders ship with the library, a user's own come first
			try {
				imageInm = loader.getResourceAsStream("pdfReport/inmetrics.png");
			}
			catch (Exception e) {
				logger.error("Please add Acme logo to 'pdfReport' folder", e);
			}
			logoInm = Image.getInstance(StreamUtil.inputStreamToArray(imageInm));
			logoInm.scaleAbsolute(150f, 50f);
			if (controllerType == WebController.class) {
				// Top-left logo, 150 by 50, at x = 10 and y = 595 - 62.5 = 532.5 in landscape or
				// 842 - 62.5 = 779.5 in portrait.
				logoInm.setAbsolutePosition(10, PageSize.A4.rotate().getHeight() - logoInm.getScaledHeight() * 1.25f);
			}
			else {
				logoInm.setAbsolutePosition(10, PageSize.A4.getHeight() - logoInm.getScaledHeight() * 1.25f);
			}
			
			// from pdfReport/ on the classpath, as above
			try {
				inputCustomer = loader.getResourceAsStream("pdfReport/customer.png");
				logoCustomer = Image.getInstance(StreamUtil.inputStreamToArray(inputCustomer));
			}
			catch (Exception e) {
				logger.error("Please add customer logo to 'pdfReport' folder", e);
				// A blank logo, like the placeholder that ships, so every page is still stamped.
				logoCustomer = Image.getInstance(1, 1, 1, 8, new byte[] { (byte) 0xFF });
			}
			logoCustomer.scaleAbsolute(150f, 50f);
			if (controllerType == WebController.class) {
				// Top-right logo: landscape x = 842 - 150 - 10 = 682, y = 595 - 70 = 525; the name
				// box then spans x 165 to 685, just past the logo's left edge.
				logoCustomer.setAbsolutePosition(PageSize.A4.rotate().getWidth() - logoCustomer.getScaledWidth() - 10,
												 	PageSize.A4.rotate().getHeight() - logoCustomer.getScaledHeight() * 1.4f);
				
				testNameRect = new Rectangle(165f, 530f, logoCustomer.getAbsoluteX() + 3f, 580f);
			}
			else {
				logoCustomer.setAbsolutePosition(PageSize.A4.getWidth() - logoCustomer.getScaledWidth() - 10,
						 						PageSize.A4.getHeight() - logoCustomer.getScaledHeight() * 1.4f);
				
				// Portrait: the logo sits at x = 435, y = 772, so the name box runs from x 160 to
				// 438, between the two logos.
				testNameRect = new Rectangle(160f, 760f, logoCustomer.getAbsoluteX() + 3f, 820f);
			}
			testNameRect.setBorder(Rectangle.BOX);
			
			// the passed and failed banners, from pdfReport/ on the classpath, as above
			try {
				if (testResult) {
					fileResult = loader.getResourceAsStream("pdfReport/hdGreen.png");
				}
				else {
					fileResult = loader.getResourceAsStream("pdfReport/hdRed.png");
				}
			}
			catch (Exception e) {
				logger.error("Please add Passed and Failed image to 'pdfReport' folder", e);
			}
			imageResult = Image.getInstance(StreamUtil.inputStreamToArray(fileResult));
			// Scaled to 1400 wide, wider than either page, so the banner fills the full width and
			// is cut off at the right edge; its 75-point height sits flush with the top.
			imageResult.scaleAbsolute(1400, 75);
			if (controllerType == WebController.class) {
				imageResult.setAbsolutePosition(0, PageSize.A4.rotate().getHeight() - imageResult.getScaledHeight());
				
				rect = new Rectangle(20f, 420f, 820f, 500f);
			}
			else {
				imageResult.setAbsolutePosition(0, PageSize.A4.getHeight() - imageResult.getScaledHeight());
				
				rect = new Rectangle(73f, 745f, 522f, 662f);
			}
			rect.setBorder(Rectangle.BOX);
			
			BaseFont bf = BaseFont.createFont(BaseFont.COURIER, BaseFont.WINANSI, false);
			PdfContentByte override;
			// Every page gets the same banner, logos, name box and page label; date, message and
			// exception come from the queue's head entry, so pages beyond the last entry carry
			// only the fixed parts.
			for (int i = 1; i <= reader.getNumberOfPages(); i++) {
				override = stamper.getOverContent(i);
				newPageToText = true;
				override.addImage(imageResult);
				override.beginText();
				override.setFontAndSize(bf, 10);
				if (!msgTotal.isEmpty()) {
					if (controllerType == WebController.class) {
						override.showTextAlignedKerned(Element.ALIGN_LEFT, msgTotal.get(0).dateTime, 10, 500, 0);
					}
					else {
						override.showTextAlignedKerned(Element.ALIGN_LEFT, msgTotal.get(0).dateTime, 10, 750, 0);
					}
				}
				if (controllerType == WebController.class) {
					// The label reads "Página [i] de [n]": right-aligned 50 points from the right
					// edge in landscape, left-aligned at x = 445 in portrait, on the same line as
					// the date.
					override.showTextAlignedKerned(Element.ALIGN_RIGHT, "P\u00e1gina [" + i + "] de [" + reader.getNumberOfPages() + "]",
													PageSize.A4.rotate().getWidth() - 50f, 500, 0);
				}
				else {
					override.showTextAlignedKerned(Element.ALIGN_LEFT, "P\u00e1gina [" + i + "] de [" + reader.getNumberOfPages() + "]",
							PageSize.A4.getWidth() - 150f, 750, 0);
				}
				
				override.addImage(logoInm);
				
				override.addImage(logoCustomer);
				
				override.rectangle(testNameRect);
				ColumnText ctTest = new ColumnText(override);
				ctTest.setSimpleColumn(testNameRect);
				Paragraph pTestName = new Paragraph(testName, new Font(Font.FontFamily.COURIER, 16f));
				pTestName.setAlignment(Element.ALIGN_CENTER);
				ctTest.addElement(pTestName);
				ctTest.go();
				
				override.rectangle(rect);
				ColumnText ct = new ColumnText(override);
				ct.setSimpleColumn(rect);
				if (!msgTotal.isEmpty()) {
					Paragraph p = new Paragraph(msgTotal.get(0).message, new Font(Font.FontFamily.COURIER, 10f));
					p.setAlignment(Element.ALIGN_CENTER);
					ct.addElement(p);
					ct.go();
				}
				override.endText();
				// The gray box covers the page below the header, 30 points in from each side and
				// 120 from the top, and holds the stack trace in 5-point Courier so long traces
				// fit.
				if (!msgTotal.isEmpty() && msgTotal.get(0).exception != null) {
					if (controllerType == WebController.class) {
						testExceptionRect = new Rectangle(30f, 30f, PageSize.A4.rotate().getWidth() - 30f,
															PageSize.A4.rotate().getHeight() - 120f);
						testExceptionRect.setBackgroundColor(BaseColor.LIGHT_GRAY);
						testExceptionRect.setBorder(10);
						testExceptionRect.setBorderColor(BaseColor.GRAY);
						
						override.rectangle(testExceptionRect);
					}
					else {
						testExceptionRect = new Rectangle(30f, 30f, PageSize.A4.getWidth() - 30f,
								PageSize.A4.getHeight() - 120f);
						testExceptionRect.setBackgroundColor(BaseColor.LIGHT_GRAY);
						testExceptionRect.setBorder(10);
						testExceptionRect.setBorderColor(BaseColor.GRAY);
						
						override.rectangle(testExceptionRect);
					}
					ColumnText exceptionCT = new ColumnText(override);
					exceptionCT.setSimpleColumn(testExceptionRect);
					Paragraph pException = new Paragraph(getStackTraceString(msgTotal.get(0).exception), new Font(Font.FontFamily.COURIER, 5f));
					pException.setAlignment(Element.ALIGN_JUSTIFIED);
					exceptionCT.addElement(pException);
					exceptionCT.go();
				}
				// Dropping the head makes the next page use the next entry.
				if (!msgTotal.isEmpty()) msgTotal.remove(0);
			}
		}
		catch (Exception e) {
			logger.error("Error on terminate.", e);
		}
		finally {
			try {
				if (stamper != null) stamper.close();
			}
			catch (DocumentException | IOException ex) {
				logger.error("Error on close stamper.", ex);
			}
			try {
				if (inputCustomer != null) inputCustomer.close();
			}
			catch (IOException ex) {
				logger.error("Error on close inputCustomer.", ex);
			}
			try {
				if (fileResult != null) fileResult.close();
			}
			catch (IOException ex) {
				logger.error("Error on close fileResult.", ex);
			}
			try {
				if (imageInm != null) imageInm.close();
			}
			catch (IOException ex) {
				logger.error("Error on close imageInm.", ex);
			}
			try {
				if (stamperStream != null) stamperStream.close();
			}
			catch (IOException ex) {
				logger.error("Error on close stamperStream.", ex);
			}
			try {
				if (writerOutputStream != null) writerOutputStream.close();
			}
			catch (IOException ex) {
				logger.error("Error on close writerOutputStream.", ex);
			}
			if (reader != null) reader.close();
			if (writer != null) writer.close();
		}
	}

	/**
	 * Renders the full printed stack trace, causes included, into one string.
	 */
	public String getStackTraceString(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

}
