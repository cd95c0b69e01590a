/*
 * Checks the four help pages and the tile rows on the Rules page, and that leaving Options with
 * Back applies the volume and the background choice with the music still playing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ScreensTest {
	@Test
	public void helpShowsItsFourPages() throws Exception {
		Phone.select("Help");
		List help = (List) Phone.current();
		assertEquals(4, help.size());
		for(String page : new String[] { "Description", "Rules", "Gallery", "Controls" }) {
			Phone.select(page);
			assertEquals(page, Phone.current().getTitle());
			Phone.command("Back");
			assertSame(help, Phone.current());
		}
		Phone.select("Rules");
		Form rules = (Form) Phone.current();
		// The Rules page's tile rows are 4 and 8 faces of 16 pixels each.
		assertEquals(4 * 16, ((ImageItem) rules.get(1)).getImage().getWidth());
		assertEquals(8 * 16, ((ImageItem) rules.get(3)).getImage().getWidth());
		Phone.command("Back");
		Phone.command("Back");
		assertSame(App.screens[0], Phone.current());
	}

	@Test
	public void optionsShowTheSettingsAndBackAppliesThem() throws Exception {
		App.sfxOn = false;
		Phone.select("Options");
		Form options = (Form) Phone.current();
		assertEquals(5, options.size());
		assertEquals(0, ((ChoiceGroup) options.get(0)).getSelectedIndex());
		assertEquals(1, ((ChoiceGroup) options.get(1)).getSelectedIndex());
		((Gauge) options.get(2)).setValue(7);
		((ChoiceGroup) options.get(4)).setSelectedIndex(1, true);
		Phone.command("Back");
		assertSame(App.screens[0], Phone.current());
		assertEquals(7, App.volume);
		assertFalse(App.backgroundOn);
		// Applying the options leaves the music playing.
		assertTrue(Phone.musicPlays());
	}
}
