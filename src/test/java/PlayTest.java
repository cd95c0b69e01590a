/*
 * Plays the board by key presses after a fresh game on level 1 each time. Covers resuming and
 * redealing, picking, hints, shuffles, time-out, passing a level and the in-play keys. lay
 * replaces the dealt board with a hand-made one so each test knows every tile, and point moves the
 * cursor only by keys.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	@Before
	public void newGame() throws Exception {
		Phone.newGame();
	}

	//an empty board with these tiles, each as layer, row, column and face
	private static void lay(int... tiles) {
		// The board index is (layer * 8 + row) * 10 + column, following ROWS and COLS in GameView.
		Arrays.fill(GameView.board, (byte) -1);
		for(int i = 0; i < tiles.length; i += 4) GameView.board[(tiles[i] * 8 + tiles[i + 1]) * 10 + tiles[i + 2]] = (byte) tiles[i + 3];
	}

	private static int tiles() {
		int n = 0;
		for(byte face : GameView.board) if(face >= 0) n++;
		return n;
	}

	//moves the cursor to a place of the grid
	private static void point(int row, int col) {
		// Ten steps left and up reach column 0 and row 0 from anywhere, since the cursor is
		// clamped.
		for(int i = 0; i < 10; i++) Phone.keys(Canvas.KEY_NUM4, Canvas.KEY_NUM2);
		for(int i = 0; i < col; i++) Phone.keys(Canvas.KEY_NUM6);
		for(int i = 0; i < row; i++) Phone.keys(Canvas.KEY_NUM8);
	}

	private static void pick(int row, int col) {
		point(row, col);
		Phone.keys(Canvas.KEY_NUM5);
	}

	@Test
	public void continueResumesTheSameLevelAndDealsAnother() throws Exception {
		GameView.levelsPassed = 2;
		byte[] dealt = GameView.board.clone();
		Phone.keys(-7);
		Phone.select("Continue...");
		List levels = (List) Phone.current();
		assertEquals(3, levels.size());
		assertEquals(0, levels.getSelectedIndex());
		Phone.select("Level 1");
		assertSame(GameView.instance, Phone.current());
		// Resuming the same level keeps the dealt board.
		assertArrayEquals(dealt, GameView.board);

		Phone.keys(-7);
		Phone.select("Continue...");
		Phone.select("Level 2");
		// Picking another level deals it: level 2 has 32 + 12 = 44 tiles and 176 seconds.
		assertEquals(1, GameView.level);
		assertEquals(44, tiles());
		assertEquals(44 * 4, GameView.secondsLeft);
	}

	@Test
	public void picksRemoveFreeMatchingPairsOnly() throws Exception {
		//the 5 at 1,2 lies under a 7; the 9 at 7,4 has neighbours on both sides
		lay(0, 1, 1, 5, 0, 1, 2, 5, 1, 1, 2, 7, 0, 1, 6, 7, 0, 3, 0, 34, 0, 3, 9, 37, 0, 5, 0, 38, 0, 5, 9, 35,
			0, 7, 3, 9, 0, 7, 4, 9, 0, 7, 5, 10);
		// The two 7s and two of the three free Flowers are the 2 pairs; the covered 5, the lone
		// Season and the hemmed-in 9 do not count.
		assertEquals(2, GameView.freePairs(null));
		pick(7, 3);
		pick(7, 4);
		// The second 9 is not free, so nothing is removed.
		assertEquals(11, tiles());

		//no match moves the mark
		pick(1, 1);
		pick(1, 2);
		pick(1, 6);
		// The top 7 replaced the 5 as the mark, so the other 7 completes the pair.
		assertEquals(9, tiles());

		//Flowers match Flowers, not Seasons; the left soft key picks too
		pick(5, 0);
		pick(5, 9);
		// A Season and a Flower do not pair; the mark just moves to the Flower.
		assertEquals(9, tiles());
		point(3, 0);
		Phone.keys(-6);
		assertEquals(7, tiles());
		// The 5 uncovered by the removed 7 now pairs with its neighbour.
		assertEquals(1, GameView.freePairs(null));
	}

	@Test
	public void hintRemovesAFreePairThreeTimesALevel() throws Exception {
		lay(0, 0, 0, 1, 0, 0, 9, 1, 0, 2, 0, 2, 0, 2, 9, 2, 0, 4, 0, 3, 0, 4, 9, 3, 0, 6, 0, 4, 0, 6, 9, 4);
		// Three presses remove three pairs; the fourth finds no hint left.
		for(int i = 0; i < 4; i++) Phone.keys(Canvas.KEY_NUM7);
		assertEquals(2, tiles());
		assertEquals(1, GameView.freePairs(null));
	}

	@Test
	public void shuffleWithNoFreePairCostsTime() throws Exception {
		// Faces 0, 1, 0, 1 in one row leave only the two ends free, and they differ, so the pick
		// shuffles.
		lay(0, 2, 3, 0, 0, 2, 4, 1, 0, 2, 5, 0, 0, 2, 6, 1);
		GameView.secondsLeft = 100;
		byte[] before = GameView.board.clone();
		Phone.keys(Canvas.KEY_NUM5);
		assertEquals(70, GameView.secondsLeft);
		byte[] after = GameView.board.clone();
		// The shuffle keeps the occupied cells and the same faces.
		for(int i = 0; i < before.length; i++) assertEquals(before[i] < 0, after[i] < 0);
		Arrays.sort(before);
		Arrays.sort(after);
		assertArrayEquals(before, after);
	}

	@Test
	public void timeOutShowsAPageThenTheMenuAndContinueDealsAnew() throws Exception {
		GameView.secondsLeft = 1;
		// Waits up to three seconds for the timer thread to reach zero.
		for(int i = 0; i < 30 && GameView.instance.mode != GameView.PAGE_TIME_OUT; i++) Thread.sleep(100);
		assertEquals(GameView.PAGE_TIME_OUT, GameView.instance.mode);
		assertEquals(0, GameView.secondsLeft);
		// Any key on the time-out page leads to the menu.
		Phone.keys(Canvas.KEY_NUM5);
		Phone.select("Continue...");
		Phone.select("Level 1");
		assertEquals(GameView.PLAY, GameView.instance.mode);
		assertEquals(32, tiles());
		assertEquals(32 * 4, GameView.secondsLeft);
	}

	@Test
	public void levelPassedOpensItsPictureAndPreselectsTheNext() throws Exception {
		// A single free pair is left, so removing it passes level 1.
		lay(0, 0, 0, 8, 0, 0, 1, 8);
		pick(0, 0);
		pick(0, 1);
		assertTrue(GameView.levelCompleted);
		assertEquals(1, GameView.levelsPassed);
		assertEquals(GameView.GALLERY, GameView.instance.mode);
		Phone.keys(-7);
		Phone.select("Continue...");
		// The next level is preselected.
		assertEquals(1, ((List) Phone.current()).getSelectedIndex());
		Phone.select("Level 2");
		assertEquals(44, tiles());
		assertFalse(GameView.levelCompleted);
	}

	@Test
	public void muteViewAndTheMenuInPlay() throws Exception {
		App.musicOn = App.sfxOn = true;
		Phone.keys(Canvas.KEY_NUM0);
		assertFalse(App.musicOn || App.sfxOn);
		boolean stacked = GameView.instance.stacked;
		Phone.keys(Canvas.KEY_NUM1);
		assertEquals(!stacked, GameView.instance.stacked);
		Phone.keys(-7);
		assertSame(App.screens[0], Phone.current());
	}
}
