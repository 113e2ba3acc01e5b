/*
 * Runs ScreenShotter against one shared headless browser, loading small local HTML pages whose
 * only content is a title. Most tests take a fresh folder from the TemporaryFolder rule and check
 * the PNG files under Screenshots, the text printed to System.out or System.err, and the
 * ScreenShot_Report files. The browser starts once before all tests and quits after them, so every
 * test reuses one session.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.WebDriver;

public class ScreenShotterTest {

	static WebDriver iDriver;

	@Rule
	public TemporaryFolder iTemp = new TemporaryFolder();

	@BeforeClass
	public static void startBrowser() {
		iDriver = Browser.start();
	}

	@AfterClass
	public static void quitBrowser() {
		iDriver.quit();
	}

	/**
	 * Writes the title into a new .html file, loads it, and returns the URL the browser reports,
	 * which the report links are expected to contain.
	 */
	String open(String title) throws Exception {
		File page = File.createTempFile("page", ".html", iTemp.getRoot());
		FileUtils.writeStringToFile(page, "<title>" + title + "</title>", "UTF-8");
		iDriver.get(page.toURI().toString());
		return iDriver.getCurrentUrl();
	}

	static String[] reports(File folder) throws Exception {
		// Only report files are kept. Sorting fixes their order, then each name is replaced in
		// place by that file's contents.
		String[] names = folder.list((dir, name) -> name.startsWith("ScreenShot_Report-"));
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			names[i] = FileUtils.readFileToString(new File(folder, names[i]), "UTF-8");
		}
		return names;
	}

	@Test
	public void namedShotsGoToFolderGivenWithoutSlash() throws Exception {
		File folder = iTemp.newFolder();
		open("page");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer, so the captured text can be compared
		// exactly.
		System.setOut(new PrintStream(printed, true));
		try {
			// The true flag is expected to print a message and the false flag to stay silent, as
			// the single expected line below requires.
			new ScreenShotter(folder.getPath(), true).getScreenShot(iDriver, "loud");
			new ScreenShotter(folder.getPath(), false).getScreenShot(iDriver, "quiet");
		} finally {
			System.setOut(out);
		}
		File[] shots = new File(folder, "Screenshots").listFiles();
		Arrays.sort(shots);
		assertEquals(2, shots.length);
		for (File shot : shots) {
			// Each name must have a four-digit group, seven hyphen-joined word groups, then the
			// given name.
			assertTrue(shot.getName().matches("ScreenShot-\\d{4}(-\\w+){7}-(loud|quiet)\\.png"));
			assertTrue(ImageIO.read(shot).getWidth() > 0);
		}
		assertEquals("Screenshot captured successfully : " + shots[0] + System.lineSeparator(), printed.toString());
	}

	@Test
	public void reportHasASectionPerShotAndTotals() throws Exception {
		File folder = iTemp.newFolder();
		ScreenShotter shotter = new ScreenShotter(folder.getPath());
		String first = open("one");
		shotter.getScreenShot(iDriver, "a&b");
		String second = open("two");
		shotter.getScreenShot(iDriver, "<c>");
		long size = FileUtils.sizeOfDirectory(new File(folder, "Screenshots"));
		String[] reports = reports(folder);
		assertEquals(1, reports.length);
		// Headings carry the HTML-escaped name, while the href holds the raw URL that open
		// returned.
		assertTrue(reports[0].contains("<h2>a&amp;b</h2>URL : <a href=\"" + first + "\">"));
		assertTrue(reports[0].contains("<h2>&lt;c&gt;</h2>URL : <a href=\"" + second + "\">"));
		// Splitting yields one piece more than the number of matches, so 3 means two embedded
		// images.
		assertEquals(3, reports[0].split("<img src=\"Screenshots/ScreenShot-").length);
		// The size is the byte total of the Screenshots folder, measured after both shots.
		assertTrue(reports[0].contains("<b>" + System.getProperty("user.name") + "</b><br>Number of screenshots captured: <b>2</b><br>Size of screenshots: <b>" + size + "bytes"));
	}

	@Test
	public void shotNamedAfterPageTitle() throws Exception {
		File folder = iTemp.newFolder();
		open("Tom & Jerry/../Spike");
		new ScreenShotter(folder.getPath()).getScreenShot(iDriver);
		// Slashes in the title become underscores in the file name, while the heading keeps the
		// full title, escaped.
		assertTrue(new File(folder, "Screenshots").list()[0].endsWith("-Tom & Jerry_.._Spike.png"));
		assertTrue(reports(folder)[0].contains("<h2>Tom &amp; Jerry/../Spike</h2>"));
	}

	@Test
	public void newReportAfterEveryHundredShots() throws Exception {
		File folder = iTemp.newFolder();
		ScreenShotter shotter = new ScreenShotter(folder.getPath());
		open("many");
		// The loop runs 101 times, one more than a hundred, so a second report should hold only
		// the last shot.
		for (int i = 0; i <= 100; i++) {
			shotter.getScreenShot(iDriver, "shot" + i);
		}
		String[] reports = reports(folder);
		assertEquals(2, reports.length);
		// 101 pieces means 100 headings.
		assertEquals(101, reports[0].split("<h2>").length);
		assertTrue(reports[1].contains("captured: <b>1</b>"));
	}

	@Test
	public void defaultFolderIsTestOutputUnderClasspathRoot() throws Exception {
		// Deleting the folder first ensures that only this test's report is counted.
		File folder = new File(getClass().getResource("/").toURI().getPath(), "test-output");
		FileUtils.deleteDirectory(folder);
		open("default");
		new ScreenShotter().getScreenShot(iDriver);
		assertEquals(1, reports(folder).length);
		assertTrue(new File(folder, "Screenshots").list()[0].endsWith("-default.png"));
	}

	@Test
	public void quitBrowserPrintsErrorAndReturns() throws Exception {
		File folder = iTemp.newFolder();
		// A separate session that is quit at once makes the capture fail while the shared driver
		// stays usable.
		WebDriver quit = Browser.start();
		quit.quit();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			new ScreenShotter(folder.getPath()).getScreenShot(quit, "gone");
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("NoSuchSessionException"));
		// After the failure the folder must stay empty, with not even a Screenshots directory.
		assertEquals(0, folder.list().length);
	}
}
