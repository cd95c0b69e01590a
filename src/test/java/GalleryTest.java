import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GalleryTest {
	@Test
	public void galleryFromTheMenuTurnsAndMovesPictures() throws Exception {
		b.V = 3;
		byte[] board = b.board.clone();
		Phone.select("Gallery: X-Mas");
		assertSame(b.Code, Phone.current());
		assertEquals(5, b.Code.L_4);
		assertArrayEquals(board, b.board);
		assertEquals(2, b.Code.shown);

		Phone.keys(Canvas.KEY_NUM3);
		assertEquals(0, b.Code.shown);
		Phone.keys(Canvas.KEY_NUM1, Canvas.KEY_NUM1);
		assertEquals(1, b.Code.shown);
		for(int i = 0; i < 20; i++) Phone.keys(Canvas.KEY_NUM6, Canvas.KEY_NUM8);
		Phone.keys(Canvas.KEY_NUM4, Canvas.KEY_NUM2);
		assertEquals(240 - 176 - 16, b.Code.offsetX);
		assertEquals(320 - b.Code.getHeight() - 16, b.Code.offsetY);

		Phone.keys(-7);
		assertSame(App.screens[0], Phone.current());
		assertFalse(App.gameRunning);
	}

	@Test
	public void galleryFromPlayReturnsToTheLevel() throws Exception {
		Phone.newGame();
		byte[] board = b.board.clone();
		Phone.keys(Canvas.KEY_STAR);
		assertEquals(5, b.Code.L_4);
		Phone.keys(-7);
		assertSame(b.Code, Phone.current());
		assertEquals(3, b.Code.L_4);
		assertArrayEquals(board, b.board);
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
		settings.skipBytes(2);
		assertEquals(3, settings.readInt());
		MIDletBridge.getMIDletAccess(App.instance).startApp();
		assertTrue(Phone.musicPlays());
	}
}
