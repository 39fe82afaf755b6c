/*
 * Drives a small game canvas by switching one static state among main menu, level menu, game board
 * and five loading states, and routing each tick, paint and input event to GameMenu or Board to
 * match. showMainMenu, showLevelMenu and showLevelIntro unload packs, queue new ones and enter a
 * loading state; loader events 4, 5 and 6 in onEvent then reset the progress bar, update it and
 * finally switch to the target state. Network callbacks become events 101 to 104, which only the
 * main menu handles. Settings and per-slot progress are kept as records that start with VERSION
 * and must be read back in the exact field order they are written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends PackCanvas {
    /**
     * Base board id; leaderboardId adds currentLevel, so levels 0 to 3 map to 10801 to 10804.
     */
    public static final int LEADERBOARD_ID = 10801;

    /**
     * Values for state; 4 to 8 are loading states, which drawFrame shows as a progress bar and
     * onEvent handles together until event 6 moves on to the target state.
     */
    public static final int S_MAIN_MENU = 1;
    public static final int S_GAME = 2;
    public static final int S_LEVEL_MENU = 3;
    public static final int S_LOADING = 4;
    public static final int S_LOADING_MAIN_MENU = 5;
    public static final int S_LOADING_LEVEL = 6;
    public static final int S_LOADING_GALLERY = 7;
    public static final int S_LOADING_LEVEL_MENU = 8;

    /**
     * First int of both the settings and the slot records; a record holding any other value is
     * skipped instead of read, so changing either layout needs this value changed too.
     */
    private static final int VERSION = 18;
    private static final String KEY_SETTINGS = "RxnSMapp";
    /**
     * Slot records are stored under this key followed by the slot index, for example "account1".
     */
    private static final String KEY_ACCOUNT = "account";

    public static final int LEVEL_COUNT = 4;

    /**
     * Set by the constructor; the static playSound reads resources through it, so it must be set
     * before any sound is played.
     */
    public static GameScreen instance = null;

    private static int state = 0;

    /**
     * Screen that menu.open receives once loading ends; the cancel handling in onEvent also
     * compares it.
     */
    public static int nextScreen = -1;
    /**
     * Set by showState and cleared again by showLevelMenu and showLevelIntro, so it stays set only
     * after a cancel that reloads the main menu; while set, the loading screen shows no left soft
     * key.
     */
    private static boolean afterCancel = false;

    /**
     * Level passed to Board.startLevel when an S_LOADING_LEVEL load finishes; showLevelIntro
     * leaves it unchanged on resume.
     */
    public int loadingLevel = 0;

    public GameServerClient network = null;

    public static SoundPlayer audio = new SoundPlayer();

    public static int screenWidth;
    public static int screenHeight;

    public static boolean won = false;
    public static boolean musicRequested = false;

    public static boolean firstLaunch = true;
    public static boolean firstRun = true;
    public static boolean musicOn = true;
    public static boolean sfxOn = true;

    public static boolean soundEnabled = true;
    public static boolean showScorePostInfo = true;
    public static boolean showAccountInfo = true;

    public static boolean hintsOn = true;

    /**
     * Active save slot, 0 or 1; it indexes names and passwords and picks the account record, and
     * saveAccount always switches it to 1.
     */
    public static int slot = 0;
    public static String[] names = {"", ""};
    public static String[] passwords = {"", ""};
    public static boolean saved = false;
    public static int currentLevel = 0;

    /**
     * Per-level flags, indexed by level like bestScores; only level 0 starts unlocked, and
     * resetSlot restores that.
     */
    public static boolean[] unlocked = {true, false, false, false};
    public static boolean[] finished = {false, false, false, false};

    /**
     * Index into scores that finishGame writes to; a value with cursor % 4 == 3 is the last of a
     * level's four entries.
     */
    public static int cursor = 0;
    /**
     * Largest level * 4 + count reached so far, raised by finishGame and stored in the slot
     * record.
     */
    public static int maxIndex = 0;
    /**
     * Wins recorded per level; a count of 4 marks a completed level, which resetFinishedLevels
     * clears on load.
     */
    private static int[] counts = new int[LEVEL_COUNT];
    /**
     * Four entries per level for LEVEL_COUNT levels, at level * 4 + entry.
     */
    public static int[] scores = new int[16];
    public static int[] bestScores = new int[LEVEL_COUNT];

    public static GameMenu menu = null;

    public boolean leftSoftKeyShown = false;
    public boolean rightSoftKeyShown = false;

    /**
     * Set when a level's best total improves; hasPendingScores reports whether any level has one.
     */
    public static final boolean[] scorePending = new boolean[LEVEL_COUNT];
    private static Random random = new Random();

    /**
     * Updated by loader event 5 and reset to 0 by event 4.
     */
    private static int loadPercent = 0;

    public GameScreen() {
        // Runs first so the PackCanvas dimensions are current before they are copied into the
        // static fields below.
        sizeChanged(getWidth(), getHeight());

        instance = this;
        setFrameDelay(50);
        screenWidth = PackCanvas.screenWidth;
        screenHeight = PackCanvas.screenHeight;
        network = new GameServerClient("http://games.example/arcade2/", 2, 108);
        // Routes the client's results to the onRequest methods below, which turn them into events.
        network.listener = this;
    }

    public final void onDestroy() {
        audio.stopPlayback();
        ContextHolder.instance.release();
    }

    /**
     * All four callbacks post events 101 to 104 instead of acting at once, so the result is
     * handled in onEvent on the canvas's event path; there only S_MAIN_MENU reacts to them,
     * S_LEVEL_MENU passes them to dispatchInput, and the game and loading states drop them.
     */
    public final void onRequestError() {
        postEvent(103, 0, null);
    }

    public final void onRequestSuccess(short status) {
        postEvent(101, status, null);
    }

    public final void onRequestFailed(short status) {
        postEvent(102, status, null);
    }

    public final void onRequestCancelled(short status) {
        postEvent(104, status, null);
    }

    /**
     * Audio is ticked every frame in every state; loading states tick nothing else.
     */
    public final void update() {
        audio.tick();
        if (S_GAME != state) {
            if (S_MAIN_MENU == state || S_LEVEL_MENU == state) {
                menu.updateTick();
            }
        } else {
            Board.updateGame();
        }
    }

    public final void drawFrame(Graphics g) {
        switch (state) {
            case S_MAIN_MENU:
            case S_LEVEL_MENU:
                menu.paint(g);
                return;
            case S_GAME:
                Board.paint(g);
                return;
            case S_LOADING:
            case S_LOADING_MAIN_MENU:
            case S_LOADING_LEVEL:
            case S_LOADING_GALLERY:
            case S_LOADING_LEVEL_MENU:
                // The bar sits 27 pixels above the bottom with a 10-pixel margin on each side; on
                // a 320-high screen its top edge is at y = 293, and the label above it is anchored
                // at its bottom (anchor 32) one pixel higher.
                int width = screenWidth - 20;
                int height = screenHeight - 20 - 7;

                g.setClip(0, 0, screenWidth, screenHeight);
                GameMenu.drawFrame(g, 0, screenWidth, screenHeight, true);

                BitmapFont bitmapFont = getFont(6);
                bitmapFont.setSubFrame(2);
                bitmapFont.drawTextAligned(g, getStrings(2).getString(0), 10, height - 1, 32);

                // progress bar frame and fill
                g.setColor(5377084);
                g.drawRect(10, height, width - 1, 6);
                g.fillRect(12, height + 2, width - 4, 3);

                g.setColor(10233190);
                g.drawRect(11, height + 1, width - 3, 4);

                g.setColor(16777215);
                // loadPercent is a percentage from 0 to 100. For example, with a 240-wide screen the
                // bar is 220 wide and 50 percent fills (220 - 4) * 50 / 100 = 108 pixels.
                g.fillRect(12, height + 2, ((width - 4) * loadPercent) / 100, 3);
                break;
        }
    }

    /**
     * i is the event code and i1 its parameter; for a key event it is the key, for load progress
     * the percent, for network results the status.
     */
    public final void onEvent(int i, int i1, Object obj) {
        if (state == S_GAME) {
            // During play only codes 0 and 2 reach the board, as a pending key; every other event
            // is dropped.
            if (i != 0 && i != 2) {
                return;
            }
            Board.setPendingKey(i1);
        } else if (state == S_LOADING || state == S_LOADING_MAIN_MENU || state == S_LOADING_LEVEL || state == S_LOADING_GALLERY || state == S_LOADING_LEVEL_MENU) {
            // Code 4 starts a load: the bar is reset and the left soft key gets label 7 or 8 from
            // string table 2, or none after a cancel or while loading the main menu.
            if (4 == i) {
                setRightSoftKey(null);
                if (afterCancel || S_LOADING_MAIN_MENU == state) {
                    setLeftSoftKey(null);
                } else {
                    setLeftSoftKey(getStrings(2).getString(4 == GameMenu.subState || S_LOADING == state ? 7 : 8));
                }
                loadPercent = 0;
            } else if (5 == i) {
                loadPercent = i1;
            } else if (6 == i) {
                // Memory is collected and the thread paused for 30 ms before the new screen is
                // opened; an interrupted sleep is ignored.
                System.gc();
                try {
                    Thread.sleep(30);
                } catch (Exception ignored) {
                }

                // On startup nextScreen is still -1 here unless some other code has set it.
                if (S_LOADING == state) {
                    state = S_MAIN_MENU;
                    menu.open(nextScreen);
                } else if (S_LOADING_LEVEL == state) {
                    // Assets are loaded before the state becomes S_GAME, and the level is started
                    // after, so the board never runs in S_GAME without them.
                    Board.loadAssets();
                    state = S_GAME;
                    Board.startLevel(loadingLevel);
                } else if (S_LOADING_GALLERY == state) {
                    state = S_MAIN_MENU;
                    GameMenu.showGalleryCharacter();
                } else if (S_LOADING_MAIN_MENU == state) {
                    state = S_MAIN_MENU;
                    if (afterCancel) {
                        menu.open(nextScreen);
                    } else {
                        menu.open(nextScreen);
                    }
                } else if (S_LOADING_LEVEL_MENU == state) {
                    state = S_LEVEL_MENU;
                    if (afterCancel) {
                        menu.open(nextScreen);
                    } else {
                        menu.open(nextScreen);
                    }
                }
            } else if (0 == i && -1 == i1) {
                // loading was cancelled: go back to the matching screen
                if (S_LOADING == state) {
                    stop();
                } else if (S_LOADING_LEVEL_MENU == state && 23 == nextScreen) {
                    showState(5, true);
                } else if (S_LOADING_LEVEL_MENU == state && 27 != nextScreen && 34 != nextScreen) {
                    showState(24, true);
                } else if (S_LOADING_LEVEL == state && 23 == GameMenu.subState) {
                    showState(23, false);
                } else if (S_LOADING_LEVEL == state && 26 == GameMenu.subState) {
                    showState(24, true);
                } else if (S_LOADING_LEVEL == state && 23 == GameMenu.subState) {
                    showState(23, false);
                } else if (S_LOADING_LEVEL == state && 4 == GameMenu.subState) {
                    showState(4, true);
                } else if (S_LOADING_LEVEL == state && 25 == GameMenu.subState) {
                    showState(24, true);
                } else if (S_LOADING_LEVEL == state && 7 == GameMenu.subState) {
                    showState(7, true);
                }
            }
        } else if (state == S_MAIN_MENU) {
            // Codes 101 and 102 carry the status from onRequestSuccess and onRequestFailed, 103
            // has no status and opens screen 14, and 104 goes back.
            if (i == 101 || i == 102) {
                menu.onRequestDone(i, i1);
                return;
            } else if (i == 103) {
                menu.showScreen(14);
                return;
            } else if (i == 104) {
                menu.onBack();
                return;
            }

            menu.dispatchInput(i, i1, obj);
        } else if (state == S_LEVEL_MENU) {
            menu.dispatchInput(i, i1, obj);
        }
    }

    /**
     * After a resume with sound on, the main menu plays its music (sound 39) again, except in
     * sub-states 2 and 3.
     */
    public final void onResume() {
        if (soundEnabled) {
            if (state != 9) {
                SoundPlayer.resetStartTime();
                if (S_MAIN_MENU == state && 3 != GameMenu.subState && 2 != GameMenu.subState) {
                    playSound(39);
                }
            }
        }

        // After a resume the board checks its state and the menus are fully invalidated so they
        // repaint.
        if (state == S_GAME) {
            Board.checkState();
        } else if (state == S_MAIN_MENU || state == S_LEVEL_MENU) {
            menu.invalidateAll();
        }
    }

    /**
     * Slot 0 shows screen 19 only on its first run and then persists firstRun as false, so later
     * starts go to screen 24; slot 1 sets subState 1 and opens screen 38.
     */
    public final void startPlaying() {
        if (0 == slot) {
            if (!firstRun) {
                showMainMenu(24);
                return;
            }
            menu.boardId = leaderboardId();
            firstRun = false;
            saveSettings();
            showMainMenu(19);
            return;
        }
        menu.boardId = leaderboardId();
        GameMenu.subState = 1;
        showMainMenu(38);
    }

    public final void exitToMenu() {
        won = false;
        // The slot is not saved when the board is in state 2 or 3.
        if (2 != Board.getState() && 3 != Board.getState()) {
            saveSlot(slot);
        }
        showMainMenu(4);
    }

    /**
     * Works only during play; settings are always written, and the slot is written with saved set
     * to true, so it includes the board's state, unless the board is in state 2 or 3.
     */
    public final void saveGameState() {
        if (state == S_GAME) {
            saveSettings();
            if (2 != Board.getState() && 3 != Board.getState()) {
                saved = true;
                saveSlot(slot);
            }
        }
    }

    /**
     * While a game runs outside board states 2 and 3, pausing writes settings and the slot with
     * the board's state and then calls Board.openMenu.
     */
    public final void onPause() {
        if (soundEnabled) {
            SoundPlayer.suspendPlayback();
        }

        if (state == S_GAME && 2 != Board.getState() && 3 != Board.getState()) {
            saved = true;
            saveSettings();
            saveSlot(slot);
            Board.openMenu();
        }
    }

    public final void onInit() {
        syncSize();

        // Fields are read in the order saveSettings writes them; if reading fails part way, fields
        // read so far keep their new values and the others keep their defaults.
        byte[] buffer = PackCanvas.readRecord(KEY_SETTINGS);
        if (buffer != null) {
            try {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
                DataInputStream dataIn = new DataInputStream(byteIn);
                if (dataIn.readInt() == VERSION) {
                    firstLaunch = dataIn.readBoolean();
                    firstRun = dataIn.readBoolean();
                    soundEnabled = dataIn.readBoolean();
                    showScorePostInfo = dataIn.readBoolean();
                    showAccountInfo = dataIn.readBoolean();
                    hintsOn = dataIn.readBoolean();
                    // The slot loaded below comes from this stored value, so settings must be read
                    // before loadSlot.
                    slot = dataIn.readByte();
                    for (int i = 0; i < 2; i++) {
                        names[i] = dataIn.readUTF();
                        passwords[i] = dataIn.readUTF();
                    }
                } else {
                    byteIn.close();
                    dataIn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        loadSlot(slot);
        // Pack 0 loads at once, while the seven packs below are only queued, with a progress total
        // of 55, and loading starts at advanceProgress after the menu exists.
        loadPack(0, true);
        state = S_LOADING;

        setProgressTotal(55);
        loadPack(7, false);
        loadPack(8, false);
        loadPack(9, false);
        loadPack(10, false);
        loadPack(1, false);
        loadPack(3, false);
        loadPack(2, false);

        menu = new GameMenu(this);
        advanceProgress();
    }

    public final void saveAccount(String name, String password, boolean keep) {
        // An account is always saved in slot 1. Keeping it keeps the existing progress of that
        // slot.
        slot = 1;
        if (!keep) {
            resetSlot(slot);
        }
        // The name and password must be assigned after resetSlot, which blanks them for the
        // current slot.
        names[slot] = name;
        passwords[slot] = password;
        // The slot record is written first, then the settings record, which stores slot 1 and the
        // new name and password.
        saveSlot(slot);
        saveSettings();
    }

    /**
     * Only slot 0 stays unlocked. The name and password are cleared for the current slot, but the
     * record written is slotIndex.
     */
    public static void resetSlot(int slotIndex) {
        saved = false;
        for (int i = 0; i < scores.length; i++) {
            scores[i] = 0;
        }

        for (int i = 0; i < LEVEL_COUNT; i++) {
            bestScores[i] = 0;
            scorePending[i] = false;
            finished[i] = false;
            // unlocked becomes true only for i == 0.
            unlocked[i] = i == 0;
        }

        Board.setMode(0);
        currentLevel = 0;
        names[slot] = "";
        passwords[slot] = "";
        Board.firstRun = true;
        // Clears each level's count and four score entries, which also clears counts as the loops
        // above do not.
        for (int i = 0; i < LEVEL_COUNT; i++) {
            resetLevel(i);
        }
        maxIndex = 0;
        saveSlot(slotIndex);
    }

    // Cancels the current load and reloads either a level menu or a main menu screen.
    private void showState(int screen, boolean mainMenu) {
        // Must be set before the reload so the loading screen it starts hides the left soft key.
        afterCancel = true;
        cancelLoad();
        if (!mainMenu) {
            showLevelMenu(screen);
        } else {
            showMainMenu(screen);
        }
    }

    public final void loadPack(int pack, boolean loadNow) {
        // -1 stands for no pack, so callers can pass it without a check.
        if (pack != -1) {
            super.loadPack(pack, loadNow);
        }
    }

    public final void unloadPack(int pack) {
        if (pack != -1) {
            super.unloadPack(pack);
        }
    }

    /**
     * Stops audio, frees board assets and unloads the game pack (6) and main-menu pack (3) before
     * queuing pack 4 with a progress total of 11.
     */
    public final void showLevelMenu(int screen) {
        nextScreen = screen;
        audio.stopPlayback();
        Board.releaseAssets();
        unloadPack(6);
        unloadPack(3);
        afterCancel = false;
        GameScreen.state = S_LOADING_LEVEL_MENU;
        setProgressTotal(11);
        loadPack(4, false);
        advanceProgress();
    }

    /**
     * Unlike showLevelMenu it leaves afterCancel as it is, and it swaps pack 4 for pack 3 with a
     * progress total of 10.
     */
    public final void showMainMenu(int screen) {
        nextScreen = screen;
        audio.stopPlayback();
        Board.releaseAssets();
        unloadPack(6);
        unloadPack(4);
        GameScreen.state = S_LOADING_MAIN_MENU;
        setProgressTotal(10);
        loadPack(3, false);
        advanceProgress();
    }

    /**
     * On resume the level being loaded is kept as it was and only the board's continueSaved flag
     * changes.
     */
    public final void showLevelIntro(int level, boolean isResume) {
        if (!isResume) {
            loadingLevel = level;
        }
        Board.continueSaved = isResume;

        audio.stopPlayback();
        unloadPack(3);
        unloadPack(4);
        afterCancel = false;
        state = S_LOADING_LEVEL;

        setProgressTotal(15);
        loadPack(6, false);
        advanceProgress();
    }

    /**
     * Width always follows the canvas while height only grows: 320 followed by 300 keeps 320.
     */
    private static void syncSize() {
        screenWidth = PackCanvas.screenWidth;
        if (screenHeight < PackCanvas.screenHeight) {
            screenHeight = PackCanvas.screenHeight;
        }
    }

    /**
     * Scores are laid out four per level, at level * 4 + entry. Only a won board in mode 1
     * records a score. The slot is saved here and again below.
     */
    public final void finishGame(int score, boolean won) {
        GameScreen.won = won;
        // For example, on level 1 with cursor 7 and counts[1] at 3, the count becomes 4, maxIndex
        // rises to at least 8, and since 7 % 4 == 3 the level is finished and level 2 is unlocked.
        // On level 3 with cursor 15, nextLevel would be 4, so maxIndex becomes 12 + 4 - 1 = 15 and
        // level 0 is unlocked instead. cursor itself is not changed here.
        if (1 == Board.getMode() && won) {
            int nextLevel = currentLevel;
            scores[cursor] = score;
            counts[currentLevel]++;

            if (currentLevel * 4 + counts[currentLevel] > maxIndex) {
                maxIndex = currentLevel * 4 + counts[currentLevel];
            }

            if (cursor % 4 == 3) {
                nextLevel = currentLevel + 1;
                if (totalScore() > bestScores[currentLevel]) {
                    bestScores[currentLevel] = totalScore();
                    scorePending[currentLevel] = true;
                }
                finished[currentLevel] = true;
                if (LEVEL_COUNT == nextLevel) {
                    maxIndex = (currentLevel * 4) + counts[currentLevel] - 1;
                    nextLevel = 0;
                }
            }
            unlocked[nextLevel] = true;
            saveSlot(slot);
        }

        saved = false;
        Board.continueSaved = false;
        saveSlot(slot);
        // A win opens level-menu screen 27 and a loss opens screen 34.
        showLevelMenu(!won ? 34 : 27);
    }

    public static int totalScore() {
        // Sums the four entries of the current level, scores[4 * currentLevel] to scores[4 *
        // currentLevel + 3].
        return scores[4 * currentLevel] + scores[4 * currentLevel + 1] + scores[4 * currentLevel + 2] + scores[4 * currentLevel + 3];
    }

    /**
     * Levels with four or more wins are cleared so that they start again with no scores; loadSlot
     * calls this after reading counts.
     */
    public static void resetFinishedLevels() {
        for (int i = 0; i < LEVEL_COUNT; i++) {
            if (counts[i] >= 4) {
                resetLevel(i);
            }
        }
    }

    /**
     * Clears the current level's win count and its four score entries, LEVEL_COUNT being 4 here as
     * well.
     */
    public static void resetLevelState() {
        counts[currentLevel] = 0;
        for (int i = 0; i < LEVEL_COUNT; ++i)
            scores[currentLevel * LEVEL_COUNT + i] = 0;
    }

    /**
     * Same as resetLevelState, for any level.
     */
    private static void resetLevel(int level) {
        counts[level] = 0;
        for (int i = 0; i < LEVEL_COUNT; ++i)
            scores[level * LEVEL_COUNT + i] = 0;
    }

    public static int getCount() {
        return counts[currentLevel];
    }

    public static int getBest() {
        return bestScores[currentLevel];
    }

    public static int getState() {
        return state;
    }

    public static void setLevel(int level) {
        currentLevel = level;
    }

    /**
     * The resource must be an Integer sound handle. Sound 39, the music, loops and marks
     * musicRequested, which isMusicPlaying requires.
     */
    public static void playSound(int resource) {
        if (soundEnabled) {
            int sound = (Integer) instance.getResource(resource);
            // Every call sets this flag again, so playing any other sound clears it and
            // isMusicPlaying then reports false.
            musicRequested = resource == 39;
            SoundPlayer.requestPlay(sound, musicRequested);
        }
    }

    public static boolean hasPendingScores() {
        // Checks exactly four entries, one for each level.
        return scorePending[0] || scorePending[1] || scorePending[2] || scorePending[3];
    }

    public static boolean isMusicPlaying() {
        return soundEnabled && SoundPlayer.isPlaying() && musicRequested;
    }

    /**
     * For example, level 2 gives LEADERBOARD_ID + 2 = 10803.
     */
    private static int leaderboardId() {
        return LEADERBOARD_ID + currentLevel;
    }

    /**
     * The new value is written only when saveSettings runs later.
     */
    public static void toggleSound() {
        soundEnabled = !soundEnabled;
        SoundPlayer.setEnabled(soundEnabled);
    }

    public final void unloadResource(int type, int slot, Object resource) {
        // Sound handles are also released from SoundPlayer before the base class unloads the
        // resource.
        if (7 == type && resource instanceof Integer) {
            SoundPlayer.clearSound(((Integer) resource));
        }
        super.unloadResource(type, slot, resource);
    }

    public final void sizeChanged(int width, int height) {
        // The base class runs first so syncSize copies the new canvas size.
        super.sizeChanged(width, height);
        syncSize();
    }

    public final void setLeftSoftKey(String label) {
        // A null label and an empty label both count as hidden.
        leftSoftKeyShown = label != null && 0 != label.length();
        super.setLeftSoftKey(label);
    }

    public final void setRightSoftKey(String label) {
        rightSoftKeyShown = label != null && 0 != label.length();
        super.setRightSoftKey(label);
    }

    public final Object readResource(InputStream stream, int index, int length, int type) {
        try {
            // Type 2 builds a font, with index-specific byte tables from getBytes for indexes 37,
            // 54, 56 and 57; types 3, 4 and 6 read other BitmapFont data; type 7 loads a sound;
            // type 1 parses sprite frames.
            if (type == 2) {
                if (index != 37) {
                    if (56 == index || 57 == index) {
                        return new BitmapFont(stream, length, 1, getBytes(51), false);
                    } else if (54 == index) {
                        return new BitmapFont(stream, length, 0, getBytes(52), false);
                    }
                    return new BitmapFont(stream, length);
                }
                return new BitmapFont(stream, length, 0, getBytes(36), false);
            } else if (type == 6) {
                return BitmapFont.readFontData(stream);
            } else if (type == 3) {
                return new BitmapFont(stream, getBytes(12 == index ? 11 : 5));
            } else if (type == 4) {
                return new BitmapFont(stream);
            } else if (type == 7) {
                return audio.loadSound(stream, length);
            } else if (type == 1) {
                // four 8x5 text grids; a '1' marks a cell that belongs to that frame
                byte[][] spriteFrames = new byte[8][5];
                // Frames 1 to 4 are read in order, so where two frames mark the same cell, the
                // later frame number wins; 0 means no frame. Each row is eight characters then two
                // skipped bytes, and three bytes are skipped before every frame after the first.
                for (int i = 1; i < 5; i++) {
                    if (i > 1) {
                        stream.skip(3);
                    }

                    for (int y = 0; y < 5; y++) {
                        for (int x = 0; x < 8; x++) {
                            if (49 == stream.read()) {
                                spriteFrames[x][y] = (byte) i;
                            }
                        }

                        stream.skip(2);
                    }
                }
                stream.skip(1);
                return spriteFrames;
            }

            // For any other type, length is used as a byte count to skip, so the stream
            // still moves past the entry. The result is null, as it is for any exception.
            stream.skip(length);
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getRandom(int number) {
        // Zero returns 0 instead of taking a remainder by zero; otherwise the result is a random
        // int's absolute value modulo number.
        if (0 == number)
            return 0;
        return Math.abs(random.nextInt()) % number;
    }

    /**
     * Fields are read in the order saveSlot writes them, and the board's state is read only when
     * the stored saved flag is set. With no record, saved becomes false and every other field
     * keeps its current value; any read error stops silently and leaves fields partly updated.
     */
    public final void loadSlot(int slotIndex) {
        try {
            byte[] data = readRecord(KEY_ACCOUNT + slotIndex);
            if (data != null) {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(in);
                if (VERSION == stream.readInt()) {
                    saved = stream.readBoolean();

                    if (saved) {
                        Board.load(stream);
                    }

                    for (int index = 0; index < 16; ++index) {
                        scores[index] = stream.readInt();
                    }

                    Board.setLimit(stream.readInt());
                    Board.tilesLeft = stream.readInt();
                    for (int i = 0; i < LEVEL_COUNT; i++) {
                        bestScores[i] = stream.readInt();
                        counts[i] = stream.readInt();
                        scorePending[i] = stream.readBoolean();
                    }

                    // Runs after counts are read and before maxIndex and cursor, which resetLevel
                    // does not touch.
                    resetFinishedLevels();
                    maxIndex = stream.readInt();
                    cursor = stream.readInt();
                    Board.setMode(stream.readByte());
                    currentLevel = stream.readByte();

                    for (int index = 0; index < LEVEL_COUNT; ++index) {
                        unlocked[index] = stream.readBoolean();
                        finished[index] = stream.readBoolean();
                    }

                    Board.firstRun = stream.readBoolean();
                } else {
                    saved = false;
                    in.close();
                    stream.close();
                }
            } else {
                saved = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Layout: VERSION, saved flag, the board's state when saved, 16 scores, the board's limit and
     * tilesLeft, best, count and pending for each level, maxIndex, cursor, mode and level as
     * bytes, unlocked and finished for each level, then the board's firstRun flag. Any exception
     * is swallowed and no record is written.
     */
    public static void saveSlot(int slotIndex) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            dataOut.writeInt(VERSION);
            dataOut.writeBoolean(saved);

            if (saved) {
                Board.save(dataOut);
            }

            for (int i = 0; i < 16; i++) {
                dataOut.writeInt(scores[i]);
            }
            dataOut.writeInt(Board.getLimit());
            dataOut.writeInt(Board.tilesLeft);

            for (int index = 0; index < LEVEL_COUNT; ++index) {
                dataOut.writeInt(bestScores[index]);
                dataOut.writeInt(counts[index]);
                dataOut.writeBoolean(scorePending[index]);
            }

            dataOut.writeInt(maxIndex);
            dataOut.writeInt(cursor);
            dataOut.writeByte(Board.getMode());
            dataOut.writeByte(currentLevel);

            for (int index = 0; index < LEVEL_COUNT; ++index) {
                dataOut.writeBoolean(unlocked[index]);
                dataOut.writeBoolean(finished[index]);
            }

            dataOut.writeBoolean(Board.firstRun);

            byte[] data = out.toByteArray();
            writeRecord(KEY_ACCOUNT + slotIndex, data);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the same field order that onInit reads; if writeUTF fails, for example on a string
     * over 65535 encoded bytes, the IOException is swallowed and no record is written.
     */
    public final void saveSettings() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            dataOut.writeInt(VERSION);
            dataOut.writeBoolean(firstLaunch);
            dataOut.writeBoolean(firstRun);
            dataOut.writeBoolean(soundEnabled);
            dataOut.writeBoolean(showScorePostInfo);
            dataOut.writeBoolean(showAccountInfo);
            dataOut.writeBoolean(hintsOn);
            dataOut.writeByte(slot);
            for (int i = 0; i < 2; i++) {
                dataOut.writeUTF(names[i]);
                dataOut.writeUTF(passwords[i]);
            }

            writeRecord(KEY_SETTINGS, out.toByteArray());
        } catch (IOException ignored) {
        }
    }
}
