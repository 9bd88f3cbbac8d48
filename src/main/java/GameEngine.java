/*
 * Runs one background loop that reads the last key from the shared canvas each pass. Soft keys
 * become pending commands, and other keys become direction deltas routed to the topmost of four
 * stacked screens: overlay, menu, popup and base screen. Each pass then updates the screens, paces
 * frames to about 40 ms, paints the layers bottom to top and flushes the canvas. All state is
 * static and shared, so showPopupAndWait can start a nested engine on its own thread and block
 * until closing the popup clears that engine's running flag. start must run before
 * setPendingCommand, which writes through current.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameEngine implements Runnable {

	/**
	 * Extra handset key codes that isLeftKey and isRightKey accept as soft keys, alongside their
	 * fixed negative codes.
	 */
	private static int keyCodeLeftA = 57345;
	private static int keyCodeRightA = 57346;
	private static int keyCodeLeftB = 17;
	private static int keyCodeRightB = 18;
	
	/**
	 * Taken after each frame's sleep, so the next pass measures how long its input and update work
	 * took.
	 */
	private static long lastFrameTime;
	public static int frameCount = 0;

	/**
	 * Incremented by every update and set back to 1 by run when the key read is not reported as
	 * down.
	 */
	public static int updateCount = 0;
	
	/**
	 * Input goes to the first non-null of overlay, menu, popup, base screen; paint draws them in
	 * the reverse order, so the top layer lands last.
	 */
	public static Screen overlay = null;
	public static Screen baseScreen = null;
	private static Screen menu = null;
	protected static Screen popup = null;

	/**
	 * True only for a popup opened by showPopupAndWait; closing it then stops the nested engine
	 * held in current.
	 */
	private static boolean popupModal = false;

	private static Image bottomLeftImage = null;
	private static Image bottomRightImage = null;
	// 1000 means "no command"
	private static int leftCommand = 1000;
	private static int rightCommand = 1000;
	
	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;
	
	public static GameEngine current = null;
	
	private boolean running = false;
	private Thread thread = null;
	/**
	 * Holds at most one waiting command between input and dispatch; setPendingCommand replaces any
	 * command already waiting.
	 */
	private int pendingCommand = 1000;
	public static GameCanvasView canvas = null;
	/**
	 * progress eases toward targetProgress in update and is set to the old target by
	 * setProgressTarget.
	 */
	private static int targetProgress;
	private static int progress;
	private static Font titleFont;
	private static Font subtitleFont;
	public boolean autoLoop = true;
	/**
	 * Each holds -1, 0 or +1 from the last key passed to computeKeyDirection and is handed to the
	 * screens' handleKey.
	 */
	public static byte keyDx = 0;
	public static byte keyDy = 0;
	private static Image logo = null;
	
	/**
	 * The canvas is created only once, so nested engines reuse it; the logo and fonts are reloaded
	 * on every construction, and a missing icon is only printed.
	 */
	public GameEngine(boolean start) {
		autoLoop = start;

		
		if (canvas == null) {
			canvas = new GameCanvasView();
			canvas.setFullScreenMode(true);
		}
		
		try {
			logo = Image.createImage("/icon.png");
		} catch (IOException err) {
			err.printStackTrace();
		}
		
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		subtitleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	}
	
	public static Screen getPopup() {
		return popup;
	}
	
	/**
	 * Heights over 500 are replaced by 320; a 240 by 640 canvas gives a center of 120, 160.
	 */
	protected static void updateSize() {
		width = canvas.getWidth();
		height = canvas.getHeight();

		if (height > 500) {
			height = 320;
		}
		centerX = width / 2;
		centerY = height / 2;
		
	}
	
	/**
	 * Each pass handles input, then paints only when update returns true; any Throwable is logged
	 * and the loop goes on, so only running turning false ends it.
	 */
	public synchronized void run() {

		while (running) {
			try {
				// Input is neither polled nor dispatched while PathMap.animMode is non-zero. Keys
				// arriving then are not cleared, so only the latest is seen afterwards.
				if (PathMap.animMode == 0) {
					int keyCode = GameCanvasView.getLastKeyCode();
					boolean press = canvas.isKeyDown();
					// Cleared right after reading so the same code is not handled again on the
					// next pass.
					GameCanvasView.clearLastKeyCode();
					
					if (keyCode != 0) {
						
						if (press) {
							int gameAction = canvas.getGameAction(keyCode);
							
							if (isLeftKey(keyCode, gameAction)) {
								setPendingCommand(leftCommand);
							} else if (isRightKey(keyCode, gameAction)) {
								setPendingCommand(rightCommand);
							} else {
								handleKey(keyCode);
							}
						} else {
							// Keys not reported as down reach only the top layer's onAction, never
							// handleKey.
							updateCount = 1;
							if (overlay != null) {
								overlay.onAction(keyCode);
							} else if (menu != null) {
								menu.onAction(keyCode);
							} else if (popup != null) {
								popup.onAction(keyCode);
							} else if (baseScreen != null) {
								baseScreen.onAction(keyCode);
							}
						}
					}
					
					// The command is taken out before dispatch, so a handler that queues another
					// one has it run on the next pass.
					if (pendingCommand != 1000) {
						int command = pendingCommand;
						pendingCommand = 1000;
						dispatchCommand(command);
					}
				}
					
				if (update()) {
				
					// If 15 ms passed since the last frame, the thread sleeps 25 ms; at 40 ms or
					// more it only yields.
					long elapsed = System.currentTimeMillis() - lastFrameTime;
					
					if (elapsed < 40) {
						try {
							Thread.sleep(40 - elapsed);
						} catch (Exception err) {
	                    CwMidlet.errorLogger.logError("Cant sleep " + err.getClass().getName() + err.getMessage(), err);
						}
					} else {
						Thread.yield();
					}
					
					lastFrameTime = System.currentTimeMillis();
				
					paint();
					((GameCanvas) canvas).flushGraphics();
				}
				
				
			} catch (Throwable err) {
				err.printStackTrace();
				CwMidlet.errorLogger.logError("Engine run " + err.getClass().getName() + err.getMessage(), err);
			}
		}
	}

	protected void paint() {
		Graphics g = GameCanvasView.graphics;
	
		// The base screen and splash are skipped while a popup is shown.
		if (popup == null) {
			if (baseScreen != null) {
				baseScreen.paint();
			} else {
				drawSplash();
			}
		}
		
		if (popup != null) {
			popup.paint();
		}
		
		if (menu != null) {
			menu.paint();
		}
		
		if (overlay != null) {
			overlay.paint();
		}
	
		// Soft key images are drawn after every layer, anchored to the bottom corners.
		if (bottomRightImage != null) {
			g.drawImage(bottomRightImage, width, height, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (bottomLeftImage != null) {
			g.drawImage(bottomLeftImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	
	/**
	 * Fills black, puts the logo just above center and the title just below it, one line at the
	 * bottom edge and one whose bottom sits a font height plus 3 pixels from the top.
	 */
	protected static void drawSplash() {
		
		GameCanvasView.graphics.setColor(0);
		GameCanvasView.graphics.fillRect(0, 0, width, height);
		
		GameCanvasView.graphics.drawImage(logo, centerX, centerY - 2,
				Graphics.BOTTOM | Graphics.HCENTER);
		
		GameCanvasView.graphics.setColor(0xFF7D00);
		GameCanvasView.graphics.setFont(titleFont);
		GameCanvasView.graphics.drawString("Герои Идут", centerX, centerY,
				Graphics.TOP | Graphics.HCENTER);
		
		GameCanvasView.graphics.setColor(0xAAAAAA);
		GameCanvasView.graphics.setFont(subtitleFont);
		GameCanvasView.graphics.drawString("v. 1.58 BETA", centerX, height, Graphics.BOTTOM | Graphics.HCENTER);
		GameCanvasView.graphics.drawString("www.studio.example", centerX, subtitleFont.getHeight() + 3, Graphics.BOTTOM|Graphics.HCENTER);

	}
	
	/**
	 * From 0 toward a target of 50, progress climbs by 6 (50/10+1), then by 5 to 11, and never
	 * overshoots; once at the target it creeps by 1 every fifth frame until 100. Only the first
	 * non-null of menu, popup and base is updated, and its result decides whether run paints.
	 */
	protected boolean update() {
		frameCount++;
		updateCount++;
		
		if (progress < targetProgress) {
			progress += (targetProgress - progress) / 10 + 1;
		} else if (progress < 100 && frameCount % 5 == 0) {
			progress += 1;
		}
		
		if (menu != null) {
			return menu.update();
		}
		
		if (popup != null) {
			return popup.update();
		}
		
		if (baseScreen != null) {
			return baseScreen.update();
		}
		
		return false;
	}
	
	public static int getLeftCommand() {
		return leftCommand;
	}
	
	/**
	 * A left command of 1000 is dropped by setPendingCommand.
	 */
	public static void sendLeftCommand() {
		setPendingCommand(leftCommand);
	}

	/**
	 * The overlay gets every key; otherwise keys are dropped while requestWorker has an active
	 * task, and on the map screen with no popup or menu, while a listed state or a nonzero
	 * scrollPhase holds with a selection.
	 */
	protected void handleKey(int keyCode) {
		
		int gameAction = canvas.getGameAction(keyCode);
		
		computeKeyDirection(keyCode, gameAction);
		
		if (overlay != null) {
			overlay.handleKey(keyCode, gameAction, keyDx, keyDy);
			
			return;
		} else if (CwMidlet.requestWorker.activeTask != null) {
			return;
		}
		if (baseScreen == CwMidlet.mapScreen && popup == null && menu == null) { 
			switch (MainScreen.getState()) {
				case 3: 
				case 4:
				case 5:
				case 7:
				case 8:
				case 25:
				case 26:
					if (MapScreen.selectedIndex != -1) {
						return;
					}
			}
			if (MapScreen.scrollPhase != 0 && MapScreen.selectedIndex != -1) {
				return;
			}
		}
		
		if (menu != null) {
			menu.handleKey(keyCode, gameAction, keyDx, keyDy);
		} else if (popup != null) {
			popup.handleKey(keyCode, gameAction, keyDx, keyDy);
		} else if (baseScreen != null) {
			baseScreen.handleKey(keyCode, gameAction, keyDx, keyDy);
		}

	}
	
	/**
	 * 1000 is ignored; a command already waiting is logged and replaced, so only the latest
	 * survives.
	 */
	public static void setPendingCommand(int command) {
		if (command == 1000) {
			return;
		}
		if (current.pendingCommand != 1000) {
		    CwMidlet.errorLogger.logMessage("Oops, possible losing of a command :" + current.pendingCommand);
		}
		current.pendingCommand = command;
	}

	/**
	 * Only the topmost layer receives the command, with a null source.
	 */
	protected void dispatchCommand(int command) {
		if (overlay != null) {
			overlay.onResult(command, null);
		} else if (menu != null) {
			menu.onResult(command, null);
		} else if (popup != null) {
			popup.onResult(command, null);
		} else if (baseScreen != null) {
			baseScreen.onResult(command, null);
		}
	}

	/**
	 * Publishes this engine as current before its thread starts, so queued commands and popup
	 * closing reach the new engine.
	 */
	public final void start() {
		running = true;
		current = this;
		thread = new Thread(this);
		thread.start();
		
		lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * Clears base, popup and menu but leaves the overlay; the loop ends after the pass in
	 * progress.
	 */
	public final void stop() {
		running = false;
		thread = null;
		baseScreen = null;
		popup = null;
		menu = null;
	}
	
	/**
	 * The topmost of menu, popup and base resets itself; with none, both soft keys lose their
	 * image and get the no-command value.
	 */
	public static void refreshDisplay() {
		if (menu != null) {
			menu.reset();
		} else if (popup != null) {
			popup.reset();
		} else if (baseScreen != null) {
			baseScreen.reset();
		} else {
			setBottomRightImage(-1, 1000);
			setBottomLeftImage(-1, 1000);
		}
	}
	
	/**
	 * Only one popup may show at a time; a second call throws.
	 */
	public static void showPopup(Screen screen) {
		if (popup != null) {
			throw new RuntimeException("Popup window is already displaying");
		}
		popup = screen;
		popupModal = false;
		refreshDisplay();
	}
	
	public static void showMenu(Screen screen) {
		if (menu != null) {
			throw new RuntimeException("Menu window is already displaying");
		}
		menu = screen;
		refreshDisplay();
	}	
	
	/**
	 * Blocks the caller, polling every 100 ms, while a new engine thread runs input and painting;
	 * closePopup stops it through current, and the saved engine is then restored. An interrupt is
	 * logged and turned into a RuntimeException.
	 */
	public static void showPopupAndWait(Screen screen) {
		if (popup != null) {
			throw new RuntimeException("Popup window is already displaying");
		}
		popup = screen;
		popupModal = true;
		refreshDisplay();
		
		GameEngine savedState = current;
		// run a nested engine loop until the popup is closed
		GameEngine engine = new GameEngine(false);
		engine.start();
		
		while (engine.running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException err) {
		        CwMidlet.errorLogger.logError("Sleep Interrupted!", err);
				throw new RuntimeException();
			}
		}

		current = savedState;
	}
	
	public static void closeMenu() {
		if (menu == null) {
			return;
		}
		menu = null;
		refreshDisplay();
	}
	
	/**
	 * Closes only a MessageDialog whose type is 3; every other popup stays.
	 */
	public static void closePopupIfClosable() {
		if (popup == null) {
			return;
		}
		if (popup instanceof MessageDialog) {
			MessageDialog md = (MessageDialog) popup;
			if (md.type == 3) {
				popup = null;
				refreshDisplay();
				if (popupModal) {
					current.running = false;
				}
			}
		}
	}

	public static void closePopup() {
		if (popup == null) {
			return;
		}
		popup = null;
		refreshDisplay();
		if (popupModal) {
			current.running = false;
		}
	}
	

	/**
	 * Game actions and keys 2, 4, 6, 8 give straight moves, checked up, down, left, right in that
	 * order; keys 1, 3, 7, 9 give diagonals, e.g. KEY_NUM9 gives dx +1, dy +1. Key code 0 and any
	 * other key leave both 0.
	 */
	public static void computeKeyDirection(int keyCode, int gameAction) {
		keyDx = 0;
		keyDy = 0;
		
		if (keyCode == 0) {
			return;
		}
		
		if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
			keyDy = -1; 
		} else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
			keyDy = +1;
		} else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
			keyDx = -1;
		} else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
			keyDx = +1;
		} else if (keyCode == Canvas.KEY_NUM7) {
			keyDx = -1; keyDy = +1;
		} else if (keyCode == Canvas.KEY_NUM1) {
			keyDx = -1; keyDy = -1;
		} else if (keyCode == Canvas.KEY_NUM3) {
			keyDx = +1; keyDy = -1;
		} else if (keyCode == Canvas.KEY_NUM9) {
			keyDx = +1; keyDy = +1;
		}
	}
	
	public final static boolean hasSoftKeyImage() {
		return (bottomLeftImage != null || bottomRightImage != null);
	}
	
	/**
	 * An imageId of -1 removes the image, and the command is replaced in either case.
	 */
	public final static void setBottomLeftImage(int imageId, int commandId) {
		bottomLeftImage = imageId == -1 ? null : CwMidlet.getCachedImage(imageId);
		leftCommand = commandId;
	}
	
	public final static void setBottomRightImage(int imageId, int commandId) {
		bottomRightImage = imageId == -1 ? null : CwMidlet.getCachedImage(imageId);
		rightCommand = commandId;
	}
	
	
	// left soft key codes of various handsets
	private static boolean isLeftKey(int keyCode, int gameAction) {
		// A key mapped to a direction game action never counts as a soft key, even if its code
		// matches.
		return !(gameAction == Canvas.LEFT
				|| gameAction == Canvas.RIGHT
				|| gameAction == Canvas.UP
				|| gameAction == Canvas.DOWN)
				&& (keyCode == -21
						|| keyCode == -1 
						|| keyCode == -6
						|| keyCode == keyCodeLeftA
						|| keyCode == keyCodeLeftB);

	}

	// right soft key codes of various handsets
	private static boolean isRightKey(int keyCode, int gameAction) {
		return !(gameAction == Canvas.LEFT 
				|| gameAction == Canvas.RIGHT 
				|| gameAction == Canvas.UP 
				|| gameAction == Canvas.DOWN)
				&& (keyCode == -22 
						|| keyCode == -4 
						|| keyCode == -7
						|| keyCode == keyCodeRightA
						|| keyCode == keyCodeRightB);

	}
	
	public static final boolean isSoftKey(int keyCode, int gameAction) {
		return isLeftKey(keyCode, gameAction) || isRightKey(keyCode, gameAction);
	}

	/**
	 * progress jumps to the old target first and then eases toward the new one; targets 30 then 60
	 * leave progress at 30, climbing toward 60.
	 */
	public static final void setProgressTarget(int target) {
		progress = targetProgress;
		targetProgress = target;
	}
}
