/*
 * Drives the editor through TestFX on one primary stage registered once. Before each test the data
 * folder is rebuilt with ten definitions and a names file; launch() then starts Main on that
 * stage, and each test works through menu items, buttons, keys and dialogs. Checks read both the
 * list view and the shared list from b.b(). Folder choosers are answered with xdotool key presses,
 * since they hold the FX thread.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.a.a;
import application.a.b;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Each job of the editor, run from Main in a real window; the working folder is target/test-work.
 */
class EditorTest extends FxRobot {

	static final String[] STYLES = { "MELEE", "RANGE", "MAGE", "SPECIAL", "SPECIAL2" };

	static final Path DIR = Path.of("data/npcs");

	static Stage stage;

	@BeforeAll
	static void registerStage() throws Exception {
		stage = FxToolkit.registerPrimaryStage();
	}

	/** Ten definitions, ids 20 down to 11, and a name for id 20 only. */
	@BeforeEach
	void writeFolder() throws Exception {
		Files.createDirectories(DIR);
		// Only plain files are removed, so a packed file left by an earlier test is gone too.
		for (File f : DIR.toFile().listFiles())
			f.delete();
		StringBuilder text = new StringBuilder("//header\n");
		// The "//header" line and a "//x" line before each record check that comment lines are
		// skipped. Record i gets id 20 - i, so i = 2 writes "18 - 3 -1 2 836 3 1 32 2 MAGE -1 2
		// PASSIVE".
		for (int i = 0; i < 10; i++)
			text.append("//x\n" + (20 - i) + " - " + (i + 1) + " -1 " + i + " 836 " + (i % 5 + 1) + " 1 " + (30 + i)
					+ " " + i + " " + STYLES[i % 5] + " -1 " + i + " " + (i % 2 == 0 ? "PASSIVE" : "AGRESSIVE") + "\n");
		Files.writeString(DIR.resolve("unpackedCombatDefinitionsList.txt"), text);
		Files.writeString(DIR.resolve("npcNames.txt"), "20 - Goblin\n");
	}

	@AfterEach
	void close() throws Exception {
		FxToolkit.cleanupStages();
	}

	private void launch() {
		// runLater returns at once, so a dialog that start opens with showAndWait does not block
		// the test thread, which then reads and answers it.
		Platform.runLater(() -> new Main().start(stage));
		WaitForAsyncUtils.waitForFxEvents();
	}

	private void fire(String text) {
		// Only the items directly under each menu are searched; every item with that text is fired
		// through runLater, so its dialog does not block.
		for (MenuItem item : lookup(".menu-bar").queryAs(MenuBar.class).getMenus().stream()
				.flatMap(m -> m.getItems().stream()).toList())
			if (item.getText().equals(text))
				Platform.runLater(item::fire);
	}

	/**
	 * Waits for the FX queue to drain; fire alone is used where a folder chooser follows, which
	 * key handles instead.
	 */
	private void menu(String text) {
		fire(text);
		WaitForAsyncUtils.waitForFxEvents();
	}

	private String message() {
		// Reads whichever dialog pane the lookup finds first, while that dialog is still open.
		return lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
	}

	/** Answers the open dialog with the button and gives back its message. */
	private String answer(ButtonType button) {
		WaitForAsyncUtils.waitForFxEvents();
		DialogPane pane = lookup(".dialog-pane").queryAs(DialogPane.class);
		clickOn(pane.lookupButton(button));
		// The pane is kept, so its text can still be read after the click closes the dialog.
		return pane.getContentText();
	}

	/**
	 * Presses a key through xdotool, which waits for no FX thread: the folder chooser holds it. With
	 * no window manager here, the chooser gets the focus first, and is waited for until it closes; its
	 * Return picks the folder it opened in, data/npcs. The key goes to the focus, not to the chooser's
	 * window, which may close before the key is released.
	 */
	private void key(String key, boolean chooser) throws Exception {
		sleep(1000);
		// --sync makes xdotool wait until a visible chooser window matches, then focuses it.
		if (chooser)
			assertEquals(0, xdotool("search --sync --onlyvisible --name Choose.the.location windowfocus --sync"));
		assertEquals(0, xdotool("key " + key));
		// Exit code 0 means the search still finds the chooser, so this loops until it has closed.
		while (chooser && xdotool("search --onlyvisible --name Choose.the.location") == 0)
			sleep(100);
	}

	private static int xdotool(String arguments) throws Exception {
		// The arguments are split at single spaces, which is why window names use "." in place of
		// spaces; xdotool reads the name as a regular expression, where "." matches the space.
		return Runtime.getRuntime().exec(("xdotool " + arguments).split(" ")).waitFor();
	}

	private ListView<a> list() {
		return lookup("#def_list").queryListView();
	}

	private TextField field(String id) {
		return lookup("#" + id).queryAs(TextField.class);
	}

	private static String fields(a d) {
		return Arrays.toString(new int[] { d.m, d.a, d.b, d.c_2, d.d, d.e, d.f, d.g, d.h, d.i, d.j, d.k, d.l });
	}

	/**
	 * Concatenates every definition in the shared list, so the whole list can be compared before
	 * and after a reload.
	 */
	private static String dump() {
		StringBuilder s = new StringBuilder();
		for (a d : b.b())
			s.append(fields(d));
		return s.toString();
	}

	@Test
	void startListsTheDefaultFolder() {
		launch();
		assertEquals("NPC Combat Definitions Editor by Quillmaker", stage.getTitle());
		// The list keeps file order, ids 20 down to 11, and only id 20 has a name.
		assertEquals(10, list().getItems().size());
		assertEquals("20 - Goblin", list().getItems().get(0).toString());
		assertEquals("11 - Unknown", list().getItems().get(9).toString());
	}

	@Test
	void startWithoutFilesAsksAndCancelLeavesAnEmptyList() throws Exception {
		Files.delete(DIR.resolve("unpackedCombatDefinitionsList.txt"));
		launch();
		assertEquals("Files cannot be found. Please choose a directory...", message());
		// With neither definitions file, the editor asks for a folder: Return closes the message,
		// Escape cancels the chooser, and the window stays open with an empty list.
		key("Return", false);
		key("Escape", true);
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(stage.isShowing());
		assertTrue(list().getItems().isEmpty());
	}

	@Test
	void startThatAskedListsTheChosenFolderOnce() throws Exception {
		Path file = DIR.resolve("unpackedCombatDefinitionsList.txt");
		Path moved = Files.move(file, DIR.resolveSibling("list.txt"));
		launch();
		// data/list.txt lies outside data/npcs, so the launch asks for a folder; the file is moved
		// back before the chooser's Return picks data/npcs, and ten items show it was read once,
		// not twice.
		Files.move(moved, file);
		key("Return", false);
		key("Return", true);
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals(10, list().getItems().size());
	}

	@Test
	void openAsksAgainForAnEmptyFolderThenReplacesTheList() throws Exception {
		launch();
		// Opening a definition shows the form tab, which must be hidden once the list is replaced.
		doubleClickOn("20 - Goblin");
		Files.delete(DIR.resolve("unpackedCombatDefinitionsList.txt"));
		fire("Open");
		// The chooser picks data/npcs, which now holds only the names file, so the editor refuses
		// it and asks again after the message.
		key("Return", true);
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(message().startsWith("Directory does not contain any of your definitions."));
		Files.writeString(DIR.resolve("unpackedCombatDefinitionsList.txt"), "5 - 1 2 3 4 5 6 7 8 MAGE 9 10 AGRESSIVE\n");
		key("Return", false);
		key("Return", true);
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals("[5 - Unknown]", list().getItems().toString());
		assertFalse(lookup("#def_tab").query().isVisible());
	}

	@Test
	void doubleClickShowsTheDefinition() {
		launch();
		doubleClickOn("18 - Unknown");
		String[] ids = { "npcId", "hitpoints", "attackAnim", "defenceAnim", "deathAnim", "attackDelay", "deathDelay",
				"respawnDelay", "maxHit", "attackGfx", "attackProjectile" };
		// These are the values of record i = 2 from writeFolder; style and aggressiveness are
		// choice boxes and are checked below.
		String[] values = { "18", "3", "-1", "2", "836", "3", "1", "32", "2", "-1", "2" };
		for (int i = 0; i < ids.length; i++)
			assertEquals(values[i], field(ids[i]).getText(), ids[i]);
		assertEquals("MAGE", lookup("#attackStyle").queryAs(ChoiceBox.class).getValue());
		assertEquals("PASSIVE", lookup("#agressivenessType").queryAs(ChoiceBox.class).getValue());
	}

	@Test
	void saveWritesTheFormAndRefusesNonNumbersAndAnEmptyId() {
		launch();
		doubleClickOn("20 - Goblin");
		interact(() -> field("hitpoints").setText("x"));
		clickOn("Save");
		// A non-number is refused, and the stored hitpoints stay 1, from record i = 0.
		assertTrue(answer(ButtonType.OK).startsWith("Error! Must be a number!"));
		assertEquals(1, b.b().get(0).a);

		interact(() -> {
			field("hitpoints").setText("99");
			field("npcId").setText("7");
		});
		// Ctrl+S saves like the button; id 7 has no name, so the first item becomes "7 - Unknown".
		clickOn(field("maxHit")).push(KeyCode.CONTROL, KeyCode.S);
		assertEquals("Successfully saved your temporary definitions.", answer(ButtonType.OK));
		assertEquals(99, b.b().get(0).a);
		assertEquals("7 - Unknown", list().getItems().get(0).toString());

		interact(() -> field("npcId").setText(""));
		clickOn("Save");
		assertEquals("There is nothing to save.", answer(ButtonType.OK));
	}

	@Test
	void newAppendsTheDefaultDefinitionAndOpensIt() {
		launch();
		clickOn("New");
		assertEquals(11, b.b().size());
		assertEquals(10, list().getSelectionModel().getSelectedIndex());
		// The new definition's defaults are appended at index 10, which is selected with its form
		// open.
		assertEquals("[-1, 1, -1, -1, -1, 5, 1, 33, 0, 0, -1, -1, 0]", fields(b.b().get(10)));
		assertEquals("-1", field("npcId").getText());
	}

	@Test
	void duplicateAsksForANumberAndLeavesTheOriginal() {
		launch();
		menu("Duplicate");
		assertEquals("Select a combat definition first!", answer(ButtonType.OK));
		assertEquals(10, b.b().size());
		clickOn("20 - Goblin");
		menu("Duplicate");
		// OK on an empty input is refused with a message, and "abc" below is refused the same way.
		answer(ButtonType.OK);
		assertEquals("You must enter a number!", answer(ButtonType.OK));
		menu("Duplicate");
		write("abc");
		answer(ButtonType.OK);
		assertTrue(answer(ButtonType.OK).startsWith("Error! Not a number!"));
		menu("Duplicate");
		write("99");
		answer(ButtonType.OK);
		// A valid number appends a copy at the end that differs from the original only in npcId,
		// while the original at index 0 keeps id 20.
		assertEquals(11, b.b().size());
		assertEquals(20, b.b().get(0).m);
		assertEquals("99 - Unknown", list().getItems().get(10).toString());
		assertEquals("99", field("npcId").getText());
		assertEquals(fields(b.b().get(0)).replace("[20", "[99"), fields(b.b().get(10)));
	}

	@Test
	void deleteKeyRemovesTheSelectedDefinition() {
		launch();
		clickOn("19 - Unknown").push(KeyCode.DELETE);
		assertEquals(9, list().getItems().size());
		assertEquals("18 - Unknown", list().getItems().get(1).toString());
	}

	@Test
	void deleteAllEmptiesTheList() {
		launch();
		menu("Delete All");
		assertTrue(b.b().isEmpty());
		assertTrue(list().getItems().isEmpty());
	}

	@Test
	void sortOrdersByNpcIdAndSaveStillWritesTheOpenDefinition() {
		launch();
		doubleClickOn("20 - Goblin");
		menu("Sort by NPC id");
		assertEquals("11 - Unknown", list().getItems().get(0).toString());
		assertEquals("20 - Goblin", list().getItems().get(9).toString());
		// The form still holds the definition with id 20, which the sort moved to index 9; Save
		// must write into that definition and leave index 0, now id 11, untouched.
		interact(() -> field("maxHit").setText("42"));
		clickOn("Save");
		answer(ButtonType.OK);
		assertEquals(42, b.b().get(9).h);
		assertEquals(11, b.b().get(0).m);
	}

	@Test
	void savePackAsksForTheType() throws Exception {
		launch();
		menu("Save/Pack");
		// OK with no type chosen is refused; choosing PACKED writes ten records of 24 bytes, 240
		// in all.
		answer(ButtonType.OK);
		assertEquals("You must select a save type!", answer(ButtonType.OK));
		menu("Save/Pack");
		clickOn(".combo-box").clickOn("PACKED");
		answer(ButtonType.OK);
		assertEquals("Finished packing all 10 definitions!", answer(ButtonType.OK));
		assertEquals(240, Files.size(DIR.resolve("packedCombatDefinitions.ncd")));
	}

	@Test
	void quickPackWritesRecordsThatRefreshReadsBack() throws Exception {
		launch();
		menu("Quick Pack");
		assertEquals("Finished packing all 10 definitions!", answer(ButtonType.OK));
		assertEquals(240, Files.size(DIR.resolve("packedCombatDefinitions.ncd")));
		// With the unpacked file gone, Refresh can only read the packed one, and dump() keeps the
		// list as it was packed.
		Files.delete(DIR.resolve("unpackedCombatDefinitionsList.txt"));
		String packed = dump();

		clickOn("New");
		menu("Refresh");
		// NO keeps the unsaved new definition, so there are eleven items; YES reloads and must
		// give back exactly the ten packed definitions.
		answer(ButtonType.NO);
		assertEquals(11, list().getItems().size());
		menu("Refresh");
		answer(ButtonType.YES);
		assertEquals(packed, dump());
		assertEquals(10, list().getItems().size());
	}

	@Test
	void quickSaveUnpackedWritesNamesAndTheOpenFormThenReadsBack() throws Exception {
		launch();
		doubleClickOn("19 - Unknown");
		// maxHit is changed without Save, so Quick Save Unpacked must take the open form, giving
		// record i = 1 with maxHit 42.
		interact(() -> field("maxHit").setText("42"));
		menu("Quick Save Unpacked");
		answer(ButtonType.OK);
		assertEquals("Finished saving 10 unpacked definitions!", answer(ButtonType.OK));
		String saved = dump();
		assertTrue(saved.contains("[19, 2, -1, 1, 836, 2, 1, 31, 42, 1, -1, 1, 1]"));
		// The file starts with a comment naming the fields, and each record follows a "//" line
		// with its name.
		assertTrue(Files.readString(DIR.resolve("unpackedCombatDefinitionsList.txt")).startsWith(
				"//npcId - hitpoints attackAnim defenceAnim deathAnim attackDelay deathDelay respawnDelay maxHit attackStyle attackGfx attackProjectile agressivenessType\n"
						+ "//Goblin\n20 - 1 -1 0 836 1 1 30 0 MELEE -1 0 PASSIVE\n//Unknown\n19 - "));

		menu("Refresh");
		answer(ButtonType.YES);
		assertEquals(saved, dump());
	}
}
