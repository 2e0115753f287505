/*
 * Labelled text field drawn as a bordered box below a bold, wrapped label, with its text shown by
 * an ItemList2. A single-line field opens a full-screen TextBox on FIRE or a number key, and
 * commandAction copies the result back on OK. A multi-line field (constraint bit 0x20000) gets a
 * row-based height once computeRealHeight runs. After that, FIRE expands it when its text
 * overflows, up and down scroll inside the editor, and FIRE or scrolling past an edge collapses it
 * again. Until computeRealHeight runs, the text is drawn on one line and cut with "..." to fit.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.TextBox;

public class TextEditField extends Component implements CommandListener
{
	// bit 1 forces the entered text to lower case
	private int inputMode = 0;
	/**
	 * Shared by all fields and added to each TextBox this class creates.
	 */
	public static Command okCommand;
	public static Command cancelCommand;
	/**
	 * Holds the last TextBox opened by any field; setConstraints also updates it.
	 */
	public static TextBox textBox;
	private ItemList2 editor;

	/**
	 * Total height given to setHeight; when positive it caps measureHeight.
	 */
	private int maxHeight = 0;
	private boolean expanded = false;
	private boolean collapsible = true;
	private boolean autoCollapse = true;
	private Label label = new Label("", (byte) 0);
	private int maxChars;
	private boolean heightComputed = false;
	private int constraints;
	private int maxRows = 4;
	private int minRows = 1;

	public static void initCommands(String cancel, String ok)
	{
		cancelCommand = new Command(cancel, Command.CANCEL, 2);
		okCommand = new Command(ok, Command.OK, 1);
	}

	private boolean isSingleLine() {
		if ((constraints & 0x20000) > 0) {
			return false;
		}

		return true;
	}
	static
	{
		Static.regClass(3);
		cinitclone();
	}

	public TextEditField(final String label) {
		// Only this constructor turns lower-casing on, after the full constructor has set
		// inputMode to 0.
		this(label, null, 128, 524288);
		inputMode = 1;
	}

	public TextEditField(final String label, final String text, final int numChars, final int initialConstraints)
	{

		this.label.setText(label==null?"":label);
		// The label wraps 10 pixels narrower than the canvas.
		this.label.setWrapping(true, (Display2.getCanvas().getWidth() - 10) );
		Font defaultFont = Theme.getDefaultFont();
		Font boldFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());
		this.label.font = boldFont;
		this.label.setTextColor(Theme.colorBlack);

		editor = new ItemList2(this);
		editor.setFocusedItem(this);
		editor.setText(text==null?"":text);
		editor.setBackground(Theme.colorWhite);

		maxChars = numChars;
		constraints = initialConstraints;

		this.setFocusable(true);
		editor.setFocusable(true);
		needsRepaint = true;
		// Starting height is one text line plus 2, plus the 7-pixel frame, plus the label. A
		// 16-pixel font and an 18-pixel label give 43, and setHeight then gives the editor 36.
		int totalHeight = Theme.getDefaultFont().getHeight() + 2 + 7;
		if (label != null && label.length() > 0)
		{
			Graphics g = Display2.getCanvas().getScreen().getGraphics();
			totalHeight += this.label.measureHeight(g);
		}
		this.setHeight(totalHeight);
		inputMode = 0;
	}

	public final void refresh()
	{
		label.setTextColor(Theme.colorBlack);
		setNeedsRepaint(true);
	}

	public final Label getLabel()
	{
		return label;
	}

	public final void setText(String text)
	{
        if ((inputMode & 1) > 0)
        {
            text = text.toLowerCase();
        }
        // Lower-casing happens before the cut. Text longer than maxChars keeps its first maxChars
        // chars, so 130 chars with the default 128 lose the last 2.
        if (text.length() > maxChars)
        {
            text = text.substring(0, maxChars);
        }
		editor.setText(text);
		this.setNeedsRepaint(true);
	}

	public final String getText()
	{
		return editor.getText();
	}

	protected final void paintContent(final Graphics g, final int x, final int y)
	{

		preferredWidth = x;
		Font savedFont = g.getFont();
		Font newFont = Font.getFont(savedFont.getFace(), Font.STYLE_PLAIN, savedFont.getSize());
		editor.setFont(newFont);

		int color = Theme.colorPanel;
		if (baseBgColor >= 0)
		{
			color = baseBgColor;
		}
		g.setColor(color);
		// Centres the field vertically: y of 60 and a measured height of 43 give 17/2 - 1 = 7; a
		// negative result becomes 0.
		int topSpacer = (y - measureHeight(g))/2 - 1;
		if (topSpacer < 0)
			topSpacer = 0;
		g.fillRect(0, 0, x, topSpacer);
		int labelHeight = label.measureHeight(g);

		if (label.needsRepaint())
		{
			g.fillRect(0, topSpacer, x, labelHeight + 2);

			if (label.text.length() > 0)
			{
				// The label sits 2 pixels in and 1 below the spacer; the second translate restores
				// the origin.
				g.translate(2, topSpacer + 1);
				label.paintWithClip(g, x, label.measureHeight(g));
				g.translate(-2, -1 - topSpacer);
			}
		}

		if (editor.needsRepaint())
		{
			g.setFont(newFont);

			// Editor height is the field height less the 7-pixel frame and the label.
			int editHeight = preferredHeight - 7 - labelHeight;
			int top = topSpacer + labelHeight + 2;
			int width = x - 2;
			int left = 0;
			int height = editHeight + 3;
			int bottom = top + height;

			g.fillRect(0, topSpacer + labelHeight + 2, x, y - (topSpacer + labelHeight + 2));
			if (this.isVisible())
			{
				g.setColor(0x5c87e5);
			} else {
				g.setColor(color);
			}
			// The outer rectangle forms the border, highlighted only while the field is visible;
			// the inner one is drawn 2 pixels inside it.
			g.fillRect(left, top - 1, width + 3, bottom - top + 3);
			g.setColor(0);
			g.fillRect(left + 2, top + 1, width - 2, bottom - top - 1);
			g.setColor(0);

			String realText = editor.getText();
			if (heightComputed == false)
			{

				String text = editor.getText();
				// Constraint bit 0x10000 replaces non-empty text with a fixed row of asterisks.
				boolean isPass = ((constraints & 0x10000) != 0);
				if (isPass)
				{
					if (text != null && text.length() > 0)
					{
						text = "*******";
					}
				}
				// The limit is x less 9 pixels. The loop stops at the first prefix that no longer
				// fits with "..." added, and i-- steps back to the last one that does; if prefixes
				// of up to 4 chars fit and 5 do not, 4 chars plus "..." are shown.
				if (newFont.stringWidth(text) > x - 6*1 - 3)
				{
					int i = 0;
					while(i < realText.length() && newFont.substringWidth(realText, 0, i) + newFont.stringWidth("...") < x - 6 - 3 )
					{
						i++;
					}
					i--;
					text = editor.getText().substring(0, i) + "...";
				}
				// The shortened text is set only for this paint, and realText is put back
				// afterwards; since setText clears the pager, the editor lays out again on every
				// paint.
				editor.setText(text);
			}
			g.translate(3, 2 + labelHeight + 2 + topSpacer);
			editor.paintWithClip(g, x - 6, editHeight);
			layoutManager.removeFocus(editor);
			layoutManager.removeFocus(label);
			if (heightComputed == false)
			{
				editor.setText(realText);
			}
			g.setFont(savedFont);
		}
	}

	public final int measureHeight(final Graphics g)
	{
		// Recomputed only while a repaint is pending: editor height plus 7, plus the label, capped
		// at maxHeight when that is positive.
		if (needsRepaint)
		{
			preferredHeight = editor.measureHeight(g) + 7;
			if (label.text.length() > 0)
			{
				int labelHeight = label.measureHeight(g);
				preferredHeight += labelHeight;
			}
			if (preferredHeight > this.maxHeight && maxHeight > 0)
			{

				preferredHeight = maxHeight;
			}
		}

		return preferredHeight;
	}


	public final void refreshFocus(final boolean focus)
	{
		super.refreshFocus(focus);
		editor.refreshFocus(focus);
		if (!focus)
		{
			// Losing focus drops the expanded state without resizing the field.
			expanded = false;
		}

	}

	public final boolean isHeightComputed()
	{
		return heightComputed;
	}
	public final void computeRealHeight() {
		heightComputed = true;
		if (heightComputed == true)
		{
			TextEditField item = this;
			new StringBuffer().append("computeRealHeight ").append(item.preferredWidth).toString();
			// 14 pixels are kept off the painted width; if the result is negative, the canvas
			// width less 21 is used instead.
			int targetWidth = item.preferredWidth - 14;
			if (targetWidth < 0)
			{
				targetWidth = Display2.getCanvas().getWidth() - 14 - 7;
			}

			TextPager tp = item.editor.textLayout;
			if (tp.laidOut == false)
			{
				tp.layout(Theme.getDefaultFont(), targetWidth);
				if (item.maxRows > 0)
				{
					for (int i = 0; i < tp.lineCount && i < item.maxRows; i ++)
					{
						tp.getLine(i);
					}
				}
			}
			int lines = tp.lineCount;
			// The row count is clamped to maxRows and then raised to minRows, so minRows wins when
			// larger. With a 16-pixel font, 6 lines and 4 rows allowed give 4 * (16 + 2) + 8 = 80
			// pixels.
			if (lines > maxRows)
			{
				lines = maxRows;
			}
			if (lines < minRows)
			{
				lines = minRows;
			}
			if (lines == 0)
			{
				lines = 1;
			}
			int totalHeight = lines * (Theme.getDefaultFont().getHeight() + 2) + 8;
			if (item.label.text != null && item.label.text.length() > 0)
			{
				Graphics g = Display2.getCanvas().getScreen().getGraphics();
				totalHeight += item.label.measureHeight(g);
			}
			item.setHeight(totalHeight);
			// The layout is cleared so the editor lays out again at its painted width on the next
			// paint.
			tp.clear();

			this.setNeedsRepaint(true);
			this.updateFrame();
		}
	}

	public boolean handleKey(final int keyCode)
	{

		int action = Display2.getCanvas().getGameAction(keyCode);
		// While expanded, keys other than FIRE scroll the editor, and a key it refuses at the top
		// or bottom edge collapses the field when collapsing is allowed. FIRE collapses the field
		// when autoCollapse is set and is always consumed.
		if (heightComputed && expanded) {
			if (action != Canvas.FIRE) {
				boolean handled = editor.handleKey(keyCode);
				if (!handled && collapsible && autoCollapse)
				{
					collapse();
				}
				return handled;
			} else {
				if (autoCollapse)
				{
					collapse();
				}
				return true;
			}
		}

		// key codes 48 to 57 are the number keys 0 to 9
		switch(keyCode)
		{
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
		{
			break;
		}
		// Keys other than number keys and FIRE are refused.
		default:
		{
			if (action != Canvas.FIRE)
			{
				return false;
			}
		}
		}

		// FIRE expands a computed multi-line field only while its editor has drawn a scrollbar;
		// the other multi-line cases consume the key and do nothing.
		if (action == Canvas.FIRE && heightComputed && !expanded && !isSingleLine() && editor.overflow) {
			if (autoCollapse)
			{
				expand();
			}
			return true;
		}

		if (isSingleLine()) {
			createTextBox();
		}

		return true;
	}

	private final void collapse() {
		expanded = false;
		editor.refreshFocus(true);
		computeRealHeight();
		this.setNeedsRepaint(true);
		if (itemHandler != null) {
			Vector items = itemHandler.getItems();
			// The handler first selects its first item, the frame is updated, and then this field
			// is selected again.
			itemHandler.onItemSelected((Component)items.elementAt(0));
			this.updateFrame();
			itemHandler.onItemSelected(this);
		}
		this.updateFrame();

	}

	public final void expand() {
		expanded = true;
		editor.refreshFocus(false);
		// Without a layout the height is left as it is.
		if (editor.textLayout.laidOut)
		{
			int lines = editor.textLayout.lineCount;
			Graphics g = layoutManager.getGraphics();
			// The height fits every line at font height plus 2, plus 12 pixels and the label. It
			// is capped by the room available: inside another component, that component's height
			// less 7 and the label; in a Form2, the content height less the header, the soft keys
			// and 35 pixels.
			int newHeight = lines * (Theme.getDefaultFont().getHeight() + 2) + 7 + 5 + label.measureHeight(g);
			int max = 0;
			if (!(itemHandler instanceof Form2))
			{
				max = ((Component)itemHandler).measureHeight(g) - 7 - label.measureHeight(g);
			} else {
				max = Display2.getCanvas().getContentHeight() - layoutManager.header.measureHeight(g) - this.layoutManager.softKeys.measureHeight(g);
				max -= 7 * 5;
			}
			if (newHeight > max)
			{
				newHeight = max;
			}
			this.setHeight(newHeight);
		}
		this.setNeedsRepaint(true);
		this.updateFrame();
	}

	public final void setConstraints(final int constraints)
	{
		this.constraints = constraints;
		if (textBox != null)
		{
			textBox.setConstraints(constraints);
		}
	}

	public final void createTextBox()
	{
		// "_" serves as the title when the label is empty.
		String title = "_";
		if (label.text.length() != 0)
		{
			title = label.text;
		}
		textBox = new TextBox(title, editor.getText(), maxChars, constraints);
		textBox.addCommand(cancelCommand);
		textBox.addCommand(okCommand);
		textBox.setCommandListener(this);
		Display2.setCurrent(textBox);
	}

	public void commandAction(final Command c, final Displayable d)
	{
		try
		{
			// Work runs under Display2's lock, which finally releases even if a step throws;
			// exceptions are caught and not rethrown.
			Display2.lock();
			if (c == okCommand)
			{
				// Goes through setText so lower-casing and the maxChars cut apply.
				this.setText(textBox.getString());
				if (heightComputed)
				{
					this.computeRealHeight();
				}
				this.layoutManager.onItemFocused2(this);
				Display2.setCurrent(null);
				if (listener != null)
				{
					listener.onSelected(this);
				}
			} else if (c == cancelCommand) {
				Display2.setCurrent(null);
			}
			needsRepaint = true;
			updateFrame();
		}
		catch(final Exception ed)
		{
		} finally {

			Display2.unlock();
		}
	}

	public final void setHeight(final int maxHeight)
	{
		this.maxHeight = maxHeight;
		// The editor gets the height less the 7-pixel frame; a changed value clears its layout.
		editor.setFixedHeight(maxHeight - 7);
	}

	public final void setRowLimit(final int rows)
	{
		maxRows = 3;
	}

	public final void setLayoutManager(final MenuScreen mgr)
	{
		this.layoutManager = mgr;
		editor.setLayoutManager(mgr);
		this.label.setLayoutManager(mgr);
	}

	public final void setItemHandler(final ItemHandler mgr)
	{
		super.setItemHandler(mgr);
		editor.setItemHandler(mgr);
		this.label.setItemHandler(mgr);
	}

	public final void setNeedsRepaint(final boolean value)
	{
		// Propagates to editor and label, so needsRepaint reports true while any of the three is
		// pending.
		needsRepaint = value;
		editor.setNeedsRepaint(value);
		label.setNeedsRepaint(value);
	}

	public final boolean needsRepaint()
	{
		return (needsRepaint || editor.needsRepaint() || label.needsRepaint());
	}

	public final void disableCollapse()
	{
		autoCollapse = false;
	}
	public final void useLargeMinimum() {
		// With the default maxRows of 4, a computed height is then always 4 rows.
		minRows = 4;
	}

	public final ItemList2 getEditor() {
		return editor;
	}

	public static void cinitclone()
	{
		// The commands are created and then cleared, so initCommands must run again before they
		// exist.
		initCommands("CANCEL", "OK");
		okCommand = null;
		cancelCommand = null;
	}

}
