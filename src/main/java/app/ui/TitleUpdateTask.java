/*
 * Timer task that on each tick sets the text box title to its base title plus the current text
 * length, e.g. Name(12).
 */
package app.ui;

import java.util.TimerTask;

public final class TitleUpdateTask extends TimerTask {

	private final ChatTextBox owner;


	TitleUpdateTask(ChatTextBox owner) {
		this.owner = owner;
	}


	public final void run() {

		int len = owner.getString().length();
		owner.setTitle(new StringBuffer().append(ChatTextBox.getTitle(owner)).append(
				"(").append(len).append(")").toString());
	}
}
