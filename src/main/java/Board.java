/*
 * Runs a tile-matching board game on a MIDP Canvas: an 8×5 grid of stacks up to four tiles deep,
 * where a pair of equal free tiles is removed. startLevel either shows the tutorial pages, deals a
 * new board or restores a saved one. updateGame is called each tick: it consumes pendingKey (set
 * through setPendingKey), advances the clock and hint timers, and sends the key to the pause menu,
 * to handleKey or to the tutorial animation. paint draws whatever the current state calls for. All
 * state is static and shared among these methods. loadAssets must run before paint or openMenu,
 * because both read the sprites and the strings table it sets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the class works as one shared game instance rather than as objects.
 */
public final class Board
{

    // ===== Constants =====

    private static final int NO_KEY = Integer.MAX_VALUE;
    /**
     * NLAYERS is 5 because index 0 of a stack stores the top layer number and indices 1..4 hold
     * the tiles.
     */
    private static final int COLS = 8, ROWS = 5, NLAYERS = 5;
    /**
     * Number of face types: a cell value in 0..41 counts as a real tile in the range checks, and
     * drawCells lays the faces out as 7 columns by 6 rows.
     */
    private static final int PIECES = 42;
    /**
     * Marks a position that will hold a tile but has no face yet while startLevel deals; being ≥
     * PIECES, it is skipped by every 0..PIECES-1 tile check.
     */
    private static final int UNDEALT = 100;
    /**
     * States 2 and 3, used as literals, are the tutorial screens: 2 comes before the first real
     * game, 3 is reached from menu screen 7.
     */
    private static final int ST_MENU = 0, ST_PLAYING = 1;
    /**
     * paint draws only these two kinds and skips any other kind with continue.
     */
    private static final int ITEM_TITLE = 0, ITEM_MENU = 2;

    // Board cells: [column][row][layer], layer 0 holds the index of the top layer
    public static final byte[][][] cells = new byte[COLS][ROWS][NLAYERS];

    // Tutorial script: cell of each step and what the step does there
    public static final int[][] slotData;
    /**
     * One action code per tutorial step, indices 0..18: 1 selects the cell in slotData[step], 2
     * removes the selected tile together with the tile at slotData[step], 3 makes paint frame that
     * cell in red.
     */
    public static final int[] orderBase;
    /**
     * Packed records, each a count char followed by that many value chars; the static initializer
     * reads them through unpackInts at fixed offsets, several of them more than once.
     */
    private static final String TUTORIAL_SCRIPT = "\2\2\1\2\4\1\2\5\1\2\3\1\23\0\1\0\0\2\3\3\0\1\0\0\0\2\1\2\1\0\0\2\2\4\1\2\2\0\2\5\0";

    // Layout
    public static final int boardY;
    /**
     * Left edge of the 59-pixel timer bar, centring the bar with its side labels; for example, a
     * width of 176 gives (176 − 98) / 2 + 27 = 66.
     */
    public static final int panelX;

    // Key waiting to be handled
    private static int pendingKey;

    // Board cursor
    private static int cursorCol = 0, cursorRow = 0;
    /**
     * Direction of the last move key: 1 up, 2 down, 3 left, 4 right, 5..8 for keys 1, 3, 7 and 9;
     * a search resets it to 0 when the result leaves that line, so the next press of the same key
     * starts a new search instead of flipping reverseFlag.
     */
    private static int moveDir = 0;
    /**
     * Flips how equal search scores are resolved, so pressing the same direction again reaches the
     * other of two equally near tiles.
     */
    private static boolean reverseFlag = false;
    /**
     * Cell of the first tile picked with FIRE, valid while selActive is 1; the tutorial script
     * also writes it.
     */
    private static int selCol = 0, selRow = 0;

    // Menu panel
    private static int panelW = 92, panelH = 95, panelLeft = 0, panelTop = 0;

    // Menu items for overlay
    private static int[] queueKind = new int[5];
    /**
     * Parallel arrays of menu items with room for exactly the five items openMenu adds; queueIndex
     * is the highlighted entry and never rests on entry 0, the title.
     */
    private static Object[] queueData = new Object[5];
    private static int[] queueY = new int[5];
    private static int[] queueX = new int[5];
    private static int[] queueArg = new int[5];
    private static int queueSize = 0, queueIndex = 0;

    // Board generation
    private static byte[] pairCol, pairRow, pairType, pairFlag;
    /**
     * shuffleIds holds the distinct face types dealt on this board; shuffleCursor walks the
     * ordered tile list and shuffleIndex cycles through the faces.
     */
    private static byte[] shuffleIds;
    /**
     * Used only while startLevel deals a board.
     */
    private static int shuffleCount, shuffleIndex, shuffleCursor;

    // Resources
    private static BitmapFont facesSprite = null;
    /**
     * Set by loadAssets and cleared by releaseAssets; drawCells and paint need them to be loaded.
     */
    private static BitmapFont tileSprite;
    private static BitmapFont pointerSprite;
    public static BitmapFont strings;

    // Timing
    private static long lastTick, nowTick;
    /**
     * Time of the last player action or automatic hint; updateGame measures the 10-second hint
     * delay and the 3-second hint display from it.
     */
    public static long clockBase;

    /**
     * Level passed to startLevel, kept so the tutorial's start button can deal that level
     * afterwards.
     */
    private static int levelArg;
    /**
     * In mode 1 updateGame counts timeLeft down and matches add time; any other mode counts it up.
     */
    private static int mode;
    /**
     * Value that makes the timer bar full width; drawTimer divides by it, so it must be nonzero
     * whenever a timer is drawn.
     */
    private static int limit;
    /**
     * ST_MENU, ST_PLAYING or a tutorial state 2 or 3; it chooses the branch in updateGame and in
     * paint.
     */
    private static int state;

    /**
     * Milliseconds, either left (mode 1) or elapsed; save writes it and paint shows it.
     */
    public static int timeLeft = 10000;
    /**
     * Stays true until the start button on the tutorial pages is pressed; while it is true,
     * startLevel shows the tutorial instead of dealing.
     */
    public static boolean firstRun = true;
    /**
     * When true, startLevel restores the save slot instead of dealing a new board.
     */
    public static boolean continueSaved;
    /**
     * hintOn makes the hint pair blink; hintDone is true for automatic hints and false for key-0
     * hints, and only the latter makes paint show the hint message.
     */
    public static boolean hintOn = false, hintDone = false;

    /**
     * Tiles overlap by tileInset, so the spacing from cell to cell is tileW − tileInset across and
     * tileH − tileInset down.
     */
    public static int tileW;
    public static int tileH;
    public static int tileInset;
    public static int boardX;

    // Hint pair
    public static int hintCol = 0, hintRow = 0;
    /**
     * Second tile of the hint pair; findNextTarget sets both cells together.
     */
    public static int hintTargetCol = 0, hintTargetRow = 0;

    // 0 = nothing selected, 1 = a tile is selected
    public static int selActive;
    /**
     * tilesLeft drops by 2 per match, and reaching 0 wins the level; frame counts drawCells calls,
     * and the hint highlight shows only on odd counts, which makes it blink.
     */
    public static int tilesLeft, frame = 0;

    // Tutorial states
    public static int phase, stepIndex;
    /**
     * stepTimer counts ticks or milliseconds depending on the page; stepBudget holds the demo
     * timer in milliseconds on pages 4 to 6.
     */
    public static int stepTimer, stepBudget;
    /**
     * Highlighted tutorial button: 0 previous, 1 next, 2 start (start exists only in state 2).
     */
    public static int menuIndex;

    static
    {
        // 20% of the screen height less 5; for example, a height of 208 gives 41 − 5 = 36.
        boardY = GameMenu.screenHeight * 20 / 100 - 2 - 3;
        panelX = ( GameMenu.screenWidth - 59 - 3 - 3 - 25 - 8 ) / 2 + 25 + 2;
        orderBase = unpackInts( 12, TUTORIAL_SCRIPT );
        // Nineteen rows, one per tutorial step 0..18; each row's entries [0] and [1] give the
        // column and row that the step acts on.
        slotData = new int[][] { unpackInts( 9, TUTORIAL_SCRIPT ), unpackInts( 9, TUTORIAL_SCRIPT ), unpackInts( 32, TUTORIAL_SCRIPT ), unpackInts( 32, TUTORIAL_SCRIPT ), unpackInts( 32, TUTORIAL_SCRIPT ), unpackInts( 9, TUTORIAL_SCRIPT ), unpackInts( 9, TUTORIAL_SCRIPT ), unpackInts( 0, TUTORIAL_SCRIPT ), unpackInts( 0, TUTORIAL_SCRIPT ), unpackInts( 9, TUTORIAL_SCRIPT ), unpackInts( 38, TUTORIAL_SCRIPT ), unpackInts( 38, TUTORIAL_SCRIPT ), unpackInts( 38, TUTORIAL_SCRIPT ), unpackInts( 9, TUTORIAL_SCRIPT ), unpackInts( 35, TUTORIAL_SCRIPT ), unpackInts( 3, TUTORIAL_SCRIPT ), unpackInts( 6, TUTORIAL_SCRIPT ), unpackInts( 6, TUTORIAL_SCRIPT ), unpackInts( 6, TUTORIAL_SCRIPT ) };
    }

    /**
     * Used by the Exit entry and by key −1 in the pause menu; it flags the game as saved before
     * returning to the menu.
     */
    private static void exitGame()
    {
        GameScreen.saved = true;
        GameScreen.instance.exitToMenu();
    }

    public static int getMode() { return mode; }
    public static int getState() { return state; }
    public static int getLimit() { return limit; }

    /**
     * Nulling facesSprite makes the null check in loadAssets reload all resources the next time it
     * is called.
     */
    public static void releaseAssets()
    {
        facesSprite = null;
        tileSprite = null;
        pointerSprite = null;
        strings = null;
    }

    /**
     * Reports whole seconds left, truncated (for example, 999 ms gives 0), with false meaning the
     * level was not cleared.
     */
    private static void endGame()
    {
        GameScreen.instance.finishGame( timeLeft / 1000, false );
    }

    private static void syncClock()
    {
        // Restarts both hint timers in updateGame, so a hint appears only after 10 seconds without
        // a new call.
        clockBase = GameScreen.instance.elapsedTime;
    }

    public static void setPendingKey( int key ) { pendingKey = key; }

    public static void setLimit( int v ) { limit = v; }

    /**
     * The char at off gives the length n, and each of the next n chars becomes one entry holding
     * its char code; the caller must point off at a count char.
     */
    public static int[] unpackInts( int off, String data )
    {
        int p = off + 1;
        int[] o = new int[data.charAt( off )];
        for ( int i = 0; i < o.length; )
        {
            o[i++] = data.charAt( p++ );
        }
        return o;
    }

    // Wraps a row index into 0..4
    private static int wrapRow( int r )
    {
        // One correction only, so input is mapped correctly in −5..9; for example, −1 becomes 4
        // and 6 becomes 1.
        if ( r < 0 ) r += ROWS;
        if ( r < ROWS ) return r;
        return r - ROWS;
    }

    // Wraps a column index into 0..7
    private static int wrapCol( int c )
    {
        // Like wrapRow, this works for −8..15; for example, −2 becomes 6 and 9 becomes 1.
        if ( c < 0 ) c += COLS;
        if ( c >= COLS ) c -= COLS;
        return c;
    }

    private static int pieceAt( int c, int r )
    {
        // Returns −1 outside the grid or for an empty stack (top below 1); otherwise it returns
        // the raw top value, which may be a marker such as −100, so callers check 0..PIECES-1
        // themselves.
        if ( c < 0 || c >= COLS || r < 0 || r >= ROWS ) return -1;
        byte top = cells[c][r][0];
        if ( top < 1 ) return -1;
        return cells[c][r][top];
    }

    // True when the top tile of (c, r) may be taken: edge column or a free side
    private static boolean isFree( int c, int r )
    {
        // Columns 0 and 7 always pass; an inner stack is free only when its top layer has −1 in at
        // least one horizontal neighbour at the same layer. For example, with top 2 at (3,1), the
        // tile is free if cells[2][1][2] or cells[4][1][2] is −1.
        if ( c != 0 && c != 7 )
        {
            byte top = cells[c][r][0];
            if ( top <= 0 || cells[c - 1][r][top] != -1 && cells[c + 1][r][top] != -1 ) return false;
        }
        return true;
    }

    /* ======================================================
     * Menu item list (overlay text items)
     * ====================================================== */

    private static void queueItem( int type, Object value, int x, int y, int font )
    {
        // Appends at queueSize without a bound check; openMenu resets queueSize to 0 and then adds
        // five items, filling the arrays exactly.
        queueKind[queueSize] = type;
        queueY[queueSize] = y;
        queueX[queueSize] = x;
        queueData[queueSize] = value;
        queueArg[queueSize] = font;
        queueSize++;
    }

    public static void setMode( int m ) { mode = m; }

    public static void checkState()
    {
        // Opens the pause menu unless a tutorial page is showing.
        if ( 2 == state || 3 == state ) return;
        openMenu();
    }

    /* ======================================================
     * Main game update
     * ====================================================== */

    public static void updateGame()
    {
        // Read once per tick; nowTick − lastTick is this frame's delta, and the end of the method
        // stores nowTick into lastTick.
        nowTick = GameScreen.instance.elapsedTime;

        if ( ST_PLAYING == state )
        {
            // The clock advances only in ST_PLAYING, so time stands still while the pause menu is
            // open.
            if ( 1 == mode )
            {
                timeLeft -= (int) ( nowTick - lastTick );
                // Ends the game once at most one second remains; for example, 1200 ms with a 300
                // ms frame leaves 900 and ends it.
                if ( timeLeft <= 1000 ) endGame();
            }
            else
            {
                timeLeft += (int) ( nowTick - lastTick );
            }

            // Show a hint after 10 seconds
            if ( nowTick - clockBase > 10000 )
            {
                // findNextTarget moves the hint cell even when no pair is found, and each
                // automatic hint starts its scan after the previous one; syncClock below runs in
                // both cases, so the next try comes 10 seconds later.
                if ( GameScreen.hintsOn && findNextTarget() )
                {
                    // Clears any selection so that the blinking hint pair is the only highlight.
                    selActive = 0;
                    hintOn = true;
                    hintDone = true;
                }
                syncClock();
            }
            // Hide the hint after 3 seconds
            if ( nowTick - clockBase > 3000 )
            {
                // Runs 3 seconds after the last syncClock, so an automatic or key-0 hint blinks
                // for about 3 seconds.
                hintOn = false;
                hintDone = false;
            }
        }

        // States 2 and 3 are handled in the else branch.
        if ( 2 != state && 3 != state )
        {
            if ( NO_KEY != pendingKey )
            {
                if ( ST_MENU == state )
                {
                    // In-game menu
                    if ( -59 == pendingKey || Canvas.KEY_NUM2 == pendingKey )
                    {
                        // Entry 0 is the title, so moving up from entry 1 wraps to the last entry;
                        // with five items, 1 goes to 4.
                        queueIndex = 1 != queueIndex ? queueIndex - 1 : queueSize - 1;
                    }
                    else if ( -60 == pendingKey || Canvas.KEY_NUM8 == pendingKey )
                    {
                        // Moving down from the last entry wraps to 1; with five items, 4 goes to
                        // 1.
                        queueIndex = queueSize - 1 == queueIndex ? 1 : queueIndex + 1;
                    }
                    else
                    {
                        // Left/right on the sound entry toggles sound
                        if ( queueIndex == 3 && ( pendingKey == -61 || pendingKey == -62 || pendingKey == Canvas.KEY_NUM4 || pendingKey == Canvas.KEY_NUM6 ) )
                        {
                            // The label is picked from the current setting before toggleSound
                            // flips it, so it names the new setting; openMenu uses string 10 when
                            // sound is on.
                            queueData[3] = strings.getString( GameScreen.soundEnabled ? 11 : 10 );
                            GameScreen.toggleSound();
                        }
                        // Any of these three codes confirms the highlighted entry; the case
                        // numbers follow the order in which openMenu adds the entries.
                        if ( -26 == pendingKey || Canvas.KEY_NUM5 == pendingKey || -4 == pendingKey )
                        {
                            switch ( queueIndex )
                            {
                                case 1:
                                    // Resume
                                    state = ST_PLAYING;
                                    // Restarting the hint clock stops a hint from firing at once
                                    // because of the time spent in the menu.
                                    syncClock();
                                    break;
                                case 2:
                                    // Restart level
                                    state = ST_PLAYING;
                                    // With continueSaved false, startLevel deals a new board for
                                    // GameScreen's loadingLevel instead of reloading the save.
                                    continueSaved = false;
                                    GameScreen.saved = false;
                                    startLevel( GameScreen.instance.loadingLevel );
                                    break;
                                case 3:
                                    queueData[3] = strings.getString( GameScreen.soundEnabled ? 11 : 10 );
                                    GameScreen.toggleSound();
                                    break;
                                case 4:
                                    exitGame();
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if ( -1 == pendingKey )
                        {
                            exitGame();
                        }
                    }
                }
                else
                {
                    // All keys during play go to handleKey, which also opens the pause menu on key
                    // −1.
                    handleKey();
                }
            }
        }
        else
        {
            // Tutorial screens (states 2 and 3)
            int command = GameScreen.instance.getGameAction( pendingKey );
            // The right key can reach the start button (index 2) only in state 2; in state 3 it
            // stops at next (index 1).
            if ( Canvas.RIGHT == command )
            {
                int max;
                if ( 2 != state ) max = 1;
                else max = 2;
                if ( max > menuIndex ) menuIndex++;
            }
            else if ( Canvas.LEFT == command )
            {
                if ( 0 < menuIndex ) menuIndex--;
            }
            else if ( Canvas.FIRE == command )
            {
                // Previous never goes below page 0, and next always increments, so a next press on
                // the last page makes phase 7.
                if ( 0 == menuIndex )
                {
                    if ( 0 < phase ) phase--;
                }
                else if ( 1 == menuIndex )
                {
                    phase++;
                }
                // For any page 0..6 that is not a start press, the board is rebuilt for that page
                // and the tick ends here; the early return must repeat the key reset and the
                // lastTick update from the end of the method.
                if ( 7 != phase && 2 != menuIndex )
                {
                    // Show the selected tutorial page
                    initBoard();
                    pendingKey = NO_KEY;
                    lastTick = nowTick;
                    return;
                }
                // In state 3, paging past the last page returns to menu screen 7; menuIndex cannot
                // be 2 here because the right key stops at 1.
                if ( 2 != state )
                {
                    // Leave the tutorial
                    GameScreen.instance.showMainMenu( 7 );
                    pendingKey = NO_KEY;
                    lastTick = nowTick;
                    return;
                }
                // Start game
                firstRun = false;
                // Clearing firstRun makes startLevel deal levelArg instead of showing the tutorial
                // again; the same code runs when state 2 pages past page 6.
                state = ST_PLAYING;
                startLevel( levelArg );
                pendingKey = NO_KEY;
                lastTick = nowTick;
                return;
            }

            // Any key other than −1, including NO_KEY, lets the animation advance, so the pages
            // animate every tick; key −1 leaves the tutorial.
            if ( -1 != pendingKey )
            {
                // Milliseconds since the last tick, used by the time-based pages 4 and 6.
                long e = GameScreen.instance.elapsedTime - lastTick;

                switch ( phase )
                {
                    case 0:
                        // Page 0 steps the hint to the next pair every third tick, so all pairs on
                        // the board are shown in turn.
                        stepTimer++;
                        if ( 2 < stepTimer )
                        {
                            stepTimer = 0;
                            findNextTarget();
                        }
                        break;
                    case 1:
                        stepTimer++;
                        if ( 5 < stepTimer )
                        {
                            stepTimer = 0;

                            // Every sixth tick, one scripted step runs for steps 1..18; after step
                            // 18, initBoard restores the board and the script starts again.
                            if ( stepIndex < 18 )
                            {
                                stepIndex++;
                                if ( orderBase[stepIndex] == 1 )
                                {
                                    selActive = 1;           // Select piece

                                    selCol = slotData[stepIndex][0];
                                    selRow = slotData[stepIndex][1];
                                }
                                else if ( orderBase[stepIndex] == 2 )
                                {
                                    selActive = 0;           // Remove the pair

                                    // Writing −100 and lowering the top index removes a tile; −100
                                    // is outside the face range, so it is not drawn, and a top of
                                    // 1 becomes 0, which pieceAt reports as empty.
                                    cells[ selCol ][ selRow ][ cells[ selCol ][ selRow ][0] ] = -100;
                                    cells[ slotData[stepIndex][0] ][ slotData[stepIndex][1] ][ cells[ slotData[stepIndex][0] ][ slotData[stepIndex][1] ][0] ] = -100;

                                    cells[ selCol ][ selRow ][0]--;
                                    cells[ slotData[stepIndex][0] ][ slotData[stepIndex][1] ][0]--;
                                }
                                else if ( orderBase[stepIndex] == 3 )
                                {
                                    // Handled in display
                                }
                            }
                            else
                            {
                                phase = 1;
                                initBoard();
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        // stepTimer runs 0..16 and wraps; paint uses bit 2 of it to blink the
                        // timer on page 3.
                        stepTimer++;
                        if ( stepTimer > 16 )
                        {
                            stepTimer = 0;
                        }
                        break;
                    case 4:
                        // stepBudget drains by the frame delta from 4000; once it is spent,
                        // stepIndex 1 makes paint show the end panel for 4000 ms, then the budget
                        // refills and the loop repeats.
                        if ( 0 >= stepBudget )
                        {
                            stepIndex = 1;
                            stepTimer += e;
                            if ( stepTimer > 4000 )
                            {
                                stepBudget = 4000;
                                stepTimer = 0;
                                stepIndex = 0;
                            }
                        }
                        else
                        {
                            stepBudget -= e;
                        }
                        break;
                    case 5:
                        // The demo timer drains only during steps 0..3; from step 4 on it is held,
                        // which lets paint show the bonus strip.
                        if ( stepIndex < 4 )
                        {
                            stepBudget -= e;
                        }

                        stepTimer++;
                        // A step runs every seventh tick; steps 1..4 follow the script, steps 5..7
                        // only pause, and step 8 rebuilds the board.
                        if ( stepTimer > 6 )
                        {
                            stepTimer = 0;
                            stepIndex++;

                            if ( stepIndex < 5 )
                            {
                                if ( orderBase[stepIndex] == 1 )
                                {
                                    selActive = 1;           // Current selection

                                    selCol = slotData[stepIndex][0];
                                    selRow = slotData[stepIndex][1];
                                }
                                else if ( orderBase[stepIndex] == 2 )
                                {
                                    selActive = 0;           // Remove the pair, time bonus

                                    // A scripted match adds 4000 ms to the demo timer, as a real
                                    // match does in mode 1.
                                    stepBudget += 4000;
                                    cells[ selCol ][ selRow ][ cells[ selCol ][ selRow ][0] ] = -100;
                                    cells[ slotData[stepIndex][0] ][ slotData[stepIndex][1] ][ cells[ slotData[stepIndex][0] ][ slotData[stepIndex][1] ][0] ] = -100;

                                    cells[ selCol ][ selRow ][0]--;
                                    cells[ slotData[stepIndex][0] ][ slotData[stepIndex][1] ][0]--;
                                }
                            }
                            else if ( stepIndex > 5 + 2 )
                            {
                                phase = 5;
                                initBoard();
                            }
                        }
                        break;
                    case 6:
                        // Steps every 300 ms: step 3 shows a hint and takes 10000 ms from the demo
                        // timer, step 6 hides it, and step 9 restarts with 20000 ms. For example,
                        // the first run starts at 20500 and drops to 10500 at step 3.
                        stepTimer += e;
                        if ( stepTimer > 300 )
                        {
                            stepTimer = 0;
                            stepIndex++;
                            if ( 3 == stepIndex )
                            {
                                findNextTarget();
                                hintOn = true;
                                stepBudget -= 10000;
                            }
                            if ( 6 == stepIndex ) hintOn = false;
                            if ( 9 == stepIndex )
                            {
                                stepIndex = 0;
                                stepBudget = 10000 * 2;
                            }
                        }
                        break;
                    default:
                        break;
                }
                lastTick += e;
            }
            else if ( 7 != GameMenu.currentScreen )
            {
                // Key −1 leaves the tutorial: to menu screen 7 when the current screen is 7,
                // otherwise to menu screen 24.
                GameScreen.instance.showMainMenu( 24 );
            }
            else
            {
                GameScreen.instance.showMainMenu( 7 );
            }
        }
        // Reset key states
        pendingKey = NO_KEY;
        // Storing nowTick makes the next tick's delta cover only one frame.
        lastTick = nowTick;
    }

    /* ======================================================
     * Handle key input (cursor movement, matching)
     * ====================================================== */

    private static void handleKey()
    {
        // Arrows and FIRE are taken from the game action, while the digit keys 1, 3, 7, 9 and 0
        // are compared with the raw key code.
        int command = GameScreen.instance.getGameAction( pendingKey );

        if ( Canvas.LEFT == command )
        {
            // LEFT: nearest tile in the columns to the left
            if ( moveDir == 3 )
            {
                // Pressing the same direction again flips the tie rule; a new direction clears it.
                reverseFlag = !reverseFlag;
            }
            else
            {
                reverseFlag = false;
                moveDir = 3;
            }
            // Sweeps the column dist places to the left over rows from..to, wrapping round the
            // edge with a 100-point penalty; the score is row offset² + dist². After each sweep, a
            // best tile whose row offset is at most dist is taken. Otherwise the row window
            // shrinks to rows closer than that tile and dist grows, because a farther column might
            // still score lower. For example, cursor (5,2) with a tile at (4,0): offset 2 > 1, so
            // the window becomes rows 1..3 at dist 2.
            int best = -1, dist = 1, from = 0, row = 0, bestCol = 0, bestRow = 0, to = 4;
            while ( true )
            {
                if ( row > to )
                {
                    if ( best > -1 )
                    {
                        if ( Math.abs( bestRow - cursorRow ) <= dist )
                        {
                            // moveDir becomes 0 when the result lies at or above the cursor row,
                            // so the next left press starts a new search instead of flipping
                            // reverseFlag.
                            moveDir = bestRow <= cursorRow ? 0 : 3;
                            cursorCol = bestCol;
                            cursorRow = bestRow;
                            break;
                        }
                        from = cursorRow - ( Math.abs( bestRow - cursorRow ) - 1 );
                        if ( from < 0 ) from = 0;
                        to = cursorRow + ( Math.abs( bestRow - cursorRow ) - 1 );
                        if ( to >= ROWS ) to = 4;
                    }
                    dist++;
                    row = from;
                    continue;
                }
                int penalty = 0;
                int col = cursorCol - dist;
                if ( col < 0 ) penalty = 100;
                col = wrapCol( col );
                int piece = pieceAt( col, row );
                if ( piece >= 0 && piece < PIECES )
                {
                    int score = ( row - cursorRow ) * ( row - cursorRow ) + dist * dist + penalty;
                    // Normally >= lets the later (lower) row win a tie. For example, from row 2,
                    // rows 1 and 3 at dist 1 both score 2, so row 3 is taken and moveDir stays 3;
                    // a second press sets reverseFlag and the strict test keeps row 1.
                    if ( best == -1 || ( !reverseFlag ? best >= score : best > score ) )
                    {
                        best = score;
                        bestCol = col;
                        bestRow = row;
                    }
                }
                row++;
            }
        }
        else if ( Canvas.RIGHT == command )
        {
            // RIGHT
            if ( moveDir == 4 )
            {
                reverseFlag = !reverseFlag;
            }
            else
            {
                reverseFlag = false;
                moveDir = 4;
            }
            // Right uses the same search as left, mirrored; startLevel calls it too.
            moveSearch();
        }
        else if ( Canvas.UP == command )
        {
            // UP: nearest tile in the rows above
            if ( moveDir == 1 )
            {
                reverseFlag = !reverseFlag;
            }
            else
            {
                reverseFlag = false;
                moveDir = 1;
            }
            // Same search as left, rotated: it sweeps the row dist places above over columns
            // from..to, scores column offset² + dist², wraps with a 100-point penalty, and narrows
            // the column window when the best tile lies too far to the side.
            int dist = 1, from = 0, bestRow = 0, to = 7, bestCol = 0, col = 0, best = -1;
            while ( true )
            {
                if ( col > to )
                {
                    if ( best > -1 )
                    {
                        if ( Math.abs( bestCol - cursorCol ) <= dist )
                        {
                            // moveDir stays 1 only when the result lies left of the cursor;
                            // otherwise the next up press starts a new search.
                            moveDir = bestCol < cursorCol ? 1 : 0;
                            cursorCol = bestCol;
                            cursorRow = bestRow;
                            break;
                        }
                        from = cursorCol - ( Math.abs( bestCol - cursorCol ) - 1 );
                        if ( from < 0 ) from = 0;
                        to = cursorCol + ( Math.abs( bestCol - cursorCol ) - 1 );
                        if ( to >= COLS ) to = 7;
                    }
                    col = from;
                    dist++;
                    continue;
                }
                int row = cursorRow - dist;
                int penalty = 0;
                if ( row < 0 ) penalty = 100;
                row = wrapRow( row );
                int piece = pieceAt( col, row );
                if ( piece >= 0 && piece < PIECES )
                {
                    int score = ( col - cursorCol ) * ( col - cursorCol ) + dist * dist + penalty;
                    // Normally the strict test keeps the leftmost of equal scores. For example,
                    // from column 4, columns 3 and 5 tie and 3 is taken with moveDir 1; a second
                    // press uses >= and takes column 5.
                    if ( best == -1 || ( !reverseFlag ? best > score : best >= score ) )
                    {
                        best = score;
                        bestCol = col;
                        bestRow = row;
                    }
                }
                col++;
            }
        }
        else if ( Canvas.DOWN == command )
        {
            // DOWN: nearest tile in the rows below
            if ( moveDir == 2 )
            {
                reverseFlag = !reverseFlag;
            }
            else
            {
                reverseFlag = false;
                moveDir = 2;
            }
            // Mirror of the up search, sweeping the row dist places below, with the penalty once
            // the row passes 4.
            int from = 0, dist = 1, to = 7, bestCol = 0, col = 0, best = -1, bestRow = 0;
            while ( true )
            {
                if ( col > to )
                {
                    if ( best > -1 )
                    {
                        if ( Math.abs( bestCol - cursorCol ) <= dist )
                        {
                            // moveDir stays 2 only when the result lies right of the cursor.
                            moveDir = bestCol > cursorCol ? 2 : 0;
                            cursorCol = bestCol;
                            cursorRow = bestRow;
                            break;
                        }
                        from = cursorCol - ( Math.abs( bestCol - cursorCol ) - 1 );
                        if ( from < 0 ) from = 0;
                        to = cursorCol + ( Math.abs( bestCol - cursorCol ) - 1 );
                        if ( to >= COLS ) to = 7;
                    }
                    col = from;
                    dist++;
                    continue;
                }
                int penalty = 0;
                int row = cursorRow + dist;
                if ( row > 4 ) penalty = 100;
                row = wrapRow( row );
                int piece = pieceAt( col, row );
                if ( piece >= 0 && piece < PIECES )
                {
                    int score = ( col - cursorCol ) * ( col - cursorCol ) + dist * dist + penalty;
                    // Normally >= lets the rightmost of equal scores win; after a repeat press
                    // (moveDir 2 and reverseFlag set), the strict test keeps the leftmost.
                    if ( best == -1 || ( reverseFlag ? best > score : best >= score ) )
                    {
                        best = score;
                        bestCol = col;
                        bestRow = row;
                    }
                }
                col++;
            }
        }
        else if ( Canvas.FIRE == command )
        {
            // FIRE: select a tile or match it with the selected one
            syncClock();
            // FIRE counts as player activity: syncClock delays the next automatic hint, and any
            // hint showing is hidden.
            hintOn = false;
            int col = cursorCol;
            int row = cursorRow;
            // A blocked tile only plays sound 64; the selection stays as it was.
            if ( !isFree( col, row ) )
            {
                GameScreen.playSound( 64 );
                return;
            }
            if ( selActive != 0 )
            {
                if ( selActive == 1 )
                {
                    // Choosing the selected tile again clears the selection.
                    if ( col == selCol && row == selRow )
                    {
                        selActive = 0;
                        return;
                    }
                    // When the faces differ, the selection is cleared and handleKey is re-entered
                    // with KEY_NUM5; when getGameAction maps that code to FIRE, the call reaches
                    // the selActive == 0 branch and selects the tile under the cursor.
                    if ( pieceAt( col, row ) != pieceAt( selCol, selRow ) )
                    {
                        // Not a pair: select the new tile instead
                        selActive = 0;
                        pendingKey = Canvas.KEY_NUM5;
                        handleKey();
                        pendingKey = NO_KEY;
                        return;
                    }
                    // Both top slots become −1 and each top index drops by one, with a stack of
                    // one tile becoming −1 (empty); for example, top 2 becomes 1, exposing layer
                    // 1.
                    byte selTop = cells[selCol][selRow][0];
                    byte top = cells[col][row][0];
                    cells[selCol][selRow][selTop] = -1;
                    cells[col][row][top] = -1;
                    if ( selTop > 1 ) cells[selCol][selRow][0]--;
                    else cells[selCol][selRow][0] = -1;
                    if ( top > 1 ) cells[col][row][0]--;
                    else cells[col][row][0] = -1;
                    selActive = 0;
                    // Only mode 1 adds 4 seconds per match.
                    if ( 1 == mode ) timeLeft += 4000;
                    GameScreen.playSound( 62 );
                    tilesLeft -= 2;
                    // Zero tiles left wins, reporting whole seconds as the score; the branches
                    // below apply only while tiles remain.
                    if ( tilesLeft != 0 )
                    {
                        // Besides pointing the hint at a pair, this confirms that a move still
                        // exists; when none is found the level ends as lost.
                        if ( findNextTarget() )
                        {
                            // top ≤ 1 means the cursor cell is now empty, so the cursor moves to a
                            // nearby tile.
                            if ( top <= 1 )
                            {
                                // The cell is empty now: move the cursor to the nearest tile
                                for ( int dist = 1; dist <= 16; dist++ )
                                {
                                    // For each Manhattan distance 1..16, checks the four quadrants
                                    // around the cursor without wrapping (pieceAt gives −1 off the
                                    // grid); the score k² + (dist − k)² prefers diagonal cells, so
                                    // at dist 2 a diagonal neighbour (score 2) beats a straight
                                    // one (score 4).
                                    int bestCol = 0, best = -1, bestRow = 0;
                                    for ( int k = dist; k >= 0; k-- )
                                    {
                                        int c = cursorCol - ( dist - k );
                                        int r = cursorRow - k;
                                        int piece = pieceAt( c, r );
                                        if ( piece >= 0 && piece < PIECES )
                                        {
                                            int score = k * k + ( dist - k ) * ( dist - k );
                                            if ( best == -1 || best > score )
                                            {
                                                bestCol = c;
                                                bestRow = r;
                                                best = score;
                                            }
                                        }
                                    }
                                    for ( int k = dist; k >= 0; k-- )
                                    {
                                        int c = cursorCol - ( dist - k );
                                        int r = cursorRow + k;
                                        int piece = pieceAt( c, r );
                                        if ( piece >= 0 && piece < PIECES )
                                        {
                                            int score = k * k + ( dist - k ) * ( dist - k );
                                            if ( best == -1 || best > score )
                                            {
                                                bestCol = c;
                                                bestRow = r;
                                                best = score;
                                            }
                                        }
                                    }
                                    for ( int k = dist; k >= 0; k-- )
                                    {
                                        int c = cursorCol + ( dist - k );
                                        int r = cursorRow - k;
                                        int piece = pieceAt( c, r );
                                        if ( piece >= 0 && piece < PIECES )
                                        {
                                            int score = k * k + ( dist - k ) * ( dist - k );
                                            if ( best == -1 || best > score )
                                            {
                                                bestCol = c;
                                                bestRow = r;
                                                best = score;
                                            }
                                        }
                                    }
                                    for ( int k = dist; k >= 0; k-- )
                                    {
                                        int c = cursorCol + ( dist - k );
                                        int r = cursorRow + k;
                                        int piece = pieceAt( c, r );
                                        if ( piece >= 0 && piece < PIECES )
                                        {
                                            int score = k * k + ( dist - k ) * ( dist - k );
                                            if ( best == -1 || best > score )
                                            {
                                                bestCol = c;
                                                bestRow = r;
                                                best = score;
                                            }
                                        }
                                    }
                                    if ( best > -1 )
                                    {
                                        cursorCol = bestCol;
                                        cursorRow = bestRow;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // No pair left to take
                            endGame();
                        }
                    }
                    else
                    {
                        GameScreen.instance.finishGame( timeLeft / 1000, true );
                    }
                }
            }
            else
            {
                // First pick of a pair; the match check happens on the next FIRE.
                selCol = col;
                selRow = row;
                selActive = 1;
                GameScreen.playSound( 61 );
            }
        }
        else if ( Canvas.KEY_NUM1 == pendingKey )
        {
            // '1': diagonal up-left
            if ( moveDir == 5 )
            {
                reverseFlag = !reverseFlag;
            }
            else
            {
                reverseFlag = false;
                moveDir = 5;
            }
            // When the diagonal neighbour holds a tile, the cursor steps there; otherwise squares
            // of growing size (number 2..15) are searched. The first pass checks one far edge of
            // the square (which edge depends on reverseFlag) at offsets 1..number−1. If that finds
            // nothing, a second pass checks the other edge including its corner, and moveDir
            // becomes 0. If nothing is found by number 15, the cursor stays.
            if ( pieceAt( cursorCol - 1, cursorRow - 1 ) < 0 || pieceAt( cursorCol - 1, cursorRow - 1 ) >= PIECES )
            {
                int number = 2;
                while ( number < 16 )
                {
                    int best = -1, bestCol = 0, bestRow = 0;
                    for ( int k = 1; k < number; k++ )
                    {
                        int col, row;
                        if ( reverseFlag )
                        {
                            col = cursorCol - ( number - k );
                            row = cursorRow - number;
                        }
                        else
                        {
                            col = cursorCol - number;
                            row = cursorRow - ( number - k );
                        }
                        col = wrapCol( col );
                        row = wrapRow( row );
                        int piece = pieceAt( col, row );
                        if ( piece >= 0 && piece < PIECES )
                        {
                            // Balanced offsets score lowest; for example, at number 3, k = 1 and k
                            // = 2 both give 1 + 4 = 5, and the first one found wins because the
                            // test is strict.
                            int score = k * k + ( number - k ) * ( number - k );
                            if ( best == -1 || best > score )
                            {
                                best = score;
                                bestCol = col;
                                bestRow = row;
                            }
                        }
                    }
                    if ( best <= -1 )
                    {
                        for ( int k = 0; k < number; k++ )
                        {
                            int col, row;
                            if ( !reverseFlag )
                            {
                                col = cursorCol - ( number - k );
                                row = cursorRow - number;
                            }
                            else
                            {
                                col = cursorCol - number;
                                row = cursorRow - ( number - k );
                            }
                            col = wrapCol( col );
                            row = wrapRow( row );
                            int piece = pieceAt( col, row );
                            if ( piece >= 0 && piece < PIECES )
                            {
                                int score = k * k + ( number - k ) * ( number - k );
                                if ( best == -1 || best > score )
                                {
                                    best = score;
                                    bestCol = col;
                                    bestRow = row;
                                }
                            }
                        }
                        if ( best <= -1 )
                        {
                            number++;
                            continue;
                        }
                        cursorCol = bestCol;
                        cursorRow = bestRow;
                        moveDir = 0;
                        break;
                    }
                    cursorCol = bestCol;
                    cursorRow = bestRow;
                    moveDir = 5;
                    break;
                }
            }
            else
            {
                cursorRow--;
                cursorCol--;
            }
        }
        else if ( Canvas.KEY_NUM3 == pendingKey )
        {
            // '3': diagonal up-right
            if ( moveDir == 6 )
            {
                reverseFlag = !reverseFlag;
            }
            else
            {
                reverseFlag = false;
                moveDir = 6;
            }
            // Same square search as key 1, mirrored to the right: reverseFlag picks the right edge
            // first, otherwise the top edge.
            if ( pieceAt( cursorCol + 1, cursorRow - 1 ) < 0 || pieceAt( cursorCol + 1, cursorRow - 1 ) >= PIECES )
            {
                int number = 2;
                while ( number < 16 )
                {
                    int bestRow = 0, best = -1, bestCol = 0;
                    for ( int k = 1; k < number; k++ )
                    {
                        int col, row;
                        if ( reverseFlag )
                        {
                            col = cursorCol + number;
                            row = cursorRow - ( number - k );
                        }
                        else
                        {
                            col = cursorCol + ( number - k );
                            row = cursorRow - number;
                        }
                        col = wrapCol( col );
                        row = wrapRow( row );
                        int piece = pieceAt( col, row );
                        if ( piece >= 0 && piece < PIECES )
                        {
                            int score = k * k + ( number - k ) * ( number - k );
                            if ( best == -1 || best > score )
                            {
                                best = score;
                                bestCol = col;
                                bestRow = row;
                            }
                        }
                    }
                    if ( best <= -1 )
                    {
                        for ( int k = 0; k < number; k++ )
                        {
                            int col, row;
                            if ( !reverseFlag )
                            {
                                col = cursorCol + number;
                                row = cursorRow - ( number - k );
                            }
                            else
                            {
                                col = cursorCol + ( number - k );
                                row = cursorRow - number;
                            }
                            col = wrapCol( col );
                            row = wrapRow( row );
                            int piece = pieceAt( col, row );
                            if ( piece >= 0 && piece < PIECES )
                            {
                                int score = k * k + ( number - k ) * ( number - k );
                                if ( best == -1 || best > score )
                                {
                                    best = score;
                                    bestCol = col;
                                    bestRow = row;
                                }
                            }
                        }
                        if ( best <= -1 )
                        {
                            number++;
                            continue;
                        }
                        cursorCol = bestCol;
                        cursorRow = bestRow;
                        moveDir = 0;
                        break;
                    }
                    cursorCol = bestCol;
                    cursorRow = bestRow;
                    moveDir = 6;
                    break;
                }
            }
            else
            {
                cursorRow--;
                cursorCol++;
            }
        }
        else if ( Canvas.KEY_NUM7 == pendingKey )
        {
            // '7': diagonal down-left
            if ( moveDir == 7 )
            {
                reverseFlag = !reverseFlag;
            }
            else
            {
                reverseFlag = false;
                moveDir = 7;
            }
            // Same square search, down and to the left; with reverseFlag the left edge comes
            // first, otherwise the bottom edge.
            if ( pieceAt( cursorCol - 1, cursorRow + 1 ) < 0 || pieceAt( cursorCol - 1, cursorRow + 1 ) >= PIECES )
            {
                int number = 2;
                while ( number < 16 )
                {
                    int bestCol = 0, bestRow = 0, best = -1;
                    for ( int k = 1; k < number; k++ )
                    {
                        int col, row;
                        if ( reverseFlag )
                        {
                            col = cursorCol - number;
                            row = cursorRow + ( number - k );
                        }
                        else
                        {
                            col = cursorCol - ( number - k );
                            row = cursorRow + number;
                        }
                        col = wrapCol( col );
                        row = wrapRow( row );
                        int piece = pieceAt( col, row );
                        if ( piece >= 0 && piece < PIECES )
                        {
                            int score = k * k + ( number - k ) * ( number - k );
                            if ( best == -1 || best > score )
                            {
                                bestRow = row;
                                best = score;
                                bestCol = col;
                            }
                        }
                    }
                    if ( best <= -1 )
                    {
                        for ( int k = 0; k < number; k++ )
                        {
                            int col, row;
                            if ( reverseFlag )
                            {
                                col = cursorCol - ( number - k );
                                row = cursorRow + number;
                            }
                            else
                            {
                                col = cursorCol - number;
                                row = cursorRow + ( number - k );
                            }
                            col = wrapCol( col );
                            row = wrapRow( row );
                            int piece = pieceAt( col, row );
                            if ( piece >= 0 && piece < PIECES )
                            {
                                int score = k * k + ( number - k ) * ( number - k );
                                if ( best == -1 || best > score )
                                {
                                    best = score;
                                    bestCol = col;
                                    bestRow = row;
                                }
                            }
                        }
                        if ( best <= -1 )
                        {
                            number++;
                            continue;
                        }
                        cursorCol = bestCol;
                        cursorRow = bestRow;
                        moveDir = 0;
                        break;
                    }
                    cursorCol = bestCol;
                    cursorRow = bestRow;
                    moveDir = 7;
                    break;
                }
            }
            else
            {
                cursorRow++;
                cursorCol--;
            }
        }
        else if ( Canvas.KEY_NUM9 == pendingKey )
        {
            // '9': diagonal down-right
            if ( moveDir == 8 )
            {
                reverseFlag = !reverseFlag;
            }
            else
            {
                reverseFlag = false;
                moveDir = 8;
            }
            // Same square search, down and to the right; with reverseFlag the bottom edge comes
            // first, otherwise the right edge.
            if ( pieceAt( cursorCol + 1, cursorRow + 1 ) < 0 || pieceAt( cursorCol + 1, cursorRow + 1 ) >= PIECES )
            {
                int number = 2;
                while ( number < 16 )
                {
                    int bestRow = 0, best = -1, bestCol = 0;
                    for ( int k = 1; k < number; k++ )
                    {
                        int col, row;
                        if ( reverseFlag )
                        {
                            col = cursorCol + ( number - k );
                            row = cursorRow + number;
                        }
                        else
                        {
                            col = cursorCol + number;
                            row = cursorRow + ( number - k );
                        }
                        col = wrapCol( col );
                        row = wrapRow( row );
                        int piece = pieceAt( col, row );
                        if ( piece >= 0 && piece < PIECES )
                        {
                            int score = k * k + ( number - k ) * ( number - k );
                            if ( best == -1 || best > score )
                            {
                                best = score;
                                bestCol = col;
                                bestRow = row;
                            }
                        }
                    }
                    if ( best <= -1 )
                    {
                        for ( int k = 0; k < number; k++ )
                        {
                            int col, row;
                            if ( reverseFlag )
                            {
                                col = cursorCol + number;
                                row = cursorRow + ( number - k );
                            }
                            else
                            {
                                col = cursorCol + ( number - k );
                                row = cursorRow + number;
                            }
                            col = wrapCol( col );
                            row = wrapRow( row );
                            int piece = pieceAt( col, row );
                            if ( piece >= 0 && piece < PIECES )
                            {
                                int score = k * k + ( number - k ) * ( number - k );
                                if ( best == -1 || best > score )
                                {
                                    best = score;
                                    bestCol = col;
                                    bestRow = row;
                                }
                            }
                        }
                        if ( best <= -1 )
                        {
                            number++;
                            continue;
                        }
                        cursorCol = bestCol;
                        cursorRow = bestRow;
                        moveDir = 0;
                        break;
                    }
                    cursorCol = bestCol;
                    cursorRow = bestRow;
                    moveDir = 8;
                    break;
                }
            }
            else
            {
                cursorRow++;
                cursorCol++;
            }
        }
        else if ( -1 == pendingKey )
        {
            // Open the in-game menu
            if ( ST_PLAYING == state )
            {
                // Key −1 opens the pause menu only while playing; in any case it returns before
                // the key-0 check.
                openMenu();
                return;
            }
            return;
        }

        // This check sits after the chain rather than inside it, so a key that also maps to a game
        // action is handled by both.
        if ( Canvas.KEY_NUM0 == pendingKey )
        {
            // '0': show a hint, costs time in timed mode
            GameScreen.playSound( 63 );
            // A requested hint costs 10 seconds in mode 1, clamped at 0; hintDone false makes
            // paint show the hint message, which automatic hints do not show.
            if ( GameScreen.hintsOn && findNextTarget() )
            {
                selActive = 0;
                if ( 1 == mode )
                {
                    timeLeft -= 10000;
                    if ( timeLeft < 0 ) timeLeft = 0;
                }
                hintOn = true;
                hintDone = false;
            }
            // Runs even when no pair is found, so key 0 also delays the next automatic hint.
            syncClock();
        }
    }

    // Moves the cursor to the nearest tile in the columns to the right
    private static void moveSearch()
    {
        // Sweeps the column dist places to the right over rows from..to; the score is row offset²
        // + dist², plus 100 once the column wraps past 7. The row window narrows as in the left
        // search. By default the strict test keeps the upper of equal rows; reverseFlag takes the
        // lower.
        int dist = 1, best = -1, row = 0, to = 4, from = 0, bestCol = 0, bestRow = 0;
        while ( true )
        {
            if ( row > to )
            {
                if ( best > -1 )
                {
                    if ( Math.abs( bestRow - cursorRow ) <= dist )
                    {
                        // moveDir stays 4 only when the result lies above the cursor row.
                        moveDir = bestRow < cursorRow ? 4 : 0;
                        cursorCol = bestCol;
                        cursorRow = bestRow;
                        return;
                    }
                    from = cursorRow - ( Math.abs( bestRow - cursorRow ) - 1 );
                    if ( from < 0 ) from = 0;
                    to = cursorRow + ( Math.abs( bestRow - cursorRow ) - 1 );
                    if ( to >= ROWS ) to = 4;
                }
                dist++;
                row = from;
                continue;
            }
            int penalty = 0;
            int col = cursorCol + dist;
            if ( col > 7 ) penalty = 100;
            col = wrapCol( col );
            int piece = pieceAt( col, row );
            if ( piece >= 0 && piece < PIECES )
            {
                int score = ( row - cursorRow ) * ( row - cursorRow ) + dist * dist + penalty;
                if ( best == -1 || ( reverseFlag ? best >= score : best > score ) )
                {
                    best = score;
                    bestCol = col;
                    bestRow = row;
                }
            }
            row++;
        }
    }

    // Find the next free tile after the current hint that has a free partner
    private static boolean findNextTarget()
    {
        // Scans the grid row by row, starting just after the current hint cell and wrapping from
        // (7,4) back to (0,0). Each free cell with a top tile becomes the hint, and a second
        // wrapping scan looks for a free cell with the same face. It returns true at the first
        // pair found. The hint cell moves even when the result is false.
        int startCol = hintCol, startRow = hintRow;
        int row = startRow, col = startCol + 1;
        while ( row < ROWS )
        {
            while ( true )
            {
                if ( col >= COLS )
                {
                    row++;
                    col = 0;
                    // Wrapping row keeps the outer loop from exiting on its own; it ends only
                    // through a return.
                    if ( row == ROWS ) row = 0;
                    break;
                }
                // The scan stops when it is back at the start cell, so that cell is never tried as
                // the first tile of a pair.
                if ( row == startRow && col == startCol ) return false;
                if ( isFree( col, row ) )
                {
                    byte top = cells[col][row][0];
                    if ( top > 0 && cells[col][row][top] <= PIECES )
                    {
                        hintCol = col;
                        hintRow = row;
                        int col2 = col + 1, row2 = row;
                        search:
                        while ( row2 < ROWS )
                        {
                            while ( true )
                            {
                                if ( col2 >= COLS )
                                {
                                    col2 = 0;
                                    if ( ++row2 >= ROWS ) row2 = 0;
                                    break;
                                }
                                // The partner scan gives up once it wraps back to the candidate,
                                // and the outer scan goes on to the next cell.
                                if ( row2 == row && col2 == col ) break search;
                                if ( isFree( col2, row2 ) )
                                {
                                    byte top2 = cells[col2][row2][0];
                                    if ( top2 > 0 && cells[col2][row2][top2] == cells[hintCol][hintRow][top] )
                                    {
                                        hintTargetCol = col2;
                                        hintTargetRow = row2;
                                        return true;
                                    }
                                }
                                col2++;
                            }
                        }
                    }
                }
                col++;
            }
        }
        return false;
    }

    /**
     * Sets the soft keys, then chooses one of three paths: tutorial pages when entered from screen
     * 7 or on the first run, a new deal of level i, or a restore from the save slot when
     * continueSaved is set.
     */
    public static void startLevel( int i )
    {
        syncClock();
        hintOn = false;

        frame = 0;
        levelArg = i;

        GameScreen.instance.setRightSoftKey( GameScreen.instance.getStrings( 2 ).getString( 15 ) );
        GameScreen.instance.setLeftSoftKey( GameScreen.instance.getStrings( 2 ).getString( 4 != GameMenu.currentScreen ? 8 : 7 ) );

        // Entered from screen 7, the tutorial opens on page 0 with next highlighted, in the state
        // without a start button.
        if ( 7 == GameMenu.currentScreen )
        {
            state = 3;
            phase = 0;
            menuIndex = 1;
            initBoard();
            return;
        }

        // First run shows the tutorial (state 2)
        if ( firstRun )
        {
            state = 2;
            phase = 0;
            menuIndex = 1;
            initBoard();
            return;
        }

        if ( !continueSaved )
        {
            state = ST_PLAYING;

            cursorCol = 5;
            cursorRow = 8;

            // The level resource gives a stack height per column and row; layers 1..height get
            // UNDEALT and the rest −1. For example, height 2 fills layers 1 and 2.
            byte[][] level = (byte[][]) GameScreen.instance.getResource( 13 + i );
            for ( int j = 0; j < ROWS; j++ )
                for ( int k = 0; k < COLS; k++ )
                    for ( int l = 1; l < NLAYERS; l++ )
                        cells[ k ][ j ][ l ] = (byte) ( ( level[k][j] < l ) ? -1 : UNDEALT );

            // Sets layer 0 of each stack to the highest layer holding a value ≥ 0, or −1 for an
            // empty stack, so isFree and pieceAt work while dealing.
            for ( int l = 1; l < NLAYERS; l++ )
                for ( int j = 0; j < ROWS; j++ )
                    for ( int k = 0; k < COLS; k++ )
                    {
                        if ( cells[ k ][ j ][ l ] <= 0 ) cells[ k ][ j ][ l ] = -1;
                        cells[ k ][ j ][0] = -1;
                        if ( cells[ k ][ j ][1] >= 0 )
                            cells[ k ][ j ][0] = 1;
                        if ( cells[ k ][ j ][2] >= 0 )
                            cells[ k ][ j ][0] = 2;
                        if ( cells[ k ][ j ][3] >= 0 )
                            cells[ k ][ j ][0] = 3;
                        if ( cells[ k ][ j ][4] >= 0 )
                            cells[ k ][ j ][0] = 4;
                        if ( 0 != cells[ k ][ j ][ l ] )
                        {
                            cursorCol = cursorCol > k ? k : cursorCol;
                            cursorRow = j < cursorRow ? j : cursorRow;
                        }
                    }

            int u = 0;
            for ( int l = 1; l < NLAYERS; l++ )
                for ( int j = 0; j < ROWS; j++ )
                    for ( int k = 0; k < COLS; k++ )
                        if ( cells[ k ][ j ][ l ] == UNDEALT ) u++;

            // One tile per UNDEALT slot; the deal below places tiles two at a time, so this count
            // is used as a pair count.
            tilesLeft = u;

            pairCol = new byte[u];
            pairRow = new byte[u];
            pairType = new byte[u];
            pairFlag = new byte[u];

            u = 0;
            for ( int l = 1; l < NLAYERS; l++ )
                for ( int j = 0; j < ROWS; j++ )
                    for ( int k = 0; k < COLS; k++ )
                        if ( cells[ k ][ j ][ l ] == UNDEALT )
                        {
                            pairCol[u] = (byte) k;
                            pairRow[u] = (byte) j;
                            pairType[u] = (byte) l;
                            // −1 marks a tile not yet given a removal round.
                            pairFlag[u] = -1;
                            u++;
                        }

            // Number of different piece types used on this board
            int groups = tilesLeft / ( tilesLeft <= 70 ? 4 : 6 );
            groups += ( tilesLeft % ( tilesLeft <= 70 ? 4 : 6 ) != 0 ) ? 1 : 0;

            shuffleCount = groups;
            shuffleIds = new byte[shuffleCount];

            // Draws distinct face types by rejection: a random id already taken is drawn again. A
            // full 160-tile grid needs 27, within the 42 available.
            for ( int k = 0; k < shuffleCount; k++ )
            {
                boolean unique = false;
                while ( !unique )
                {
                    unique = true;
                    int x = Math.abs( GameScreen.getRandom( PIECES ) );
                    for ( int l = 0; l < k; l++ )
                    {
                        if ( shuffleIds[l] == x )
                        {
                            unique = false;
                        }
                    }
                    if ( unique )
                    {
                        shuffleIds[k] = (byte) x;
                        break;
                    }
                }
            }

            // Order the pairs by taking free tiles away, so the board can be solved
            int first = 0, picked = 0;
            for ( int l = 0; l < u >> 1; l++ )
            {
                boolean done = false;
                while ( !done )
                {
                    if ( l == ( ( u >> 1 ) - 1 ) )
                    {
                        for ( int k = 0; k < u; k++ )
                            if ( pairFlag[k] == -1 )
                                pairFlag[k] = (byte) l;
                        done = true;
                        continue;
                    }
                    int x = Math.abs( GameScreen.getRandom( u ) );

                    // The layer test accepts layer 4, or a tile whose next layer up is already −1;
                    // isFree then checks the horizontal sides of the stack top.
                    if ( pairFlag[x] <= -1
                            && ( picked != 1 || pairCol[x] != pairCol[first] || pairRow[x] != pairRow[first] )
                            && ( pairType[x] >= 4 || cells[ pairCol[x] ][ pairRow[x] ][ pairType[x] + 1 ] == -1 )
                            && isFree( pairCol[x], pairRow[x] ) )
                    {
                        if ( picked != 0 )
                        {
                            pairFlag[first] = (byte) l;
                            // Removal matches the FIRE branch: the slot becomes −1 and the top
                            // index drops, becoming −1 when the stack is emptied.
                            cells[ pairCol[first] ][ pairRow[first] ][ pairType[first] ] = -1;
                            cells[ pairCol[first] ][ pairRow[first] ][0] = ( cells[ pairCol[first] ][ pairRow[first] ][0] > 1 ) ? (byte) ( cells[ pairCol[first] ][ pairRow[first] ][0] - 1 ) : -1;
                            pairFlag[x] = (byte) l;
                            cells[ pairCol[x] ][ pairRow[x] ][ pairType[x] ] = -1;
                            cells[ pairCol[x] ][ pairRow[x] ][0] = ( cells[ pairCol[x] ][ pairRow[x] ][0] > 1 ) ? (byte) ( cells[ pairCol[x] ][ pairRow[x] ][0] - 1 ) : -1;
                            picked = 0;
                            done = true;
                        }
                        else
                        {
                            done = false;
                            picked++;
                            first = x;
                        }
                    }
                }
            }

            // Swap sort into descending round order, which keeps the two tiles of each round next
            // to each other, the last removed pair first.
            for ( int k = 0; k < u; k++ )

                for ( int l = k; l < u; l++ )

                    if ( pairFlag[l] > pairFlag[k] )
                    {
                        byte os = pairFlag[l];
                        pairFlag[l] = pairFlag[k];
                        pairFlag[k] = os;

                        os = pairCol[l];
                        pairCol[l] = pairCol[k];
                        pairCol[k] = os;

                        os = pairRow[l];
                        pairRow[l] = pairRow[k];
                        pairRow[k] = os;

                        os = pairType[l];
                        pairType[l] = pairType[k];
                        pairType[k] = os;

                    }

            // Put the pieces back, two by two
            shuffleIndex = 0;
            shuffleCursor = 0;
            do
            {
                cells[ pairCol[shuffleCursor] ][ pairRow[shuffleCursor] ][ pairType[shuffleCursor] ] = shuffleIds[shuffleIndex];
                if ( cells[ pairCol[shuffleCursor] ][ pairRow[shuffleCursor] ][0] < pairType[shuffleCursor] )
                    cells[ pairCol[shuffleCursor] ][ pairRow[shuffleCursor] ][0] = pairType[shuffleCursor];
                shuffleCursor++;
                cells[ pairCol[shuffleCursor] ][ pairRow[shuffleCursor] ][ pairType[shuffleCursor] ] = shuffleIds[shuffleIndex];
                if ( cells[ pairCol[shuffleCursor] ][ pairRow[shuffleCursor] ][0] < pairType[shuffleCursor] )
                    cells[ pairCol[shuffleCursor] ][ pairRow[shuffleCursor] ][0] = pairType[shuffleCursor];
                shuffleCursor++;
                shuffleIndex++;
                if ( shuffleIndex >= shuffleCount ) shuffleIndex = 0;
            } while ( shuffleCursor < tilesLeft );

            // If the top-left cell has no tile, moveSearch moves the cursor right to the nearest
            // tile.
            int corner = pieceAt( 0, 0 );
            if ( corner < 0 || corner > PIECES ) moveSearch();

            // The pair lists are needed only while dealing and are dropped here.
            pairCol = null;
            pairRow = null;
            pairType = null;
            pairFlag = null;

            moveDir = 0;
            if ( mode != 0 )
            {
                // Any nonzero mode starts at 1.5 seconds per tile, and limit is twice that, so the
                // bar starts half full; for example, 64 tiles give 96000 ms and a limit of 192000.
                timeLeft = tilesLeft * 1000 * 3 / 2;
                limit = timeLeft << 1;
            }
            else
            {
                timeLeft = 0;
            }
            selActive = 0;
            lastTick = GameScreen.instance.elapsedTime;
            GameScreen.playSound( 60 );
            return;
        }

        // Reload saved level
        GameScreen.instance.loadSlot( GameScreen.slot );
        // The board, time, cursor and tutorial flag come from the save slot.
        state = ST_PLAYING;
        selActive = 0;
        lastTick = GameScreen.instance.elapsedTime;
        GameScreen.playSound( 60 );
    }

    public static void loadAssets()
    {
        // Loads only when facesSprite is null, that is on the first call or after releaseAssets.
        if ( null == facesSprite )
        {
            facesSprite = GameScreen.instance.getImage( 53 );
            tileSprite = GameScreen.instance.getImage( 54 );
            pointerSprite = GameScreen.instance.getImage( 55 );

            // The shift binds more loosely than the subtraction, so this is (width − panelW) / 2,
            // which centres the panel.
            panelLeft = GameMenu.screenWidth - panelW >> 1;
            panelTop = GameMenu.screenHeight - panelH >> 1;

            tileW = tileSprite.cellWidth;
            tileH = tileSprite.lineHeight;
            // With tileH 24, the inset is 3; with tileW 22, each column then takes 19 pixels and
            // eight columns take 152, so a width of 176 gives boardX (176 − 152) / 2 = 12.
            tileInset = tileH / 8;
            boardX = GameMenu.screenWidth - ( tileW - tileInset ) * COLS >> 1;

            strings = GameScreen.instance.getStrings( 58 );
        }
    }

    public static void save( DataOutputStream ds ) throws IOException
    {
        // Write grid
        int i, j, k;
        // Writes all 200 stack bytes in column, row, layer order, then time, cursor and selection
        // flag as ints, then the tutorial flag; load reads the same order.
        for ( i = 0; i < cells.length; i++ ) {
            for ( j = 0; j < cells[i].length; j++ ) {
                for ( k = 0; k < cells[i][j].length; k++ ) {
                    ds.writeByte( cells[i][j][k] );
                }
            }

        }

        // Write game statistics
        ds.writeInt( timeLeft );   // time

        ds.writeInt( cursorCol ); // cursorCol
        ds.writeInt( cursorRow ); // cursorRow
        ds.writeInt( selActive ); // selActive
        ds.writeBoolean( firstRun ); // Tutorial flag
    }

    public static void load( DataInputStream ds ) throws IOException
    {
        // Read grid
        int i, j, k;
        // Must read exactly what save wrote and in the same order; any change to save needs the
        // same change here.
        for ( i = 0; i < cells.length; i++ ) {
            for ( j = 0; j < cells[i].length; j++ ) {
                for ( k = 0; k < cells[i][j].length; k++ ) {
                    cells[i][j][k] = ds.readByte();
                }
            }

        }

        // Read game statistics
        timeLeft = ds.readInt();   // time

        cursorCol = ds.readInt(); // cursorCol
        cursorRow = ds.readInt(); // cursorRow
        selActive = ds.readInt(); // selActive
        firstRun = ds.readBoolean(); // Tutorial flag
    }

    // Set up the small tutorial board
    private static void initBoard()
    {
        // Clears the whole grid, then builds 3 rows by 4 columns (columns 2..5) on layer 1 plus
        // two tiles on layer 2; drawCells shows only those rows and layers on tutorial pages.
        for ( int i = 0; i < COLS; i++ )
            for ( int j = 0; j < ROWS; j++ )
                for ( int k = 0; k < NLAYERS; k++ )
                    cells[i][j][k] = -1;

        cells[2][0][1] = 14;
        cells[3][0][1] = 4;
        cells[4][0][1] = 0;
        cells[5][0][1] = 0;
        cells[2][0][0] = 1;
        cells[3][0][0] = 1;
        cells[4][0][0] = 1;
        cells[5][0][0] = 1;
        cells[2][1][1] = 0;
        cells[3][1][1] = 14;
        cells[4][1][1] = 9;
        cells[5][1][1] = 9;
        cells[2][1][0] = 1;
        cells[3][1][0] = 2;
        cells[4][1][0] = 2;
        cells[5][1][0] = 1;
        cells[2][2][1] = 4;
        cells[3][2][1] = 0;
        cells[4][2][1] = 14;
        cells[5][2][1] = 14;
        cells[2][2][0] = 1;
        cells[3][2][0] = 1;
        cells[4][2][0] = 1;
        cells[5][2][0] = 1;
        cells[3][1][2] = 9;
        cells[4][1][2] = 9;

        // Page 0 starts by highlighting a pair; findNextTarget continues from the last hint cell.
        if ( 0 == phase ) findNextTarget();

        // Every page starts its animation from step 0 with no selection.
        stepIndex = 0;
        stepTimer = 0;
        stepBudget = 0;

        selActive = 0;

        switch ( phase )
        {
            case 0:
            case 1:
            case 2:
            case 3:
                // Sets the timer-bar scale: 90000 ms for pages 0..3 and 50000 ms for pages 4..6.
                limit = 10000 * 9;
                break;
            case 4:
            case 5:
            case 6:
                limit = 10000 * 5;
                break;
            default:
                break;
        }

        lastTick = GameScreen.instance.elapsedTime;
        // Starting demo timer: 4000 ms on page 4, 20500 ms on pages 5 and 6, 0 elsewhere.
        if ( phase != 5 && phase != 6 )
        {
            if ( phase == 4 ) stepBudget = 4000;
            return;
        }
        stepBudget = 10000 * 2 + 500;
    }

    // Build the in-game menu
    public static void openMenu()
    {
        // Pausing stops the clock, since updateGame advances time only in ST_PLAYING.
        state = ST_MENU;

        int y, u;

        queueSize = 0;

        // The item spacing is this font value plus 3 pixels.
        u = GameScreen.instance.getFont( 12 ).cellWidth;

        // Title
        queueItem( ITEM_TITLE, strings.getString( 1 ), 0, 4, 12 );

        // Centres the four entries in the panel below the title; for example, with panelH 95 and u
        // 8, the spacing is 11 and y = (95 − 55 − 4) / 2 + 11 = 29, placing the entries at 29, 40,
        // 51 and 62.
        y = ( panelH - ( u + 3 ) * 5 - 4 ) / 2 + ( u + 3 );
        queueItem( ITEM_MENU, strings.getString( 0 ), 0, y, 12 );
        y += u + 3;
        queueItem( ITEM_MENU, strings.getString( 4 ), 0, y, 12 );
        y += u + 3;

        // Sound on/off
        if ( GameScreen.soundEnabled )
            queueItem( ITEM_MENU, strings.getString( 10 ), 0, y, 12 );
        else
            queueItem( ITEM_MENU, strings.getString( 11 ), 0, y, 12 );

        // Entry order must match the case numbers in updateGame: 1 resume, 2 restart, 3 sound, 4
        // exit.
        queueItem( ITEM_MENU, strings.getString( 5 ), 0, y + ( u + 3 ), 12 );

        // Starts on the first selectable entry, skipping the title.
        queueIndex = 1;
    }

    private static void drawTimer( Graphics g, int time, int y )
    {
        // Draws a label and the whole seconds beside a bar 59 pixels wide, filled in proportion to
        // time / limit.
        BitmapFont spr = GameScreen.instance.getFont( 12 );
        spr.setSubFrame( 0 );
        spr.drawTextAligned( g, strings.getString( 7 ), panelX - 3, y - 4 + 4, 40 );
        spr.drawTextAligned( g, String.valueOf( time / 1000 ), panelX + 59 + 3, y - 4 + 4, 36 );

        g.setColor( 0x3D1E5B );
        g.fillRect( panelX - 2, y - 4 - 5, 63, 8 );

        if ( time < 10000 && 0 < time )
        {
            // Frame blinks through a color cycle when time runs low
            int cycle = time / 2 % 768;
            int red, green, blue;
            if ( cycle <= 512 )
            {
                if ( cycle <= 256 )
                {
                    red = cycle * 0 / 256 + 255;
                    green = cycle * 0 / 256 + 255;
                    blue = cycle * -255 / 256 + 255;
                }
                else
                {
                    blue = 0;
                    int part = cycle - 256;
                    red = part * -13 / 256 + 255;
                    green = part * -255 / 256 + 255;
                }
            }
            else
            {
                green = cycle - 512;
                blue = green;
                red = green * 13 / 256 + 242;
            }
            g.setColor( ( red << 16 ) + ( green << 8 ) + blue );
        }
        else
        {
            g.setColor( 0xB464C6 );
        }

        int barY = y - 4 - 3;
        g.drawRect( panelX - 1, y - 4 - 4, 60, 5 );
        g.setColor( 0xF20000 );

        if ( time <= 0 ) time = 0;
        // With a time of 96000 and a limit of 192000, the bar is 29 pixels wide; negative time is
        // clamped to 0 first.
        g.fillRect( panelX, barY, 59 * time / limit, 4 );
    }

    // Draw the board; the tutorial board uses fewer rows and layers
    private static void drawCells( Graphics g, boolean flag, int y )
    {
        // The face sheet is 7 columns by 6 rows; face p is cut from column p % 7 and row p / 7, so
        // face 16 comes from column 2, row 2.
        int off_a = ( facesSprite.cellWidth / 7 );
        int layers = NLAYERS;
        int off_b = ( facesSprite.lineHeight / 6 );
        int lines = ROWS;

        if ( flag )
        {
            // The tutorial board shows rows 0..2 and layers 1..2, matching what initBoard builds.
            lines = ROWS - 2;
            layers = NLAYERS - 2;
        }
        // Loop over all cells, draw stacked tiles
        for ( int j = 0; j < lines; j++ )
        {
            for ( int i = 0; i < COLS; i++ )
            {
                for ( int l = 1; l < layers; l++ )
                {
                    byte piece_type = cells[i][j][l];
                    if ( 0 <= piece_type && PIECES > piece_type )
                    {
                        // Draw box
                        tileSprite.setFrame( 0 );
                        if ( flag )
                        {
                            // On tutorial pages, page 0 always highlights the hint pair, other
                            // pages blink it, and on pages 1 and 5 the scripted selection takes
                            // priority.
                            if ( ( phase == 0 || hintOn && 0 != ( frame & 1 ) )
                                    && ( ( hintCol == i && hintRow == j )
                                    || ( hintTargetCol == i && hintTargetRow == j ) ) )
                            {
                                tileSprite.setFrame( 2 );
                            }
                            if ( ( phase == 1 || phase == 5 ) && selActive > 0 && selCol == i && selRow == j )
                            {
                                tileSprite.setFrame( 1 );
                            }
                        }
                        else if ( hintOn && 0 != ( frame & 1 ) )
                        {
                            if ( ( hintCol == i && hintRow == j )
                                    || ( hintTargetCol == i && hintTargetRow == j ) )
                            {
                                tileSprite.setFrame( 2 );
                            }
                        }
                        else if ( selActive > 0 && selCol == i && selRow == j && cells[i][j][0] == l )
                        {
                            tileSprite.setFrame( 1 );
                        }
                        // Each layer above 1 shifts the tile up and left by tileInset, which makes
                        // stacks look raised.
                        int dx = boardX + ( i * ( tileW - tileInset ) ) - ( tileInset * ( l - 1 ) );
                        int dy = y + ( j * ( tileH - tileInset ) ) - ( tileInset * ( l - 1 ) );

                        tileSprite.drawAt( g, dx, dy );

                        // Draw the piece only on a tile with nothing above it
                        if ( layers - 1 == l
                                || 0 > cells[i][j][l + 1]
                                || cells[i][j][l + 1] >= PIECES )
                        {
                            // The face is drawn one pixel inside the box, and only on the tile
                            // that is uncovered.
                            facesSprite.drawClipped( g, dx + 1, dy + 1, off_a * ( piece_type % 7 ), off_b * ( piece_type / 7 ), off_a, off_b );
                        }
                    }
                }
            }
        }
        // Counting once per call makes the hint highlight alternate between frames.
        frame++;
    }

    /* ======================================================
     * Main render
     * ====================================================== */

    public static void paint( Graphics g )
    {
        if ( 2 != state && 3 != state )
        {
            GameMenu.drawFrame( g, 0, GameMenu.screenWidth, GameMenu.screenHeight, true );
            BitmapFont smallFont = GameScreen.instance.getFont( 12 );
            if ( 1 != mode )
            {
                // Elapsed time
                String clock = "";
                // Formats as h:mm:ss, with hours shown only when nonzero; for example, 3725000 ms
                // becomes 1:02:05.
                int h = timeLeft / 3600000;
                if ( h > 0 ) clock = "" + h + ":";
                h = timeLeft / 60000 % 60;
                if ( h < 10 ) clock = clock + "0";
                clock = clock + h + ":";
                h = timeLeft / 1000 % 60;
                if ( h < 10 ) clock = clock + "0";
                clock = clock + h;
                smallFont.drawText( g, strings.getString( 2 ) + clock, 8, 7 );
            }
            else
            {
                drawTimer( g, timeLeft, 15 );
                // Only a key-0 hint in mode 1 shows this message, because automatic hints set
                // hintDone.
                if ( hintOn && !hintDone )
                {
                    smallFont.drawTextAligned( g, strings.getString( 3 ), GameMenu.screenWidth / 2, GameMenu.screenHeight - 20, 17 );
                }
            }
            byte curIndex = 0;
            drawCells( g, false, boardY );
            // curIndex lifts the pointer with the top tile, and an empty stack (−1) counts as 0.
            if ( cursorCol >= 0 && cursorRow >= 0 )
            {
                curIndex = cells[cursorCol][cursorRow][0];
                if ( curIndex < 0 ) curIndex = 0;
            }
            pointerSprite.drawAt( g, boardX + cursorCol * ( tileW - tileInset ) - tileInset * ( curIndex - 1 ) - 9, boardY + cursorRow * ( tileH - tileInset ) - tileInset * ( curIndex - 1 ) + 9 );

            if ( ST_MENU == state )
            {
                GameMenu.drawFrame( g, panelTop, panelW, panelH, true );

                // Items are centred on the middle of the panel.
                int itemX = panelLeft + ( panelW >> 1 );

                BitmapFont font = GameScreen.instance.getFont( 6 );

                for ( int i = 0; i < queueSize; i++ )
                {
                    // The title and the highlighted entry use sub-frame 2 and other entries
                    // sub-frame 0; arrows flank the highlighted entry at half its text width plus
                    // 2 pixels on each side.
                    switch ( queueKind[i] )
                    {
                        case ITEM_TITLE:
                            font.setSubFrame( 2 );
                            break;
                        case ITEM_MENU:
                        {
                            int btnWidth = font.measureWidth( (String) queueData[i] ) + 4;
                            if ( queueIndex == i )
                            {
                                // Arrows around the selected entry
                                BitmapFont sprite = GameScreen.instance.getImage( 10 );
                                sprite.drawAnchored( g, itemX - btnWidth / 2, panelTop + queueY[i], 24 );
                                sprite.drawAnchored( g, itemX + btnWidth / 2, panelTop + queueY[i], 20 );
                                font.setSubFrame( 2 );
                                break;
                            }
                            font.setSubFrame( 0 );
                            break;
                        }
                        default:
                            continue;
                    }
                    font.drawTextAligned( g, (String) queueData[i], itemX, panelTop + queueY[i], 17 );
                }
            }
            return;
        }

        // Tutorial screens
        GameMenu.drawFrame( g, 0, GameMenu.screenWidth, GameMenu.screenHeight, true );
        // Tutorial layout: the small board at y 14, the page text below it, then the button row at
        // the bottom of the screen.
        BitmapFont box = GameScreen.instance.getFont( 6 );
        BitmapFont smallFont = GameScreen.instance.getFont( 12 );
        smallFont.setSubFrame( 0 );
        BitmapFont pageArrow = GameScreen.instance.getImage( 56 );
        int l = 3 * tileH;
        // Places the text block between the three tile rows of the board and the bottom buttons.
        int t = l + 14 + ( GameMenu.screenHeight - 5 - 8 - 1 - l - 40 - pageArrow.lineHeight - 3 ) / 2 - 2;
        drawCells( g, true, 14 );
        String[] lines = smallFont.wrapText( GameScreen.instance.getStrings( 59 ).getString( 0 + phase ), GameMenu.textWrapWidth );
        for ( int i = 0; i < lines.length; i++ )
        {
            smallFont.drawTextAligned( g, lines[i], 4, t + i * 8, 4 );
        }
        String pageNumber = String.valueOf( phase + 1 ) + "";
        int x = pageArrow.cellWidth;
        int a = box.measureWidth( pageNumber );
        int s = x + 3;
        // Centres previous arrow, page number, next arrow and, in state 2, the start mark; each
        // arrow slot is the arrow width plus 3 pixels.
        int o = ( GameMenu.screenWidth - ( s * ( ( 2 == state ) ? 3 : 2 ) + a ) ) / 2;
        int numberX = o + ( x + 3 );
        // Frame 0 marks the highlighted button; transform 1 draws the same arrow image mirrored
        // for previous.
        pageArrow.setFrame( ( 0 != menuIndex ) ? 1 : 0 );
        pageArrow.setTransform( 1 );
        pageArrow.drawAnchored( g, o, GameMenu.screenHeight - 3, 36 );
        box.drawTextAligned( g, pageNumber, numberX, GameMenu.screenHeight - 3, 36 );
        pageArrow.setFrame( ( 1 != menuIndex ) ? 1 : 0 );
        pageArrow.setTransform( 0 );
        int nextX = numberX + ( a + 3 );
        pageArrow.drawAnchored( g, nextX, GameMenu.screenHeight - 3, 36 );
        if ( 2 == state )
        {
            BitmapFont startMark = GameScreen.instance.getImage( 57 );
            startMark.setFrame( ( menuIndex == 2 ) ? 0 : 1 );
            startMark.drawAnchored( g, nextX + ( x + 3 ), GameMenu.screenHeight - 3, 36 );
        }
        if ( phase == 1 )
        {
            g.setClip( 0, 0, GameMenu.screenWidth, GameMenu.screenHeight );
            // Clamping an empty stack (−1) to 0 keeps the pointer at the board's base height.
            byte os = cells[ slotData[stepIndex][0] ][ slotData[stepIndex][1] ][0];
            if ( os < 0 ) os = 0;
            // Action 3 only frames the cell in red here; updateGame does nothing for it.
            if ( orderBase[stepIndex] == 3 )
            {
                g.setColor( 0xFF0000 );
                g.drawRect( boardX + slotData[stepIndex][0] * ( tileW - tileInset ) - tileInset * ( os - 1 ), 14 + slotData[stepIndex][1] * ( tileH - tileInset ) - tileInset * ( os - 1 ), tileW - tileInset, tileH - tileInset );
            }
            pointerSprite.drawAt( g, boardX + slotData[stepIndex][0] * ( tileW - tileInset ) - tileInset * ( os - 1 ) - 9, 14 + slotData[stepIndex][1] * ( tileH - tileInset ) - tileInset * ( os - 1 ) + 9 );
            return;
        }
        if ( phase == 2 )
        {
            smallFont.drawTextAligned( g, strings.getString( 2 ) + "", 10, 13, 32 );
            return;
        }
        // Page 3 shows a fixed 78-second timer on alternate groups of 4 ticks, which makes it
        // blink.
        if ( phase == 3 && ( ( stepTimer >> 2 ) & 1 ) == 0 )
        {
            drawTimer( g, 78000, 13 );
        }
        else if ( phase != 4 )
        {
            if ( phase == 5 )
            {
                // Shows the demo timer less the 4000 ms bonus; during steps 4 and 5 a yellow strip
                // 59·4000/limit pixels wide marks the bonus, 4 pixels with a limit of 50000.
                drawTimer( g, stepBudget - 4000, 13 );
                if ( stepIndex >= 4 && stepIndex < 6 )
                {
                    // Time bonus of the removed pair
                    g.setColor( 0xFFFF7B );
                    g.fillRect( 59 * ( stepBudget - 4000 ) / limit + panelX, 6, 236000 / limit, 4 );
                }
                int d = stepIndex;
                // During pause steps 5..7 the pointer stays on the cell of step 4.
                if ( d >= 5 ) d = 4;
                byte top = cells[ slotData[d][0] ][ slotData[d][1] ][0];
                if ( top < 0 ) top = 0;
                pointerSprite.drawAt( g, boardX + slotData[d][0] * ( tileW - tileInset ) - tileInset * ( top - 1 ) - 9, 14 + slotData[d][1] * ( tileH - tileInset ) - tileInset * ( top - 1 ) + 9 );
                return;
            }
            if ( phase == 6 )
            {
                drawTimer( g, stepBudget, 13 );
                return;
            }
        }
        else
        {
            drawTimer( g, stepBudget, 13 );
            // A nonzero stepIndex means the page-4 demo time has run out, and the end panel is
            // drawn over the board.
            if ( 0 != stepIndex )
            {
                GameMenu.drawFrame( g, 20, 98, 47, true );
                BitmapFont n = GameScreen.instance.getImage( 7 );
                n.drawAnchored( g, GameMenu.screenWidth / 2, 26, 17 );
                GameScreen.instance.getFont( 6 ).drawTextAligned( g, GameScreen.instance.getStrings( 2 ).getString( 5 ), GameMenu.screenWidth / 2, 26 + n.lineHeight + 6, 17 );
                return;
            }
        }
    }

}
