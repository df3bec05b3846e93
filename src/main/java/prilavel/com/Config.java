package prilavel.com;

import javax.microedition.lcdui.Image;

/**
 * The program's settings: screen metrics and size class, colours, margins, key maps, resource
 * paths and the user's choices. Settings and AppConstants name this same class.
 */
public class Config {
    /** The program's name; the MIDlet name is appended at start. */
    public static String appName = "";
    /** Read from /mth.mm/mth.sc at start. */
    public static int e_2, f_2, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z, A, B, C, D, E, F, G;

    // Screen, set at start from the real canvas and on rotation.
    public static int screenWidth = 240;
    /**
     * 240x320 holds until start; clearCache puts it in size class 1, since its short side is 240.
     */
    public static int screenHeight = 320;
    /** 0 small screen, 1 medium (240 wide), 2 large: 2 selects the "b" images. */
    public static byte sizeMode = 1;
    /**
     * Set at start from the canvas's hasPointerEvents.
     */
    public static boolean touchEnabled;
    public static Image keypadImage;
    public static boolean landscape;
    public static boolean rightToLeft = true;

    // Fonts: the title font (FontRenderer) and the text font (PageLayout, saved).
    public static byte titleFontId;
    public static byte fontSize;

    // Saved settings.
    public static byte colorTheme, fontType, soundMode;

    // User choices.
    /** The options' slider, 1..10: auto play's delay in seconds, saved as the scroll speed. */
    public static byte sliderLevel = 5;
    public static byte displayOption;
    public static byte storageDrive;
    public static short lastValue;
    public static boolean scrollForward = true;
    public static boolean backgroundStyle;

    // Content.
    public static short totalPages = 15;
    /**
     * The default range 1..15 covers all 15 default pages.
     */
    public static short rangeStart = 1;
    public static short rangeEnd = 15;
    public static int maxNumber = 15;
    public static String dataPath = "/mth.da/";
    /**
     * Must end in '/': getTitle appends "info.gr" and ResourceLoader appends the file name
     * straight on.
     */
    public static String resourcePath = "/mth.da/";
    /** Document prefix: help is dataPrefix + "1", about is dataPrefix + "2". */
    public static String dataPrefix = "/mth.da/mth.dc/d";
    /** Fills the path slot of the full-screen pager, which reads the shown item instead. */
    public static String pagerPath = "";

    // Layout.
    public static int headerHeight = 30;
    public static int footerHeight = 30;
    public static int margin = 10;
    public static int edgeMargin = 10;
    public static int sideMargin = 10;
    public static int topMargin = 40;
    public static int bottomPad = 4;
    public static int chartPercent = 50;

    // Colours.
    public static int backgroundColor = 0xFFFFFF;
    public static int barBackgroundColor = 0xC0C0C0;
    public static int barColor = 0x3070C0;
    public static int barBorderColor = 0x204080;
    public static int borderBackground = 0xE8E8E8;
    public static int popupBackground = 0xF0F0F0;
    public static int borderColor = 0x404040;
    public static int boxColor = 0xFFFFFF;
    public static int boxBorderColor = 0x404040;
    public static int cellColor = 0xE0E0E0;
    public static int cellBorderColor = 0x808080;
    public static int selectedCellColor = 0x80B0FF;
    public static int chartBackgroundColor = 0xFFFFFF;
    public static int chartBarColor = 0x3070C0;
    public static int chartAccentColor = 0xC03030;
    public static int fieldBackground = 0xFFFFFF;
    public static int fieldBorder = 0x404040;
    public static int footerColor = 0x5ABBFF;
    public static int headerColor = 0x5ABBFF;
    public static int highlightColor = 0x000000;
    public static int textColor = 0x000000;
    public static int labelColor = 0x000000;
    public static int keyColor = 0xE0E0E0;
    public static int activeKeyColor = 0x80B0FF;
    public static int normalColor = 0xE0E0E0;
    public static int selectedColor = 0x80B0FF;
    public static int lineColor = 0x808080;
    public static int listBackground = 0xFFFFFF;
    public static int listBorder = 0x404040;
    public static int optionBackColor = 0xFFFFFF;
    public static int optionBorderColor = 0x404040;
    public static int scrollbarColor = 0x3070C0;
    public static int scrollbarBorderColor = 0x204080;

    // Key maps: per digit key the glyph codes it cycles through, its digit last. The letters are
    // those of the virtual keypad's layouts (KeypadWidget): the first layout, the first flipped
    // and the second. defaultCharTable, the options' two-way choice (not saved), picks the text
    // screens' default: 0 primaryKeyMap, 1 secondaryKeyMap.
    public static byte defaultCharTable;
    /**
     * Row d is digit key d. Its last code is DIGIT_ZERO + d, so row 0 ends in -75, row 1 in -74
     * and row 9 in -66. Keep this order when editing a row, since the digit must stay last. Every
     * map starts row 0 with -33.
     */
    public static byte[][] primaryKeyMap = {
        {-33, -75}, {74, 70, 42, 96, 93, 89, 85, -74}, {28, 56, 52, -73}, {7, 48, 67, -72}, {65, 30, 35, -71},
        {108, 0, 4, -70}, {23, 20, 100, -69}, {104, 82, 78, 61, -68}, {12, 59, 10, -67}, {116, 26, 63, 38, -66}};
    /**
     * Rows are shorter here, but each still ends in its key's digit code.
     */
    public static byte[][] secondaryKeyMap = {
        {-33, -75}, {-46, -44, -74}, {-54, -29, -73}, {-40, -38, -72}, {34, -59, -71},
        {-48, -64, -70}, {-25, -27, -69}, {115, -31, -68}, {-51, -67}, {-43, -66}};
    /**
     * The same rule holds: row 0 ends in -75 and row 9 in -66.
     */
    public static byte[][] latinKeyMap = {
        {-33, -75}, {-59, -53, -51, -50, -47, -40, -38, -74}, {-111, -110, -109, -73}, {-108, -107, -106, -72},
        {-105, -104, -103, -71}, {-102, -101, -100, -70}, {-99, -98, -97, -69}, {-96, -95, -94, -93, -68},
        {-92, -91, -90, -67}, {-89, -88, -87, -86, -66}};
    /** The glyph code of the digit 0; the digits 1 to 9 follow it. */
    public static final byte DIGIT_ZERO = -75;
}
