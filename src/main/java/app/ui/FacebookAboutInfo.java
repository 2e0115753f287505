/*
 * Loading the class calls Static.regClass(45) and cinitclone, which fills the static title and
 * aboutLines, with a version line containing %V among them.
 */
package app.ui;

public final class FacebookAboutInfo extends AboutInfo {

	static public String title;
	static public String[] aboutLines;

	/**
	 * title is set first so that it is not null when it becomes the array's first element.
	 */
	static public void cinitclone() {
		title = "Facebook Chat";
		aboutLines = new String[] {
			title, "Version %V",
			"(powered by Northwind)",
			"",
			"For Facebook terms of service, please visit",
			"http://www.facebook.com/terms.php",
			"",
			"For Facebook privacy policy, please visit",
			"http://www.facebook.com/policy.php",
			"",
			"For Northwind copyright info, please visit ",
			"http://northwind.example/apps/facebook-chat" };

	}

	static {
		Static.regClass(45);
		cinitclone();
	}

	protected FacebookAboutInfo() {

	}

}
