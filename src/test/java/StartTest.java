/*
 * Checks the first screens in name order, so the menu is seen before any game is dealt: the main
 * menu's items and icons, the info page, and New game, which deals at once the first time and asks
 * before replacing a game later.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

//the menu is checked before a game is dealt
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void mainMenuShowsItsItemsWithIcons() throws Exception {
		List menu = (List) Phone.current();
		assertSame(App.screens[0], menu);
		String[] items = { "New game", "Gallery: X-Mas", "Options", "Help", "Online", "Info" };
		// The icon index each item is expected to show from App's icons.
		int[] icons = { 1, 2, 3, 4, 8, 5 };
		assertEquals(items.length, menu.size());
		for(int i = 0; i < items.length; i++) {
			assertEquals(items[i], menu.getString(i));
			assertSame(App.instance.icons[icons[i]], menu.getImage(i));
		}
	}

	@Test
	public void infoPageReturnsToTheMenuOnAKey() throws Exception {
		Phone.select("Info");
		assertSame(GameView.instance, Phone.current());
		assertEquals(GameView.PAGE_INFO, GameView.instance.mode);
		Phone.keys(Canvas.KEY_NUM5);
		assertSame(App.screens[0], Phone.current());
	}

	@Test
	public void newGameDealsLevelOneThenAsksFirst() throws Exception {
		Phone.select("New game");
		assertSame(GameView.instance, Phone.current());
		assertTrue(GameView.gameInProgress);
		assertEquals(0, GameView.level);
		// Level 1 deals 32 tiles at 4 seconds each.
		assertEquals(32 * 4, GameView.secondsLeft);

		GameView.levelsPassed = 3;
		Phone.keys(-7);
		Phone.select("New game");
		// With a game in progress, New game asks first: Back keeps the progress and Yes resets it.
		assertTrue(Phone.current() instanceof Form);
		Phone.command("Back");
		assertSame(App.screens[0], Phone.current());
		assertEquals(3, GameView.levelsPassed);

		Phone.select("New game");
		Phone.command("Yes");
		assertSame(GameView.instance, Phone.current());
		assertEquals(0, GameView.levelsPassed);
		assertEquals(GameView.PLAY, GameView.instance.mode);
	}
}
