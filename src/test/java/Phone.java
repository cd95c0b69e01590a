import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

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

	static void keys(int... codes) {
		for(int code : codes) b.Code.keyPressed(code);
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

	//a new start from the emulator's launcher, after the game ended
	static void restart() throws Exception {
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		emulator.getLauncher().commandAction(List.SELECT_COMMAND, Display.getDisplay(emulator.getLauncher()).getCurrent());
	}
}
