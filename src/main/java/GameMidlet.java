/*
 * An abstract MIDlet that runs a game loop by rescheduling itself with Display.callSerially, so
 * each run() call does one frame on the display's event thread. startApp schedules the first run.
 * run sets up timing and GameResources once, handles a pending resume, then computes a smoothed
 * tick count, calls update and refreshes. pauseApp sets paused so run stops rescheduling, and a
 * later startApp marks the resume and schedules run again. Subclasses supply the update, render,
 * input and state callbacks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {

	private long lastFrameTime;
	private int frameIndex;
	private int[] frameTimes;
	private int frameTimeSum;
    /**
     * callPending is set when startApp schedules run and cleared only when run stops rescheduling,
     * so startApp never queues a second loop while one is still alive.
     */
    private boolean started, initialized, destroyUnconditional, paused, resumePending, callPending;
	protected boolean quitting;
	private static GameMidlet instance;
	private static Thread thread;
	private static boolean resetRequested;
	private static boolean skipRequested;
	
	protected GameMidlet() {
		instance = this;
		GameResources.setMidlet(this);
	}
	
	public static GameMidlet getInstance() {
		return instance;
	}
	
	public void run() {
		try {
			if (!initialized) {
				// The ring must exist before resetTiming fills it; its eight slots match the & 7
				// wrap and >> 3 average in computeTicks.
				frameTimes = new int[8];
				resetTiming();
				GameResources.initialize();
				onStateChanged(2); // init
				initialized = true;
			}
			// startApp sets resumePending after a pause, so the game is unpaused and refreshed
			// before the next frame runs.
			if (resumePending) {
				this.onStateChanged(1); // resume
				GameResources.setState(1);
				paused = false;
				resumePending = false;
				GameResources.refresh();
			}
			if (!paused && !quitting) {
				int ticks = this.computeTicks();
				// A skip request keeps this one frame's duration out of the layout's elapsed time,
				// then is cleared so later frames count again.
				if (!skipRequested) {
					GameResources.getScreenLayout().addElapsed(this.getLastFrameTime());
				}
				skipRequested = false;
				this.update(ticks);
				GameResources.setState(2); // running
				GameResources.refresh();
			}
			Thread.yield();
		} catch (Exception ex) {
		} finally {
			// The loop goes on only while running; when it stops, callPending is cleared under the
			// lock so the next startApp can restart it.
			if (!quitting && !paused) {
				Display.getDisplay(this).callSerially(this);
			} else {
				synchronized (this) {
					callPending = false;
				}
			}
		}
		// A conditional destroy only sets quitting, so this last loop pass does the stop callback
		// and notifyDestroyed.
		if (quitting && !destroyUnconditional) {
			GameResources.stopAll();
			GameResources.release();
			onStateChanged(3); // stop
			notifyDestroyed();
		}
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		GameResources.stopAll();
		GameResources.release();
		destroyUnconditional = unconditional;
		quitting = true;
		// An unconditional destroy reports stop at once instead of waiting for the loop.
		if (unconditional) {
			onStateChanged(3); // stop
			try {
				if (thread != null) {
					thread.join();
					thread = null;
				}
			} catch (Exception ex) {
			}
		}
	}

	protected void pauseApp() {
		if (!paused) {
			GameResources.saveState();
			GameResources.stopAll();
			onStateChanged(0); // pause
			GameResources.setState(0);
			paused = true;
		}
	}

	protected void startApp() throws MIDletStateChangeException {
		if (started && paused) {
			// Resetting the clock keeps the paused interval out of the first resumed frame's
			// duration.
			lastFrameTime = System.currentTimeMillis();
			resumePending = true;
			synchronized (this) {
				if (paused && !callPending) {
					callPending = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
		} else if (!started) {
			GameResources.setActive(true);
			synchronized (this) {
				if (!callPending) {
					callPending = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
			started = true;
		}
	}

	public abstract void render(Graphics g);

	public abstract void update(int elapsedTime);

	public abstract void onKeyEvent(int keyCode, int type);

	public abstract void onPointerEvent(int x, int y, int type);

	public abstract void onStateChanged(int state);

	public Dialog createScreen() {
		return new TextRenderer();
	}

    protected void resetTiming() {
		this.lastFrameTime = System.currentTimeMillis();
		this.frameIndex = 0;
		for (int i = 0; i < 8; i++)
			frameTimes[i] = 40;
		// The sum must equal the slots' total, 8 × 40 = 320, so the first averages come out at 40
		// ms.
		frameTimeSum = 320;
	}
	
	// Average duration of the last 8 frames, each capped at 500 ms.
	protected int computeTicks() {
		long time = System.currentTimeMillis();
		int length = (int) (time - lastFrameTime);
		this.lastFrameTime = time;
		// Slots hold raw lengths but are capped both when added and when removed, so the sum stays
		// consistent. Example: sum 320, old slot 40, new frame 900 ms gives 320 − 40 + 500 = 780,
		// and 780 >> 3 = 97.
		frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
		frameTimeSum += Math.min(length, 500);
		frameTimes[frameIndex] = length;
		frameIndex = (frameIndex + 1) & 7;
		return frameTimeSum >> 3;
	}
	
	public int getLastFrameTime() {
		// frameIndex already points past the newest slot, so one step back, wrapping 0 to 7, gives
		// the last raw, uncapped duration.
		int i = frameIndex - 1;
		if (i < 0) {
			i = 7;
		}
		return frameTimes[i];
	}

	public void paintOverlay(Graphics g) {
	}

	public static void show(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}
	
	public static boolean openUrl(String url) {
		try {
			// platformRequest returning true means the MIDlet must exit before the request is
			// served. This method returns true unless an exception is thrown.
			if (instance.platformRequest(url))
				instance.destroyApp(false);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public static void requestReset() {
		resetRequested = true;
	}
	
	public static void requestSkip() {
		skipRequested = true;
	}
	
}
