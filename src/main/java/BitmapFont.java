import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text from the glyph sheet font.png: one 8x10 cell per character of glyphs, in one row
 * for plain text and a second row for chosen text. Other characters, such as space, leave a gap.
 */
public final class BitmapFont {

	public static BitmapFont instance;

	private static final String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.";
	private static final int width = 8;
	private static final int height = 10;

	private static Image sheet;

	public BitmapFont() {
		instance = this;
		try {
			sheet = Image.createImage("/font.png");
		} catch(Exception e) {

		}
	}

	/**
	 * anchor is Graphics.LEFT, RIGHT or HCENTER; with bottom set, y is the text's bottom edge,
	 * otherwise its top.
	 */
	public final void drawText(Graphics g, String text, int x, int y, boolean chosen, int anchor, boolean bottom) {
		if(anchor == Graphics.RIGHT) x -= width * text.length();
		// Centring shifts x by half the text's width: "AB" is 16 pixels wide, so x moves 8 left.
		if(anchor == Graphics.HCENTER) x -= width * text.length() / 2;
		if(bottom) y -= height;
		for(int i = 0; i < text.length(); ++i) {
			// A character outside glyphs gives -1 and draws nothing, but x still advances by i *
			// width, leaving a gap.
			int glyph = glyphs.indexOf(text.charAt(i));
			if(glyph >= 0) {
				g.drawRegion(sheet, glyph * width, chosen ? height : 0,
					width, height, Sprite.TRANS_NONE, x + i * width, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
