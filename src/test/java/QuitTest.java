/*
 * Checks the ways the game ends. Quit on the menu saves, and the next start restores the board,
 * the time and the background option; the pound key quits from play; Online ends the game after
 * asking the platform to open its link.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class QuitTest {
	@Test
	public void quitSavesAndTheNextStartRestores() throws Exception {
		Phone.restart();
		Phone.newGame();
		Phone.keys(-7);
		App.backgroundOn = false;
		byte[] board = GameView.board.clone();
		int time = GameView.secondsLeft;
		Phone.command("Quit");
		assertNull(App.instance);

		//a new process begins with the defaults
		GameView.newGame();
		App.backgroundOn = true;
		Phone.restart();
		// The background option stored before quitting comes back.
		assertFalse(App.backgroundOn);
		assertEquals("Continue...", ((List) Phone.current()).getString(0));
		Phone.select("Continue...");
		Phone.select("Level 1");
		assertEquals(GameView.PLAY, GameView.instance.mode);
		assertArrayEquals(board, GameView.board);
		assertEquals(time, GameView.secondsLeft);
		Phone.keys(-7);
	}

	@Test
	public void poundQuitsFromPlay() throws Exception {
		Phone.restart();
		Phone.newGame();
		Phone.keys(Canvas.KEY_POUND);
		assertNull(App.instance);
	}

	@Test
	public void onlineOpensTheLinkAndEndsTheGame() throws Exception {
		Vector<String> requests = new Vector<String>();
		Message.addListener((level, title, text, thrown) -> requests.add(text));
		Phone.restart();
		Phone.select("Online");
		assertNull(App.instance);
		for(int i = 0; i < 20 && requests.isEmpty(); i++) Thread.sleep(100);
		// The request to open the link is seen as an emulator message.
		assertTrue(requests.toString(), requests.get(0).endsWith(" http://game-studio.example/"));
	}
}
