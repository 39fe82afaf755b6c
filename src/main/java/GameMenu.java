import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMenu {
	/**
	 * Copied once when the class initialises, so every layout below uses the canvas size as it was
	 * at that moment.
	 */
	public static final int screenWidth = PackCanvas.screenWidth;
	/**
	 * Image ids of the character parts, six per level, indexed by currentLevel * 6 + part; an
	 * entry of -1 means that part has no image and is skipped when drawing.
	 */
	public static final int[] iconIds;
	public static final int screenHeight = PackCanvas.screenHeight;
	/**
	 * Pixel offsets added to the character origin for each part, using the same level * 6 + part
	 * index as iconIds; iconOffsetY follows the same layout.
	 */
	public static final int[] iconOffsetX;
	public static final int[] iconOffsetY;
	/**
	 * Width available to wrapped text: the screen width less a 4-pixel margin on each side.
	 */
	public static final int textWrapWidth = screenWidth - 4 - 4;
	/**
	 * Two entries per level (x at currentLevel * 2, y at currentLevel * 2 + 1), subtracted from
	 * the preview frame origin to place the character inside the campaign picker window.
	 */
	public static final int[] previewOffsets;
	/**
	 * Origin of the 57-pixel-wide preview frame: centred horizontally, 40% down the screen; on a
	 * 176 x 208 screen previewX is (176 - 57) / 2 = 59 and previewY is 208 * 40 / 100 = 83.
	 */
	public static final int previewX;
	public static final int previewY;
	/**
	 * Speech bubble width; the bubble is drawn from x = 6, so subtracting 12 leaves a 6-pixel
	 * margin on both sides.
	 */
	public static final int dialogWidth;
	/**
	 * Packed tables read by parseIntArray at the offsets used in the static block; each table
	 * starts with a char holding its length, followed by that many value chars.
	 */
	private static final String CHARACTER_DATA = "\30\0\66\36\116\50\104\0\66\36\116\50\104\0\66\36\116\50\104\0\66\36\116\50\104\10\45\10\45\10\45\10\45\10\30\101\102\103\104\105\106\107\110\111\112\113\114\115\116\117\120\121\122\123\124\125\126\127\130\30\0\24\74\74\156\156\0\24\74\74\156\156\0\24\74\74\156\156\0\24\74\74\156\156";

	/**
	 * Speech bubble state: 0..4 are the opening frames, then it holds an elapsed-time deadline,
	 * and Integer.MAX_VALUE once the continue prompt may be shown.
	 */
	private static int scrollState;
	/**
	 * Chooses the network flow used by startRequest, the retry on screen 14, onBack and
	 * onRequestDone: 0 top records, 1 login then neighbours, 2 login with typed credentials, 3
	 * register then login, 4 upload pending scores.
	 */
	private static int requestType;
	/**
	 * 1 while a new account is being registered (the login form then starts request type 3), 0
	 * while logging into an existing one (request type 2).
	 */
	private static int loginState;
	/**
	 * Elapsed time of the last reveal step taken by advanceReveal.
	 */
	private static long lastScrollTime;
	/**
	 * Direction of the character reveal; false makes drawCharacter step back one part and clip the
	 * band the other way.
	 */
	private static boolean scrollForward;
	/**
	 * Whether the right soft key label is currently set on the gallery screen, so paint only calls
	 * setRightSoftKey when stepIndex crosses 4.
	 */
	private static boolean softKeysShown;
	/**
	 * Height reserved at the bottom of the screen for the soft key area, set in open from image 4
	 * plus 3 pixels and subtracted by the vertical layouts.
	 */
	private static int titleHeight;
	/**
	 * Y where a screen's content begins; reset to 2 for each screen and raised below the logo on
	 * the screens that show one.
	 */
	private static int contentTop;
	/**
	 * Row height of wrapped body text, taken from textFont.cellWidth in open.
	 */
	private static int lineHeight;
	/**
	 * Elapsed time after which updateTick leaves the splash screen 2 by itself; both the sound
	 * choice and a back press set it 2.5 s ahead.
	 */
	private static int pauseTime;
	/**
	 * Milliseconds between reveal steps in advanceReveal; scrollStep is the band height in pixels
	 * and scrollCounter the steps left in the current reveal, reset to scrollStep by resetReveal.
	 */
	private static int scrollInterval;
	private static int scrollStep;
	private static int scrollCounter;

	/**
	 * String bank used by the menu texts, loaded in open (bank 38 normally, 40 in the level menu
	 * state).
	 */
	public static BitmapFont strings;
	/**
	 * The host canvas cast to GameScreen in the constructor; static so the static helpers can
	 * reach it.
	 */
	public static GameScreen canvas;
	public static BitmapFont textFont;
	/**
	 * Id of the screen currently built, set when event 30 is handled; -1 until the first screen is
	 * shown.
	 */
	public static int currentScreen;
	/**
	 * Gallery step on screen 32, kept between 0 and 4 by the left/right handling of the character
	 * view.
	 */
	public static int stepIndex;
	/**
	 * Level shown by the preview screen 23, moved between 0 and 15 and only startable when not
	 * above GameScreen.maxIndex.
	 */
	public static int selectedIndex;
	/**
	 * Where an online flow started: 0 from Options, 1 from the score posting screens 19/20, 2 from
	 * the first-launch screen 15; startRequest uses it to pick the screen shown at the end.
	 */
	public static int subState;

	/**
	 * String id of the status line on the wait screen 13.
	 */
	private int waitTextId;
	/**
	 * Style indices of text fields while editing, focused but idle, and unfocused, created in the
	 * constructor.
	 */
	private int editStyle;
	private int editFocusStyle;
	private int editIdleStyle;
	/**
	 * Item indices of the login form controls, valid only while screen 16 is built; the event 35
	 * handler reads the two fields and toggles the button.
	 */
	private int userFieldIndex;
	private int passFieldIndex;
	private int loginButtonIndex;
	/**
	 * GameScreen.slot when an account flow began; saveAccount's last argument is true only when
	 * this was 0 and the flow did not start at first launch.
	 */
	private int savedSlot;
	private String pendingMessage;
	/**
	 * Multi-tap letters for digit keys 0 to 9; each set ends with the digit itself, and keys 0 and
	 * 1 have a single char so they commit at once.
	 */
	private char[][] charSets;
	/**
	 * One 10-int row per style: image id or -1, frame, font, colour subframe, left/middle/right
	 * slice widths, align bits, x padding and y padding.
	 */
	private int[][] styles;
	/**
	 * Per-item data whose layout depends on the item type, as built by the add methods (for
	 * example an Object[] for buttons, a String[] for speech bubbles, an Integer scroll bar index
	 * for score tables).
	 */
	private Object[] itemValues;
	/**
	 * Set when editing starts; while set, a char typed at caret 0 is upper case and later chars
	 * are forced to lower case.
	 */
	private boolean startFresh;
	/**
	 * Typed credentials; kept non-null from the constructor on and emptied by clearCredentials
	 * before each account flow.
	 */
	private String userName;
	/**
	 * When true, the OK button on message screen 9 shows pendingIndex instead of going back.
	 */
	private boolean hasPending;
	private String password;
	/**
	 * Item types: 1 button, 2 text field, 3 scrolling text, 5 image, 6 text, 7 scroll bar; the
	 * other values are whole-screen or custom items drawn directly in paint. All item arrays grow
	 * together in addItem.
	 */
	private int[] itemTypes = new int[10];
	private int[] itemHeights;
	/**
	 * True when the score table shows the top records (request type 0), false for the player's
	 * neighbours; adds a title suffix and disables the own-row highlight.
	 */
	private boolean topScoresMode;
	/**
	 * Caret blink phase, flipped every 300 ms by the timer branch of the text field input.
	 */
	private boolean caretVisible;
	/**
	 * Anchor shift in 1/256 of the item's height (128 centres, 256 bottom-aligns); itemShiftX does
	 * the same with the width.
	 */
	private int[] itemShiftY;
	// bit 2 enables an item, bits 1|2|4 make it focusable, bit 8 marks it for repaint
	private int[] itemFlags;
	private int[] itemX = new int[10];
	/**
	 * Up to ten dirty rectangles collected by markDirty and consumed by paint.
	 */
	private int[] dirtyX;
	private int[] dirtyY;
	private int[] dirtyW;
	private int[] itemIds;
	/**
	 * Screen history of up to 16 entries, with the focused item saved alongside each screen.
	 */
	private int[] historyItems;
	private int[] historyFocus;
	private int[] itemShiftX;
	/**
	 * Style indices used by every button for focused, normal and disabled states.
	 */
	private int buttonFocusStyle;
	private int[] itemY = new int[10];
	private int buttonStyle;
	private int buttonDisabledStyle;
	private int[] dirtyH;
	private int[] itemWidths = new int[10];
	/**
	 * Screen shown when the message's OK is pressed and hasPending is set.
	 */
	private int pendingIndex;
	/**
	 * String ids for the scrolling text screen 8: the title from the menu bank and the body from
	 * bank 50.
	 */
	private int pendingStringId;
	private int pendingSuffixId;
	private int clipCount;
	/**
	 * 0 when not editing, 1 editing with a caret, 2 when a multi-tap char at caretPos is still
	 * open for cycling.
	 */
	private int inputState;
	/**
	 * Milliseconds since the last multi-tap press; reaching 1500 commits the open char.
	 */
	private int repeatAccum;
	private int historyCount;
	private int styleCount;
	private int caretPos;
	/**
	 * Screen id given to showScreen; it is what pushScreen saves and what the select and back
	 * events carry.
	 */
	private int currentItem;
	/**
	 * Position in the current key's char set used by the next press of the same key.
	 */
	private int charIndex;
	private int keyIndex;
	/**
	 * Number of live items; the arrays may be larger.
	 */
	private int itemLimit;
	private int blinkAccum;
	/**
	 * Index of the focused item, or -1; only items whose low three flag bits are all set can take
	 * focus.
	 */
	private int focusedItem;

	/**
	 * False while a network request can still be backed out of; onBack acts only then and sets it
	 * true, so one back press is honoured per request.
	 */
	public boolean inputActive;
	public PackCanvas host;
	/**
	 * Stage within a multi-step request, such as login before fetching neighbours or uploading
	 * scores.
	 */
	public int requestStep;
	/**
	 * Leaderboard id; screen titles use 81 + boardId - LEADERBOARD_ID as a string index.
	 */
	public int boardId;

	static {
		// The tables are parsed from the packed string at class load, so they are fixed for the
		// run.
		iconIds = parseIntArray(34, CHARACTER_DATA);
		iconOffsetX = parseIntArray(0, CHARACTER_DATA);
		iconOffsetY = parseIntArray(59, CHARACTER_DATA);
		scrollInterval = 100;
		scrollStep = 10;
		// Starts with a full reveal counter and forward direction, matching resetReveal.
		scrollCounter = scrollStep;
		scrollForward = true;
		softKeysShown = true;
		selectedIndex = 0;
		// Preview window placement computed once; the campaign picker clips the character to this
		// 57 x 51 area.
		previewX = (screenWidth - 57) / 2;
		previewY = screenHeight * 40 / 100;
		previewOffsets = parseIntArray(25, CHARACTER_DATA);
		dialogWidth = screenWidth - 12;
	}

	/**
	 * Static entry used by the campaign picker to open the gallery character through the shared
	 * menu instance.
	 */
	public static void showGalleryCharacter() {
		GameScreen.menu.showScreen(32);
	}

	/**
	 * Advances time-driven screen behaviour; it reads canvas.elapsedTime and performs no input
	 * handling.
	 */
	public final void updateTick() {
		// The speech bubble screens animate the bubble: scrollState counts 0 to 4 over successive
		// calls, then takes a deadline 1000 ms ahead, then becomes Integer.MAX_VALUE once that
		// passes. After that the deadline test returns early every time, so repaints stop.
		if (28 == currentScreen ||
			29 == currentScreen ||
			25 == currentScreen ||
			26 == currentScreen ||
			31 == currentScreen) {

			if (scrollState >= 4) {
				if (4 != scrollState) {
					if (scrollState >= (int) canvas.elapsedTime) {
						return;
					}
					scrollState = Integer.MAX_VALUE;
				} else {
					scrollState = (int) canvas.elapsedTime + 1000;
				}
			} else {
				scrollState++;
			}

			// Item 0 on these screens is the full-screen character view, so refreshing it dirties
			// the whole screen and flags the bubble as well.
			GameScreen.menu.refreshField(0);
			return;
		}

		if (24 != currentScreen &&
			33 != currentScreen &&
			23 != currentScreen) {

			// The splash screen starts the game by itself once its pause time has passed.
			if (2 == currentScreen &&
				(int) canvas.elapsedTime > pauseTime) {

				startGame();
				return;
			}
		} else {
			// Level and campaign pickers stop any running font scroll.
			BitmapFont.stopScroll();
		}
	}

	/**
	 * Central event handler: 30 builds screen key, 20 is a button activation carrying the item id,
	 * 31 select and 32 back arrive with the screen id, 21/22 are left/right on a button, 35 means
	 * a text field changed, and 23/36 report scroll and focus changes.
	 */
	public final void handleEvent(int event, int key) {
		if (event != 35) {
			if (event != 21 && event != 22) {
				if (event != 20) {
					if (event == 30) {
						// Screens 8 and 13 have no select action, so only a left soft key label is
						// set; the main menu uses a different left label from the other screens.
						if (8 == key || 13 == key) {
							canvas.setRightSoftKey(null);
							canvas.setLeftSoftKey(canvas.getStrings(2).getString(8));

						} else {
							canvas.setRightSoftKey(canvas.getStrings(2).getString(15));
							canvas.setLeftSoftKey(canvas.getStrings(2).getString(4 == key ? 7 : 8));
						}

						// Screens are built from an empty item list; every add call below appends
						// in paint order.
						resetFields();
						currentScreen = key;
						contentTop = 2;

						// Most screens start with a full-screen frame item; the character, gallery
						// and direct-request screens draw their own background.
						if (32 != key && 25 != key && 26 != key && 28 != key && 29 != key && 31 != key
								&& 38 != key) {

							addItem(19, 0, 0, screenWidth, screenHeight, 0, null);

							// Only the screens not listed here get the logo at the top, and only
							// when the screen is taller than 130 pixels; smaller screens reserve
							// 18 pixels instead.
							if (2 != key && 9 != key && 30 != key && 27 != key && 34 != key && 23 != key
									&& 12 != key && 33 != key && 24 != key && 8 != key && 22 != key && 3 != key) {

								if (screenHeight > 130) {
									addImageItem(31, screenWidth / 2, 8, 17);

									contentTop += 8 + canvas.getImage(31).lineHeight;

								} else {
									contentTop += 18;
								}
							}
						}

						switch (key) {

						case 2: {
							// Splash: three images centred, at the top and at the bottom, with the
							// frame overlay added last so it is drawn over them.
							addImageItem(29, screenWidth >> 1, screenHeight >> 1, 3);
							addImageItem(31, screenWidth >> 1, 8, 1);
							addImageItem(30, screenWidth >> 1, screenHeight - 5, 33);

							addItem(29, 0, 0, screenWidth, screenHeight, 0, null);
							return;
						}

						case 3: {
							String[] lines = textFont.wrapText(strings.getString(3), textWrapWidth);

							// Splits the spare height into five gaps: two above the text, one
							// between text and buttons, the rest below. Example: height 208,
							// contentTop 60, three 10-pixel lines give (208 - 60 - 30 - 28) / 5 =
							// 18, so the text starts at y 96.
							int gap = (screenHeight - contentTop - lines.length * lineHeight - 26 - 2) / 5;
							int y = contentTop + gap + gap;

							addStringItem(lines, screenWidth / 2, y, 12, 0, 17);

							y += lines.length * lineHeight + gap;

							int onButton = addCenteredLabel(24, y, strings.getString(23));
							int offButton = addCenteredLabel(25, y + 13, strings.getString(24));

							// Focus starts on the button matching the current sound setting.
							if (GameScreen.soundEnabled)
								offButton = onButton;

							selectField(offButton);
							return;
						}

						case 4: {
							// The first visit to the main menu clears the first-launch flag and
							// saves it, so later starts skip the account choice.
							if (GameScreen.firstLaunch) {
								GameScreen.firstLaunch = false;

								canvas.saveSettings();
							}

							// Seven buttons with ids 0 to 7 except 5; layoutRow returns the index
							// of the first so neighbours can be addressed by offset.
							int first = layoutRow(new int[] {0, 1, 2, 3, 4, 7, 6}, new int[] {25, 26, 27, 28, 29, 31, 32}, contentTop);

							// The second button (id 1) is enabled only when a saved game exists,
							// and takes focus in that case.
							setFieldEnabled(first + 1, GameScreen.saved);

							if (0 == 0) {
								if (GameScreen.saved)
									selectField(first + 1);
							} else {
								selectField(first);
							}

							if (!SoundPlayer.isPlaying()) {
								GameScreen.playSound(39);
								return;
							}
							break;
						}

						case 5: {
							if (!SoundPlayer.isPlaying())
								GameScreen.playSound(39);

							// Mode choice: two buttons, each followed by a two-line description
							// indented by the button's arrow width plus one pixel.
							BitmapFont font = canvas.getFont(6);
							int indent = canvas.getImage(10).cellWidth + 1;
							// Five gaps around two blocks of two text lines plus a 13-pixel button
							// each.
							int gap = (screenHeight - contentTop - (lineHeight * 2 + 13) * 2) / 5;
							int y = contentTop + gap * 2;
							int padding = 2 * indent;

							int first = addLabelItem(10, 10, y, font.measureWidth(strings.getString(49)) + padding, strings.getString(49));

							addStringItem(textFont.wrapText(strings.getString(51), screenWidth - 10 - 30), 10 + indent, y + 13, 12, 0, 20);

							y += lineHeight * 2 + 13 + gap;

							addLabelItem(9, 10, y, font.measureWidth(strings.getString(48)) + padding, strings.getString(48));

							addStringItem(textFont.wrapText(strings.getString(50), screenWidth - 10 - 30), 10 + indent, y + 13, 12, 0, 20);

							// Item first + 2 is the second button, because a text item sits
							// between the two buttons; it is focused when the current mode is 0,
							// which is the mode button 9 selects.
							selectField(first + (0 == Board.getMode() ? 2 : 0));
							return;
						}

						case 6: {
							addTextLine(strings.getString(33).toUpperCase(), 9, contentTop, 6, 2, 0);

							int[] ids = new int[5];
							ids[0] = 14;
							ids[1] = 12;
							ids[2] = 16;
							ids[3] = 17;
							ids[4] = 15;

							int[] textIds = new int[5];
							textIds[0] = 38;
							// The sound label uses strings 0/1 and the hints label 34/35, the same
							// mapping toggleSetting and toggleExtra use when they rewrite the
							// text.
							textIds[1] = !GameScreen.soundEnabled ? 1 : 0;
							textIds[2] = !GameScreen.hintsOn ? 35 : 34;
							textIds[3] = 37;
							textIds[4] = 30;

							layoutRow(ids, textIds, contentTop + 13);
							return;
						}

						case 7: {
							addTextLine(strings.getString(75).toUpperCase(), 9, contentTop, 6, 2, 0);

							layoutRow(new int[] {19, 20, 21, 22, 23}, new int[] {36, 77, 79, 78, 80}, contentTop + 13);
							return;
						}

						case 8: {
							BitmapFont font = canvas.getFont(6);

							// Scrolling text screen: the title comes from pendingStringId and the
							// body from bank 50, loaded here and unloaded again by the back
							// handler.
							addTextLine(strings.getString(pendingStringId).toUpperCase(), 9, 8, 6, 2, 0);

							canvas.loadPack(5, true);

							BitmapFont bank = canvas.getStrings(50);

							String text = bank.getString(pendingSuffixId);

							// For title 85 the body is prefixed with the MIDlet version and build
							// properties, but only when both are present.
							if (85 == pendingStringId) {
								String version = ContextHolder.instance.getAppProperty("MIDlet-Version");
								String build = ContextHolder.instance.getAppProperty("Reaxion-Build");

								if (null != version && null != build) {
									text = bank.getString(0) + version + '.' + build + text;
								}
							}

							String[] lines = textFont.wrapText(text, screenWidth - 6 - 5 - 8 - 5);

							int top = 8 + font.cellWidth;
							int areaWidth = screenWidth - 9 - 5;
							int areaHeight = screenHeight - 45;
							int rowHeight = lineHeight;

							int scrollBar = addSelectorItem(-1, 9 + areaWidth - 5, top, 5, areaHeight, 35, 3, 4, 3, false);

							// The scroll limit is the number of lines that do not fit; example: 30
							// lines in a 163-pixel area with 10-pixel rows show 16 rows, so the
							// bar runs from 0 to 14.
							int visibleRows = areaHeight / rowHeight;

							int maxScroll = lines.length - visibleRows;

							if (maxScroll < 0)
								maxScroll = 0;

							setMaxValue(scrollBar, maxScroll);

							setVisibleRows(scrollBar, visibleRows);

							// Scrolling text data: lines, scroll bar item index, font 12, colour
							// 0, row height and anchor 9, read back by the type 3 branch in paint
							// and handleItemInput.
							Object[] data = new Object[6];
							data[0] = lines;
							data[1] = new Integer(scrollBar);
							data[2] = new Integer(12);
							data[3] = new Integer(0);
							data[4] = new Integer(rowHeight);
							data[5] = new Integer(9);

							// leave room for the scroll bar
							if (maxScroll != 0)
								areaWidth -= 5;

							addItem(3, 9, top, areaWidth, areaHeight, 15, data);
							return;
						}

						case 9: {
							String[] lines = textFont.wrapText(this.pendingMessage, textWrapWidth);

							// Message layout: six gaps with the text starting after three, and the
							// OK button one gap below it; the button id -1 is fine because the
							// screen 9 handler ignores the key.
							int gap = (screenHeight - 2 - lines.length * lineHeight - 13 - 2) / 6;
							int y = 2 + gap * 3;

							addStringItem(lines, screenWidth / 2, y, 12, 0, 17);

							// okay button
							addCenteredLabel(-1, y + (lines.length * lineHeight + gap), canvas.getStrings(2).getString(9));
							return;
						}

						case 10: {
							// Leaderboard action choice: button 47 asks for top records, 48 for
							// the player's neighbours, which needs an account and is disabled in
							// slot 0.
							addTextLine(strings.getString(81 + boardId - GameScreen.LEADERBOARD_ID).toUpperCase(), 9, contentTop, 6, 2, 0);

							int y = (screenHeight + contentTop - 13 - titleHeight) / 2;

							addCenteredLabel(47, y, strings.getString(55));

							int second = addCenteredLabel(48, y + 13, strings.getString(56));

							setFieldEnabled(second, GameScreen.slot != 0);
							return;
						}

						case 11: {
							addTextLine(canvas.getStrings(2).getString(3).toUpperCase(), 9, contentTop, 6, 2, 0);

							// Four leaderboard buttons, ids 58 to 61; the handler turns key - 58
							// into the board id offset.
							layoutRow(new int[] {58, 59, 60, 61}, new int[] {81, 82, 83, 84}, contentTop + 13);
							return;
						}

						case 12: {
							String title = strings.getString(81 + boardId - GameScreen.LEADERBOARD_ID);

							if (topScoresMode)
								title = title + strings.getString(15);

							addTextLine(title.toUpperCase(), 9, 8, 6, 2, 20);

							// Score table: rows are 20 pixels high and the scroll limit is 10
							// minus the visible rows because the requests ask for 10 entries.
							// Example: height 208 and a 19-pixel top leave 174 pixels, 8 rows, so
							// the table scrolls by 2.
							int top = 8 + canvas.getFont(6).cellWidth;
							int areaWidth = screenWidth - 6;
							int areaHeight = screenHeight - top - 15;
							int rows = areaHeight / 20;

							int scrollBar = addSelectorItem(-1, 3 + areaWidth - 5 - 5, top, 5, rows * 20 + 3, 35, 3, 4, 3, false);

							int maxScroll = 10 - rows;

							if (maxScroll < 0)
								maxScroll = 0;

							setVisibleRows(scrollBar, rows);
							setMaxValue(scrollBar, maxScroll);

							// The table item's data is only the scroll bar's item index, which
							// paint and input read back.
							addItem(12, 3, top, areaWidth - 5, areaHeight, 15, new Integer(scrollBar));
							return;
						}

						case 13: {
							BitmapFont spinner = canvas.getImage(33);
							int spinnerWidth = spinner.cellWidth;
							int spinnerHeight = spinner.lineHeight;

							int y;

							// Wait screen: the spinner sits just under the logo on taller screens,
							// at 20% of the height otherwise; the same rule is repeated in paint.
							if (screenHeight >= 130) {
								y = canvas.getImage(31).lineHeight + 5;
							} else {
								y = 20 * screenHeight / 100;
							}

							addItem(13, (screenWidth - spinnerWidth) / 2, y, spinnerWidth + 1, spinnerHeight + 1, 11, null);

							addSeparator(screenHeight - 40 * screenHeight / 100);

							addTextLine(strings.getString(waitTextId), screenWidth / 2, screenHeight - 40 * screenHeight / 100 + 2, 12, 0, 17);

							// One of four tip strings, 11 to 14, is picked at random.
							int tipId = 11 + GameScreen.getRandom(4);

							addStringItem(textFont.wrapText(strings.getString(tipId), screenWidth - 20), screenWidth >> 1, screenHeight - 40 * screenHeight / 100 + 13, 12, 0, 17);
							return;
						}

						case 14:
							addQuestion(61, 33, 17, 34, 18, false);
							return;

						case 15: {
							layoutRow(new int[] {26, 29, 27}, new int[] {41, 42, 21}, contentTop);
							return;
						}

						case 16: {
							addTextLine(strings.getString(41), 9, contentTop, 6, 2, 0);

							// Centres the label plus an 80-pixel field: half of (label width +
							// screen width - 80 - 3) is where the labels end and the fields begin.
							int x = (textFont.measureWidth(strings.getString(45)) + (screenWidth - 80) - 3) / 2;
							int gap = (screenHeight - contentTop - 13 - 26 - 36 - 2) / 3;
							int userY = contentTop + 13 + gap;
							int passY = userY + 20;

							addTextLine(strings.getString(45), x, userY + 9, 12, 0, 10);

							userFieldIndex = addEditItem(37, x + 3, userY, 80, editStyle, editFocusStyle, editIdleStyle);

							setFieldData(userFieldIndex, userName);

							addTextLine(strings.getString(46), x, passY + 9, 12, 0, 10);

							int buttonY = passY + (18 + gap);

							passFieldIndex = addEditItem(38, x + 3, passY, 80, editStyle, editFocusStyle, editIdleStyle);

							setFieldData(passFieldIndex, password);

							// mask the password
							((Object[]) itemValues[passFieldIndex])[7] = new Boolean(true);

							loginButtonIndex = addCenteredLabel(35, buttonY, strings.getString(19));

							addCenteredLabel(36, buttonY + 13, strings.getString(18));

							// The login button starts enabled only with both fields filled; event
							// 35 keeps this up to date while typing.
							setFieldEnabled(loginButtonIndex, 0 < userName.length() && 0 < password.length());
							return;
						}

						case 17: {
							addTextLine(strings.getString(38).toUpperCase(), 9, contentTop, 6, 2, 0);

							// With a stored online name there are four buttons, and focus follows
							// the active slot (online name or offline); without one, a
							// three-button column is laid out.
							if (0 != GameScreen.names[1].length()) {

								int y = (screenHeight + contentTop - 39 - titleHeight - lineHeight) / 2;

								addCenteredLabel(30, y, strings.getString(41));

								int y2 = y + 13;
								int y3 = y2 + 13;

								addCenteredLabel(101, y2, strings.getString(42));

								int onlineButton = addCenteredLabel(31, y3, strings.getString(21) + GameScreen.names[1]);

								if (1 == GameScreen.slot) {
									selectField(onlineButton);
								}

								int offlineButton = addCenteredLabel(32, y3 + 13, strings.getString(40));

								if (0 == GameScreen.slot) {
									selectField(offlineButton);
								}

							} else {
								layoutRow(new int[] {30, 101, 32}, new int[] {41, 42, 21}, contentTop + 13);
							}

							String status;

							// Status line at the bottom: the active slot's name, or string 74 when
							// slot 0 is active.
							if (GameScreen.slot != 0) {
								status = GameScreen.names[GameScreen.slot];
							} else {
								status = strings.getString(74);
							}

							addTextLine(strings.getString(20) + status, screenWidth / 2, screenHeight - titleHeight, 12, 0, 33);
							return;
						}

						case 18:
							addQuestion(43, 62, 23, 63, 24, true);
							return;

						case 19:
							if (!SoundPlayer.isPlaying())
								GameScreen.playSound(39);

							addQuestion(44, 64, 23, 65, 24, false);
							return;

						case 20: {
							layoutRow(new int[] {69, 70}, new int[] {41, 42}, contentTop + 13);
							return;
						}

						case 21: {
							// A level index of 4 is wrapped back to 0 before the message is shown.
							if (GameScreen.currentLevel == 4)
								GameScreen.currentLevel = 0;

							addStringItem(textFont.wrapText(strings.getString(54), textWrapWidth), screenWidth >> 1, screenHeight >> 1, 12, 0, 3);

							addCenteredLabel(-1, screenHeight - titleHeight - 13, canvas.getStrings(2).getString(9));
							return;
						}

						case 22: {
							String[] lines = textFont.wrapText(strings.getString(4), textWrapWidth);

							int gap = (screenHeight - contentTop - lines.length * lineHeight - 13 - 2) / 5;
							int y = contentTop + gap + gap;

							addStringItem(lines, screenWidth / 2, y, 12, 0, 17);

							y += lines.length * lineHeight + gap;

							addCenteredLabel(41, y, strings.getString(23));

							// Exit confirmation starts focused on the second button (id 42), which
							// goes back.
							selectField(addCenteredLabel(42, y + 13, strings.getString(24)));
							return;
						}

						case 23: {
							// The preview item is added with selectedIndex 0 and then opens on
							// GameScreen.maxIndex.
							selectedIndex = 0;

							int item = GameScreen.menu.addItem(15, 0, 0, screenWidth, screenHeight, 7, null);

							GameScreen.menu.selectField(item);

							// Registers the preview item with BitmapFont's scroll animation.
							BitmapFont.scrollItem = item;

							selectedIndex = GameScreen.maxIndex;
							return;
						}

						case 24:
							addCampaignPicker();

							if (!GameScreen.isMusicPlaying()) {
								GameScreen.playSound(39);
								return;
							}
							break;

						case 25: {
							// Intro bubbles use string level * 6; screen 26 adds 1 plus the level
							// progress count, and screen 31 uses level * 6 + 5.
							int textId = 0 + GameScreen.currentLevel * 6;

							addCharacterView();

							addSpeechBubble(textId);
							return;
						}

						case 26:
							addCharacterView();

							addSpeechBubble(1 + GameScreen.currentLevel * 6 + GameScreen.getCount());
							return;

						case 27: {
							int buttonHeight = canvas.getFont(6).cellWidth;
							int soundId = 46;
							int button;

							// Results: in mode 1 four score lines of the current level are listed,
							// lines past the progress count drawn in colour 2, then the best
							// score, an OK button and a separator; short screens shift these up by
							// 4 pixels.
							if (1 == Board.getMode()) {

								int y;

								if (screenHeight >= 128) {
									y = screenHeight / 3;

									addImageItem(41, screenWidth / 2, -23, 1);

								} else {
									y = screenHeight / 3 - 7;

									addImageItem(41, screenWidth / 2, -30, 1);
								}

								int base = GameScreen.currentLevel * 4;

								for (int i = 0; i < 4; i++) {
									String line = canvas.getStrings(2).getString(16 + base + i) + ": " + GameScreen.scores[base + i];

									y += 13;

									addTextLine(line, screenWidth / 2, y, 12, (i > GameScreen.getCount() - 1) ? 2 : 0, 33);
								}

								if (screenHeight < 128) {
									addTextLine(strings.getString(43).toUpperCase() + GameScreen.getBest(), screenWidth / 2, screenHeight * 77 / 100 - 4, 6, 2, 17);

									button = addCenteredLabel(51, screenHeight - screenHeight * 3 / 100 - buttonHeight, canvas.getStrings(2).getString(9));

									addSeparator(screenHeight * 75 / 100 - 4);

								} else {
									addTextLine(strings.getString(43).toUpperCase() + GameScreen.getBest(), screenWidth / 2, screenHeight * 77 / 100, 6, 2, 17);

									button = addCenteredLabel(51, screenHeight - screenHeight * 3 / 100 - buttonHeight, canvas.getStrings(2).getString(9));

									addSeparator(screenHeight * 75 / 100);
								}

								// A full progress count of 4 plays sound 47 instead of 46.
								if (4 == GameScreen.getCount())
									soundId = 47;

							} else {

								addImageItem(41, screenWidth / 2, 3, 1);

								button = addCenteredLabel(51, screenHeight - screenHeight * 4 / 100 - buttonHeight, canvas.getStrings(2).getString(9));
							}

							selectField(button);

							addItem(29, 0, 0, screenWidth, screenHeight, 0, null);

							GameScreen.playSound(soundId);
							return;
						}

						case 28:
							addCharacterView();

							// Taunt text: 24 + level * 4 plus a random 0..3.
							addSpeechBubble(24 + GameScreen.currentLevel * 4 + GameScreen.getRandom(4));
							return;

						case 29: {
							addCharacterView();

							addTextLine(strings.getString(44), screenWidth / 2, screenHeight - 4, 12, 0, 33);
							return;
						}

						case 30: {
							// Sprint finish: when the cursor has reached the last levels the
							// result item with an OK button is shown; otherwise the flow moves
							// straight on to screen 26 or, when progress is complete, 31.
							if (GameScreen.cursor >= GameScreen.maxIndex - 1) {

								selectedIndex = GameScreen.maxIndex;

								int item = GameScreen.menu.addItem(18, 0, 0, screenWidth, screenHeight, 0, null);

								GameScreen.menu.selectField(item);

								BitmapFont.scrollItem = item;

								BitmapFont font = GameScreen.instance.getFont(6);

								selectField(addCenteredLabel(52, screenHeight - screenHeight * 4 / 100 - font.cellWidth, canvas.getStrings(2).getString(9)));
								return;
							}

							showScreen((4 != GameScreen.getCount()) ? 26 : 31);
							return;
						}

						case 31:
							addCharacterView();

							addSpeechBubble(5 + GameScreen.currentLevel * 6);
							return;

						case 32:
							addCharacterView();
							return;

						case 33:
							addCampaignPicker();
							return;

						case 34: {
							BitmapFont titleImage = GameScreen.instance.getImage(7);

							addImageItem(7, screenWidth >> 1, 22, 1);

							// Game over text 5 is used only in mode 1 when at most 1000 ms were
							// left, otherwise text 6.
							boolean timeout = 1 == Board.getMode() && Board.timeLeft <= 1000;

							int y = 22 + titleImage.lineHeight + 6;

							addTextLine(canvas.getStrings(2).getString(timeout ? 5 : 6), screenWidth >> 1, y, 12, 0, 17);

							int textBottom = y + lineHeight;
							int buttonY = textBottom + (screenHeight - textBottom - 39) / 2;
							int secondY = buttonY + 13;

							addCenteredLabel(53, buttonY, strings.getString(40));

							// The middle button differs by mode: 55 returns to the level preview
							// in mode 0, 54 to the campaign picker in mode 1.
							if (0 == Board.getMode()) {
								addCenteredLabel(55, secondY, canvas.getStrings(2).getString(4));
							} else {
								addCenteredLabel(54, secondY, canvas.getStrings(2).getString(3));
							}

							addCenteredLabel(56, secondY + 13, strings.getString(41));

							GameScreen.playSound(48);
							return;
						}

						case 35:
							showMessageKey(67, 16, true);
							return;

						case 36:
							showMessageKey(66, 16, true);
							return;

						case 37:
							addQuestion(39, 67, 23, 68, 24, true);
							return;

						case 38:
							// Screen 38 builds nothing itself; the request immediately replaces it
							// with the wait screen.
							startRequest(4, 0);
							return;

						default:
							break;
						}

					} else {
						// back (left soft key)
						if (event == 32) {
							// Back key per screen; screens 2, 3, 4 and 15 fall through to the exit
							// confirmation after the switch.
							switch (currentScreen) {
							case 2:
								// Pushing the splash deadline out keeps the game from starting
								// behind the exit confirmation.
								pauseTime = (int) canvas.elapsedTime + 2500;
								break;
							case 3:
							case 4:
							case 15:
								break;
							case 5:
								showScreen(4);
								return;
							case 6:
							case 7:
							case 9:
							case 10:
							case 11:
							case 16:
							case 17:
							case 18:
							case 22:
							case 33:
							case 35:
							case 36:
							case 37:
								goBack();
								return;
							case 8:
								// Releases the text pack loaded when screen 8 was built.
								canvas.unloadPack(5);
								goBack();
								return;
							case 12:
							case 14:
								onBack();
								return;
							case 13:
								onBack();

								// Back on the wait screen also cancels the running network call
								// after onBack has chosen the next screen.
								canvas.network.cancel();
								return;
							case 19:
							case 20:
							case 21:
								// Leaving the score posting screens clears finished-level state
								// and returns to the campaign picker.
								GameScreen.resetFinishedLevels();

								showScreen(24);
								return;
							case 23:
								canvas.showMainMenu(5);
								return;
							case 24:
								showScreen(5);
								return;
							case 25:
							case 26:
							case 27:
							case 28:
							case 29:
							case 30:
							case 31:
							case 34:
								// Leaving a play result returns to the campaign main menu in mode
								// 1 and to the level preview otherwise.
								GameScreen.resetFinishedLevels();

								if (Board.getMode() == 1) {
									canvas.showMainMenu(24);
									return;
								}

								showScreen(23);
								return;
							case 32:
								showScreen(33);
								return;
							default:
								return;
							}

							showExitConfirm();
							return;
						}

						// select (fire or the right soft key)
						if (event == 31) {
							switch (currentScreen) {
							case 2:
								startGame();
								return;
							case 30:
								showScreen(26);
								return;
							default:
								break;
							}
						}
					}

				} else {
					switch (currentScreen) {
					case 3:
						// Button 24 turns sound on and 25 off; the choice is saved before the
						// splash screen is shown.
						GameScreen.soundEnabled = 24 == key;

						SoundPlayer.setEnabled(GameScreen.soundEnabled);

						canvas.saveSettings();

						showScreen(2);

						pauseTime = (int) canvas.elapsedTime + 2500;
						return;

					case 4:
						switch (key) {
						// Main menu buttons: 0 mode choice, 1 continue the saved level, 2 options,
						// 3 leaderboards, 4 the screen-7 list, 6 exit, 7 the gallery starting at
						// level 0.
						case 0:
							pushScreen(5);
							return;
						case 1:
							canvas.showLevelIntro(canvas.loadingLevel, true);
							return;
						case 2:
							pushScreen(6);
							return;
						case 3:
							pushScreen(11);
							return;
						case 4:
							pushScreen(7);
							return;
						case 6:
							showExitConfirm();
							return;
						case 7:
							GameScreen.currentLevel = 0;

							pushScreen(33);
							return;
						default:
							break;
						}
						break;

					case 5:
						// Button 9 selects mode 0 and the level preview; the other button selects
						// mode 1 from level 0 and the campaign picker.
						if (9 == key) {
							Board.setMode(0);

							canvas.showLevelMenu(23);

							pushScreen(23);
							return;
						}

						Board.setMode(1);

						GameScreen.setLevel(0);

						showScreen(24);
						return;

					case 6:
						switch (key) {
						case 12:
							toggleSetting(key, true);
							return;
						case 14:
							pushScreen(17);
							return;
						case 15:
							// The last three arguments of showSelector pairs a title string with a
							// bank-50 body index for the text screen.
							showSelector(85, 1);
							return;
						case 16:
							toggleExtra(key);
							break;
						case 17:
							pushScreen(37);
							return;
						default:
							break;
						}
						break;

					case 7:
						switch (key) {
						case 19:
							canvas.showLevelIntro(0, false);
							return;
						case 20:
							showSelector(77, 2);
							return;
						case 21:
							showSelector(79, 5);
							return;
						case 22:
							showSelector(78, 3);
							return;
						case 23:
							showSelector(80, 4);
							return;
						default:
							break;
						}
						break;

					case 9:
						// OK on a message either returns to the previous screen or, when a target
						// was set, shows that target without pushing history.
						if (!hasPending) {
							goBack();
							return;
						}

						showScreen(pendingIndex);
						return;

					case 10:
						subState = 0;

						// A new leaderboard request starts in sub-state 0, so finishing it lands
						// back in Options or the leaderboard screens rather than the campaign.
						startRequest((47 == key) ? 0 : 1, boardId);
						return;

					case 11:
						boardId = GameScreen.LEADERBOARD_ID + key - 58;

						pushScreen(10);
						return;

					case 14:
						if (33 != key) {
							onBack();
							return;
						}

						// Retry: any other answer behaves like back; button 33 re-enables backing
						// out and repeats the call for the current request type and step under the
						// wait screen.
						this.inputActive = false;

						showScreen(13);

						// retry the request that was interrupted
						switch (requestType) {
						case 0:
							canvas.network.getLeaderBoardRecords(boardId, 0, 10);
							return;
						case 1:
							if (0 == requestStep) {
								canvas.network.login(GameScreen.names[GameScreen.slot], GameScreen.passwords[GameScreen.slot]);
								return;
							}

							canvas.network.getNeighbors(boardId, 10);
							return;
						case 2:
							canvas.network.login(userName, password);
							return;
						case 3:
							if (0 == requestStep) {
								canvas.network.register(userName, 0L, password);
								return;
							}

							canvas.network.login(userName, password);
							return;
						case 4:
							if (0 == requestStep) {
								canvas.network.login(GameScreen.names[GameScreen.slot], GameScreen.passwords[GameScreen.slot]);
								return;
							}

							startRequest(4, 1);
							return;
						default:
							break;
						}
						break;

					case 15:
						switch (key) {
						case 26:
							// New account from first launch: credentials cleared, sub-state 2 and
							// registering mode, through info screen 35.
							clearCredentials();

							subState = 2;
							loginState = 1;

							pushScreen(35);

							canvas.saveSettings();
							return;
						case 27:
							// Playing offline selects slot 0 and goes straight to the main menu.
							GameScreen.slot = 0;

							canvas.saveSettings();

							showScreen(4);
							return;
						case 29:
							subState = 2;
							loginState = 0;

							pushScreen(36);

							canvas.saveSettings();
							return;
						default:
							break;
						}
						break;

					case 16:
						if (35 != key) {
							goBack();
							return;
						}

						// The typed name and password are kept in fields so a failed attempt can
						// refill the form.
						userName = getField(userFieldIndex);
						password = getField(passFieldIndex);

						// The name GUEST in any case is refused with message 64, which leads back
						// to the login form.
						if (!userName.toUpperCase().equals("GUEST")) {
							startRequest((1 != loginState) ? 2 : 3, 0);
							return;
						}

						showMessageKey(64, 16, false);
						return;

					case 17:
						switch (key) {
						// Creating an account remembers the old slot; an existing name in the
						// active slot asks for confirmation (screen 18) first, otherwise info
						// screen 35 or the form follows.
						case 30: {
							subState = 0;
							loginState = 1;
							savedSlot = GameScreen.slot;

							clearCredentials();

							if (0 != GameScreen.names[GameScreen.slot].length()) {
								pushScreen(18);
								return;
							}

							pushScreen(!GameScreen.showScorePostInfo ? 16 : 35);
							return;
						}
						case 31:
							GameScreen.slot = 1;

							canvas.saveSettings();

							goBack();
							return;
						case 32:
							GameScreen.slot = 0;

							canvas.saveSettings();

							goBack();
							return;
						case 101:
							subState = 0;
							loginState = 0;
							savedSlot = GameScreen.slot;

							clearCredentials();

							if (0 == GameScreen.names[GameScreen.slot].length()) {
								pushScreen(GameScreen.showAccountInfo ? 36 : 16);
								return;
							}

							pushScreen(18);
							return;
						default:
							break;
						}
						break;

					case 18: {
						if (62 != key) {
							goBack();
							return;
						}

						int next = -1;

						// The confirmed flow continues to the registering or login form, via the
						// matching info screen while its flag is still set.
						if (1 != loginState) {
							if (0 == loginState) {
								next = !GameScreen.showAccountInfo ? 16 : 36;
							}
						} else if (GameScreen.showScorePostInfo) {
							next = 35;
						} else {
							next = 16;
						}

						showScreen(next);
						return;
					}

					case 19:
						if (64 != key) {
							showScreen(21);
							return;
						}

						// Accepting score posting starts sub-state 1 so the request ends in the
						// neighbours table; declining shows screen 21.
						subState = 1;

						clearCredentials();

						showScreen(20);
						return;

					case 20: {
						savedSlot = GameScreen.slot;

						clearCredentials();

						subState = 1;

						int next = -1;

						// With a name in the active slot the overwrite question comes first;
						// otherwise button 69 registers and 70 logs in, each through its info
						// screen while that flag is set.
						if (0 >= GameScreen.names[GameScreen.slot].length()) {
							if (69 != key) {
								if (70 == key) {
									loginState = 0;

									next = !GameScreen.showAccountInfo ? 16 : 36;
								}
							} else {
								loginState = 1;

								next = GameScreen.showScorePostInfo ? 35 : 16;
							}
						} else {
							next = 18;
						}

						pushScreen(next);
						return;
					}

					case 21:
						showScreen(24);
						return;

					case 22:
						switch (key) {
						case 41:
							canvas.stop();
							return;
						case 42:
							goBack();
							return;
						default:
							break;
						}
						break;

					case 25:
						showScreen(26);
						return;

					case 26:
						// The next level index is four per campaign level plus progress; example:
						// level 2 with 1 finished gives cursor 9.
						GameScreen.cursor = GameScreen.currentLevel * 4 + GameScreen.getCount();

						selectedIndex = GameScreen.cursor;

						canvas.showLevelIntro(selectedIndex, false);
						return;

					case 27:
						if (0 == Board.getMode()) {
							showScreen(23);
							return;
						}

						showScreen(28);
						return;

					case 28:
						GameScreen.playSound(49);

						resetReveal();

						showScreen(29);
						return;

					case 29:
						// Cursor 15 is the final level, which goes to the closing bubble instead
						// of the sprint screen.
						showScreen((GameScreen.cursor == 15) ? 31 : 30);
						return;

					case 30:
						showScreen((4 == GameScreen.getCount()) ? 31 : 26);
						return;

					case 31:
						GameScreen.instance.startPlaying();

						GameScreen.resetLevelState();
						GameScreen.resetFinishedLevels();

						// Completing the campaign advances the level, wrapping from 3 back to 0.
						GameScreen.setLevel((3 != GameScreen.currentLevel) ? GameScreen.currentLevel + 1 : 0);
						return;

					case 32:
						// Rebuilds the gallery screen and restarts its reveal in the forward
						// direction.
						showScreen(32);

						scrollForward = true;

						resetReveal();
						return;

					case 34:
						if (53 == key) {
							if (1 != Board.getMode()) {
								canvas.showLevelIntro(selectedIndex, false);
								return;
							}

							showScreen(26);
							return;
						}

						if (54 == key) {
							canvas.showMainMenu(24);
							return;
						}

						if (55 == key) {
							showScreen(23);
							return;
						}

						if (56 == key) {
							canvas.showMainMenu(4);
							return;
						}
						break;

					case 37:
						if (key == 67) {
							// Button 67 resets the active slot before it is saved; either answer
							// saves it and goes back.
							GameScreen.resetSlot(GameScreen.slot);
						}

						GameScreen.saveSlot(GameScreen.slot);

						goBack();
						return;

					default:
						break;
					}
				}

			} else if (6 == currentScreen) {
				if (key == 12) {
					toggleSetting(key, true);
					return;
				}

				if (key != 13 && key == 16) {
					toggleExtra(key);
					return;
				}
			}

			return;
		}

		// Text changed: the login button is enabled only while both fields are non-empty.
		String s0 = getField(userFieldIndex);
		String s1 = getField(passFieldIndex);

		setFieldEnabled(loginButtonIndex, !s0.equals("") && !s1.equals(""));
	}

	/**
	 * Starts a network flow and shows the wait screen; onRequestDone calls back in with a later
	 * step until the flow ends in a screen or message.
	 */
	private void startRequest(int type, int value) {
		requestType = type;
		requestStep = 0;
		// Cleared so one back press during this request is honoured by onBack.
		inputActive = false;

		switch (requestType) {
		case 0:
			waitTextId = 71;

			// Top records are fetched from position 0, ten entries, matching the table's scroll
			// limit.
			pushScreen(13);

			this.boardId = value;

			canvas.network.getLeaderBoardRecords(this.boardId, 0, 10);
			return;

		case 1:
			// Board ids are above 10, so a small value is read as the step instead and the stored
			// board is kept.
			if (value > 10) {
				this.boardId = value;
			} else {
				requestStep = value;
			}

			waitTextId = 70;

			// Step 0 logs in with the active slot's saved credentials and pushes the wait screen;
			// step 1 replaces it and fetches ten neighbours.
			if (0 == requestStep) {
				pushScreen(13);

				canvas.network.login(GameScreen.names[GameScreen.slot], GameScreen.passwords[GameScreen.slot]);
				return;
			}

			showScreen(13);

			canvas.network.getNeighbors(this.boardId, 10);
			return;

		case 2:
			requestStep = value;
			break;

		case 3:
			requestStep = value;

			// Step 0 registers the typed name; step 1 falls through to a plain login with the same
			// credentials.
			if (0 == requestStep) {
				waitTextId = 58;

				showScreen(13);

				canvas.network.register(userName, 0L, password);
				return;
			}
			break;

		case 4:
			// Uploads happen only while scores are pending: step 0 logs in, step 1 saves the first
			// pending board's best score, one board per call; onRequestDone clears that flag and
			// calls step 1 again.
			if (GameScreen.hasPendingScores()) {
				requestStep = value;

				if (0 == requestStep) {
					canvas.network.login(GameScreen.names[GameScreen.slot], GameScreen.passwords[GameScreen.slot]);

					waitTextId = 71;

					showScreen(13);
					return;
				}

				if (1 == requestStep) {
					for (int i = 0; i < 4; i++) {
						if (GameScreen.scorePending[i]) {
							canvas.network.saveScore(GameScreen.LEADERBOARD_ID + i, GameScreen.bestScores[i]);

							waitTextId = 68;

							showScreen(13);
							return;
						}
					}
				}
			}

			// From Options (sub-state 0) the online account screen and Options itself are dropped, as the
			// message opens Options again.
			historyCount -= (0 != subState) ? 1 : 2;

			// Keeps the history pop from going below an empty stack.
			if (historyCount < 0)
				historyCount = 0;

			if (1 != subState) {
				// Sub-state 2 returns to the main menu (4), sub-state 0 to Options (6); a new
				// registration shows message 59, a login shows the user name followed by string
				// 60.
				int backIndex = (0 != subState) ? 4 : 6;

				if (1 == loginState) {
					showMessageKey(59, backIndex, true);
					return;
				}

				showMessage(userName + strings.getString(60), backIndex, true);
				return;
			}

			// Sub-state 1 continues to the neighbours table for the stored board.
			startRequest(1, this.boardId);
			return;

		default:
			return;
		}

		// Types 2 and 3 (step 1) log in with the typed credentials.
		waitTextId = 72;

		showScreen(13);

		canvas.network.login(userName, password);
	}

	/**
	 * Network callback: result 101 is success with code telling which call finished, 102 is
	 * failure with the status text available from the network object.
	 */
	public final void onRequestDone(int result, int code) {
		if (result == 101) {
			switch (requestType) {
			case 0:
				topScoresMode = true;

				showScreen(12);
				return;

			case 1:
				// Code 3 ends the login stage, so the flow moves to step 1; code 17 delivers the
				// neighbours and shows the table.
				if (code == 3) {
					startRequest(1, 1);
					return;
				}

				if (code == 17) {
					topScoresMode = false;

					showScreen(12);
				}
				break;

			case 2:
				GameScreen.showAccountInfo = false;

				// The account is stored and the flow moves on to uploading pending scores from
				// step 1.
				canvas.saveAccount(this.userName, this.password, 2 != subState && 0 == savedSlot);

				startRequest(4, 1);
				return;

			case 3:
				GameScreen.showScorePostInfo = false;

				// Code 3 clears the registering mode, so the closing message names the user
				// instead of announcing registration.
				if (3 == code)
					loginState = 0;

				canvas.saveAccount(this.userName, this.password, 2 != subState && 0 == savedSlot);

				startRequest(4, 1);
				return;

			case 4:
				// Code 3 (login) starts uploading; code 12 (one score stored) clears the first
				// pending flag and uploads the next, and once none remain saves the slot and
				// finishes through step 2.
				if (3 != code) {
					if (12 == code) {
						for (int i = 0; i < 4; i++) {
							if (GameScreen.scorePending[i]) {
								GameScreen.scorePending[i] = false;

								startRequest(4, 1);
								return;
							}
						}

						GameScreen.saveSlot(GameScreen.slot);

						startRequest(4, 2);
						return;
					}
					break;
				}

				startRequest(4, 1);
				return;

			default:
				break;
			}

		} else if (result == 102) {
			String error = canvas.network.getStatus();

			switch (requestType) {
			case 1:
				showMessageKey(69, 10, false);
				return;

			case 2:
				showMessageKey(62, 16, false);
				return;

			case 3:
				// A name that is already taken is tried as a login with the same password; a wrong
				// password returns to the form with message 62.
				if (!error.equals("DuplicateLogin")) {
					if (error.equals("InvalidPassword")) {
						showMessageKey(62, 16, false);
						return;
					}
					break;
				}

				startRequest(3, 1);
				return;

			default:
				break;
			}
		}
	}

	/**
	 * Returns true when the item consumed the input; dispatchInput only falls back to focus moves
	 * and select/back events on false.
	 */
	public final boolean handleItemInput(int itemId, int type, int keyCode, Object arg) {

		int fieldType = getFieldType(itemId);

		if (15 != fieldType) {
			if (16 != fieldType) {
				if (14 != fieldType) {
					boolean handled;

					if (12 != fieldType) {
						if (13 == fieldType) {
							refreshField(itemId);
							return true;
						}

						switch (itemTypes[itemId]) {
						case 1:
							// Buttons react only to key presses while focused: left/right send
							// events 21/22, fire sends event 20 with the button id.
							if (type == 0 && itemId == focusedItem) {
								switch (host.getGameAction(keyCode)) {
								case Canvas.LEFT:
									handleEvent(21, itemIds[itemId]);
									return true;
								case Canvas.RIGHT:
									handleEvent(22, itemIds[itemId]);
									return true;
								case Canvas.FIRE:
									handleEvent(20, itemIds[itemId]);
									return true;
								default:
									return false;
								}
							}
							return false;

						case 2:
							// Text fields take presses and repeats while focused; type 1 is
							// ignored and type 3 is the timer branch below.
							if (type != 1 && isSelected(itemId)) {
								Object[] values = (Object[]) itemValues[itemId];
								StringBuffer text = (StringBuffer) values[3];

								if (type != 3) {
									if (type != 0 && type != 2) {
										return false;
									}

									// The field is repainted before the key is applied; changes
									// made by setDigit repaint through its own event.
									refreshField(itemId);

									if (inputState != 0) {
										// These key codes leave editing and return false so
										// dispatchInput can handle them; -61 and -62 move the
										// caret, -1 and -8 delete, digits type and '*' toggles
										// case.
										if (keyCode != -60 && keyCode != -59 && keyCode != -4 && keyCode != -26) {
											if (keyCode != -61) {
												if (keyCode != -62) {
													if (keyCode != -1 && keyCode != -8) {
														if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
															setDigit(itemId, keyCode - Canvas.KEY_NUM0);
															return true;
														}

														// '*' toggles upper case
														if (keyCode == Canvas.KEY_STAR) {
															startFresh = false;

															if (inputState == 2) {
																caretPos++;
																inputState = 1;
															}

															values[8] = new Boolean(!((Boolean) values[8]).booleanValue());
														}
														return true;
													}

													// delete the character before the caret
													if (inputState == 2) {
														caretPos++;
													}

													if (caretPos > 0) {
														caretPos--;

														text.deleteCharAt(caretPos);

														// Emptying a field that began fresh re-arms upper
														// case for the next first char.
														if (text.length() == 0 && startFresh) {
															values[8] = new Boolean(true);
														}

														handleEvent(35, itemIds[itemId]);

													} else if (text.length() == 0) {
														// Deleting at position 0 of an empty field ends
														// editing.
														inputState = 0;
														return true;
													}

													inputState = 1;
													return true;
												}

												if (caretPos < text.length()) {
													caretPos++;
												}

												inputState = 1;
												return true;
											}

											// Moving left while a char is open only commits it,
											// leaving the caret on it.
											if (inputState != 2 && caretPos > 0) {
												caretPos--;
											}

											inputState = 1;
											return true;
										}

										inputState = 0;
										return false;
									}

									// Not yet editing: codes -26/-4 start editing with the caret
									// at the end, a digit starts editing and types immediately.
									if (keyCode != -26 && keyCode != -4) {
										if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
											caretPos = text.length();
											inputState = 1;
											startFresh = true;

											setDigit(itemId, keyCode - Canvas.KEY_NUM0);
											return true;
										}
										return false;
									}

									caretPos = text.length();
									inputState = 1;
									startFresh = true;
									return true;
								}

								// timer tick: commit a pending multi-tap character and blink the caret
								repeatAccum += keyCode;

								// The tick value is elapsed milliseconds; negative sums are
								// clamped to zero.
								if (repeatAccum < 0)
									repeatAccum = 0;

								if (repeatAccum >= 1500 && inputState == 2) {
									repeatAccum = 0;
									caretPos++;
									inputState = 1;

									refreshField(itemId);
								}

								blinkAccum += keyCode;

								if (blinkAccum < 0)
									blinkAccum = 0;

								if (blinkAccum >= 300 && inputState == 1) {
									caretVisible = !caretVisible;
									blinkAccum = 0;

									refreshField(itemId);
									return true;
								}
								return true;
							}
							return false;

						case 3: {
							// The text area delegates keys to its scroll bar and repaints itself
							// only when the bar actually moved.
							int scrollBar = ((Integer) ((Object[]) itemValues[itemId])[1]).intValue();

							handled = handleSelectorKey(scrollBar, type, keyCode);

							if (needsRepaint(scrollBar)) {
								refreshField(itemId);
								return handled;
							}
							break;
						}

						case 7:
							return handleSelectorKey(itemId, type, keyCode);

						default:
							return false;
						}

					} else {
						// Fire on the score table leaves it: to the campaign picker in sub-state
						// 1, otherwise as a back press.
						if (0 == type && Canvas.FIRE == canvas.getGameAction(keyCode)) {
							if (1 == subState) {
								showScreen(24);
								return true;
							}

							onBack();
							return true;
						}

						int scrollBar = ((Integer) getFieldData(itemId)).intValue();

						handled = handleSelectorKey(scrollBar, type, keyCode);

						if (needsRepaint(scrollBar)) {
							refreshField(itemId);
						}
					}

					return handled;
				}

				if (0 == type) {
					int action = GameScreen.instance.getGameAction(keyCode);

					// On the gallery, fire or right moves to the next step up to 4 and left to the
					// previous, each restarting the reveal and the font scroll.
					if (32 == currentScreen) {
						if ((Canvas.FIRE == action || Canvas.RIGHT == action) && 4 > stepIndex) {
							stepIndex++;
							scrollForward = true;

							resetReveal();
							advanceReveal(itemId);

							BitmapFont.startScroll(true);
							return true;
						}

						if (Canvas.LEFT == action && 0 < stepIndex) {
							stepIndex--;
							scrollForward = false;

							resetReveal();
							advanceReveal(itemId);

							BitmapFont.startScroll(false);
							return true;
						}

					} else if (Canvas.FIRE == action) {
						// On other character screens fire acts like a button press with key 0.
						GameScreen.menu.handleEvent(20, 0);
						return true;
					}
				}

				// Any other input to the character view, including timer ticks, advances the
				// reveal.
				advanceReveal(itemId);
				return false;
			}

			if (0 != type) {
				return false;
			}

			int action = GameScreen.instance.getGameAction(keyCode);

			if (Canvas.RIGHT == action) {
				// Right steps the campaign level; on screen 24 it stops at 3, elsewhere it wraps
				// to 0. Example: level 3 becomes 4, so screen 24 restores 3 and returns false,
				// screen 33 sets 0.
				GameScreen.currentLevel++;

				if (4 < GameScreen.currentLevel + 1) {
					if (24 == currentScreen) {
						GameScreen.currentLevel--;
						return false;
					}

					GameScreen.currentLevel = 0;
				}

				BitmapFont.startScroll(true);
				return true;
			}

			if (Canvas.LEFT == action) {
				// Left mirrors right: screen 24 stops at 0, elsewhere it wraps to 3.
				GameScreen.currentLevel--;

				if (0 > GameScreen.currentLevel) {
					if (currentScreen == 24) {
						GameScreen.currentLevel = 0;
						return false;
					}

					GameScreen.currentLevel = 3;
				}

				BitmapFont.startScroll(false);
				return true;
			}

			if (Canvas.FIRE != action) {
				return false;
			}

			// Fire opens the level only when it is unlocked on the campaign picker or finished on
			// the gallery picker.
			if (33 == currentScreen && GameScreen.finished[GameScreen.currentLevel]
					|| 24 == currentScreen && GameScreen.unlocked[GameScreen.currentLevel]) {

				stepIndex = 0;
				scrollForward = true;

				if (33 != currentScreen) {
					// Screen 26 continues a started level, 25 shows the first intro when progress
					// is 0.
					canvas.showLevelMenu((0 != GameScreen.getCount()) ? 26 : 25);
					return true;
				}

				showGalleryCharacter();
				return true;
			}

		} else {
			if (0 != type) {
				return false;
			}

			// The preview moves over 16 levels, 0 to 15.
			if (Canvas.RIGHT == GameScreen.instance.getGameAction(keyCode) && 16 > selectedIndex + 1) {
				selectedIndex++;

				BitmapFont.startScroll(true);
				return true;
			}

			if (Canvas.LEFT == GameScreen.instance.getGameAction(keyCode) && 0 < selectedIndex) {
				selectedIndex--;

				BitmapFont.startScroll(false);
				return true;
			}

			if (Canvas.FIRE != GameScreen.instance.getGameAction(keyCode)) {
				return false;
			}

			// Locked levels are not started, but the fire key still counts as consumed.
			if (selectedIndex <= GameScreen.maxIndex) {
				GameScreen.instance.showLevelIntro(selectedIndex, false);
				return true;
			}
		}

		return true;
	}

	/**
	 * Multi-tap entry: repeated presses of the same key cycle the char at the caret, a new key
	 * commits the open one and inserts. Example on an empty fresh field: 2 inserts 'A' and leaves
	 * it open, 2 again changes it to 'B', then 'C', '2', and back to 'A'.
	 */
	private void setDigit(int itemID, int keyDigit) {

		Object[] values = (Object[]) itemValues[itemID];

		char[][] charSets = (char[][]) values[5];

		StringBuffer stringBuffer = (StringBuffer) values[3];

		boolean toUpper = ((Boolean) values[8]).booleanValue();

		// same key
		if (2 == inputState && this.keyIndex == keyDigit) {

			stringBuffer.setCharAt(caretPos, toCase(charSets[this.keyIndex][charIndex], toUpper));

		} else {

			this.charIndex = 0;
			this.keyIndex = keyDigit;

			// A different key commits the open char by moving past it.
			if (2 == inputState)
				caretPos++;

			// hit max count
			if (stringBuffer.length() >= ((Integer) values[4]).intValue()) {

				caretPos = stringBuffer.length();

				inputState = 1;

				return;
			}

			// empty - first char is capital
			if (caretPos == 0 && startFresh) {

				toUpper = true;

				values[8] = new Boolean(true);

			} else if (caretPos != 0 && startFresh) {

				values[8] = new Boolean(false);

				toUpper = false;
			}

			stringBuffer.insert(caretPos, toCase(charSets[this.keyIndex][charIndex], toUpper));
		}

		// Notifies the screen so the login button state follows the text.
		handleEvent(35, itemIds[itemID]);

		// Restarts the 1500 ms commit timer on every press.
		this.repeatAccum = 0;

		charIndex++;

		// wrap
		if (charIndex >= charSets[keyDigit].length) {

			charIndex = 0;
		}

		// Single-char keys (0 and 1) commit immediately instead of leaving the char open.
		if (charSets[keyDigit].length <= 1) {

			inputState = 1;

			caretPos++;

			return;
		}

		inputState = 2;
	}

	private void startGame() {

		// Frees the splash pack before going on.
		canvas.unloadPack(2);

		GameScreen.playSound(39);

		// After the first launch the online slot is chosen when a name is stored for it, then the
		// main menu opens; on first launch the account choice screen 15 comes first.
		if (!GameScreen.firstLaunch) {

			if (0 != GameScreen.names[1].length()) {
				GameScreen.slot = 1;

			} else {
				GameScreen.slot = 0;
			}

			showScreen(4);
			return;
		}

		showScreen(15);
	}

	/**
	 * Backs out of a running or failed request once; the screen chosen depends on where the flow
	 * started.
	 */
	public final void onBack() {

		if (!inputActive) {

			inputActive = true;

			// Login and register flows return to the form; otherwise sub-state 1 goes to the
			// campaign picker, type 1 goes back and type 4 goes to the campaign picker.
			if (3 != requestType && 2 != requestType) {

				if (1 == subState) {
					showScreen(24);
					return;
				}

				switch (requestType) {
				case 0:
				case 2:
				case 3:
					goBack();
					return;

				case 1:
				case 4:
					if (1 == requestType) {
						goBack();
						return;
					}

					showScreen(24);
					return;

				default:
					break;
				}

			} else {
				goBack();
			}
		}
	}

	/**
	 * Message screen 9 shows the given text; OK then leads to pendingIndex when hasPending is set,
	 * otherwise back.
	 */
	private void showMessage(String pendingMessage, int pendingIndex, boolean hasPending) {
		this.pendingMessage = pendingMessage;
		this.pendingIndex = pendingIndex;
		this.hasPending = hasPending;

		showScreen(9);
	}

	private void showMessageKey(int textId, int pendingIndex, boolean hasPending) {
		showMessage(strings.getString(textId), pendingIndex, hasPending);
	}

	public final void setItemShift(int itemId, int offsetX, int offsetY) {

		// Refreshing before and after the change dirties both the old and the new screen
		// rectangle.
		refreshField(itemId);

		itemShiftX[itemId] = offsetX;
		itemShiftY[itemId] = offsetY;

		refreshField(itemId);
	}

	/**
	 * Replaces the screen without touching history; pushScreen saves the current one first.
	 */
	public final void showScreen(int screen) {

		resetFields();

		this.currentItem = screen;

		handleEvent(30, screen);
	}

	private void showSelector(int pendingStringId, int pendingSuffixId) {
		this.pendingStringId = pendingStringId;
		this.pendingSuffixId = pendingSuffixId;

		pushScreen(8);
	}

	private void showExitConfirm() {
		pushScreen(22);
	}

	private void clearCredentials() {
		userName = "";
		password = "";
	}

	/**
	 * Builds the six standard styles in a fixed order after the delegated constructor has
	 * allocated the arrays; the indices are kept in the style fields.
	 */
	public GameMenu(PackCanvas host) {
		this(host, false);

		userFieldIndex = 0;
		passFieldIndex = 0;
		userName = "";
		password = "";

		inputActive = false;

		canvas = (GameScreen) host;
		currentScreen = -1;

		buttonFocusStyle = addStyle(10, 0, 6, 2, 12, 0, 12);
		buttonStyle = addStyle(-1, 0, 6, 0, 3, 2, 3);
		buttonDisabledStyle = addStyle(-1, 0, 6, 1, 3, 2, 3);
		editStyle = addStyle(37, 1, 6, 2, 4, 1, 4);
		editFocusStyle = addStyle(37, 2, 6, 2, 4, 1, 4);
		editIdleStyle = addStyle(37, 0, 6, 0, 4, 1, 4);
	}

	/**
	 * Allocates all item arrays at 10 entries and a 16-entry history, then leaves an empty item
	 * list with no focus.
	 */
	public GameMenu(PackCanvas host, boolean unused) {
		itemHeights = new int[10];
		itemShiftX = new int[10];
		itemShiftY = new int[10];
		itemFlags = new int[10];
		itemIds = new int[10];
		itemValues = new Object[10];
		dirtyX = new int[10];
		dirtyY = new int[10];
		dirtyW = new int[10];
		dirtyH = new int[10];
		historyItems = new int[16];
		historyFocus = new int[16];
		currentItem = -1;
		styles = new int[10][];
		caretVisible = true;
		startFresh = true;
		charSets = new char[][] { "0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(),
				"ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
				"wxyz9".toCharArray() };

		this.host = host;

		resetFields();
	}

	private int addLabelItem(int id, int x, int y, int width, String text) {
		return addButton(id, x, y, width, text, buttonFocusStyle, buttonStyle, buttonDisabledStyle);
	}

	private int addCenteredLabel(int id, int y, String text) {
		// Button width is the text width plus the arrow image width + 1 on both sides; example:
		// 50-pixel text and a 7-pixel arrow give 66 pixels, placed at x (176 - 66) / 2 = 55.
		int width = canvas.getFont(6).measureWidth(text) + (canvas.getImage(10).cellWidth + 1 << 1);

		return addButton(id, (screenWidth - width) / 2, y, width, text, buttonFocusStyle, buttonStyle, buttonDisabledStyle);
	}

	/**
	 * Vertical text position inside a style: bit 0x20 centres, bit 0x10 aligns to the bottom less
	 * padding, otherwise top plus padding; example: height 13 and font 9 centred give y + 2.
	 */
	private int alignTextY(int styleId, int y, int height) {
		int[] style = styles[styleId];
		BitmapFont font = host.getFont(style[2]);
		int align = style[7];
		int padding = style[9];
		int fontHeight = font.cellWidth;

		if ((align & 0x20) == 0) {
			if ((align & 0x10) != 0) {
				return y + (height - fontHeight - padding);
			}

			return y + padding;
		}

		return y + (height - fontHeight >> 1);
	}

	/**
	 * Horizontal text position: bit 4 centres, bit 2 right-aligns less padding, otherwise left
	 * plus padding; the default align value 36 centres both ways.
	 */
	private int alignTextX(int styleId, String text, int x, int width) {
		int[] style = styles[styleId];
		BitmapFont font = host.getFont(style[2]);
		int align = style[7];
		int padding = style[8];
		int textWidth = font.measureWidth(text);

		if ((align & 4) == 0) {
			if ((align & 2) != 0) {
				return x + (width - textWidth - padding);
			}

			return x + padding;
		}

		return x + (width - textWidth >> 1);
	}

	/**
	 * Pops the last saved screen and restores its focus; with empty history it does nothing.
	 */
	public final void goBack() {
		if (historyCount > 0) {
			historyCount--;

			showScreen(historyItems[historyCount]);

			// selectField ignores the saved index when it is -1 or not focusable on the rebuilt
			// screen.
			selectField(historyFocus[historyCount]);
		}
	}

	public final boolean isSelected(int item) {

		if (item == focusedItem) {

			return true;
		}

		return false;
	}

	public final void selectField(int item) {

		// Only items with enabled, focusable and input bits all set can be focused; negative
		// indices are ignored.
		if (item >= 0 && (itemFlags[item] & 7) == 7) {

			focusedItem = item;
		}
	}

	/**
	 * Bit 8 is set by refreshField and cleared at the end of paint.
	 */
	public final boolean needsRepaint(int item) {

		if ((itemFlags[item] & 8) == 0) {

			return false;
		}

		return true;
	}

	public final int getItemY(int item) {
		return itemY[item];
	}

	public final int getItemHeight(int item) {
		return itemHeights[item];
	}

	public final int getFieldType(int item) {
		return itemTypes[item];
	}

	public final int getItemX(int item) {
		return itemX[item];
	}

	public final int getItemWidth(int item) {
		return itemWidths[item];
	}

	public final Object getFieldData(int item) {
		return itemValues[item];
	}

	/**
	 * Text field contents live in slot 3 as a StringBuffer.
	 */
	public final String getField(int item) {
		return ((Object[]) itemValues[item])[3].toString();
	}

	/**
	 * Scroll bar data: slot 0 value, slot 1 maximum, slot 6 visible rows.
	 */
	public final int getVisibleRows(int item) {
		return ((Integer) ((Object[]) itemValues[item])[6]).intValue();
	}

	public final int getMaxValue(int item) {
		return ((Integer) ((Object[]) itemValues[item])[1]).intValue();
	}

	public final int getFieldValue(int itemId) {

		return ((Integer) ((Object[]) itemValues[itemId])[0]).intValue();
	}

	public final void setFieldText(int idx, String text) {

		((Object[]) itemValues[idx])[0] = text;

		refreshField(idx);
	}

	/**
	 * Bit 2 enables the item; updateSelection moves focus away from a disabled item or onto a
	 * newly enabled one.
	 */
	public final void setFieldEnabled(int itemId, boolean enabled) {

		if (enabled) {

			itemFlags[itemId] |= 2;

		} else {

			itemFlags[itemId] &= ~2;
		}

		updateSelection(itemId);
		refreshField(itemId);
	}

	/**
	 * Returns the first live item with the given id, or -1.
	 */
	public final int findItem(int id) {
		for (int i = 0; i < itemLimit; i++) {
			if (itemIds[i] == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Applies the anchor shift: example: y 100, height 20 and shift 256 give 100 - 20 * 256 / 256
	 * = 80, so y was the bottom edge.
	 */
	public final int getFieldScreenY2(int itemId) {

		if (itemShiftY[itemId] == 0)
			return itemY[itemId];

		return itemY[itemId] - itemHeights[itemId] * itemShiftY[itemId] / 256;
	}

	public final int getFieldScreenX(int itemId) {

		if (itemShiftX[itemId] == 0)
			return itemX[itemId];

		return itemX[itemId] - itemWidths[itemId] * itemShiftX[itemId] / 256;
	}

	private void pushScreen(int i) {

		// Saves the current screen and its focus unless nothing has been shown yet (-1).
		if (currentItem != -1) {

			// screen stack state
			historyItems[historyCount] = currentItem;
			historyFocus[historyCount] = focusedItem;

			historyCount++;
		}

		showScreen(i);
	}

	/**
	 * Drops item data and dirty regions; the arrays keep their grown size and are overwritten by
	 * the next addItem calls.
	 */
	public final void resetFields() {
		for (int i = 0; i < itemValues.length; i++) {
			itemValues[i] = null;
		}

		System.gc();

		clipCount = 0;
		focusedItem = -1;
		itemLimit = 0;
	}

	/**
	 * Marks the whole host area as one region and flags every item, forcing a full redraw.
	 */
	public final void invalidateAll() {
		int i = 0;

		clipCount = 0;

		markDirty(0, 0, host.getWidth(), host.getHeight());

		for (; i < itemLimit; i++) {
			itemFlags[i] |= 8;
		}
	}

	/**
	 * Marks the item's shifted rectangle dirty and flags it, then flags every other item touching
	 * any dirty region, so items under or over it are redrawn too.
	 */
	public final void refreshField(int itemId) {

		int i = 0;

		markDirty(getFieldScreenX(itemId),
				  getFieldScreenY2(itemId),
				  itemWidths[itemId],
				  itemHeights[itemId]);

		// mark as needing repaint
		itemFlags[itemId] |= 8;

		// also repaint every item overlapping a dirty region
		for (; i < itemLimit; ++i) {

			if (0 == (itemFlags[i] & 8)) {

				for (int j1 = 0; j1 < clipCount; ++j1) {

					// Comparisons are inclusive, so items that only share an edge with a region
					// are redrawn as well.
					if (getFieldScreenX(i) + itemWidths[i] >= dirtyX[j1] &&
						getFieldScreenX(i) <= dirtyX[j1] + dirtyW[j1] &&
						getFieldScreenY2(i) + itemHeights[i] >= dirtyY[j1] &&
						getFieldScreenY2(i) <= dirtyY[j1] + dirtyH[j1]) {

						itemFlags[i] |= 8;
					}
				}
			}
		}
	}

	private void updateSelection(int item) {
		// With no focus a newly focusable item takes it; when the focused item loses focusability,
		// focus goes to the first focusable item after it, else the last one before it, else -1.
		if (this.focusedItem == -1 && (itemFlags[item] & 7) == 7) {
			this.focusedItem = item;

		} else if (this.focusedItem == item && (itemFlags[item] & 7) != 7) {
			this.focusedItem = -1;

			for (int i = 0; i < itemLimit; i++) {
				if ((itemFlags[i] & 7) == 7) {
					this.focusedItem = i;

					if (i > item) {
						return;
					}
				}
			}
		}
	}

	private static void addSeparator(int y) {
		// A 3-pixel separator line inset 3 pixels from both screen edges.
		GameScreen.menu.addItem(20, 3, y, screenWidth - 3 - 3, 3, 0, null);
	}

	/**
	 * Resets scrollState so the bubble animates open again; its height is 9 + 9 per line + 7, so
	 * three lines give 43, and the item spans 16 more pixels above the bubble bottom margin.
	 */
	private static void addSpeechBubble(int textId) {
		scrollState = 0;

		String[] lines = textFont.wrapText(strings.getString(textId), dialogWidth - 12);

		int height = 9 + lines.length * 9 + 7;

		GameScreen.menu.addItem(17, 6, screenHeight - 16 - height, dialogWidth, 16 + height, 0, lines);
	}

	private static void addCampaignPicker() {
		// Whole-screen picker item, focused and registered with BitmapFont's scroll animation,
		// with the title added on top.
		int item = GameScreen.menu.addItem(16, 0, 0, screenWidth, screenHeight, 7, null);

		GameScreen.menu.selectField(item);

		BitmapFont.scrollItem = item;

		GameScreen.menu.addTextLine(canvas.getStrings(2).getString(3).toUpperCase(), 10, screenHeight * 3 / 100, 6, 2, 20);
	}

	/**
	 * The character item is focused; only the gallery registers it for font scrolling. The frame
	 * overlay is added afterwards so it is drawn over the character.
	 */
	private static void addCharacterView() {
		int item = GameScreen.menu.addItem(14, 0, 0, screenWidth, screenHeight, 7, null);

		GameScreen.menu.selectField(item);

		if (currentScreen == 32) {
			BitmapFont.scrollItem = item;
		}

		GameScreen.menu.addItem(29, 0, 0, screenWidth, screenHeight, 0, null);
	}

	/**
	 * Draws a box of the given size centred horizontally: optional tiled fill from image 0, a
	 * nine-patch border from image 1, and the soft key corner images when those keys are shown.
	 */
	public static void drawFrame(Graphics g, int y, int width, int height, boolean fill) {
		int x = (screenWidth - width) / 2;

		if (fill) {
			canvas.getImage(0).drawTiledArea(g, x, y, width, height);
		}

		drawNinePatch(g, GameScreen.instance.getImage(1), x, y, width, height, 10, 19, 10, 10, 19, 10);

		if (canvas.leftSoftKeyShown) {
			canvas.getImage(4).drawAnchored(g, 0, screenHeight, 36);
		}

		if (canvas.rightSoftKeyShown) {
			canvas.getImage(3).drawAnchored(g, screenWidth, screenHeight, 40);
		}
	}

	// reveals the next slice of the character animation once per scroll interval
	private static void advanceReveal(int itemId) {
		// Only the gallery and the reveal screen 29 animate; each time more than scrollInterval ms
		// have passed the counter drops by one, until 0, and the item is repainted.
		if (29 == currentScreen || 32 == currentScreen) {
			long now = GameScreen.instance.elapsedTime;

			if (now - lastScrollTime > scrollInterval) {
				if (scrollCounter > 0) {
					scrollCounter--;

					GameScreen.menu.refreshField(itemId);
				}

				lastScrollTime = now;
			}
		}
	}

	/**
	 * Flips the hints setting, rewrites the button label to match, and saves.
	 */
	private void toggleExtra(int id) {
		GameScreen.hintsOn = !GameScreen.hintsOn;

		setFieldText(findItem(id), strings.getString(GameScreen.hintsOn ? 34 : 35));

		canvas.saveSettings();
	}

	/**
	 * Flips sound, rewrites the label, stops playback or plays the confirmation sound, and saves.
	 */
	private void toggleSetting(int id, boolean playSound) {
		GameScreen.toggleSound();

		setFieldText(findItem(id), strings.getString(GameScreen.soundEnabled ? 0 : 1));

		if (playSound) {
			if (!GameScreen.soundEnabled) {
				GameScreen.audio.stopPlayback();
			} else {
				GameScreen.playSound(39);
			}
		}

		canvas.saveSettings();
	}

	/**
	 * Enters the menu: outside the level menu state it loads the bank, font and metrics; then -1
	 * opens the sound question, another screen is built, and the current screen only has its soft
	 * keys restored and everything redrawn.
	 */
	public final void open(int screen) {
		if (GameScreen.S_LEVEL_MENU != GameScreen.getState()) {
			strings = canvas.getStrings(38);
			textFont = canvas.getFont(12);
			titleHeight = canvas.getImage(4).lineHeight + 3;
			lineHeight = textFont.cellWidth;

		} else {
			strings = canvas.getStrings(40);

			showScreen(screen);
		}

		if (-1 != screen) {
			if (currentScreen != screen) {
				showScreen(screen);
				return;
			}

			canvas.setRightSoftKey(canvas.getStrings(2).getString(15));
			canvas.setLeftSoftKey(canvas.getStrings(2).getString((4 != currentScreen) ? 8 : 7));

			invalidateAll();
			return;
		}

		showScreen(3);
	}

	/**
	 * Question layout with three gaps: one above the text, one before the two buttons, the rest
	 * below; example: height 208, contentTop 60, two 10-pixel lines give (208 - 60 - 20 - 26) / 3
	 * = 34.
	 */
	private void addQuestion(int textId, int firstId, int firstTextId, int secondId, int secondTextId, boolean selectSecond) {
		String[] lines = textFont.wrapText(strings.getString(textId), textWrapWidth);

		int gap = (screenHeight - contentTop - lines.length * lineHeight - 26) / 3;
		int y = contentTop + gap;

		for (int i = 0; i < lines.length; i++) {
			addTextLine(lines[i], screenWidth / 2, y, 12, 0, 17);

			y += lineHeight;
		}

		y += gap;

		addCenteredLabel(firstId, y, strings.getString(firstTextId));

		int second = addCenteredLabel(secondId, y + 13, strings.getString(secondTextId));

		if (selectSecond) {
			selectField(second);
		}
	}

	/**
	 * Appends a style and returns its index; the array grows by one when full, and negative frame,
	 * colour and slice widths are clamped to 0.
	 */
	public final int addStyle(int image, int frame, int font, int color, int left, int middle, int right) {
		if (styleCount >= styles.length) {
			int[][] grown = new int[styles.length + 1][];

			System.arraycopy(styles, 0, grown, 0, styles.length);

			styles = grown;
		}

		styles[styleCount] = new int[10];
		styles[styleCount][0] = image;

		if (frame <= 0)
			frame = 0;

		styles[styleCount][1] = frame;
		styles[styleCount][2] = font;

		if (color <= 0)
			color = 0;

		styles[styleCount][3] = color;

		if (left <= 0)
			left = 0;

		styles[styleCount][4] = left;

		if (middle <= 0)
			middle = 0;

		styles[styleCount][5] = middle;

		if (right <= 0)
			right = 0;

		styles[styleCount][6] = right;

		// centered text, no padding
		styles[styleCount][7] = 36;
		styles[styleCount][8] = 0;
		styles[styleCount][9] = 0;

		styleCount++;

		return styleCount - 1;
	}

	/**
	 * Appends an item and returns its index; arrays grow by 5 when full. The item gets id -1, no
	 * shift, focus if it is the first focusable one, and is marked for repaint.
	 */
	public final int addItem(int type, int x, int y, int width, int height, int flags, Object data) {
		if (itemLimit >= itemTypes.length) {
			int size = itemLimit + 5;

			if (size > itemTypes.length) {
				itemTypes = growArray(size, itemTypes);
				itemX = growArray(size, itemX);
				itemY = growArray(size, itemY);
				itemWidths = growArray(size, itemWidths);
				itemHeights = growArray(size, itemHeights);
				itemFlags = growArray(size, itemFlags);
				itemIds = growArray(size, itemIds);
				itemShiftX = growArray(size, itemShiftX);
				itemShiftY = growArray(size, itemShiftY);

				Object[] values = new Object[size];

				System.arraycopy(itemValues, 0, values, 0, itemValues.length);

				itemValues = values;

				System.gc();
			}
		}

		itemTypes[itemLimit] = type;
		itemX[itemLimit] = x;
		itemY[itemLimit] = y;
		itemWidths[itemLimit] = width;
		itemHeights[itemLimit] = height;
		itemFlags[itemLimit] = flags;
		itemValues[itemLimit] = data;
		itemIds[itemLimit] = -1;
		itemShiftX[itemLimit] = 0;
		itemShiftY[itemLimit] = 0;

		if (focusedItem == -1 && (flags & 7) == 7) {
			focusedItem = itemLimit;
		}

		// Called before itemLimit is raised, so the overlap scan covers only existing items while
		// the new one is flagged directly.
		refreshField(itemLimit);

		itemLimit++;

		return itemLimit - 1;
	}

	/**
	 * Moves focus to the next or previous focusable item, wrapping around; repaints both items and
	 * sends event 36 only when focus changed.
	 */
	public final void moveFocus(boolean forward) {
		if (this.focusedItem != -1) {
			int previous = this.focusedItem;

			if (!forward) {
				do {
					this.focusedItem--;

					if (this.focusedItem < 0) {
						this.focusedItem = itemLimit - 1;
					}
				} while ((itemFlags[this.focusedItem] & 7) != 7);

			} else {
				do {
					this.focusedItem++;

					if (this.focusedItem >= itemLimit) {
						this.focusedItem = 0;
					}
				} while ((itemFlags[this.focusedItem] & 7) != 7);
			}

			if (previous != this.focusedItem) {
				refreshField(previous);
				refreshField(this.focusedItem);

				handleEvent(36, 0);
			}
		}
	}

	/**
	 * Key presses (0), releases (1) and repeats (2) go to the focused item; any other type is
	 * broadcast to every item with the enabled and input bits, which is how text fields get their
	 * timer ticks.
	 */
	public final void dispatchInput(int type, int keyCode, Object arg) {
		if (type != 0 && type != 2 && type != 1) {
			for (int i = 0; i < itemLimit; i++) {
				if ((itemFlags[i] & 3) == 3) {
					handleItemInput(i, type, keyCode, arg);
				}
			}

		} else {
			int action = host.getGameAction(keyCode);

			if (focusedItem != -1) {
				// Unconsumed input moves focus on up/down, and a fire press sends the select
				// event; key code -1 pressed sends the back event.
				if (!handleItemInput(focusedItem, type, keyCode, arg) && type != 1) {
					if (action != Canvas.UP) {
						if (action != Canvas.DOWN) {
							if (action == Canvas.FIRE && type == 0) {
								handleEvent(31, currentItem);
							}
						} else {
							moveFocus(true);
						}
					} else {
						moveFocus(false);
					}

					if (keyCode == -1 && type == 0) {
						handleEvent(32, currentItem);
					}
				}

			} else if (type == 0) {
				if (action == Canvas.FIRE) {
					handleEvent(31, currentItem);
					return;
				}

				if (keyCode == -1) {
					handleEvent(32, currentItem);
					return;
				}
			}
		}
	}

	/**
	 * Draws a resizable box from one image split into a 3 x 3 grid of left/middle/right columns
	 * and top/middle/bottom rows: edges are tiled in middle-size steps, the last tile cropped, and
	 * corners drawn last.
	 */
	private static void drawNinePatch(Graphics g, BitmapFont image, int x, int y, int width, int height, int left,
			int middleWidth, int right, int top, int middleHeight, int bottom) {
		int bottomY = y + height - bottom;
		int rightX = x + width - right;

		for (int tileX = x + left; tileX < rightX; tileX += middleWidth) {
			int tileWidth = rightX - tileX;

			if (middleWidth < tileWidth) {
				tileWidth = middleWidth;
			}

			image.drawClipped(g, tileX, y, left, 0, tileWidth, top);
			image.drawClipped(g, tileX, bottomY, left, top + middleHeight, tileWidth, bottom);
		}

		for (int tileY = y + top; tileY < bottomY; tileY += middleHeight) {
			int tileHeight = bottomY - tileY;

			if (middleHeight < tileHeight) {
				tileHeight = middleHeight;
			}

			image.drawClipped(g, x, tileY, 0, top, left, tileHeight);
			image.drawClipped(g, rightX, tileY, left + middleWidth, top, right, tileHeight);
		}

		image.drawClipped(g, x, y, 0, 0, left, top);
		image.drawClipped(g, rightX, y, left + middleWidth, 0, right, top);
		image.drawClipped(g, x, bottomY, 0, top + middleHeight, left, bottom);
		image.drawClipped(g, rightX, bottomY, left + middleWidth, top + middleHeight, right, bottom);
	}

	/**
	 * Three-slice background: left cap, middle tiled to w - left - right, right cap taken from the
	 * right end of the image; images use style frame and widths, and styles without an image draw
	 * nothing.
	 */
	public final void drawItem(Graphics g, int styleId, int x, int y, int w) {

		int[] style = styles[styleId];

		if (style[0] != -1) {

			BitmapFont image = host.getImage(style[0]);

			image.setFrame(style[1]);

			int left = style[4];
			int middle = style[5];
			int right = style[6];
			int imageWidth = image.cellWidth;
			int imageHeight = image.lineHeight;

			if (left > 0)
				image.drawClipped(g, x, y, 0, 0, left, imageHeight);

			if (middle > 0)
				image.drawTiled(g, x + left, y, w - left - right, imageHeight, left, 0, imageWidth - left - right, imageHeight);

			if (right > 0)
				image.drawClipped(g, x + w - right, y, imageWidth - right, 0, right, imageHeight);
		}
	}

	// draws the character parts; on screens 29 and 32 the newest part is revealed row by row
	private static void drawCharacter(Graphics g, int x, int y, int state, int unused) {
		// State counts parts taken away: 6 parts below state 3, 5 from state 3 up, so state 2
		// shows 4 parts and state 3 shows 2.
		int partCount;

		if (3 <= state) {
			partCount = 5;
		} else {
			partCount = 6;
		}

		int visible = partCount - state;

		if (currentScreen != 29 && currentScreen != 32) {
			for (int i = 0; i < visible; i++) {
				int image = iconIds[GameScreen.currentLevel * 6 + i];

				if (-1 != image) {
					GameScreen.instance.getImage(image).drawAt(g, x + iconOffsetX[GameScreen.currentLevel * 6 + i], y + iconOffsetY[GameScreen.currentLevel * 6 + i]);
				}
			}

		} else {
			// Going backward shows one part less, and on level 1 a count of 3 drops to 2; the next
			// part is then revealed in bands.
			if (!scrollForward) {
				visible--;
			}

			if (GameScreen.currentLevel == 1 && visible == 3) {
				visible--;
			}

			for (int i = 0; i < visible; i++) {
				int image = iconIds[GameScreen.currentLevel * 6 + i];

				if (-1 != image) {
					GameScreen.instance.getImage(image).drawAt(g, x + iconOffsetX[GameScreen.currentLevel * 6 + i], y + iconOffsetY[GameScreen.currentLevel * 6 + i]);
				}
			}

			if (visible != 6 || !scrollForward) {
				// A part without an image is skipped in favour of the one after it.
				if (-1 == iconIds[GameScreen.currentLevel * 6 + visible]) {
					visible++;
				}

				if (0 != visible) {
					BitmapFont part = GameScreen.instance.getImage(iconIds[GameScreen.currentLevel * 6 + visible]);

					// The part is drawn band by band, each scrollStep rows high and clipped to a
					// height taken from scrollCounter, so the visible slice changes with each
					// reveal step.
					for (int row = 0; row < part.lineHeight / scrollStep + 1; row++) {
						part = GameScreen.instance.getImage(iconIds[GameScreen.currentLevel * 6 + visible]);

						int clipX = x + iconOffsetX[GameScreen.currentLevel * 6 + visible];
						int clipY = y + iconOffsetY[GameScreen.currentLevel * 6 + visible] + row * scrollStep;
						int clipWidth = part.cellWidth;
						int clipHeight;

						if (!scrollForward) {
							clipHeight = scrollStep - scrollCounter;
						} else {
							clipHeight = scrollCounter;
						}

						g.setClip(clipX, clipY, clipWidth, clipHeight);

						part.drawAt(g, x + iconOffsetX[GameScreen.currentLevel * 6 + visible], y + iconOffsetY[GameScreen.currentLevel * 6 + visible]);

						// When part 2 is revealed, part 3 is revealed with the same bands.
						if (visible == 2) {
							g.setClip(0, 0, screenWidth, screenHeight);

							part = GameScreen.instance.getImage(iconIds[GameScreen.currentLevel * 6 + visible + 1]);

							int nextClipX = x + iconOffsetX[GameScreen.currentLevel * 6 + visible + 1];
							int nextClipY = y + iconOffsetY[GameScreen.currentLevel * 6 + visible + 1] + row * scrollStep;
							int nextClipWidth = part.cellWidth;
							int nextClipHeight;

							if (!scrollForward) {
								nextClipHeight = scrollStep - scrollCounter;
							} else {
								nextClipHeight = scrollCounter;
							}

							g.setClip(nextClipX, nextClipY, nextClipWidth, nextClipHeight);

							part.drawAt(g, x + iconOffsetX[GameScreen.currentLevel * 6 + visible + 1], y + iconOffsetY[GameScreen.currentLevel * 6 + visible + 1]);
						}
					}

					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	// adds a dirty region, merging it with overlapping ones; collapses all regions into one when full
	private void markDirty(int x, int y, int width, int height) {
		// Clamps the rectangle to the host area before merging.
		if (x < 0)
			x = 0;

		if (y < 0)
			y = 0;

		if (width + x > host.getWidth()) {
			width = host.getWidth() - x;
		}

		if (height + y > host.getHeight()) {
			height = host.getHeight() - y;
		}

		int bottom = y + height;
		int right = x + width;
		int i = 0;

		while (true) {
			if (i >= clipCount) {
				// With ten regions already and no overlap, all regions and the new one collapse
				// into their bounding box, stored as the only region.
				if (clipCount == 10) {
					for (int j = 0; j < clipCount; j++) {
						if (dirtyX[j] < x) {
							x = dirtyX[j];
						}

						if (dirtyY[j] < y) {
							y = dirtyY[j];
						}

						if (dirtyX[j] + dirtyW[j] > right) {
							right = dirtyX[j] + dirtyW[j];
						}

						if (dirtyY[j] + dirtyH[j] > bottom) {
							bottom = dirtyY[j] + dirtyH[j];
						}
					}

					height = bottom - y;
					width = right - x;
					clipCount = 0;
				}

				dirtyX[clipCount] = x;
				dirtyY[clipCount] = y;
				dirtyW[clipCount] = width;
				dirtyH[clipCount] = height;

				clipCount++;
				return;
			}

			int regionX = dirtyX[i];
			int regionY = dirtyY[i];
			int regionRight = regionX + dirtyW[i];
			int regionBottom = regionY + dirtyH[i];

			// already covered
			if (x > regionX && y > regionY && right < regionRight && bottom < regionBottom) {
				break;
			}

			// An overlapping region is removed (the last region fills its slot) and the union is
			// added again recursively, so chains of overlaps merge into one; example: (0,0,10,10)
			// and (5,5,10,10) become (0,0,15,15).
			if (right > regionX && x < regionRight && bottom > regionY && y < regionBottom) {
				if (x >= regionX)
					x = regionX;

				if (y >= regionY)
					y = regionY;

				int mergedRight;

				if (right <= regionRight) {
					mergedRight = regionRight;
				} else {
					mergedRight = right;
				}

				int mergedBottom;

				if (bottom <= regionBottom) {
					mergedBottom = regionBottom;
				} else {
					mergedBottom = bottom;
				}

				clipCount--;

				if (clipCount > 0) {
					dirtyX[i] = dirtyX[clipCount];
					dirtyY[i] = dirtyY[clipCount];
					dirtyW[i] = dirtyW[clipCount];
					dirtyH[i] = dirtyH[clipCount];
				}

				markDirty(x, y, mergedRight - x, mergedBottom - y);
				return;
			}

			i++;
		}
	}

	/**
	 * Moves a scroll bar: up/down by one, left/right by a page of visible rows, clamped to 0..max;
	 * example: value 3, page 8, max 14, right gives 11. Returns false when nothing moved, so focus
	 * can move instead.
	 */
	public final boolean handleSelectorKey(int itemId, int type, int keyCode) {
		if (type == 0 || type == 2) {
			int next = -1;
			int max = getMaxValue(itemId);
			int value = getFieldValue(itemId);
			int page = getVisibleRows(itemId);

			switch (host.getGameAction(keyCode)) {
			case Canvas.UP:
				if (value > 0) {
					next = value - 1;
				}
				break;
			case Canvas.LEFT:
				next = value - page;

				if (next < 0) {
					next = 0;
				}
				break;
			case Canvas.RIGHT:
				next = value + page;

				if (next > max) {
					next = max;
				}
				break;
			case Canvas.DOWN:
				if (value < max) {
					next = value + 1;
				}
				break;
			default:
				break;
			}

			if (next != -1) {
				int limit = getMaxValue(itemId);

				if (next > limit) {
					next = limit;
				}

				if (next < 0) {
					next = 0;
				}

				((Object[]) itemValues[itemId])[0] = new Integer(next);

				refreshField(itemId);

				// Event 23 reports the new position with the bar's id.
				handleEvent(23, itemIds[itemId]);
				return true;
			}
		}

		return false;
	}

	/**
	 * Scroll bar data: value, maximum, image, top/middle/bottom slice heights and visible rows;
	 * flags 11 make it enabled, input-receiving and dirty, and focusable adds bit 4.
	 */
	public final int addSelectorItem(int id, int x, int y, int width, int height, int image, int topHeight,
			int middleHeight, int bottomHeight, boolean focusable) {
		int item = addItem(7, x, y, width, height, 11,
				new Object[] { new Integer(0), new Integer(0), new Integer(image), new Integer(topHeight),
						new Integer(middleHeight), new Integer(bottomHeight), new Integer(0) });

		if (focusable) {
			if (1 != 0) {
				itemFlags[item] |= 4;
			} else {
				itemFlags[item] &= ~4;
			}

			updateSelection(item);
		}

		itemIds[item] = id;

		return item;
	}

	/**
	 * Height comes from the focused style's image, or its font when there is no image; flags 15
	 * make the button focusable.
	 */
	public final int addButton(int id, int x, int y, int width, String text, int focusedStyle, int normalStyle,
			int disabledStyle) {
		int image = styles[focusedStyle][0];
		int font = styles[focusedStyle][2];
		int height;

		if (image == -1) {
			height = host.getFont(font).cellWidth;
		} else {
			height = host.getImage(image).lineHeight;
		}

		int item = addItem(1, x, y, width, height, 15,
				new Object[] { text, new Integer(focusedStyle), new Integer(normalStyle), new Integer(disabledStyle) });

		itemIds[item] = id;

		return item;
	}

	/**
	 * Text field data: three style indices, the text buffer, a maximum of 8 chars, the multi-tap
	 * sets, colour 0xFFFFFF for highlight and caret, the masked flag and the upper-case flag.
	 */
	public final int addEditItem(int id, int x, int y, int width, int editingStyle, int focusedStyle, int idleStyle) {
		Object[] values = new Object[9];
		values[0] = new Integer(editingStyle);
		values[1] = new Integer(focusedStyle);
		values[2] = new Integer(idleStyle);
		values[3] = new StringBuffer("");
		values[4] = new Integer(8);
		values[5] = charSets;
		values[6] = new Integer(16777215);
		values[7] = new Boolean(false);
		values[8] = new Boolean(false);

		int image = styles[focusedStyle][0];
		int font = styles[focusedStyle][2];
		int height;

		if (image != -1) {
			height = host.getImage(image).lineHeight;
		} else {
			height = host.getFont(font).cellWidth;
		}

		int item = addItem(2, x, y, width, height, 15, values);

		itemIds[item] = id;

		return item;
	}

	public final int addImageItem(int image, int x, int y, int anchor) {
		Object[] values = new Object[4];
		values[0] = new Integer(image);
		values[1] = new Integer(0);
		values[2] = new Boolean(false);
		values[3] = new Integer(0);

		BitmapFont picture = host.getImage(image);
		int width = picture.cellWidth;
		int height = picture.lineHeight;

		// Converts the anchor to a top-left corner: bit 1 centres and bit 8 right-aligns
		// horizontally, bit 2 centres and bit 0x20 bottom-aligns vertically.
		if ((anchor & 1) == 0) {
			if ((anchor & 8) != 0) {
				x -= width;
			}
		} else {
			x -= width >> 1;
		}

		if ((anchor & 2) == 0) {
			if ((anchor & 0x20) != 0) {
				y -= height;
			}
		} else {
			y -= height >> 1;
		}

		return addItem(5, x, y, width, height, 11, values);
	}

	/**
	 * Text items keep x and y as given and store the anchor as a shift in 1/256 of the size: 128
	 * for centred, 256 for right or bottom.
	 */
	public final int addTextLine(String text, int x, int y, int fontId, int color, int anchor) {
		BitmapFont font = host.getFont(fontId);

		int item = addItem(6, x, y, font.measureWidth(text), font.cellWidth, 11,
				new Object[] { text, new Integer(fontId), new Integer(color), new Integer(anchor) });

		int shiftX = 0;
		int shiftY = 0;

		if ((anchor & 8) == 0) {
			if ((anchor & 1) != 0) {
				shiftX = 128;
			}
		} else {
			shiftX = 256;
		}

		if ((anchor & 0x20) == 0) {
			if ((anchor & 2) != 0) {
				shiftY = 128;
			}
		} else {
			shiftY = 256;
		}

		setItemShift(item, shiftX, shiftY);

		return item;
	}

	/**
	 * A multi-line text item is as wide as its widest line and one font row per line high;
	 * placement uses the same anchor shift as single lines.
	 */
	public final int addStringItem(String[] lines, int x, int y, int fontId, int color, int anchor) {
		int width = 0;
		BitmapFont font = host.getFont(fontId);
		int rowHeight = font.cellWidth;
		int height = rowHeight * lines.length;

		for (int i = 0; i < lines.length; i++) {
			int lineWidth = font.measureWidth(lines[i]);

			if (lineWidth > width) {
				width = lineWidth;
			}
		}

		int item = addItem(6, x, y, width, height, 11,
				new Object[] { lines, new Integer(fontId), new Integer(color), new Integer(rowHeight), new Integer(anchor) });

		int shiftY = 0;
		int shiftX = 0;

		if ((anchor & 8) == 0) {
			if ((anchor & 1) != 0) {
				shiftX = 128;
			}
		} else {
			shiftX = 256;
		}

		if ((anchor & 0x20) == 0) {
			if ((anchor & 2) != 0) {
				shiftY = 128;
			}
		} else {
			shiftY = 256;
		}

		setItemShift(item, shiftX, shiftY);

		return item;
	}

	private int layoutRow(int[] ids, int[] textIds, int top) {
		int first = 0;
		int count = ids.length;
		// Centres a column of 13-pixel buttons between top and the soft key area: example: height
		// 208, top 40, titleHeight 20, seven buttons give (208 + 40 - 20 - 91) / 2 = 68.
		int y = screenHeight + top - titleHeight - count * 13 >> 1;
		int padding = 2 * (canvas.getImage(10).cellWidth + 1);
		BitmapFont font = canvas.getFont(6);

		for (int i = 0; i < count; i++) {
			String text = strings.getString(textIds[i]);

			// Text 21 on buttons 27 and 32 gets string 40 appended after a space.
			if (textIds[i] == 21 && (ids[i] == 27 || ids[i] == 32)) {
				text = text + " " + strings.getString(40);
			}

			int width = font.measureWidth(text) + padding;

			int item = addLabelItem(ids[i], (screenWidth - width) / 2, y, width, text);

			if (i == 0) {
				first = item;
			}

			y += 13;
		}

		return first;
	}

	/**
	 * Redraws, for each dirty region, every flagged item intersecting it, in item order with the
	 * clip set to the region; afterwards all flags and regions are cleared.
	 */
	public final void paint(Graphics g) {
		for (int r = 0; r < this.clipCount; r++) {
			int i = 0;

			g.setClip(dirtyX[r], dirtyY[r], dirtyW[r], dirtyH[r]);

			for (; i < itemLimit; i++) {
				if ((itemFlags[i] & 8) != 0 && getFieldScreenX(i) + itemWidths[i] >= dirtyX[r]
						&& getFieldScreenX(i) <= dirtyX[r] + dirtyW[r]
						&& getFieldScreenY2(i) + itemHeights[i] >= dirtyY[r]
						&& getFieldScreenY2(i) <= dirtyY[r] + dirtyH[r]) {

					int fieldType = getFieldType(i);

					if (15 == fieldType) {
						// level preview
						BitmapFont block;
						int locked;

						// Levels above maxIndex use the locked block image and show the lock
						// overlay and text.
						if (selectedIndex > GameScreen.maxIndex) {
							block = GameScreen.instance.getImage(45);
							locked = 1;
						} else {
							locked = 0;
							block = GameScreen.instance.getImage(44);
						}

						int blockWidth = block.cellWidth;
						int blockHeight = block.lineHeight;
						int overlap = blockHeight / 8;
						// An 8 x 5 grid of blocks, each step shortened by an eighth of the block
						// height so blocks overlap; example: 16-pixel blocks give 14-pixel steps
						// and startX (176 - 112) / 2 = 32.
						int startX = screenWidth - (blockWidth - overlap) * 8 >> 1;
						int startY = 15 + (screenHeight - (blockHeight - overlap) * 5) >> 1;

						byte[][] layout = (byte[][]) canvas.getResource(13 + selectedIndex);

						int blockCount = 0;

						for (int row = 0; row < 5; row++) {
							for (int col = 0; col < 8; col++) {
								int k = 0;
								// Each cell holds a stack depth; stacked blocks are drawn offset
								// up and left by the overlap, and the depths add up to the block
								// count shown below.
								byte depth = layout[col][row];

								blockCount += depth;

								for (; k < depth; k++) {
									block.drawAt(g, startX + (blockWidth - overlap) * col - overlap * k, startY + (blockHeight - overlap) * row - overlap * k);
								}
							}
						}

						BitmapFont arrow = GameScreen.instance.getImage(8);

						if (screenHeight < 128) {
							BitmapFont.drawScrollArrows(g, 0, 16, selectedIndex, 15 + screenHeight / 2 - 8, startX - 5 - arrow.cellWidth / 2);
						} else {
							BitmapFont.drawScrollArrows(g, 0, 16, selectedIndex, 15 + screenHeight / 2, startX - 5 - arrow.cellWidth / 2);
						}

						BitmapFont font = GameScreen.instance.getFont(6);

						font.drawText(g, canvas.getStrings(2).getString(10), 8, screenHeight * 3 / 100);

						int textY = screenHeight * 3 / 100 + font.cellWidth + 1;

						if (screenHeight < 128) {
							textY -= 5;
						}

						textFont.drawText(g, canvas.getStrings(2).getString(11) + canvas.getStrings(2).getString(16 + selectedIndex), 8, textY);

						textFont.drawText(g, canvas.getStrings(2).getString(12) + blockCount, 8, textY + 8);

						if (locked != 0) {
							GameScreen.instance.getImage(9).drawAnchored(g, screenWidth / 2, screenHeight / 2, 3);

							textFont.drawTextAligned(g, canvas.getStrings(2).getString(14), screenWidth / 2, screenHeight - 3, 33);
						}

					} else if (20 == fieldType) {
						drawSeparator(g, GameScreen.menu.getItemX(i), GameScreen.menu.getItemY(i), GameScreen.menu.getItemWidth(i));

					} else if (16 == fieldType) {
						// campaign selection
						textFont.setSubFrame(0);

						textFont.drawText(g, canvas.getStrings(2).getString(11) + strings.getString(81 + GameScreen.currentLevel), 10, screenHeight * 15 / 100 + 2);

						drawSeparator(g, 2, screenHeight * 15 / 100, screenWidth - 4);

						int arrowLeft = 0;
						int arrowRight = 4;
						int locked;

						// On the campaign picker the description and best score or locked text are
						// shown; on the gallery picker a level counts as locked until finished.
						if (24 == currentScreen) {
							if (screenHeight >= 128) {
								textFont.drawTextAligned(g, strings.getString(5) + strings.getString(6 + GameScreen.currentLevel), 10, screenHeight * 15 / 100 + 3 + textFont.cellWidth, 20);
							} else {
								textFont.drawTextAligned(g, strings.getString(5) + strings.getString(6 + GameScreen.currentLevel), 10, screenHeight * 15 / 100 + textFont.cellWidth, 20);
							}

							if (!GameScreen.unlocked[GameScreen.currentLevel]) {
								locked = 1;
							} else {
								locked = 0;
							}

							String text;

							if (locked == 0) {
								text = strings.getString(47) + GameScreen.getBest();
							} else {
								text = strings.getString(16);
							}

							textFont.drawTextAligned(g, text, screenWidth >> 1, screenHeight - screenHeight * 4 / 100, 33);

						} else {
							arrowRight = 4 + 1;
							arrowLeft = 0 - 1;

							if (GameScreen.finished[GameScreen.currentLevel]) {
								locked = 0;
							} else {
								locked = 1;
							}

							if (locked != 0) {
								textFont.drawTextAligned(g, canvas.getStrings(2).getString(14), screenWidth / 2, screenHeight - screenHeight * 4 / 100, 33);
							}
						}

						int state;

						if (currentScreen != 33) {
							state = GameScreen.getCount();
						} else {
							state = 0;
						}

						// The character is clipped to the preview window while drawn.
						g.setClip((screenWidth - 57) / 2, previewY + 6, 57, 51);

						int characterX = (screenWidth - 57) / 2 - previewOffsets[GameScreen.currentLevel * 2];
						int characterY = previewY - previewOffsets[GameScreen.currentLevel * 2 + 1];

						drawCharacter(g, characterX, characterY, state, (locked == 0) ? 0 : 1);

						g.setClip(0, 0, screenWidth, screenHeight);

						BitmapFont frame = GameScreen.instance.getImage(34);
						BitmapFont arrow = GameScreen.instance.getImage(8);

						BitmapFont.drawScrollArrows(g, arrowLeft, arrowRight, GameScreen.currentLevel, previewY + 25 + 0, (screenWidth - 57 - arrow.cellWidth) / 2 - 8);

						// The frame image is sliced into thirds for the nine-patch around the
						// preview window.
						drawNinePatch(g, frame, previewX - 3, previewY + 0, 63, 51 + frame.lineHeight / 3, frame.cellWidth / 3,
								frame.cellWidth - 2 * frame.cellWidth / 3, frame.cellWidth / 3, frame.lineHeight / 3,
								frame.lineHeight - 2 * frame.lineHeight / 3, frame.lineHeight / 3);

						if (locked != 0) {
							canvas.getImage(9).drawAnchored(g, screenWidth >> 1, previewY + 25, 3);
						}

					} else if (14 == fieldType) {
						// character
						BitmapFont body = GameScreen.instance.getImage(iconIds[GameScreen.currentLevel * 6]);

						// On the last gallery step the right soft key is removed, and restored
						// when stepping back.
						if (32 == currentScreen && stepIndex == 4 && softKeysShown) {
							canvas.setRightSoftKey(null);

							softKeysShown = false;

						} else if (32 == currentScreen && stepIndex != 4 && !softKeysShown) {
							canvas.setRightSoftKey(canvas.getStrings(2).getString(15));

							softKeysShown = true;
						}

						int state = GameScreen.getCount();

						// The taunt screen shows one part more than the progress count, and the
						// gallery uses its own step.
						if (28 == currentScreen) {
							state--;
						}

						if (currentScreen == 32) {
							state = stepIndex;
						}

						drawCharacter(g, (screenWidth - body.cellWidth) / 2, (screenHeight - body.lineHeight) / 2, state, 0);

						if (currentScreen == 32) {
							BitmapFont.drawScrollArrows(g, 0, 5, stepIndex, screenHeight / 2, 5);
						}

					} else if (18 == fieldType) {
						// sprint result
						BitmapFont block = GameScreen.instance.getImage(43);
						int blockWidth = block.cellWidth;
						int blockHeight = block.lineHeight;
						int overlap = blockHeight / 8;
						int startX = screenWidth - (blockWidth - overlap) * 8 >> 1;
						int startY = screenHeight - (blockHeight - overlap) * 5 >> 1;

						int resourceId = 13 + GameScreen.cursor;
						int resourceOffset;

						// The layout resource and the name string are taken one index further for
						// the first 16 cursor values.
						if (GameScreen.cursor < 16) {
							resourceOffset = 1;
						} else {
							resourceOffset = 0;
						}

						byte[][] layout = (byte[][]) canvas.getResource(resourceId + resourceOffset);

						for (int row = 0; row < 5; row++) {
							for (int col = 0; col < 8; col++) {
								byte depth = layout[col][row];

								for (int k = 0; k < depth; k++) {
									block.drawAt(g, startX + (blockWidth - overlap) * col - overlap * k, startY + (blockHeight - overlap) * row - overlap * k);
								}
							}
						}

						BitmapFont font = GameScreen.instance.getFont(6);
						BitmapFont bank = canvas.getStrings(2);

						int nameId = 16 + GameScreen.cursor;
						int nameOffset;

						if (GameScreen.cursor >= 16) {
							nameOffset = 0;
						} else {
							nameOffset = 1;
						}

						font.drawTextAligned(g, bank.getString(nameId + nameOffset), screenWidth / 2, screenHeight - screenHeight * 27 / 100, 1);

						String[] lines = font.wrapText(strings.getString(42), screenWidth - 20);

						for (int k = 0; k < lines.length; k++) {
							if (screenHeight >= 128) {
								font.drawTextAligned(g, lines[k], screenWidth / 2, screenHeight * 4 / 100 + k * font.cellWidth, 1);
							} else {
								font.drawTextAligned(g, lines[k], screenWidth / 2, screenHeight * 4 / 100 + k * font.cellWidth - 5, 1);
							}
						}

					} else if (17 == fieldType) {
						// speech bubble growing open
						String[] lines = (String[]) GameScreen.menu.getFieldData(i);

						int fullHeight = 9 + lines.length * 9 + 7;
						int top = screenHeight - 16 - fullHeight;
						// The bubble height grows from 15 to its full height over scrollState
						// 0..4, centred on its final position; example: full height 43 at state 2
						// gives 28 * 2 / 4 + 15 = 29.
						int height = (fullHeight - 15) * Math.min(scrollState, 4) / 4 + 15;
						int boxY = (fullHeight - height) / 2 + top;
						int boxWidth = dialogWidth;

						if (screenHeight < 130) {
							boxY--;
						}

						g.setColor(-1);
						g.fillRect(6 + 17, boxY + 11, boxWidth - 17 - 5, height - 11 - 5);

						drawNinePatch(g, GameScreen.instance.getImage(42), 6, boxY, boxWidth, height, 17, 5, 5, 11, 5, 5);

						// Text appears only after the opening frames, and the continue prompt only
						// once the deadline stage has passed.
						if (4 < scrollState) {
							textFont.setSubFrame(1);

							for (int k = 0; k < lines.length; k++) {
								textFont.drawText(g, lines[k], 12, top + 9 + k * 9);
							}
						}

						textFont.setSubFrame(0);

						if (Integer.MAX_VALUE == scrollState) {
							textFont.drawTextAligned(g, strings.getString(44), screenWidth / 2, screenHeight - 4, 33);
						}

					} else if (19 == fieldType) {
						drawFrame(g, 0, screenWidth, screenHeight, true);

					} else if (29 == fieldType) {
						drawFrame(g, 0, screenWidth, screenHeight, false);

					} else if (12 == fieldType) {
						// score table
						int scrollBar = ((Integer) getFieldData(i)).intValue();
						int first = getFieldValue(scrollBar);
						BitmapFont font = canvas.getFont(6);
						int rows = getVisibleRows(scrollBar);

						g.setClip(getItemX(i), getItemY(i), getItemWidth(i), getItemHeight(i));

						int top = getItemY(i);

						drawSeparator(g, 9, 8 + font.cellWidth, PackCanvas.screenWidth - 9 - 14);

						// Separator lines every 20 pixels match the 20-pixel table rows.
						int lineCount = (PackCanvas.screenHeight - 14 - 8 - font.cellWidth) / 20;

						for (int k = 1; k <= lineCount; k++) {
							drawSeparator(g, 9, 8 + font.cellWidth + k * 20, PackCanvas.screenWidth - 9 - 14);
						}

						for (int k = 0; k < rows; k++) {
							int index = k + first;
							String line;

							// Rows past the received entries are shown as their rank followed by
							// "none".
							if (index < canvas.network.getCount()) {
								String name = canvas.network.getPlayer(index);
								String ownName = GameScreen.names[GameScreen.slot];

								// highlight the player's own entry
								if (!topScoresMode && name.toUpperCase().equals(ownName.toUpperCase())) {
									g.setColor(12812287);
									g.fillRect(9, top + 20 * k + 3, screenWidth - 9 - 14, 17);
								}

								font.drawTextAligned(g, String.valueOf(canvas.network.getScore(index)), screenWidth - 14, top + 20 * k + 3, 24);

								line = String.valueOf(canvas.network.getPosition(index)) + ". " + canvas.network.getPlayer(index);

							} else {
								line = String.valueOf(index + 1) + ". none";
							}

							textFont.drawText(g, line, 9, top + 20 * k + 5);
						}

					} else if (13 == fieldType) {
						// wait spinner
						BitmapFont ring = canvas.getImage(32);
						BitmapFont spinner = canvas.getImage(33);

						int y;

						if (screenHeight >= 130) {
							y = canvas.getImage(31).lineHeight + 5;
						} else {
							y = 20 * screenHeight / 100;
						}

						ring.drawAnchored(g, screenWidth / 2, y + spinner.lineHeight / 2, 3);

						// The spinner strip holds three square frames; elapsed time / 300 mod 3
						// picks one, changing every 300 ms.
						spinner.drawClippedAligned(g, screenWidth / 2, y + spinner.lineHeight / 2,
								spinner.lineHeight * ((int) canvas.elapsedTime / 300 % 3), 0,
								spinner.lineHeight, spinner.lineHeight, 3);

					} else {
						switch (itemTypes[i]) {
						case 1: {
							// button
							Object[] values = (Object[]) itemValues[i];
							int enabled;

							if ((itemFlags[i] & 2) != 0) {
								enabled = 1;
							} else {
								enabled = 0;
							}

							int styleId;

							// Disabled buttons use their disabled style whatever the focus;
							// enabled ones switch between focused and normal.
							if (enabled != 0) {
								if (focusedItem == i) {
									styleId = ((Integer) values[1]).intValue();
								} else {
									styleId = ((Integer) values[2]).intValue();
								}
							} else {
								styleId = ((Integer) values[3]).intValue();
							}

							int x = getFieldScreenX(i);
							int y = getFieldScreenY2(i);

							drawItem(g, styleId, x, y, itemWidths[i]);

							String text = (String) values[0];
							int width = itemWidths[i];
							int height = itemHeights[i];
							int[] style = styles[styleId];

							if (style[2] != -1) {
								BitmapFont font = host.getFont(style[2]);

								font.setSubFrame(style[3]);

								font.drawText(g, text, alignTextX(styleId, text, x, width), alignTextY(styleId, y, height));
							}
							break;
						}

						case 2: {
							// text entry
							Object[] values = (Object[]) itemValues[i];
							boolean masked = ((Boolean) values[7]).booleanValue();
							int styleId;

							// A focused field uses the editing style while editing and the focused
							// style otherwise.
							if (isSelected(i)) {
								if (inputState == 0) {
									styleId = ((Integer) values[1]).intValue();
								} else {
									styleId = ((Integer) values[0]).intValue();
								}
							} else {
								styleId = ((Integer) values[2]).intValue();
							}

							drawItem(g, styleId, getFieldScreenX(i), getFieldScreenY2(i), itemWidths[i]);

							StringBuffer text = (StringBuffer) values[3];
							int[] style = styles[styleId];
							BitmapFont font = host.getFont(style[2]);

							font.setSubFrame(style[3]);

							StringBuffer shown;

							// When masked, the text used for alignment shows real chars only while
							// a char is open; the drawing loop below hides everything except the
							// open char.
							if (masked) {
								shown = new StringBuffer();

								for (int k = 0; k < text.length(); k++) {
									if (inputState == 2) {
										shown.append(text.charAt(k));
									} else {
										shown.append('*');
									}
								}
							} else {
								shown = text;
							}

							int textX = alignTextX(styleId, shown.toString(), getFieldScreenX(i), itemWidths[i]);
							int textY = alignTextY(styleId, getFieldScreenY2(i), itemHeights[i]);

							g.setColor(((Integer) values[6]).intValue());

							int state;

							if (!isSelected(i)) {
								state = 0;
							} else {
								state = inputState;
							}

							int caretX = -1;

							// highlight the character still being chosen by multi-tap
							if (state == 2) {
								int k = 0;
								int charX = textX;

								while (k < caretPos) {
									char ch;

									if (!masked) {
										ch = text.charAt(k);
									} else {
										ch = '*';
									}

									k++;
									charX += font.getAdvance(ch) + font.lineHeight;
								}

								g.fillRect(charX - 1, textY, font.getAdvance(text.charAt(caretPos)) + 2, font.cellWidth);
							}

							int k = 0;

							while (true) {
								int nextCaretX;
								boolean hide;

								// In caret mode the caret is placed before the char at caretPos
								// while the blink phase is visible; the loop runs once past the
								// end so a caret at the end is placed too.
								if (k == caretPos && state != 0) {
									if (state != 2) {
										if (caretVisible) {
											nextCaretX = textX;
											hide = masked;
										} else {
											hide = masked;
											nextCaretX = caretX;
										}
									} else {
										hide = false;
										nextCaretX = caretX;
									}
								} else {
									hide = masked;
									nextCaretX = caretX;
								}

								caretX = nextCaretX;

								if (k >= text.length()) {
									break;
								}

								char ch;

								if (hide) {
									ch = '*';
								} else {
									ch = text.charAt(k);
								}

								font.drawText(g, "" + ch, textX, textY);

								textX += font.getAdvance(ch) + font.lineHeight;
								k++;
							}

							if (caretX != -1) {
								g.fillRect(caretX, textY, 1, font.cellWidth);
							}
							break;
						}

						case 3: {
							// scrolling text area
							int clipX = g.getClipX();
							int clipY = g.getClipY();
							int clipWidth = g.getClipWidth();
							int clipHeight = g.getClipHeight();

							// The text area is clipped to itself and the previous clip restored
							// afterwards, so scrolled lines cannot spill out.
							g.clipRect(getFieldScreenX(i), getFieldScreenY2(i), getItemWidth(i), getItemHeight(i));

							Object[] values = (Object[]) itemValues[i];
							String[] lines = (String[]) values[0];
							int scrollBar = ((Integer) values[1]).intValue();
							int fontId = ((Integer) values[2]).intValue();
							int color = ((Integer) values[3]).intValue();
							int rowHeight = ((Integer) values[4]).intValue();
							int anchor = ((Integer) values[5]).intValue();

							BitmapFont font = host.getFont(fontId);

							font.setSubFrame(color);

							int first = getFieldValue(scrollBar);
							int rows = itemHeights[i] / rowHeight;

							if (rows > lines.length) {
								rows = lines.length;
							}

							int y = getFieldScreenY2(i);

							// Bit 0x20 centres the block of rows vertically and 0x10 bottom-aligns
							// it; horizontally bit 4 centres and bit 2 right-aligns, mapped to the
							// Graphics HCENTER, RIGHT or LEFT anchor combined with TOP.
							if ((anchor & 0x20) == 0) {
								if ((anchor & 0x10) != 0) {
									y += itemHeights[i] - rowHeight * rows;
								}
							} else {
								y += itemHeights[i] - rowHeight * rows >> 1;
							}

							int x = getFieldScreenX(i);
							int lineAnchor;

							if ((anchor & 4) == 0) {
								if ((anchor & 2) != 0) {
									lineAnchor = 8;
									x += itemWidths[i];
								} else {
									lineAnchor = 4;
								}
							} else {
								lineAnchor = 1;
								x += itemWidths[i] >> 1;
							}

							int textAnchor = lineAnchor | 0x10;

							for (int k = 0; k < rows && k + first < lines.length; k++) {
								font.drawTextAligned(g, lines[k + first], x, y, textAnchor);

								y += rowHeight;
							}

							g.setClip(clipX, clipY, clipWidth, clipHeight);
							break;
						}

						case 5: {
							// image
							Object[] values = (Object[]) itemValues[i];
							int imageId = ((Integer) values[0]).intValue();
							int frame = ((Integer) values[1]).intValue();
							boolean stretch = ((Boolean) values[2]).booleanValue();
							int transform = ((Integer) values[3]).intValue();

							BitmapFont image = host.getImage(imageId);

							image.setFrame(frame);
							image.setTransform(transform);

							// Images with more than four data slots draw a source rectangle from
							// slots 4 to 7; addImageItem creates only four.
							if (values.length > 4) {
								int srcX = ((Integer) values[4]).intValue();
								int srcY = ((Integer) values[5]).intValue();
								int srcWidth = ((Integer) values[6]).intValue();
								int srcHeight = ((Integer) values[7]).intValue();

								if (stretch) {
									image.drawTiled(g, getFieldScreenX(i), getFieldScreenY2(i), itemWidths[i], itemHeights[i], srcX, srcY, srcWidth, srcHeight);
									break;
								}

								image.drawClipped(g, getFieldScreenX(i), getFieldScreenY2(i), srcX, srcY, srcWidth, srcHeight);
								break;
							}

							if (stretch) {
								image.drawTiledArea(g, getFieldScreenX(i), getFieldScreenY2(i), itemWidths[i], itemHeights[i]);
								break;
							}

							image.drawAt(g, getFieldScreenX(i), getFieldScreenY2(i));
							break;
						}

						case 6: {
							// text
							Object[] values = (Object[]) itemValues[i];
							BitmapFont font = host.getFont(((Integer) values[1]).intValue());

							font.setSubFrame(((Integer) values[2]).intValue());

							if (!(values[0] instanceof String)) {
								String[] lines = (String[]) values[0];
								// Only the horizontal anchor bits are kept, as vertical placement
								// is already in the shift.
								int anchor = ((Integer) values[4]).intValue() & 0xd;
								int rowHeight = ((Integer) values[3]).intValue();
								int y = getFieldScreenY2(i);
								int x = getFieldScreenX(i);

								if ((anchor & 1) == 0) {
									if ((anchor & 8) != 0) {
										x += itemWidths[i];
									}
								} else {
									x += itemWidths[i] >> 1;
								}

								int k = 0;

								while (k < lines.length) {
									font.drawTextAligned(g, lines[k], x, y, anchor);

									k++;
									y += rowHeight;
								}
								break;
							}

							font.drawText(g, (String) values[0], getFieldScreenX(i), getFieldScreenY2(i));
							break;
						}

						case 7: {
							// scroll bar
							Object[] values = (Object[]) itemValues[i];
							int value = ((Integer) values[0]).intValue();
							int max = ((Integer) values[1]).intValue();

							// A bar with nothing to scroll draws nothing.
							if (max > 0) {
								int imageId = ((Integer) values[2]).intValue();
								int topHeight = ((Integer) values[3]).intValue();
								int bottomHeight = ((Integer) values[5]).intValue();
								int middleHeight = ((Integer) values[4]).intValue();
								int visible = getVisibleRows(i);

								BitmapFont image = host.getImage(imageId);

								int trackWidth = image.cellWidth - itemWidths[i];
								int x = getFieldScreenX(i);
								int y = getFieldScreenY2(i);

								// the track is drawn from the right part of the image
								if (trackWidth >= itemWidths[i]) {
									int width = itemWidths[i];

									image.drawTiled(g, x, y + topHeight, width, itemHeights[i] - topHeight - bottomHeight, width, topHeight, width, middleHeight);

									image.drawClipped(g, x, y, width, 0, width, topHeight);

									image.drawClipped(g, x, y + itemHeights[i] - bottomHeight, width, topHeight + middleHeight, width, bottomHeight);
								}

								// The thumb length is proportional to visible / (max + visible +
								// 1), at least the image height; example: a 163-pixel bar with
								// 3-pixel caps, 16 visible and max 14 gives 157 * 16 / 31 = 81,
								// and value 7 places it at (163 - 81) * 7 / 14 = 41.
								int thumbHeight = (itemHeights[i] - topHeight - bottomHeight) * visible / (max + visible + 1);

								if (thumbHeight < image.lineHeight) {
									thumbHeight = image.lineHeight;
								}

								int offset = (itemHeights[i] - thumbHeight) * value / max;

								// The offset stays inside the bar, at most one pixel short of its
								// end.
								if (offset >= itemHeights[i] - thumbHeight) {
									offset = itemHeights[i] - thumbHeight - 1;
								}

								if (offset < 0) {
									offset = 0;
								}

								image.drawTiled(g, x, y + topHeight + offset, itemWidths[i], thumbHeight - topHeight - bottomHeight, 0, topHeight, itemWidths[i], middleHeight);

								image.drawClipped(g, x, y + offset, 0, 0, itemWidths[i], topHeight);

								image.drawClipped(g, x, y + offset + thumbHeight - bottomHeight, 0, topHeight + middleHeight, itemWidths[i], bottomHeight);
							}
							break;
						}

						default:
							break;
						}
					}
				}
			}
		}

		// Clears all repaint flags and regions; items changed later are flagged again by
		// refreshField.
		for (int i = 0; i < itemLimit; i++) {
			itemFlags[i] &= ~8;
		}

		this.clipCount = 0;
	}

	// decodes a char count followed by one char per value; values above 32767 become negative
	public static int[] parseIntArray(int offset, String data) {
		// Example: a value char of 32768 becomes 32767 - 32768 = -1.
		int pos = offset + 1;
		char count = data.charAt(offset);
		int[] result = new int[count];

		for (int i = 0; i < count; i++) {
			int value = data.charAt(pos);

			pos++;

			if (value > 32767) {
				value = 32767 - value;
			}

			result[i] = value;
		}

		return result;
	}

	/**
	 * Upper-cases the char only when asked; used for the first char of a fresh field or when '*'
	 * turned upper case on.
	 */
	private static char toCase(char ch, boolean toUpper) {

		if (toUpper) {

			return Character.toUpperCase(ch);
		}

		return ch;
	}

	/**
	 * Returns a larger copy; size must be at least the old length.
	 */
	private static int[] growArray(int size, int[] array) {
		int[] grown = new int[size];

		System.arraycopy(array, 0, grown, 0, array.length);

		return grown;
	}

	/**
	 * Draws a two-pixel bevelled line in two colours, one pixel row each.
	 */
	private static void drawSeparator(Graphics g, int x, int y, int width) {
		g.setColor(-2841345);
		g.drawLine(x, y, x + width, y);

		g.setColor(-11065988);
		g.drawLine(x, y + 1, x + width, y + 1);
	}

	/**
	 * Stores the number of rows one page of the scroll bar covers.
	 */
	public final void setVisibleRows(int item, int rows) {

		((Object[]) itemValues[item])[6] = new Integer(rows);
	}

	public final void setMaxValue(int item, int max) {

		((Object[]) itemValues[item])[1] = new Integer(max);
	}

	/**
	 * Replaces the text field buffer with a new one holding the given text; the caret position is
	 * not adjusted.
	 */
	public final void setFieldData(int item, String output) {

		((Object[]) itemValues[item])[3] = new StringBuffer(output);
	}

	/**
	 * Restarts the reveal with a full counter and the current time as the last step.
	 */
	private static void resetReveal() {
		scrollCounter = scrollStep;
		lastScrollTime = GameScreen.instance.elapsedTime;
	}
}
