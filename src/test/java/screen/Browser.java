/*
 * Builds a Chrome WebDriver from fixed local paths for the driver executable and the browser
 * binary, running headless with sandbox, GPU, background networking, component updates and sync
 * switched off.
 */
package screen;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/** Starts the machine's own headless Chromium, so nothing is downloaded. */
public class Browser {

	public static WebDriver start() {
		System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--no-first-run");
		return new ChromeDriver(options);
	}
}
