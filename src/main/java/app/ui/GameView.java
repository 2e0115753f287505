/*
 * A GameCanvas subclass whose only constructor passes false to super.
 */
package app.ui;

import lib.GameCanvas;

public class GameView extends GameCanvas {
	public GameView() {
		super(false);
	}
}
