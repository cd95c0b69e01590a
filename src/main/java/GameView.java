/*
 * Runs one full-screen canvas that switches by mode between text pages, the Mahjong board and a
 * picture gallery, and keeps the game state in static fields so that saveGame, loadGame and
 * newGame work without a view. Keys arrive in keyPressed and go to play or gallery. A pick or hint
 * removes a free matching pair through remove, which opens the level's picture in the gallery once
 * the board is empty. The constructor starts a thread whose run loop calls tick once a second
 * while the board is on screen; tick and keyPressed are synchronized on the view, so a key and a
 * tick never interleave.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game view: the title, info and time-out pages, the board in play and the gallery; its thread
 * counts the time of the level in play.
 */
public class GameView extends Canvas implements Runnable {
	//canvas modes; the pages index PAGES
	static final int			PAGE_TITLE = 0,
								PAGE_INFO = 1,
								PAGE_TIME_OUT = 2,
								PLAY = 3,
								GALLERY = 5;

	/**
	 * Indexed by mode in paint, so its rows must follow the order of the PAGE_ constants.
	 */
	private static final String[][] PAGES = {
		{ "X-MahjongTM", "Loading..." },
		{ "X-MahjongTM", "Version 1.0", "game-studio.example" },
		{ "Time is up!", "Press a key" } };

	//the board: layers of rows of columns, one tile a cell
	private static final int	COLS = 10,
								ROWS = 8,
								LAYER = ROWS * COLS,
								LAYERS = 4,
								TILE_W = 16,
								TILE_H = 20,
								FACES = 42,
								FLOWERS = 34,
								SEASONS = 38;

	//each level's pyramid: width and height of its bottom layer, layers
	private static final byte[] LAYOUTS = { 6, 4, 2, 8, 4, 2, 8, 6, 3, 10, 6, 3, 10, 8, 3, 10, 8, 4 };

	/**
	 * A dealt level gets four seconds per tile, so level 1's 32 tiles start at 128 seconds; a
	 * shuffle takes 30 seconds off, and each deal resets the hints to three.
	 */
	private static final int	SECONDS_PER_TILE = 4,
								SHUFFLE_COST = 30,
								HINTS = 3;

	//sound effects
	private static final int	SFX_PICK = 0,
								SFX_PAIR = 1,
								SFX_REFUSED = 2,
								SFX_HINT = 3,
								SFX_SHUFFLE = 4,
								SFX_PASSED = 5,
								SFX_TIME_OUT = 6,
								SFX_TURN = 7,
								SFX_TEN_SECONDS = 8;

	/**
	 * Key codes for the soft keys: the left one acts as FIRE, and the right one leaves play or the
	 * gallery.
	 */
	private static final int	SOFT_LEFT = -6,
								SOFT_RIGHT = -7;

	/**
	 * The newest view; an older view's thread leaves its loop once this no longer points to it.
	 */
	public static GameView instance;
	/**
	 * Set by stop to end the timer thread's loop.
	 */
	public static boolean stopped;

	/**
	 * The game state is static, and saveGame writes these fields and the board in a fixed order.
	 */
	public static boolean gameInProgress;
	/**
	 * Zero-based index of the level in play; it picks the layout in LAYOUTS and the tile strip
	 * that loadTiles reads.
	 */
	public static int level;
	/**
	 * Levels passed so far, which is also how many gallery pictures can be shown, numbered from 0.
	 */
	public static int levelsPassed;
	public static boolean levelCompleted;
	public static int secondsLeft;

	/**
	 * Hints left in this level; hint uses one per removed pair.
	 */
	private static int hints;
	//faces by layer, row and column; -1 is an empty cell
	static byte[] board = new byte[LAYERS * LAYER];
	/**
	 * One strip of faces, each TILE_W wide; tileSet is the level it was loaded for, -1 before any
	 * load.
	 */
	private static Image tiles;
	private static int tileSet = -1;
	private static Random random = new Random();

	/**
	 * One of the PAGE_ values, PLAY or GALLERY; it decides what paint draws and where keys go.
	 */
	public int mode;

	private Display display;
	private App app;

	/**
	 * Cursor column and row on the grid, and the board index of the marked tile, -1 when nothing
	 * is marked.
	 */
	private int	cursorX = COLS / 2,
				cursorY = ROWS / 2,
				marked = -1;
	/**
	 * Toggled by the 1 key; when true, paintBoard shifts each layer by 3 pixels.
	 */
	boolean stacked = true;

	private Image background, picture;
	/**
	 * Index of the gallery picture and its scroll offsets in pixels.
	 */
	int	shown,
		offsetX,
		offsetY;
	/**
	 * True when the gallery was opened from the board, so the right soft key returns to play
	 * rather than the menu.
	 */
	private boolean galleryFromPlay;

	/**
	 * Sets instance before starting the thread, so the run loop sees instance == this from its
	 * first pass.
	 */
	public GameView(Display display, App app) {
		this.display = display;
		this.app = app;
		instance = this;
		stopped = false;
		setFullScreenMode(true);
		new Thread(this).start();
	}

	public void show(Displayable d) {
		display.setCurrent(d);
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * Converts the seconds to milliseconds and passes them with App's backlight setting.
	 */
	public static void keepBacklight(int seconds) {
		App.flashBacklight(App.backlightOn, seconds * 1000);
	}

	/**
	 * Every page is shown and repainted; only the title page goes on to load the icons and tracks
	 * and then open the main menu.
	 */
	public void showPage(int page) {
		mode = page;
		show(this);
		repaint();
		if(page != PAGE_TITLE) return;
		// Paints the title page now, so it stays on screen during the loading below.
		serviceRepaints();
		try {
			//the icons stand side by side, each as wide as the strip is high
			Image strip = Image.createImage("/i.png");
			int size = strip.getHeight();
			// The icon count is the strip width over its height: a strip 180 by 30 yields six
			// icons of 30 by 30.
			app.icons = new Image[strip.getWidth() / size];
			for(int i = 0; i < app.icons.length; i++)
				app.icons[i] = Image.createImage(strip, i * size, 0, size, size, Sprite.TRANS_NONE);
			App.loadTracks(new DataInputStream(getClass().getResourceAsStream("/m")));
		} catch (Exception e) {
			// A failure to load the icons or tracks ends the app instead of showing the menu.
			App.exitGame();
			return;
		}
		app.showMainMenu();
	}

	/**
	 * Writes 4 + 4 + 1 + 4 + 4 bytes, then the 320 board bytes; loadGame must read them back in
	 * this order.
	 */
	public static void saveGame(DataOutputStream os) throws IOException {
		os.writeInt(levelsPassed);
		os.writeInt(level);
		os.writeBoolean(levelCompleted);
		os.writeInt(secondsLeft);
		os.writeInt(hints);
		os.write(board);
	}

	/**
	 * The cursor and the mark are not stored, so they keep their current values.
	 */
	public static void loadGame(DataInputStream is) throws IOException {
		levelsPassed = is.readInt();
		level = is.readInt();
		levelCompleted = is.readBoolean();
		secondsLeft = is.readInt();
		hints = is.readInt();
		is.readFully(board);
		gameInProgress = true;
	}

	/**
	 * Resets the counters and empties the board; a deal then happens in showGame.
	 */
	public static void newGame() {
		levelsPassed = level = secondsLeft = hints = 0;
		levelCompleted = gameInProgress = false;
		clear();
	}

	private static void clear() {
		// Sets every cell to -1, the empty mark.
		for(int i = 0; i < board.length; board[i++] = -1);
	}

	/**
	 * The image is TILE_W per face wide, so four faces give 64 pixels; it is drawn with the
	 * current level's tiles, and an immutable copy is put in a centred item.
	 */
	public static ImageItem tilesItem(byte[] faces) {
		loadTiles();
		Image image = Image.createImage(faces.length * TILE_W, TILE_H);
		Graphics g = image.getGraphics();
		for(int i = 0; i < faces.length; i++) drawTile(g, faces[i], i * TILE_W, 0);
		return new ImageItem(null, Image.createImage(image), ImageItem.LAYOUT_CENTER, null);
	}

	/**
	 * Opens on the last passed level's picture; with none passed the index is -1, and paint shows
	 * the no-picture text.
	 */
	public void openGallery() {
		showPicture(levelsPassed - 1);
		galleryFromPlay = false;
	}

	/**
	 * If the gallery is open it is shown again as it was; otherwise how == 2 deals the level anew,
	 * and any other value resumes the board as it stands.
	 */
	public void showGame(int how) {
		if(mode != GALLERY) {
			if(how == 2) {
				deal();
				marked = -1;
			}
			loadTiles();
			mode = PLAY;
		}
		show(this);
		repaint();
	}

	public void run() {
		long last = System.currentTimeMillis();
		// The loop ends on stop, or when a newer view replaces this one.
		while(!stopped && instance == this) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			long now = System.currentTimeMillis();
			//the clock stands while the board is not on screen
			if(mode != PLAY || !isShown()) last = now;
			else if(now - last >= 1000) {
				// Adds exactly one second instead of taking now, so leftover milliseconds count
				// toward the next tick: after a 1250 ms gap, last trails now by 250.
				last += 1000;
				tick();
			}
		}
	}

	/**
	 * The mode check drops a tick that arrives after the board was left.
	 */
	private synchronized void tick() {
		if(mode != PLAY) return;
		if(--secondsLeft <= 0) {
			secondsLeft = 0;
			mode = PAGE_TIME_OUT;
			App.playTrack(SFX_TIME_OUT);
		} else if(secondsLeft == 10) App.playTrack(SFX_TEN_SECONDS);
		// Every fifth second the backlight is kept on for six seconds, a little longer than the
		// gap to the next call.
		if(secondsLeft % 5 == 0) keepBacklight(6);
		repaint();
	}

	/**
	 * On any page except the title, any key returns to the menu.
	 */
	protected synchronized void keyPressed(int keyCode) {
		//2/4/6/8 and 5 (or the left soft key) stand for the joystick
		int action = keyCode == KEY_NUM2 ? UP : keyCode == KEY_NUM8 ? DOWN : keyCode == KEY_NUM4 ? LEFT : keyCode == KEY_NUM6 ? RIGHT
				: keyCode == KEY_NUM5 || keyCode == SOFT_LEFT ? FIRE : 0;
		try {
			// Other negative codes are passed to getGameAction, which throws on codes the platform
			// does not know; the catch then leaves the action at 0.
			if(keyCode < 0 && action == 0) action = getGameAction(keyCode);
		} catch (Exception e) {}

		if(mode == PLAY) play(keyCode, action);
		else if(mode == GALLERY) gallery(keyCode, action);
		else if(mode != PAGE_TITLE) toMenu();
		repaint();
	}

	private void play(int keyCode, int action) {
		switch(keyCode) {
			case SOFT_RIGHT : toMenu(); break;
			case KEY_NUM0 : App.toggleMute(); break;
			case KEY_NUM1 : stacked = !stacked; break;
			case KEY_NUM7 : hint(); break;
			case KEY_POUND : App.exitGame(); break;
			case KEY_STAR :
				// openGallery clears galleryFromPlay, so the flag is set after the call.
				openGallery();
				galleryFromPlay = true;
				mode = GALLERY;
			break;
			default :
				// FIRE moves nothing, because along gives 0 for it, so the cursor stays where the
				// pick was made.
				if(action == FIRE) pick();
				// Moves the cursor one cell and holds it within columns 0 to COLS-1 and rows 0 to
				// ROWS-1.
				cursorX = clamp(cursorX + along(action, LEFT, RIGHT), COLS - 1);
				cursorY = clamp(cursorY + along(action, UP, DOWN), ROWS - 1);
		}
	}

	private void gallery(int keyCode, int action) {
		// The right soft key returns to the board, or to the menu when the gallery was opened from
		// the menu.
		if(keyCode == SOFT_RIGHT) {
			mode = PLAY;
			if(!galleryFromPlay) toMenu();
		} else if(levelsPassed > 0 && (keyCode == KEY_NUM1 || keyCode == KEY_NUM3)) {
			// Steps forward or back with wrapping: with 3 pictures, 3 on picture 2 gives (2+1)%3 =
			// 0, and 1 on picture 0 gives (0+2)%3 = 2.
			showPicture((shown + (keyCode == KEY_NUM1 ? levelsPassed - 1 : 1)) % levelsPassed);
			App.playTrack(SFX_TURN);
		} else if(picture != null) {
			// Scrolls 16 pixels per step, up to the far edge. When the picture is no larger than
			// the screen, the limit is negative and clamp holds the offset at 0.
			offsetX = clamp(offsetX + along(action, LEFT, RIGHT) * 16, picture.getWidth() - getWidth());
			offsetY = clamp(offsetY + along(action, UP, DOWN) * 16, picture.getHeight() - getHeight());
		}
	}

	//the gallery on picture index (none when -1), from its top left corner
	private void showPicture(int index) {
		shown = index;
		offsetX = offsetY = 0;
		picture = null;
		try {
			// A missing image leaves picture null, which paint shows as text.
			if(index >= 0) picture = Image.createImage("/g" + index + ".png");
		} catch (IOException e) {}
	}

	/**
	 * The board is left as it is for a later resume.
	 */
	private void toMenu() {
		App.gameRunning = false;
		app.showMainMenu();
	}

	/**
	 * With no free pair anywhere, any pick shuffles instead. Otherwise a free tile of the marked
	 * tile's group completes a pair, and any other free tile becomes the new mark.
	 */
	private void pick() {
		int i = top(cursorX, cursorY);
		if(freePairs(null) == 0) shuffle();
		else if(i < 0 || !isFree(i)) App.playTrack(SFX_REFUSED);
		else if(marked >= 0 && marked != i && group(board[marked]) == group(board[i])) remove(marked, i, SFX_PAIR);
		else {
			marked = i;
			App.playTrack(SFX_PICK);
		}
	}

	/**
	 * Removes the first pair freePairs finds; with no hints or no free pair, the refusal sound
	 * plays instead.
	 */
	private void hint() {
		int[] pair = new int[2];
		if(hints > 0 && freePairs(pair) > 0) {
			hints--;
			remove(pair[0], pair[1], SFX_HINT);
		} else App.playTrack(SFX_REFUSED);
	}

	private void remove(int i, int j, int sound) {
		board[i] = board[j] = -1;
		marked = -1;
		// A level is passed only when the last pair is removed.
		if(tilesLeft() > 0) {
			App.playTrack(sound);
			return;
		}
		//level passed: its picture opens in the gallery
		levelCompleted = true;
		secondsLeft = 0;
		// Keeps the best progress: replaying level 0 after passing three leaves 3.
		levelsPassed = Math.max(levelsPassed, level + 1);
		showPicture(level);
		galleryFromPlay = false;
		mode = GALLERY;
		App.playTrack(SFX_PASSED);
	}

	/**
	 * Puts the remaining faces back on the same occupied cells in a new order, and takes
	 * SHUFFLE_COST seconds off, floored at 0: 100 becomes 70.
	 */
	private void shuffle() {
		byte[] faces = new byte[tilesLeft()];
		for(int i = 0, k = 0; i < board.length; i++) if(board[i] >= 0) faces[k++] = board[i];
		scatter(faces);
		secondsLeft = Math.max(secondsLeft - SHUFFLE_COST, 0);
		marked = -1;
		App.playTrack(SFX_SHUFFLE);
	}

	//the level's pyramid with random pairs: two equal ordinary faces, two Flowers or two Seasons
	private static void deal() {
		// Marks the pyramid's cells with 0 so scatter knows where tiles go; each layer is 2
		// narrower and 2 shorter than the one below and centred on the grid.
		clear();
		// For level 0 the pyramid is 6 by 4 on columns 2-7 and rows 2-5, then 4 by 2 on columns
		// 3-6 and rows 3-4, giving n = 24 + 8 = 32.
		int w = LAYOUTS[level * 3], h = LAYOUTS[level * 3 + 1], n = 0;
		for(int l = 0; l < LAYOUTS[level * 3 + 2]; l++, w -= 2, h -= 2)
			for(int r = 0; r < h; r++)
				for(int c = 0; c < w; c++, n++)
					board[l * LAYER + ((ROWS - h) / 2 + r) * COLS + (COLS - w) / 2 + c] = 0;
		byte[] faces = new byte[n];
		// Every width and height in LAYOUTS is even, so n is even and the pairs fill faces
		// exactly.
		for(int k = 0; k < n; k += 2) {
			int face = random.nextInt(FACES);
			faces[k] = (byte) face;
			// An ordinary face is repeated; a Flower or Season gets a random partner from its
			// group, e.g. 36 is paired with one of 34 to 37.
			faces[k + 1] = (byte) (face < FLOWERS ? face : group(face) + random.nextInt(4));
		}
		scatter(faces);
		// Level 0 gets 32 * 4 = 128 seconds.
		secondsLeft = n * SECONDS_PER_TILE;
		hints = HINTS;
		gameInProgress = true;
	}

	//the faces in random order over the places that hold a tile
	private static void scatter(byte[] faces) {
		// Swaps each last place with a random place at or before it, a Fisher-Yates shuffle.
		for(int i = faces.length; i > 1; i--) {
			int j = random.nextInt(i);
			byte face = faces[i - 1];
			faces[i - 1] = faces[j];
			faces[j] = face;
		}
		// Fills the cells that hold 0 or a face, in board order; faces.length must equal the
		// number of such cells.
		for(int i = 0, k = 0; i < board.length; i++) if(board[i] >= 0) board[i] = faces[k++];
	}

	private static int tilesLeft() {
		int n = 0;
		for(int i = 0; i < board.length; i++) if(board[i] >= 0) n++;
		return n;
	}

	//Flowers match any Flower, Seasons any Season, the rest only their own face
	private static int group(int face) {
		// 12 gives 12, 36 gives 34 and 40 gives 38.
		return face < FLOWERS ? face : face < SEASONS ? FLOWERS : SEASONS;
	}

	//nothing lies on it, and its left or right neighbour is empty
	private static boolean isFree(int i) {
		// A tile on the top layer has nothing above it, and a tile in column 0 or COLS-1 counts as
		// open on that side.
		int c = i % COLS;
		return (i + LAYER >= board.length || board[i + LAYER] < 0)
				&& (c == 0 || board[i - 1] < 0 || c == COLS - 1 || board[i + 1] < 0);
	}

	//the number of free pairs; the first one is stored in pair when it is given
	static int freePairs(int[] pair) {
		// Each free tile is counted under its group, and every second one closes a pair, so three
		// free Flowers make one pair and four make two.
		int[] count = new int[FACES], first = new int[FACES];
		int pairs = 0;
		for(int i = 0; i < board.length; i++) {
			if(board[i] < 0 || !isFree(i)) continue;
			int g = group(board[i]);
			// first holds the tile that is waiting for a partner in its group.
			if(count[g]++ % 2 == 0) first[g] = i;
			else if(pairs++ == 0 && pair != null) {
				pair[0] = first[g];
				pair[1] = i;
			}
		}
		return pairs;
	}

	//the top tile at a place of the grid, or -1
	private static int top(int c, int r) {
		// Starts on the top layer and steps down one layer at a time.
		for(int i = (LAYERS - 1) * LAYER + r * COLS + c; i >= 0; i -= LAYER) if(board[i] >= 0) return i;
		return -1;
	}

	/**
	 * Gives -1, 1 or 0 for a move along one axis; FIRE and other actions give 0.
	 */
	private static int along(int action, int back, int forth) {
		return action == back ? -1 : action == forth ? 1 : 0;
	}

	/**
	 * A negative max gives 0.
	 */
	private static int clamp(int value, int max) {
		return Math.max(0, Math.min(max, value));
	}

	private static void loadTiles() {
		// Reloads only when the level has changed; a failed load leaves tileSet as it was, so the
		// next call tries again.
		if(tileSet == level) return;
		try {
			tiles = Image.createImage("/t" + level + ".png");
			tileSet = level;
		} catch (IOException e) {}
	}

	private static void drawTile(Graphics g, int face, int x, int y) {
		// Face n is the TILE_W-wide cell that starts at n * TILE_W in the strip.
		g.drawRegion(tiles, face * TILE_W, 0, TILE_W, TILE_H, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	protected void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(0x004030);
		g.fillRect(0, 0, w, h);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(0xffffff);
		if(mode == PLAY) paintBoard(g, w, h);
		else if(mode != GALLERY) lines(g, PAGES[mode], w, h);
		else if(picture != null) g.drawImage(picture, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
		else lines(g, new String[] { "No picture", "is opened yet" }, w, h);
	}

	private static void lines(Graphics g, String[] text, int w, int h) {
		for(int i = 0; i < text.length; i++)
			g.drawString(text[i], w / 2, h / 3 + i * (g.getFont().getHeight() + 4), Graphics.TOP | Graphics.HCENTER);
	}

	private void paintBoard(Graphics g, int w, int h) {
		try {
			// The background loads once, on the first board painted with the option on.
			if(App.backgroundOn && background == null) background = Image.createImage("/b.png");
		} catch (IOException e) {}
		if(App.backgroundOn && background != null) g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		//in the stacked view each layer lies a little up and to the left of the one below
		int shift = stacked ? 3 : 0, x0 = (w - COLS * TILE_W) / 2 + 4, y0 = 12;
		//the top tile at the cursor, or its place on the bottom layer
		int cursor = Math.max(top(cursorX, cursorY), cursorY * COLS + cursorX);
		// Index order paints the lower layers first, so the upper tiles cover them.
		for(int i = 0; i < board.length; i++) {
			// i % COLS is the column, i / COLS % ROWS the row and i / LAYER the layer; in the
			// stacked view, layer 2 sits 6 pixels up and to the left.
			int x = x0 + i % COLS * TILE_W - i / LAYER * shift, y = y0 + i / COLS % ROWS * TILE_H - i / LAYER * shift;
			if(board[i] >= 0) drawTile(g, board[i], x, y);
			// The mark gets a red frame and the cursor a yellow one, each drawn as two nested
			// rectangles.
			if(i == marked || i == cursor) {
				g.setColor(i == marked ? 0xff0000 : 0xffff00);
				g.drawRect(x, y, TILE_W - 1, TILE_H - 1);
				g.drawRect(x + 1, y + 1, TILE_W - 3, TILE_H - 3);
			}
		}

		g.setColor(0xffffff);
		// Shows minutes and zero-padded seconds: 128 shows as 2:08.
		g.drawString(secondsLeft / 60 + ":" + (secondsLeft % 60 < 10 ? "0" : "") + secondsLeft % 60 + "  Hints: " + hints, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
		// The free pairs are counted again on each paint.
		g.drawString("Pairs: " + freePairs(null), w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
