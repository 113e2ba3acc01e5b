/*
 * Captures browser screenshots from a Selenium WebDriver as PNG files under a Screenshots folder
 * and keeps an HTML report that grows with each capture. The one-argument getScreenShot settles
 * the output directory and then passes the page title as the name to the two-argument version.
 * That version copies the image, rereads the report, swaps the previous header for updated totals,
 * and replaces the single insertion marker with a new section that carries the marker forward.
 * Output path, report name, counter, total size and last header text persist across calls, and
 * after 100 captures a new report name is chosen and the totals reset.
 */
package screen;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

public class ScreenShotter {

	String iFilePath = "";
	boolean iDisplayMessage = false;
	/**
	 * Timestamps go down to the millisecond, so report and image names made in different
	 * milliseconds differ.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-EEE-HH-mm-ss-SSS");
	String iHTMLFileName = "ScreenShot_Report-"
			+ sdf.format(Calendar.getInstance().getTime()) + ".html";

	int iScreenShotsCounter = 0;
	long iScreenShotsSize = 0;
	/**
	 * Exact header text last written to the report, used as the search key when the totals are
	 * rewritten.
	 */
	String iHTMLHeaderValues = "";
	
	public ScreenShotter() {
	}

	public ScreenShotter(boolean displayMessage) {
		iDisplayMessage = displayMessage;
	}

	public ScreenShotter(String filePath) {
		iFilePath = filePath;
	}

	public ScreenShotter(String filePath, boolean displayMessage) {
		iFilePath = filePath;
		iDisplayMessage = displayMessage;
	}

	
	public void getScreenShot(WebDriver iDriver) {

	try {

	// Without a configured path, use "test-output/" under the calling class's classpath root
	if (iFilePath.isEmpty()) {
	StackTraceElement[] trace = Thread.currentThread().getStackTrace();
	// Index 0 is getStackTrace and index 1 this method, so index 2 is the code that called
	// getScreenShot.
	String className = trace[2].getClassName();
	className = className.replace('.', '/');
	ClassLoader loader = ScreenShotter.class.getClassLoader();
	String classFilePath = loader.getResource(className + ".class")
	.getPath();
	classFilePath = URLDecoder.decode(classFilePath, "utf-8");
	// A leading slash before a drive letter is dropped, and the class's own relative path is cut
	// off; e.g. "/C:/proj/bin/pkg/T.class" with "pkg/T" gives "C:/proj/bin/test-output/".
	iFilePath = classFilePath.substring(classFilePath.matches("/\\w:.*") ? 1 : 0,
	classFilePath.lastIndexOf(className + ".class"))
	+ "test-output/";
	}

	else if (!iFilePath.endsWith("/")) {
	iFilePath = iFilePath + "/";
	}

	getScreenShot(iDriver, iDriver.getTitle());


	}
	catch (Exception ex) {
	// Failures are printed and swallowed, so the caller's test goes on without a screenshot.
	ex.printStackTrace();
	}

	}

	
	public void getScreenShot(WebDriver iDriver, String fileName) {

		String iFileName;

		try {

			// Without a configured path, use "test-output/" under the calling class's classpath root
			if (iFilePath.isEmpty()) {
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				String className = trace[2].getClassName();
				className = className.replace('.', '/');
				ClassLoader loader = ScreenShotter.class.getClassLoader();
				String classFilePath = loader.getResource(className + ".class")
						.getPath();
				classFilePath = URLDecoder.decode(classFilePath, "utf-8");
				iFilePath = classFilePath.substring(classFilePath.matches("/\\w:.*") ? 1 : 0,
						classFilePath.lastIndexOf(className + ".class"))
						+ "test-output/";
			}

			else if (!iFilePath.endsWith("/")) {
				iFilePath = iFilePath + "/";
			}

			// Characters not allowed in file names become underscores; e.g. a title "a/b:c" yields
			// "a_b_c" in the PNG name.
			iFileName = "Screenshots/ScreenShot-"+ sdf.format(Calendar.getInstance().getTime()) + "-"+ fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".png";

			File screenShot = ((TakesScreenshot) iDriver)
					.getScreenshotAs(OutputType.FILE);

			FileUtils.copyFile(screenShot, new File(iFilePath + iFileName));

			if (iDisplayMessage) {
				System.out
						.println("Screenshot captured successfully : " + iFilePath + iFileName);
			}

			iScreenShotsCounter++;
			// The size is taken from the driver's temporary file, which holds the same bytes as
			// the copy.
			iScreenShotsSize += screenShot.length();

			String htmlTemplate;
			
			File htmlFile = new File(iFilePath + iHTMLFileName);
			
			// A report name not yet written has no file, so the first capture builds a fresh
			// template and makes its placeholder the text to replace.
			try {
				htmlTemplate = FileUtils.readFileToString(htmlFile);
			} catch (FileNotFoundException ex) {
				htmlTemplate = "<!DOCTYPE html><html><title>$PageTitle$</title><header style=\"background-color:#b0e0e6\"><h1 style=\"text-align:center\">ScreenShotter report</h1><p style=\"text-align:right\">$DetailsHeader$</p></header><body><!$nextsection$></body></html>";
				htmlTemplate = htmlTemplate.replace("$PageTitle$", iHTMLFileName);
				iHTMLHeaderValues = "$DetailsHeader$";
			}

			// The previous header text is remembered so it can be replaced with the updated totals
			String headerTemplate = "Script run by: <b>$username$</b><br>"
				+"Number of screenshots captured: <b>$iScreenShotsCounter$</b><br>"
				+"Size of screenshots: <b>$iScreenShotsSize$bytes</b>";
			headerTemplate = headerTemplate.replace("$username$",System.getProperty("user.name"));
			headerTemplate = headerTemplate.replace("$iScreenShotsCounter$",String.valueOf(iScreenShotsCounter));
			headerTemplate = headerTemplate.replace("$iScreenShotsSize$",String.valueOf(iScreenShotsSize));
			// On later captures the stored header matches the file's text, so e.g. the count 2
			// becomes 3 in place.
			htmlTemplate = htmlTemplate.replace(iHTMLHeaderValues,headerTemplate);
			iHTMLHeaderValues = headerTemplate;

			String imageTemplate = "<h2>$pagetitle$</h2>URL : <a href=\"$pageURL$\">$pageURL$</a><br><br>"
					+ "<i>$imagepath$</i><br>"
					+ "<img src=\"$imageName$\" alt=\"$imagepath$\" style=\"border-width: 1px; border-style:dashed\"><br>"
					+ "<!$nextsection$>";
			// Titles and URLs are escaped so characters such as < or " cannot break the report's
			// markup.
			imageTemplate = imageTemplate.replace("$pagetitle$",escapeHtml(fileName));
			imageTemplate = imageTemplate.replace("$pageURL$",escapeHtml(iDriver.getCurrentUrl()));
			imageTemplate = imageTemplate.replace("$imageName$",escapeHtml(iFileName));
			imageTemplate = imageTemplate.replace("$imagepath$",escapeHtml(iFilePath + iFileName));

			// The new section carries its own marker, so the next screenshot is appended after it
			htmlTemplate = htmlTemplate.replace("<!$nextsection$>" , imageTemplate);

			FileUtils.writeStringToFile(htmlFile, htmlTemplate);
			
			// Start a new report file after every 100 screenshots
			if (iScreenShotsCounter == 100) {
				iHTMLFileName = "ScreenShot_Report-" + sdf.format(Calendar.getInstance().getTime()) + ".html";
				// The reset comes after writing, so the 100th screenshot lands in the old report
				// and the next call starts a new file.
				iScreenShotsCounter = 0;
				iScreenShotsSize = 0;
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. "a<b" becomes "a&lt;b"; null
	 * stays null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
