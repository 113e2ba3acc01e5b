package screen;

import org.openqa.selenium.WebDriver;

/** Usage: screen.Example folder url... : shoots each page, named after its title, into folder. */
public class Example {

	public static void main(String[] args) {
		WebDriver driver = Browser.start();
		try {
			ScreenShotter shotter = new ScreenShotter(args[0], true);
			for (int i = 1; i < args.length; i++) {
				driver.get(args[i]);
				shotter.getScreenShot(driver);
			}
		} finally {
			driver.quit();
		}
	}
}
