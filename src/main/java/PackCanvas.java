/*
 * Base game canvas that runs its own frame loop on the thread passed this Runnable. The loop draws
 * into an off-screen image that paint copies to the screen. It also loads numbered resource packs
 * from class-path files, one resource per pass while loading, and reports progress through
 * onEvent. Key input and other events wait in two ring queues. UI-thread callbacks fill the queues
 * and the frame thread drains them into onEvent. Static helpers save and read a single record in a
 * named record store.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses supply onInit, update, drawFrame and onEvent, and override readResource to turn pack
 * bytes into objects, since the default keeps nothing.
 */
public abstract class PackCanvas extends Canvas implements Runnable {
	public Graphics bufferGraphics;
	public Image backBuffer;
	public static int screenWidth;
	public static int screenHeight;
	private boolean rightSoftKeyEnabled = false;
	private boolean leftSoftKeyEnabled = false;
	/**
	 * Together with progress, -1 means no progress run is active; advanceProgress puts both back
	 * to -1 when it finishes.
	 */
	private int progressTotal;
	private int progress;
	/**
	 * Milliseconds since startTime; showNotify rebases startTime from this value, so time spent
	 * hidden is not counted.
	 */
	public long elapsedTime;
	private int frameCount = 0;
	/**
	 * Pack IDs index packStart, packCount, packDirty and packStack, so they must be below this;
	 * the resource arrays can grow instead.
	 */
	private static final int MAX_PACKS = 20;
	private static final int MAX_RESOURCES = 50;
	private static final int EVENT_QUEUE_SIZE = 128;
	/**
	 * One key-queue slot always stays empty to tell full from empty, so at most 15 key events wait
	 * and further ones are dropped.
	 */
	private static final int KEY_QUEUE_SIZE = 16;
	// Paint scheduling mode; 0 updates and repaints once per frame delay.
	private static final int PAINT_MODE = 0;
	private int frameDelay;
	private int repaintInterval;
	private long lastFrameTime;
	private long lastRepaintTime;
	private long lastTickTime;
	private boolean shown;
	private boolean loading;
	private boolean running;
	/**
	 * Indexed by global slot; each pack owns slots packStart to packStart+packCount-1, both read
	 * from the pack's header.
	 */
	private Object resources[];
	private int resourceTypes[];
	private int packStart[];
	private int packCount[];
	/**
	 * Set by closePack, even for a cancelled load, so unloadPack knows the pack's slots hold data
	 * to release.
	 */
	private boolean packDirty[];
	/**
	 * Pack IDs in load order; packStackTop counts pushed IDs and packStackIndex points at the pack
	 * being read.
	 */
	private int[] packStack;
	private int packStackTop;
	private int packStackIndex;
	private int loadIndex;
	private int currentPack;
	/**
	 * Open on the current pack's data from beginLoadPack until closePack.
	 */
	private InputStream stream;

	/**
	 * Head is advanced only by the frame thread, tail only by postEvent.
	 */
	private int eventHead;
	private int eventTail;
	private int eventTypes[];
	private int eventParams[];
	private Object eventArgs[];

	private int queueHead;
	private int queueTail;
	private int queuedTypes[];
	private int queuedParams[];
	private long startTime;

	public PackCanvas() {
		progressTotal = -1;
		progress = -1;
		resources = new Object[MAX_RESOURCES];
		resourceTypes = new int[MAX_RESOURCES];
		packStart = new int[MAX_PACKS];
		packCount = new int[MAX_PACKS];
		packDirty = new boolean[MAX_PACKS];
		packStack = new int[MAX_PACKS];
		packStackTop = 0;
		packStackIndex = 0;
		eventTypes = new int[EVENT_QUEUE_SIZE];
		eventParams = new int[EVENT_QUEUE_SIZE];
		eventArgs = new Object[EVENT_QUEUE_SIZE];
		eventTail = 0;
		eventHead = 0;
		queuedTypes = new int[KEY_QUEUE_SIZE];
		queuedParams = new int[KEY_QUEUE_SIZE];
		queueTail = 0;
		queueHead = 0;
		lastTickTime = 0;

		setFullScreenMode(true);
		PackCanvas.screenWidth =getWidth();
		PackCanvas.screenHeight =getHeight();
		running = true;
		shown = true;
		setFrameDelay(100);
		// Full-screen mode is set first so the stored width and height are the full-screen size.
		// The creator starts the frame thread once the subclass is built, so onInit runs on that
		// thread after every constructor has returned.
	}

	/**
	 * Resetting the three timers keeps the first tick and frame after a pause from counting the
	 * hidden time. The shown guard makes onResume run once per pause.
	 */
	public final void showNotify() {
		if (!shown) {
			shown = true;
			onResume();
			lastFrameTime = lastRepaintTime = lastTickTime = System.currentTimeMillis();
			startTime = System.currentTimeMillis() - elapsedTime;
		}
	}

	/**
	 * Reached from the platform, pause(), the run loop seeing isShown false, or a tick gap over
	 * 5000 ms; the guard makes onPause run once.
	 */
	public final void hideNotify() {
		if (shown) {
			shown = false;
			onPause();
		}
	}

	public abstract void onEvent(int type, int param, Object arg);

	public abstract void onInit();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onDestroy();

	public abstract void drawFrame(Graphics g);

	public abstract void update();

	public void setRightSoftKey(String label) {
		rightSoftKeyEnabled = (label != null);
	}

	public void setLeftSoftKey(String label) {
		leftSoftKeyEnabled = (label != null);
	}

	/**
	 * Closes the stream without the pack-loaded event 7. It then unloads every pack from the
	 * current stack position down to 0, freeing this batch's finished packs and the partial one.
	 * Errors are swallowed.
	 */
	public void cancelLoad() {
		if (loading) {
			try {
				loading = false;
				closePack(true);
				while (packStackIndex >= 0) {
					unloadPack(packStack[packStackIndex--]);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Hook called with the stream placed at one resource's data; it must consume exactly length
	 * bytes or the next resource header is read from the wrong place.
	 */
	public Object readResource(InputStream in, int index, int length,
			int type) {
		return null;
	}

	/**
	 * Index is the global slot, packStart plus the position inside the pack; the slot is null
	 * until loaded or after unloading.
	 */
	public final byte[] getBytes(int index) {
		return (byte[]) resources[index];
	}

	public final BitmapFont getFont(int index) {
		return (BitmapFont) resources[index];
	}

	public final BitmapFont getImage(int index) {
		return (BitmapFont) resources[index];
	}

	public final BitmapFont getStrings(int index) {
		return (BitmapFont) resources[index];
	}

	public final Object getResource(int index) {
		return resources[index];
	}

	/**
	 * Reads one resource: a type byte, then a two-byte big-endian length (0x01, 0x2C gives 300),
	 * then readResource's data. After the pack's last resource it closes the pack and opens the
	 * next queued one, or ends loading. Returns true only when a resource was read.
	 */
	private boolean loadNextResource() {
		if (loading) {
			try {
				if (loadIndex >= packCount[currentPack])
					return false;
				int slot = loadIndex + packStart[currentPack];
				int type = stream.read();
				int length = (stream.read() << 8) | stream.read();
				resources[slot] = readResource(stream, slot, length, type);
				resourceTypes[slot] = type;
				loadIndex++;

				if (loadIndex >= packCount[currentPack]) {
					closePack(false);
					// When the index reaches packStackTop, nothing more is queued.
					++packStackIndex;
					int nextPack = -1;
					if (packStackIndex != packStackTop)
						nextPack = packStack[packStackIndex];

					if (nextPack >= 0) {
						beginLoadPack(nextPack);
					} else {
						loading = false;
					}
				}
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Gives each slot of a loaded pack to unloadResource, so overrides can release data, and then
	 * clears the dirty flag.
	 */
	public void unloadPack(int packID) {
		if (packDirty[packID]) {
			int end = packCount[packID] + packStart[packID];
			for (int i = packStart[packID]; i < end; i++) {
				unloadResource(resourceTypes[i], i, resources[i]);
			}
			System.gc();
			packDirty[packID] = false;
		}
	}

	/**
	 * Pack 3 is read from "/3". Its first byte is the resource count and its second the first
	 * slot, so both range 0 to 255. Old contents are unloaded first because the same slots are
	 * reused. With start 45 and count 10, the total of 55 exceeds 50, so both arrays grow to 55
	 * while keeping existing entries.
	 */
	private void beginLoadPack(int packID) throws IOException {
		currentPack = packID;
		unloadPack(packID);
		stream = getClass().getResourceAsStream("/" + packID);
		packCount[packID] = stream.read();
		packStart[packID] = stream.read();

		int total = packCount[packID] + packStart[packID];
		if (total > resources.length) {
			Object newArray[] = new Object[total];
			System.arraycopy(resources, 0, newArray, 0, resources.length);
			for (int i = resources.length; i < newArray.length; i++) {
				newArray[i] = null;
			}
			resources = newArray;
			int newTypes[] = new int[total];
			System.arraycopy(resourceTypes, 0, newTypes, 0,
					resourceTypes.length);
			resourceTypes = null;
			resourceTypes = newTypes;
		}
		loadIndex = 0;
	}

	/**
	 * If a load is already running, the pack is only appended to the stack and loadNow is
	 * ignored. Otherwise a true loadNow loads the pack fully before returning.
	 */
	public void loadPack(int packID, boolean loadNow) {
		try {
			if (loading) {
				loadNow = false;
			}
			if (!loading) {
				packStackTop = 0;
				packStackIndex = 0;
				loading = true;
				beginLoadPack(packID);
			}
			// The push comes after beginLoadPack, so packStack[0] names the pack being read; packs
			// pushed during a load are opened in order by loadNextResource.
			packStack[packStackTop] = packID;
			packStackTop++;
			while ((loadNow) && (loading)) {
				loadNextResource();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Types 0, 1 and 2 come from the key handlers and go to the small key queue. All other types,
	 * such as 7 from closePack, go to the general queue with their object argument.
	 */
	public final void postEvent(int type, int param, Object obj) {
		if ((type == 0) || (type == 1) || (type == 2)) {
			int nextTail = queueTail + 1;
			if (nextTail >= KEY_QUEUE_SIZE) {
				nextTail = 0;
			}
			if (nextTail != queueHead) {
				queuedTypes[queueTail] = type;
				queuedParams[queueTail] = param;
				queueTail = nextTail;
			}
		} else {
			int nextTail = eventTail + 1;
			if (nextTail >= EVENT_QUEUE_SIZE) {
				nextTail = 0;
			}
			eventTypes[eventTail] = type;
			eventParams[eventTail] = param;
			eventArgs[eventTail] = obj;
			eventTail = nextTail;

		}
	}

	/**
	 * Each call follows one loaded resource. With total 8, the second call sends event 5 with
	 * 2*100/8 = 25. The eighth sends 6 with 100 and resets. If no total was set, progress goes
	 * from -1 to 0, which is not below -1, so every call sends 6.
	 */
	public final void advanceProgress() {
		progress++;
		if (progress < progressTotal) {
			onEvent(5, progress * 100 / progressTotal, null);
		} else {
			onEvent(6, 100, null);
			progressTotal = (progress = -1);
		}
	}

	public final void setProgressTotal(int totalSize) {
		progressTotal = totalSize;
		progress = 0;
		// Event 4 always carries 0, since progress was just set to 0.
		onEvent(4, progress * 100 / progressTotal, null);
	}

	/**
	 * The tail is read once, so events posted by onEvent during this pass wait for the next call.
	 * Clearing each arg drops the queue's reference to it.
	 */
	private void dispatchEvents() {
		int tail = eventTail;
		while (eventHead != tail) {
			onEvent(eventTypes[eventHead], eventParams[eventHead],
					eventArgs[eventHead]);
			eventArgs[eventHead] = null;
			eventHead++;
			if (eventHead >= EVENT_QUEUE_SIZE)
				eventHead = 0;
		}
	}

	public final void resume() {
		showNotify();
	}

	public final void pause() {
		hideNotify();
	}

	/**
	 * The loop finishes its current pass and then calls onDestroy on the frame thread.
	 */
	public final void stop() {
		running = false;
	}

	public final void setFrameDelay(int milliseconds) {
		frameDelay = milliseconds;
		// A repaintInterval of -1 makes any elapsed time pass the repaint check. Resetting
		// lastFrameTime delays the next update by a full frame delay.
		repaintInterval = -1;
		lastRepaintTime = (lastFrameTime = System.currentTimeMillis());
	}

	private void closePack(boolean cancelled) throws IOException {
		packDirty[currentPack] = true;
		if (!cancelled) {
			postEvent(7, currentPack, null);
		}
		stream.close();
		stream = null;
		System.gc();
	}

	/**
	 * Maps the listed device key codes and number keys 2, 4, 5, 6 and 8 to game actions in place
	 * of the platform mapping; any other code gives -1.
	 */
	public int getGameAction(int keyCode) {
		if (keyCode == Integer.MAX_VALUE)
			return -1;
		if ((keyCode == -61) || (keyCode == KEY_NUM4))
			return LEFT;
		if ((keyCode == -62) || (keyCode == KEY_NUM6))
			return RIGHT;
		if ((keyCode == -59) || (keyCode == KEY_NUM2))
			return UP;
		if ((keyCode == -60) || (keyCode == KEY_NUM8))
			return DOWN;
		if ((keyCode == -4) || (keyCode == -26) || (keyCode == KEY_NUM5)) {
			return FIRE;
		}
		return -1;
	}

	/**
	 * Default release only clears the slot; an override that skips this keeps the object
	 * reachable.
	 */
	public void unloadResource(int type, int slot, Object data) {
		resources[slot] = null;
	}

	public final void run() {
		// The back buffer exists before onInit, so onInit may already draw through bufferGraphics.
		backBuffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = backBuffer.getGraphics();

		onInit();
		startTime = System.currentTimeMillis();
		while (running) {
			if (shown) {
				if (isShown()) {
					frameCount++;
					elapsedTime = System.currentTimeMillis() - startTime;
					try {
						dispatchEvents();

						int tail = queueTail;
						// General events are drained before each key event, so events posted while
						// handling one key run before the next key.
						while (queueHead != tail) {
							while (eventHead != eventTail) {
								dispatchEvents();
							}
							onEvent(queuedTypes[queueHead],
									queuedParams[queueHead], null);
							queueHead++;
							if (queueHead >= KEY_QUEUE_SIZE)
								queueHead = 0;
						}
						// On the first pass lastTickTime is 0, so it becomes now and no tick is
						// sent.
						if (lastTickTime == 0L) {
							lastTickTime = System.currentTimeMillis();
						}
						long currentTimeFrame = System.currentTimeMillis();
						int timeDiff = (int) (currentTimeFrame - lastTickTime);
						if (timeDiff > 0) {
							// A gap of 7000 ms is sent as 5000 and triggers onPause. The next pass
							// calls showNotify if the canvas is still visible.
							if ((!loading) && (timeDiff > 5000)) {
								timeDiff = 5000;
								hideNotify();
							}
							onEvent(3, timeDiff, null);
						}
						lastTickTime = currentTimeFrame;

						if (!loading) {
							if ((PAINT_MODE != 0) && (PAINT_MODE != 2)) {
								int frameInterval = (int) (System
										.currentTimeMillis() - lastFrameTime)
										/ frameDelay;
								lastFrameTime += frameInterval * frameDelay;
								if (frameInterval > 0) {
									int elapsed = 0;
									do {
										long start = System
												.currentTimeMillis();
										update();
										elapsed += System.currentTimeMillis()
												- start;
									} while (--frameInterval > 0 && elapsed < 0);
									if (elapsed >= 0) {
										lastFrameTime = System
												.currentTimeMillis();
									}
								}
								if ((PAINT_MODE != 0)
										|| System.currentTimeMillis()
												- lastRepaintTime >= repaintInterval) {
									renderFrame();
									lastRepaintTime = System
											.currentTimeMillis();
								}
							} else {
								// PAINT_MODE is 0, so this branch runs: update and renderFrame
								// once at least frameDelay ms have passed. With 100 ms and passes
								// about 10 ms apart, that is about ten frames per second.
								long now = System.currentTimeMillis();
								if (now - lastFrameTime >= frameDelay) {
									update();
									if ((PAINT_MODE != 0)
											|| (PAINT_MODE != 2)) {
										renderFrame();
									}
									lastFrameTime = now;
								}
							}
							Thread.yield();
							// Only the non-loading path sleeps, so loading reads one resource per
							// pass as fast as the loop turns.
							Thread.sleep(10L);

						} else {
							// Progress advances only when a resource was actually read. Rendering
							// every pass lets a loading screen keep drawing.
							if (loadNextResource()) {
								advanceProgress();
							}
							renderFrame();
						}
					} catch (Exception e) {
					}
				} else {
					hideNotify();
				}
			} else {
				// While paused the loop only polls isShown with yield and no sleep.
				if (isShown()) {
					showNotify();
				}
				Thread.yield();
			}
		}
		onDestroy();
	}

	public final void renderFrame() {
		// paint takes the same lock, so it never copies a half-drawn frame; repaint only schedules
		// paint.
		synchronized (backBuffer) {
			drawFrame(bufferGraphics);
		}
		repaint();
	}

	public final void paint(Graphics g) {
		try {
			synchronized (backBuffer) {
				g.drawImage(backBuffer, 0, 0, 0);
			}
		} catch (Exception e) {
		}
	}

	public final void keyRepeated(int keyCode) {
		// Key code -4 is passed on only after setRightSoftKey got a non-null label, and -1 only
		// after setLeftSoftKey did.
		if (((rightSoftKeyEnabled) || (keyCode != -4))
				&& ((leftSoftKeyEnabled) || (keyCode != -1))) {
			postEvent(2, keyCode, null);
		}
	}

	public final void keyPressed(int keyCode) {
		if (((rightSoftKeyEnabled) || (keyCode != -4))
				&& ((leftSoftKeyEnabled) || (keyCode != -1))) {
			postEvent(0, keyCode, null);
		}
	}

	public final void keyReleased(int keyCode) {
		if (((rightSoftKeyEnabled) || (keyCode != -4))
				&& ((leftSoftKeyEnabled) || (keyCode != -1))) {
			postEvent(1, keyCode, null);
		}
	}

	/**
	 * The store keeps a single record: the first enumerated one is overwritten if any exists, else
	 * one is added. The store is created when missing. Errors close it and return false.
	 */
	public static boolean writeRecord(String name, byte[] data) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException recordstoreexception) {
			return false;
		}
		try {
			if (recordStore.getNumRecords() > 0) {
				RecordEnumeration re = recordStore.enumerateRecords(null,
						null, true);
				int recNo = re.nextRecordId();
				recordStore.setRecord(recNo, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			closeStore(recordStore);
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the store does not exist (opened without create), when it has no records,
	 * or on an error.
	 */
	public static byte[] readRecord(String name) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, false);
		} catch (RecordStoreException recordstoreexception) {
			return null;
		}
		byte[] record = null;
		try {
			if (recordStore.getNumRecords() > 0) {
				RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
				record = re.nextRecord();
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			closeStore(recordStore);
			return null;
		}

		return record;
	}

	private static void closeStore(RecordStore recordStore) {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Keeps the shared screen size in step with the canvas.
	 */
	public void sizeChanged(int w, int h) {
		PackCanvas.screenWidth =getWidth();
		PackCanvas.screenHeight =getHeight();
	}

}
