/*
 * Loading the class calls Static.regClass(44) and then cinitclone, which builds a local array of
 * text lines headed by FacebookAboutInfo.title.
 */
package app.ui;

public class AboutInfo {
	static public void cinitclone() {
		final String st[] = {
				FacebookAboutInfo.title,
				"Northwind 2011",
				"",
				"For more details,license and",
				"copyright information visit",
				"http://apps.northwind.example/apps",
				"",
				"Friends In Motion Chat",
				"%V",
		};
	}
	static {
		Static.regClass(44);
		cinitclone();
	}

	protected AboutInfo() {

	}

}
