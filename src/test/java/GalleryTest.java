/*
 * Checks the gallery opened from the menu and from play, and that pausing stores the settings and
 * stops the music until the app is resumed. The tests drive the running game through Phone and
 * read GameView's fields directly.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GalleryTest {
	@Test
	public void galleryFromTheMenuTurnsAndMovesPictures() throws Exception {
		// With three levels passed, the gallery opens on picture 2 and wraps over 0 to 2.
		GameView.levelsPassed = 3;
		byte[] board = GameView.board.clone();
		Phone.select("Gallery: X-Mas");
		assertSame(GameView.instance, Phone.current());
		assertEquals(GameView.GALLERY, GameView.instance.mode);
		// Opening the gallery must leave the board unchanged.
		assertArrayEquals(board, GameView.board);
		assertEquals(2, GameView.instance.shown);

		Phone.keys(Canvas.KEY_NUM3);
		assertEquals(0, GameView.instance.shown);
		// Two steps back from 0 give 2, then 1.
		Phone.keys(Canvas.KEY_NUM1, Canvas.KEY_NUM1);
		assertEquals(1, GameView.instance.shown);
		// Twenty steps reach the far limits, and one step back takes 16 off each offset.
		for(int i = 0; i < 20; i++) Phone.keys(Canvas.KEY_NUM6, Canvas.KEY_NUM8);
		Phone.keys(Canvas.KEY_NUM4, Canvas.KEY_NUM2);
		assertEquals(240 - 176 - 16, GameView.instance.offsetX);
		assertEquals(320 - GameView.instance.getHeight() - 16, GameView.instance.offsetY);

		// From a gallery opened in the menu, the right soft key returns to the menu.
		Phone.keys(-7);
		assertSame(App.screens[0], Phone.current());
		assertFalse(App.gameRunning);
	}

	@Test
	public void galleryFromPlayReturnsToTheLevel() throws Exception {
		Phone.newGame();
		byte[] board = GameView.board.clone();
		Phone.keys(Canvas.KEY_STAR);
		assertEquals(GameView.GALLERY, GameView.instance.mode);
		Phone.keys(-7);
		assertSame(GameView.instance, Phone.current());
		assertEquals(GameView.PLAY, GameView.instance.mode);
		assertArrayEquals(board, GameView.board);
		Phone.keys(-7);
	}

	@Test
	public void pauseStoresTheSettingsAndResumeRestartsTheMusic() throws Exception {
		App.volume = 3;
		assertSame(App.screens[0], Phone.current());
		assertTrue(Phone.musicPlays());
		MIDletBridge.getMIDletAccess(App.instance).pauseApp();
		assertFalse(Phone.musicPlays());
		DataInputStream settings = Phone.stored();
		// The volume is read after the record's first two bytes.
		settings.skipBytes(2);
		assertEquals(3, settings.readInt());
		MIDletBridge.getMIDletAccess(App.instance).startApp();
		assertTrue(Phone.musicPlays());
	}
}
