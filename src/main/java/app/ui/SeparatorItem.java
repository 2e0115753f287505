package app.ui;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends Component {
   public SeparatorItem(int height) {
      preferredHeight = height;
   }

   public SeparatorItem(int height, int color) {
      preferredHeight = height;
      setBaseFgColor(color);
   }

   /** Sets the line colour. */
   public final void setColor(int color) {
      setBaseFgColor(color);
   }

   public final void setForeground(int color) {
      setColor(color);
   }

   protected final void paintContent(Graphics g, int w, int h) {
      // A negative baseFgColor means no color was set, so the fill falls back to 0.
      g.setColor(baseFgColor >= 0 ? baseFgColor : 0);
      // The fill always uses preferredHeight, not h, so the line keeps its set thickness.
      g.fillRect(0, 0, w, preferredHeight);
   }
}
