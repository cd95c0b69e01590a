/*
 * Runs the game's application lifecycle, its menus, its option and help screens, and its music and
 * sound-effect playback, while GameView draws the game itself. On first start, startApp checks a
 * bundled resource to decide whether an online menu entry and its link are enabled, then builds
 * the shared screens and commands and restores settings and any saved game from a record store.
 * Every screen sends its commands to commandAction, which uses the state field to tell which menu
 * or confirmation is active and then opens the next screen or hands control to GameView. pauseApp
 * and destroyApp stop the players and write settings back; on a later start the players are
 * rebuilt and menu music resumes if it was playing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet implements CommandListener {
	/**
	 * Index 0 is "On" and index 1 is "Off", so a selected index of 0 means enabled throughout this
	 * class.
	 */
	public static final String[] ON_OFF = { "On", "Off" };

	//screen slots
	private static final int	SCREENS = 11,
								A_MENU = 0,
								A_LEVEL_SELECT = 1,
								A_HELP = 2,
								A_HELP_SCREEN = 3,
								A_OPTIONS_SCREEN = 7,
								A_CONFIRM_SCREEN = 9;

	//help sub screens
	private static final int	HELP_ID_DESCRIPTION = 0,
								HELP_ID_RULES = 1,
								HELP_ID_GALLERY = 2,
								HELP_ID_KEYPAD = 3;

	//menu states
	private static final int	A_MAIN_MENU = 0,
								A_GAME_LEVEL = 0,
								A_MENU_NEW_GAME = 1,
								A_GALLERY = 2,
								A_OPTIONS = 3,
								A_GAME_HELP = 4,
								A_ONLINE = 5,
								A_GAME_INFO = 6,
								A_COMMAND_YES_PENDING = 0x100;

	//sound
	private static final int	MUSIC = 9,
								MUSIC_COUNT = 10;

	public static App instance;
	public static GameView gameView;

	/**
	 * state holds one of the menu states, with the A_COMMAND_YES_PENDING bit (0x100) ORed in while
	 * a confirmation waits for Yes or Back; mainMenuIndex remembers the last main-menu choice so
	 * it can be selected again.
	 */
	private int	state,
				mainMenuIndex;

	public Image[] icons;

	private Command
				selectCommand,
				quitCommand,
				backCommand,
				yesCommand;

	public static boolean	menuShown,
						startGame,
						gameRunning;

	private static ChoiceGroup
									musicChoice,
									sfxChoice,
									backlightChoice,
									backgroundChoice;

	private static Gauge volumeGauge;

	public static boolean started = false;

	/**
	 * Slots are fixed: 0 main menu, 1 level select, 2 help list, 3 to 6 help pages, 7 options, 9
	 * confirmation.
	 */
	public static Screen[]	screens = new Screen[SCREENS];

	public static boolean backlightOn = true;
	public static boolean backgroundOn = true;

	private static ImageItem pairTilesItem;
	private static ImageItem flowerTilesItem;

	private static Display display;

	public static String	url;
	public static boolean	openUrl;
	public static boolean	miniMenuEnabled;

	private int helpSelection;

	public final void startApp() {
		if(instance == null) {
			DataInputStream is = null;
			try {
				is = new DataInputStream(getClass().getResourceAsStream("/pku"));
				// The seed gives the first key (seed times minus seed), which is XORed with the
				// next int to get the multiplier; the key is then squared and negated again to
				// unmask the modulus.
				int seed = is.readInt();
				int key = seed * -seed;
				int mul = is.readInt() ^ key;
				key *= -key;
				int mod = is.readInt() ^ key;

				int len = is.readUnsignedShort();
				// The masked length caps the buffer at 1023 bytes.
				byte[] buf = new byte[len & 0x3ff];
				is.readFully(buf);

				//decode the link and build its checksum
				byte sum = 0;
				// Bytes are unmasked from last to first; each step advances the key as key * mul %
				// mod and XORs its low byte into the buffer, and the unmasked bytes are summed
				// into an 8-bit checksum.
				while (--len >= 0) {
					key = key * mul % mod;
					buf[len] ^= key;
					sum += buf[len];
				}

				// The feature is enabled only if the trailing byte equals that checksum; any read
				// error drops into the catch and leaves it disabled.
				miniMenuEnabled = is.readByte() == sum;

				if (miniMenuEnabled) url = new String(buf, "UTF-8");
			} catch (Exception e) {
				miniMenuEnabled = false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {}
				}
			}

			String profile = System.getProperty("microedition.profiles");
			// Opening the link later uses platformRequest, which first appears in MIDP 2.0, so the
			// entry also requires that profile.
			miniMenuEnabled &= profile != null && profile.indexOf("MIDP-2.0") >= 0;

			// instance being non-null is what marks later startApp calls as resumes rather than
			// first starts.
			instance = this;

			display = Display.getDisplay(this);

			//first 11 screens are reserved to be used as screens

			screens[A_MENU] = new List("Main menu", Choice.IMPLICIT);
			screens[A_LEVEL_SELECT] = new List("Choose level", Choice.IMPLICIT);
			screens[A_HELP] = new List("Help", Choice.IMPLICIT);

			quitCommand = new Command("Quit", Command.EXIT, 1);
			backCommand = new Command("Back", Command.BACK, 1);
			selectCommand = new Command("Select", Command.OK, 1);
			yesCommand = new Command("Yes", Command.OK, 1);

			try {
				gameView = new GameView(Display.getDisplay(this), this);

				RecordStore rs = null;
				try {
					rs = RecordStore.openRecordStore("s", true);
					// Record 1 holds, in order, music flag, sfx flag, volume, backlight flag,
					// background flag, then optionally a saved game; saveSettings writes the same
					// order. If the store is new, getRecord fails and every setting keeps its
					// default.
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
					musicOn = dis.readBoolean();
					sfxOn = dis.readBoolean();
					volume = dis.readInt();
					backlightOn = dis.readBoolean();
					backgroundOn = dis.readBoolean();

					if(dis.available() > 0) //saved game follows the settings
						GameView.loadGame(dis);
					dis.close();
					rs.closeRecordStore();

					GameView.keepBacklight(4);
				} catch (Throwable e) {
					//all settings are initialized with their default values...
					// The store opened above is still open when its read failed.
					try { if(rs != null) rs.closeRecordStore(); } catch (Throwable t) {}
				}

			} catch(Throwable t) {
				// Any failure while building GameView or reading settings ends the application.
				exitGame();
			}

			gameView.showPage(GameView.PAGE_TITLE);

			// Allows saveSettings to write; before this point the stored record has not been read,
			// and the guard stops it from being overwritten with defaults.
			started = true;
		} else {
			// On resume the players closed in pauseApp are rebuilt, and menu music plays again
			// only if suspendMusic saw it playing.
			closePlayers();
			createPlayers();
			resumeMusicIfNeeded();
		}
	}

	public final void pauseApp() {
		// suspendMusic must run before closePlayers so it can still see whether the menu music was
		// started.
		suspendMusic();
		closePlayers();

		//write appSettings(including saved game) to RecordStore
		saveSettings();
	}

	public static final void saveSettings() {
		if(!started) return;
		try {
			RecordStore rs = RecordStore.openRecordStore("s", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeBoolean(musicOn);
			dos.writeBoolean(sfxOn);
			dos.writeInt(volume);
			dos.writeBoolean(backlightOn);
			dos.writeBoolean(backgroundOn);
			if(GameView.gameInProgress)
				GameView.saveGame(dos);

			byte[] bytes = bos.toByteArray();
			// The first record added to an empty store gets ID 1, the ID read back in startApp.
			if(rs.getNumRecords() == 0)
			rs.addRecord(bytes, 0, bytes.length);
			else rs.setRecord(1, bytes, 0, bytes.length);
			rs.closeRecordStore();
			dos.close();
			bos.close();
		} catch (Exception e) {}
	}

	public final void destroyApp(boolean unconditional) {
		closePlayers();

		GameView.instance.stop();

		saveSettings();
	}

	public static final void quit() {
		if (instance != null) {
			// Setting stopped before destroyApp lets GameView's own loop see the shutdown; the
			// link is requested only when the Online entry set openUrl, and notifyDestroyed runs
			// even if that request fails.
			GameView.stopped = true;
			instance.destroyApp(true);
			try {
				if (openUrl) {
					instance.platformRequest(url);
				}
			} catch (Exception e) {} finally {
				instance.notifyDestroyed();
			}
		}
		// Clearing instance makes a second call do nothing.
		instance = null;
	}

	public final void showMainMenu() {
		//flash backlight
		display.flashBacklight(0);

		//Menu creation
		List menu = (List) screens[A_MENU];
		// Entries are appended only on first display; icons must already hold at least nine
		// images, because index 8 is used when the Online entry is added.
		if(menu.size() == 0) {
			menu.append("New game", icons[1]);
			menu.append("Gallery: X-Mas", icons[2]);
			menu.append("Options", icons[3]);
			menu.append("Help", icons[4]);

			if (miniMenuEnabled) {
				menu.append("Online", icons[8]);
			}
			menu.append("Info", icons[5]);
			menu.addCommand(quitCommand);
		}

		// The Continue entry is recognised by its icon in slot 0, so it is inserted once while a
		// game is in progress.
		if(!menu.getImage(0).equals(icons[0]) && GameView.gameInProgress) //insert continue if needed
			menu.insert(0, "Continue...", icons[0]);

		restoreSelection(mainMenuIndex, menu);
		menu.setCommandListener(this);
		GameView.instance.show(menu);
		// Starts the looping menu music; playTrack leaves it running if it is already the current
		// track.
		playTrack(MUSIC);
		menuShown = true;
	}

	private void showSubScreen(int selection) {
		// Passing -1 shows the help list itself: slot A_HELP_SCREEN - 1 is slot 2, the help list.
		// Other values 0 to 3 map to slots 3 to 6 and are remembered for restoring the list's
		// selection.
		helpSelection = selection != -1 ? selection : helpSelection;
		try {
			Screen screen = screens[A_HELP_SCREEN + selection];
			boolean helpMenu = selection == -1;
			// A help page is built once, on first visit, and the help list is filled only while it
			// is still empty.
			if(helpMenu && ((List)screen).size() == 0 || screen == null) {
				String message = null;
				if(helpMenu)  { //help menu
					List help = (List) screens[A_HELP];
					help.append("Description", icons[7]);
					help.append("Rules", icons[7]);
					help.append("Gallery", icons[7]);
					help.append("Controls", icons[7]);
				} else { //help subscreens
					switch (selection) {
						case HELP_ID_DESCRIPTION :
							message = "The objective of X-MahjongTM is to remove all tiles located in the playing area within a certain time limit.";
							message += " Each game in the X-MahjongTM series comes with a series of saucy photos from one particular model and you can always download X-MahjongTM with new girls.\n\n";
							message += "We hope that you enjoy X-MahjongTM! Many hot models are waiting for you!\n\ngame-studio.example";
						break;

						case HELP_ID_RULES :
							pairTilesItem = GameView.tilesItem(new byte[] { 6, 6, 0, 23 });
							flowerTilesItem = GameView.tilesItem(new byte[]{34, 35, 36, 37, 38, 39, 40, 41});
						break;

						case HELP_ID_GALLERY :
							message = "All the sexy poses of the model are available in the gallery.";
							message += " When you pass a new level you can open the new pose in the gallery.";
							message += " You can also move around the girl within the screen.";
							message += " All the poses you open are saved and you can see them anytime and show them to your friends.\n\n";
							message += "Information regarding the current game status is saved on exit.";
							message += " You can always continue playing from where you stopped in your last session.";
					    break;

						case HELP_ID_KEYPAD :
							message = "Use your joystick or the following keys to navigate through X-MahjongTM:\n";
							message += "\n4 - Left\n6 - Right\n2 - Up\n8 - Down";
							message += "\n5 or Left soft key - Select";
							message += "\nRight soft key - Menu";
							message += "\n1 - Change view (Previous image in gallery)";
							message += "\n3 - Next image in gallery";
							message += "\n7 - Hint";
							message += "\n* - Gallery";
							message += "\n# - Immediate game exit";
							message += "\n0 - Mute";
					   break;
					}
				}
				if(!helpMenu) {
					// The page title is taken from the help-list entry selected at that moment.
					screens[A_HELP_SCREEN + selection] = new Form(((List)screens[A_HELP]).getString(((List)screens[A_HELP]).getSelectedIndex()));
					Form form = (Form) screens[A_HELP_SCREEN + selection];
					if(selection == HELP_ID_RULES) {
						form.append("Each of the six levels of X-MahjongTM must be completed within a certain time limit."
								+ " Each level contains a new tile set. Once you have completed each level successfully, the image of the sexy girl will be opened.\n\n"
								+ "The level is completed once there are no more tiles remaining in the playing area. You can remove twin pairs of free tiles:\n\n");
						form.append(pairTilesItem);
						form.append("\nThe Flower and Season tiles you can remove with any other tile of their type:\n\n");
						form.append(flowerTilesItem);
						form.append("\nA tile is free if there are no tiles on the top, to the left or to the right. The number of free pairs is displayed in the lower right corner of the playing area. If you can't find free tiles, you can use three hints, which remove free pairs. If there are no free pairs in the playing area you can Shuffle but it reduces the time remaining to solve the level.");
					} else form.append(message);
				}
				//associate backCommand with the newly created help screen
				screen = screens[A_HELP_SCREEN + selection];
				// The Back command is attached only when the screen is first built, so it is never
				// added twice.
				screen.addCommand(backCommand);
			}

			if(helpMenu) restoreSelection(helpSelection, (List) screens[A_HELP]);
			screen.setCommandListener(this);
			GameView.instance.show(screen);
			return;
		} catch (Throwable t) {
			// Any error while building or showing a help screen ends the application.
			exitGame();
		}
	}

	public static final void exitGame() {
		quit();
	}

	/**
	 * The three flags collect the outcome of each branch, and the block at the end acts on them:
	 * starting or resuming the game, or opening the options form.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		boolean setGameToLoading = false;
		boolean switchFromOptions = false;
		boolean showMenu = false;

		if(command == quitCommand) quit();

		if(command == yesCommand) {
			switch(state) {
				// Yes on the new-game confirmation marks the game for reset and start; Yes with
				// options pending shows the options form.
				case A_COMMAND_YES_PENDING | A_MENU_NEW_GAME :
					showMenu = true;
				break;
				case A_COMMAND_YES_PENDING | A_OPTIONS :
					switchFromOptions = true;
				break;
			}
			state &= ~A_COMMAND_YES_PENDING;
		} else {
			if(command == backCommand) {
				switch(state) {
					// A_MAIN_MENU and A_GAME_LEVEL share the value 0, so Back from level select
					// also lands here.
					case A_MAIN_MENU :
					case A_COMMAND_YES_PENDING | A_MENU_NEW_GAME :
						//if user selects backCommand while veryfing if he wants a new game
						state &= ~A_COMMAND_YES_PENDING;
						showMainMenu();
					break;

					case A_OPTIONS :
						//user is exiting options screen by pressing backCommand
						volume = volumeGauge.getValue();
						musicOn = musicChoice.getSelectedIndex() == 0;
						sfxOn = sfxChoice.getSelectedIndex() == 0;
						backlightOn = backlightChoice.getSelectedIndex() == 0;
						backgroundOn = backgroundChoice.getSelectedIndex() == 0;
						closePlayers();
						createPlayers();
						showMainMenu();
					break;

					case A_GAME_HELP :
						//backCommand was selected - show main menu or help menu
						if(displayable == screens[A_HELP]) showMainMenu();
						else showSubScreen(-1);
					break;

					case A_COMMAND_YES_PENDING | A_OPTIONS :
						switchFromOptions = true;
					break;
				}
				state &= ~A_COMMAND_YES_PENDING;
			} else if(command == selectCommand || command == List.SELECT_COMMAND) {
				//select command was selected on main menu
				if(displayable == screens[A_MENU]) {
					mainMenuIndex = ((List) displayable).getSelectedIndex();
					// The offset accounts for the Continue entry, and the increment skips the
					// Online slot when it is absent. Example: no game in progress and Online
					// disabled, the list reads New game, Gallery, Options, Help, Info; choosing
					// Info (index 4) gives 5, which is above A_GAME_HELP, so it becomes 6,
					// A_GAME_INFO.
					state = A_MAIN_MENU + mainMenuIndex + (GameView.gameInProgress ? 0 : 1);
					if(state > A_GAME_HELP && !miniMenuEnabled) state++;

					switch (state) {
						case A_GAME_LEVEL :
							// One level more than GameView.levelsPassed, capped at six.
							int maxLevels = Math.min(GameView.levelsPassed + 1, 6);

							stopMusic();
							List list = (List) screens[A_LEVEL_SELECT];
							if(list.size() == 0) {
								list.addCommand(backCommand);
							}

							list.deleteAll();
							for(int i = 0; i < maxLevels; list.append("Level " + (++i), icons[6]));
							// Preselects the level after a completed one, capped at the last
							// listed entry; for example, level 2 completed with three levels
							// listed gives min(3, 2) = 2.
							restoreSelection(Math.min(GameView.level + (GameView.levelCompleted ? 1 : 0), maxLevels - 1), list);
							list.setCommandListener(this);
							GameView.instance.show(list);
						break;

						case A_MENU_NEW_GAME :
							if(GameView.gameInProgress) {
								// With a game in progress, the state gains the pending bit and the
								// start waits for Yes or Back on the confirmation.
								showConfirm(A_CONFIRM_SCREEN, "New game", "Your previous gallery images and winnings will be lost. Are you sure you want to start a new game?");
							} else {
								setGameToLoading = true;
							}
							startGame = true;
						break;

						case A_OPTIONS :
							switchFromOptions = true;
						break;

						case A_GAME_HELP : //show help screens
							showSubScreen(-1);
						break;

						case A_ONLINE : //open the online page and exit
							openUrl = true;
							quit();
						break;

						case A_GAME_INFO :
							gameView.showPage(GameView.PAGE_INFO);
						break;

						case A_GALLERY :
							{
								Thread.yield();

								gameView.openGallery();
								gameRunning = true;
								gameView.mode = GameView.GALLERY;
								stopMusic();
								if(startGame) gameView.showGame(1);
							}
						break;
					}
				} else if(displayable == screens[A_HELP]) {
					showSubScreen(((List) screens[A_HELP]).getSelectedIndex());
				} else if(displayable == screens[A_LEVEL_SELECT]) {
					// The old level is read before the new selection is stored, so this compares
					// the two. A changed level, a set GameView.levelCompleted or GameView.secondsLeft <= 0 forces a load.
					if(GameView.level != (GameView.level = ((List) displayable).getSelectedIndex()) || GameView.levelCompleted || GameView.secondsLeft <= 0) {
						setGameToLoading = true;
						GameView.levelCompleted = false;
					} else {
						gameView.showGame(3);
					}
					startGame = true;
				}
			}
		}


		// The game is shown when a running gallery or game is resumed, a load was requested, or a
		// new game was confirmed.
		if((gameRunning && !startGame) || setGameToLoading || showMenu) {
			stopMusic();

			if(showMenu) { //reset game if new game was confirmed
				GameView.newGame();
			}

			gameView.showGame(2);
			// The main-menu selection resets to the first entry unless a game is running.
			mainMenuIndex = !gameRunning ? 0 : mainMenuIndex;
		} else {
			if(switchFromOptions) { //call option menu
				Form options = (Form) screens[A_OPTIONS_SCREEN];
				if(options == null) {
					// The form is built once; later visits reuse the same widgets, whose
					// selections are set from the current flags by restoreSelection.
					screens[A_OPTIONS_SCREEN] = new Form("Options");
					options = (Form) screens[A_OPTIONS_SCREEN];
					backlightChoice = new ChoiceGroup("Backlight:", Choice.EXCLUSIVE, ON_OFF, null);
					backgroundChoice = new ChoiceGroup("Background:", Choice.EXCLUSIVE, ON_OFF, null);

					musicChoice = new ChoiceGroup("Music:", Choice.EXCLUSIVE, ON_OFF, null);
					options.append(musicChoice);

					sfxChoice = new ChoiceGroup("SFx:", Choice.EXCLUSIVE, ON_OFF, null);
					options.append(sfxChoice);

					volumeGauge = new Gauge("Sound vol.:", true, 10, volume);
					options.append(volumeGauge);

					options.append(backlightChoice);
					options.append(backgroundChoice);
					options.addCommand(backCommand);
				}

				restoreSelection(0, null);
				options.setCommandListener(this);
				GameView.instance.show(options);
				stopMusic();
			}
		}
	}

	public static final void syncOptionGroups() {
			// Maps each flag to ON_OFF, where index 0 is On.
			musicChoice.setSelectedIndex(musicOn ? 0 : 1, true);
			sfxChoice.setSelectedIndex(sfxOn ? 0 : 1, true);
			backgroundChoice.setSelectedIndex(backgroundOn ? 0 : 1, true);
			backlightChoice.setSelectedIndex(backlightOn ? 0 : 1, true);
	}

	/**
	 * With no list given, the call syncs the option choice groups instead of setting a list
	 * selection.
	 */
	public final void restoreSelection(int index, List parent) {
		if(parent != null) {
			parent.setSelectedIndex(index, true);
			return;
		} else syncOptionGroups();
	}

	private void showConfirm(int screenID, String title, String message) {
		// The pending bit is set before the dialog appears, so the next Yes or Back is routed to
		// the confirmation cases.
		state |= A_COMMAND_YES_PENDING;

		Form dialog = (Form) screens[screenID];
		// The dialog is built on the first call, with that call's title and message; later calls
		// reuse it unchanged.
		if(dialog == null) {
			screens[screenID] = new Form(title);
			dialog = (Form) screens[screenID];
			dialog.append(message);
			dialog.addCommand(yesCommand);
			dialog.addCommand(backCommand);
		}

		dialog.setCommandListener(this);
		GameView.instance.show(dialog);
	}

	public static final void flashBacklight(boolean ON, int duration) {
		if(ON) {
			// A zero duration first stops any current flash, so the new flash starts fresh for
			// duration milliseconds.
			display.flashBacklight(0);
			display.flashBacklight(duration);
		}
	}

	/**
	 * SOUND init
	 * @param is InputStream
	 * @throws Exception
	 */
	public static final void loadTracks(DataInputStream is) throws Exception {
		// Reads MUSIC_COUNT blocks, each a 16-bit length followed by that many MIDI bytes. They
		// are filled from the last slot down, so the first block goes to slot 9, the menu music.
		players = new Player[MUSIC_COUNT];
		volumeControls = new VolumeControl[MUSIC_COUNT];
		trackStreams = new InputStream[MUSIC_COUNT];

		for (int i = MUSIC_COUNT; --i >= 0;) {
			short size = is.readShort();
			byte[] buf = new byte[size];
			is.readFully(buf);
			trackStreams[i] = new ByteArrayInputStream(buf);
		}

		createPlayers();
	}

	public static final void createPlayers() {
		for (int i = MUSIC_COUNT; --i >= 0;) {
			try {
				// reset rewinds each in-memory stream to its start, so the same bytes can feed a
				// new player after closePlayers; a track that fails is skipped and leaves its slot
				// as it was.
				trackStreams[i].reset();
				players[i] = Manager.createPlayer(trackStreams[i], "audio/midi");
				players[i].realize();
				volumeControls[i] = (VolumeControl) players[i].getControl("VolumeControl");
			} catch (Exception ex) {}
		}
	}

	public static final void playTrack(int track) {
		try {
			if (track < MUSIC_COUNT) {
				// A request for the menu music while it is current does nothing, so it is never
				// restarted mid-loop; any other request stops the current player first.
				if (currentTrack != MUSIC || track != MUSIC) {
					if (currentPlayer != null) {
						currentPlayer.stop();
					}
					boolean newMusic = track == MUSIC;
					// Track MUSIC follows the music setting and every other track follows the
					// sound-effects setting.
					if ((newMusic && musicOn) || (!newMusic && sfxOn)) {
						currentPlayer = players[currentTrack = track];
						currentPlayer.prefetch();
						if (volume != 0) {
							// Maps the 0 to 10 gauge value onto the 0 to 100 level scale; volume 5
							// gives 49 and volume 10 gives 99. At volume 0 the player is
							// prefetched but not started.
							volumeControls[track].setLevel((volume * 99 / 10));
							if (newMusic) {
								// A loop count of -1 repeats the menu music until it is stopped.
								currentPlayer.setLoopCount(-1);
							}
							currentPlayer.start();
						}
					}
				}
			} else {
				// A track index of MUSIC_COUNT or higher just stops playback.
				stopMusic();
			}
		} catch (Exception ex) {}
	}

	public static final void closePlayers() {
		stopMusic();
		if (players != null)
			for (int i = -1; ++i < MUSIC_COUNT;) {
				if (players[i] != null) {
					players[i].close();
				}
				volumeControls[i] = null;
			}
	}

	public static final void stopMusic() {
		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
				currentPlayer = null;
				currentTrack = -1;
			}
		} catch (Exception ex) {}
	}

	public static final void toggleMute() {
		stopMusic();
		// If either sound is on, both turn off; only when both are off do both turn on.
		sfxOn = musicOn = !(sfxOn | musicOn);
	}

	public static final void suspendMusic() {
		// Remembers whether the menu music was playing so resumeMusicIfNeeded can restart it after
		// the pause.
		resumeMusic = currentTrack == MUSIC && currentPlayer != null && currentPlayer.getState() == Player.STARTED;
		stopMusic();
	}

	public static final void resumeMusicIfNeeded() {
		if (resumeMusic) {
			resumeMusic = false;
			playTrack(MUSIC);
		}
	}

	public static boolean	musicOn = true,
						sfxOn = true;

	public static int volume = 5;

	private static Player currentPlayer;
	/**
	 * -1 means no track is current, so the first menu-music request always passes the check in
	 * playTrack.
	 */
	private static int currentTrack = -1;

	private static boolean resumeMusic;

	private static Player[] players;
	private static VolumeControl[] volumeControls;
	private static InputStream[] trackStreams;
}
