/*
 * ChoiceBox whose popup is a PromptField; the prompt is stored before that field reads it.
 */
package app.ui;

public final class PromptBox extends ChoiceBox {
	private String prompt;
	
	static String getPrompt(PromptBox self) {
		return self.prompt;
	}

	public PromptBox(String title, boolean multiSelect, String prompt) {
		super(title, multiSelect);
		this.prompt = prompt;
		popup = new PromptField(this, title);
	}
}
