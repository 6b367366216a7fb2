// Stand-in for an outside colour utility library (a class extending android.graphics.Color):
// the black/white contrast colour, a monochromatic colour scheme, and named colours. The named
// accessors are looked up by name through reflection (themevc, rootvc), so they must stay public
// and keep their names. Values are this stand-in's own picks for each name.
package com.ralleZa.TaipeiBusLibrary;

import android.graphics.Color;

public class Colour extends Color {
	public enum ColorScheme {
		ColorSchemeMonochromatic
	}

	public Colour() {
	}

	/** Color.BLACK on light colours, Color.WHITE on dark ones (alpha ignored). */
	public static int blackOrWhiteContrastingColor(int color) {
		int luma = (299 * red(color) + 587 * green(color) + 114 * blue(color)) / 1000;
		return luma >= 128 ? BLACK : WHITE;
	}

	/**
	 * Four colours of the same hue and saturation as {@code color}, with its alpha (the only
	 * scheme is monochromatic): two darker and two lighter, 0.15 and 0.3 of brightness away from
	 * the colour's own, moved together as needed to stay within the brightness range.
	 */
	public static int[] colorSchemeOfType(int color, ColorScheme type) {
		float[] hsv = new float[3];
		RGBToHSV(red(color), green(color), blue(color), hsv);
		float centre = Math.max(0.35f, Math.min(0.65f, hsv[2]));
		float[] offsets = { -0.3f, -0.15f, 0.15f, 0.3f };
		int[] scheme = new int[offsets.length];
		for (int i = 0; i < scheme.length; i++) {
			hsv[2] = centre + offsets[i];
			scheme[i] = HSVToColor(alpha(color), hsv);
		}
		return scheme;
	}

	public static int infoBlueColor() {
		return 0xFF4FA3E0;
	}

	public static int successColor() {
		return 0xFF4CAF50;
	}

	public static int warningColor() {
		return 0xFFF0AD4E;
	}

	public static int dangerColor() {
		return 0xFFD9534F;
	}

	public static int black25PercentColor() {
		return 0xFFBFBFBF;
	}

	public static int black50PercentColor() {
		return 0xFF808080;
	}

	public static int black75PercentColor() {
		return 0xFF404040;
	}

	public static int warmGrayColor() {
		return 0xFF9A9088;
	}

	public static int coolGrayColor() {
		return 0xFF8C929A;
	}

	public static int charcoalColor() {
		return 0xFF36454F;
	}

	public static int tealColor() {
		return 0xFF008080;
	}

	public static int steelBlueColor() {
		return 0xFF4682B4;
	}

	public static int robinEggColor() {
		return 0xFF00CCCC;
	}

	public static int pastelBlueColor() {
		return 0xFFAEC6CF;
	}

	public static int turquoiseColor() {
		return 0xFF40E0D0;
	}

	public static int skyBlueColor() {
		return 0xFF87CEEB;
	}

	public static int indigoColor() {
		return 0xFF4B0082;
	}

	public static int denimColor() {
		return 0xFF1560BD;
	}

	public static int blueberryColor() {
		return 0xFF4F86F7;
	}

	public static int cornflowerColor() {
		return 0xFF6495ED;
	}

	public static int babyBlueColor() {
		return 0xFF89CFF0;
	}

	public static int midnightBlueColor() {
		return 0xFF191970;
	}

	public static int fadedBlueColor() {
		return 0xFF6F8FAF;
	}

	public static int icebergColor() {
		return 0xFFD6ECEF;
	}

	public static int waveColor() {
		return 0xFF5DA9C9;
	}

	public static int emeraldColor() {
		return 0xFF50C878;
	}

	public static int grassColor() {
		return 0xFF5DA130;
	}

	public static int cactusGreenColor() {
		return 0xFF587246;
	}

	public static int chartreuseColor() {
		return 0xFF7FFF00;
	}

	public static int hollyGreenColor() {
		return 0xFF0F6B3B;
	}

	public static int oliveColor() {
		return 0xFF808000;
	}

	public static int oliveDrabColor() {
		return 0xFF6B8E23;
	}

	public static int moneyGreenColor() {
		return 0xFF85BB65;
	}

	public static int limeColor() {
		return 0xFF32CD32;
	}

	public static int cardTableColor() {
		return 0xFF35654D;
	}

	public static int salmonColor() {
		return 0xFFFA8072;
	}

	public static int brickRedColor() {
		return 0xFFCB4154;
	}

	public static int easterPinkColor() {
		return 0xFFF7B6D2;
	}

	public static int grapefruitColor() {
		return 0xFFF2665A;
	}

	public static int pinkColor() {
		return 0xFFFFC0CB;
	}

	public static int indianRedColor() {
		return 0xFFCD5C5C;
	}

	public static int strawberryColor() {
		return 0xFFFC5A8D;
	}

	public static int coralColor() {
		return 0xFFFF7F50;
	}

	public static int maroonColor() {
		return 0xFF800000;
	}

	public static int watermelonColor() {
		return 0xFFFC6C85;
	}

	public static int tomatoColor() {
		return 0xFFFF6347;
	}

	public static int pinkLipstickColor() {
		return 0xFFD9436E;
	}

	public static int crimsonColor() {
		return 0xFFDC143C;
	}

	public static int eggplantColor() {
		return 0xFF614051;
	}

	public static int pastelPurpleColor() {
		return 0xFFB39EB5;
	}

	public static int palePurpleColor() {
		return 0xFFDCC6E0;
	}

	public static int coolPurpleColor() {
		return 0xFF8C7AC0;
	}

	public static int violetColor() {
		return 0xFF8A2BE2;
	}

	public static int plumColor() {
		return 0xFF8E4585;
	}

	public static int lavenderColor() {
		return 0xFFB57EDC;
	}

	public static int raspberryColor() {
		return 0xFFE30B5D;
	}

	public static int fuschiaColor() {
		return 0xFFFF00FF;
	}

	public static int grapeColor() {
		return 0xFF6F2DA8;
	}

	public static int periwinkleColor() {
		return 0xFFCCCCFF;
	}

	public static int orchidColor() {
		return 0xFFDA70D6;
	}

	public static int goldenrodColor() {
		return 0xFFDAA520;
	}

	public static int mustardColor() {
		return 0xFFFFDB58;
	}

	public static int goldColor() {
		return 0xFFFFD700;
	}

	public static int peachColor() {
		return 0xFFFFCBA4;
	}

	public static int burntOrangeColor() {
		return 0xFFCC5500;
	}

	public static int pastelOrangeColor() {
		return 0xFFFFB347;
	}

	public static int cantaloupeColor() {
		return 0xFFFFA62F;
	}

	public static int carrotColor() {
		return 0xFFED9121;
	}

	public static int mandarinColor() {
		return 0xFFF37A48;
	}

	public static int chiliPowderColor() {
		return 0xFFA93226;
	}

	public static int burntSiennaColor() {
		return 0xFFE97451;
	}

	public static int chocolateColor() {
		return 0xFF7B3F00;
	}

	public static int coffeeColor() {
		return 0xFF6F4E37;
	}

	public static int cinnamonColor() {
		return 0xFFD2691E;
	}

	public static int almondColor() {
		return 0xFFEFDECD;
	}

	public static int sandColor() {
		return 0xFFC2B280;
	}

	public static int mudColor() {
		return 0xFF70543E;
	}

	public static int siennaColor() {
		return 0xFFA0522D;
	}
}
