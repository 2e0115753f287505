/*
 * Full-text view pushed by MessageScreen; selecting the owner's closeCommand closes it and returns
 * the owner.
 */
package app.ui;

public final class ReplyScreen extends MenuScreen {
	private final MessageScreen owner;
	ReplyScreen(MessageScreen messageScreen) {
		this.owner=messageScreen;
	}
	
	public final void onItemSelected2(Component focused){
		if (focused == owner.closeCommand){
			Display2.getInstance().close(this);
			Display2.getInstance().bringToFront(owner);
		}
	}
	
}
