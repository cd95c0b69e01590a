import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnTheMainMenuWithItsIcons() throws Exception {
		List menu = (List) Phone.current();
		assertSame(App.screens[0], menu);
		String[] items = { "New game", "Gallery: X-Mas", "Options", "Help", "Online", "Info" };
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
		assertSame(b.Code, Phone.current());
		assertEquals(1, b.Code.L_4);
		Phone.keys(Canvas.KEY_NUM5);
		assertSame(App.screens[0], Phone.current());
	}
}
