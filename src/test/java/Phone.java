import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in the emulator and works it as a player does: the keys of the canvas, the items of a
 * list and the commands of the soft keys.
 */
public class Phone {
	static {
		System.setProperty("microedition.profiles", "MIDP-2.0");
		Headless.main(new String[] { "--appclassloader", "system", "App" });
	}

	//the screen on the display, once the emulator has shown what was set
	static Displayable current() throws Exception {
		CountDownLatch shown = new CountDownLatch(1);
		Display.getDisplay(App.instance).callSerially(shown::countDown);
		shown.await(5, TimeUnit.SECONDS);
		return Display.getDisplay(App.instance).getCurrent();
	}

	//a new game on level 1 from the main menu or the board, answering Yes when it asks
	static void newGame() throws Exception {
		if(current() == GameView.instance) keys(-7);
		select("New game");
		if(current() instanceof Form) command("Yes");
	}

	static void keys(int... codes) {
		for(int code : codes) GameView.instance.keyPressed(code);
	}

	static void select(String item) throws Exception {
		List list = (List) current();
		for(int i = 0; i < list.size(); i++)
			if(list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				fire(List.SELECT_COMMAND, list);
				return;
			}
		fail("no item " + item);
	}

	static void command(String label) throws Exception {
		Displayable screen = current();
		for(Object command : (Vector<?>) call(screen, "getCommands"))
			if(((Command) command).getLabel().equals(label)) {
				fire((Command) command, screen);
				return;
			}
		fail("no command " + label);
	}

	private static void fire(Command command, Displayable screen) throws Exception {
		((CommandListener) call(screen, "getCommandListener")).commandAction(command, screen);
	}

	private static Object call(Displayable screen, String method) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(screen);
	}

	//a new start, as the emulator's launcher makes it when the game has ended; as in a new process, App's
	//screens and link flag begin empty
	static void restart() throws Exception {
		if(App.instance != null) return;
		Arrays.fill(App.screens, null);
		App.openUrl = false;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		//the start goes on in the emulator's thread until the main menu shows
		for(int i = 0; i < 100 && (App.instance == null || current() != App.screens[0]); i++) Thread.sleep(50);
	}

	//App's music track is playing
	static boolean musicPlays() throws Exception {
		Field player = App.class.getDeclaredField("currentPlayer"), track = App.class.getDeclaredField("currentTrack");
		player.setAccessible(true);
		track.setAccessible(true);
		return player.get(null) != null && track.getInt(null) == 9 && ((Player) player.get(null)).getState() == Player.STARTED;
	}

	//the stored settings and game, as startApp reads them
	static DataInputStream stored() throws Exception {
		return new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("s", false).getRecord(1)));
	}
}
