/*
 * JavaFX controller for an editor that lists entries of type a, edits one at a time in a tabbed
 * form, and writes all of them to a text file or a binary file. The list returned by b.b() is the
 * working copy: every edit, sort, delete and duplicate changes it. refreshList copies that list
 * into def_list, so an index in the list view equals the index in that list. selectedIndex marks
 * the entry open in the form, and the save paths push the form back into that entry before
 * writing. loadFiles sets the two target files, b.a for binary and b.b for text.
 */
package application;

import application.a.a;
import application.a.b;
import application.a.c;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialogs;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class DefinitionsController implements Initializable {

	@FXML
	Text no_def;

	@FXML
	TextField search_def;

	@FXML
	TextField hitpoints;

	@FXML
	TextField attackAnim;

	@FXML
	TextField defenceAnim;

	@FXML
	TextField deathAnim;

	@FXML
	TextField attackDelay;

	@FXML
	TextField deathDelay;

	@FXML
	TextField respawnDelay;

	@FXML
	TextField maxHit;

	@FXML
	ChoiceBox<String> attackStyle;

	@FXML
	TextField attackGfx;

	@FXML
	TextField attackProjectile;

	@FXML
	ChoiceBox<String> agressivenessType;

	@FXML
	TextField npcId;

	@FXML
	ListView<a> def_list;

	@FXML
	TableColumn<a, Integer> data_col;

	@FXML
	TableColumn<a, String> definition_col;

	@FXML
	TabPane def_tab;

	@FXML
	Button del_btn;

	@FXML
	Button dupe_btn;

	@FXML
	MenuItem dupe_menu;

	@FXML
	MenuItem del_menu;

	/**
	 * Index in def_list of the entry shown in the form, or -1 when the form is closed. The save
	 * and pack handlers write the form back into this entry first, so every path that hides the
	 * form or reorders the list resets or recomputes it.
	 */
	int selectedIndex = -1;

	/**
	 * Owner for dialogs. It stays null when the list is not yet in a scene at initialize time, and
	 * the dialogs then get a null owner.
	 */
	private Stage stage;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		if (def_list.getScene() != null)
			stage = (Stage) def_list.getScene().getWindow();

		try {
			// A failure here is only printed, and startup continues.
			c.a();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// With true, loadFiles returns at once if either file in b.a or b.b exists, and otherwise
		// asks for a directory.
		loadFiles(true);
		b.a();

		def_tab.setVisible(false);

		del_btn.setDisable(true);
		dupe_btn.setDisable(true);

		// Keeps the duplicate and delete menu items disabled while the list is empty. refreshList
		// clears and refills the items, so this fires on each refresh.
		def_list.getItems().addListener(new ListChangeListener<a>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends a> change) {
				if (change.getList().isEmpty()) {
					dupe_menu.setDisable(true);
					del_menu.setDisable(true);
				} else {
					dupe_menu.setDisable(false);
					del_menu.setDisable(false);
				}
			}
		});

		// delete/dupe code
		def_list.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Buttons are enabled only when focus is gained with an item selected. They are
				// disabled on focus loss only if nothing is selected, so a selection keeps them
				// usable after the list loses focus.
				if (!oldValue && newValue) {
					if (def_list.getSelectionModel().getSelectedItem() != null) {
						del_btn.setDisable(false);
						dupe_btn.setDisable(false);
					}
				} else if (oldValue && !newValue) {
					if (def_list.getSelectionModel().getSelectedItem() == null) {
						del_btn.setDisable(true);
						dupe_btn.setDisable(true);
					}
				}

			}

		});

		def_list.getItems().setAll(b.b());
		// The order of these items is the style index 0 to 4 that updateDefinition stores and
		// writeUnpacked turns back into the same names.
		attackStyle.setItems(FXCollections.observableArrayList("MELEE", "RANGE", "MAGE", "SPECIAL", "SPECIAL2"));
		agressivenessType.setItems(FXCollections.observableArrayList("PASSIVE", "AGRESSIVE"));

		// Show definition
		def_list.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (event.getButton().equals(MouseButton.PRIMARY)) {
					// Only a primary double click opens the selected entry and records its index.
					if (event.getClickCount() == 2) {
						if (def_list.getSelectionModel().getSelectedIndex() != -1) {
							selectedIndex = def_list.getSelectionModel().getSelectedIndex();
							a def = def_list.getItems().get(selectedIndex);
							showDefinition(def);
						}
					}
				}
			}
		});

	}

	private void loadFiles(boolean reloadFiles) {
		File packedFile = null;
		File unpackedFile = null;
		// Ask until the chosen directory holds at least one of the two files. Cancelling returns
		// without changing anything.
		if (!reloadFiles) {
			while (true) {
				DirectoryChooser directoryChooser = new DirectoryChooser();
				directoryChooser.setTitle("Choose the location of your combat definitions.");
				File defaultDirectory = new File("data/npcs/");

				if (defaultDirectory.exists())
					directoryChooser.setInitialDirectory(defaultDirectory);

				File selectedDirectory = directoryChooser.showDialog(stage);
				if (selectedDirectory == null) {
					return;
				}
				// Both paths are set even when only one file exists, so the missing one is created
				// on its first save.
				unpackedFile = new File(selectedDirectory.getPath() + "/unpackedCombatDefinitionsList.txt");
				packedFile = new File(selectedDirectory.getPath() + "/packedCombatDefinitions.ncd");
				if (!unpackedFile.exists() && !packedFile.exists()) {
					Dialogs.showErrorDialog(stage,
							"Directory does not contain any of your definitions. Your directory should at least have a unpackedCombatDefinitionsList.txt.");
				} else {
					break;
				}
			}
		}
		// Reload mode keeps the current files while either one still exists.
		if (reloadFiles && (b.b.exists() || b.a.exists())) {
			return;
		}

		// Neither file exists, so fall back to the directory prompt, which then does the reset
		// below.
		if (reloadFiles) {
			Dialogs.showInformationDialog(stage, "Files cannot be found. Please choose a directory...");
			loadFiles(false);
			return;
		}

		// Point the shared file fields at the new directory and close the form. Then empty the
		// list, call b.a() and show the list's contents.
		b.a = packedFile;
		b.b = unpackedFile;
		selectedIndex = -1;
		no_def.setVisible(true);
		def_tab.setVisible(false);
		b.b().clear();
		b.a();
		refreshList();
	}

	@FXML
	void handleOpen() {
		loadFiles(false);
	}

	@FXML
	private void sortDefList() {
		// The open definition stays open at its new index, so saves still write into it.
		a open = selectedIndex != -1 ? def_list.getItems().get(selectedIndex) : null;
		// Sorts ascending by the id field m, and Integer.compare avoids the overflow that
		// subtracting ids could cause. Example: ids 5, 2, 9 become 2, 5, 9, and an entry open at
		// index 0 (id 5) is then found at index 1.
		Collections.sort(b.b(), new Comparator<a>() {
			@Override
			public int compare(a o1, a o2) {
				return Integer.compare(o1.m, o2.m);
			}
		});
		refreshList();
		selectedIndex = def_list.getItems().indexOf(open);
	}

	/**
	 * Copies the form into def, then refreshes the list and reports success. A null def only shows
	 * an error.
	 */
	private void updateDefinition(final a def) {
		if (def == null) {
			Dialogs.showErrorDialog(stage, "Select a combat definition first!");
			return;
		}

		// Every field is parsed before any is assigned, so one bad value such as "12a" or an empty
		// box shows the error and leaves def unchanged.
		try {
			int id = Integer.valueOf(npcId.getText());
			int hp = Integer.valueOf(hitpoints.getText());
			int attackEmote = Integer.valueOf(attackAnim.getText());
			int defenceEmote = Integer.valueOf(defenceAnim.getText());
			int deathEmote = Integer.valueOf(deathAnim.getText());
			int attackSpeed = Integer.valueOf(attackDelay.getText());
			int deathSpeed = Integer.valueOf(deathDelay.getText());
			int respawnSpeed = Integer.valueOf(respawnDelay.getText());
			int max = Integer.valueOf(maxHit.getText());
			// Choice boxes give their selected index, or -1 when nothing is chosen. Styles follow
			// item order, MELEE 0 to SPECIAL2 4; aggression is PASSIVE 0 and AGRESSIVE 1.
			int style = attackStyle.getSelectionModel().getSelectedIndex();
			int gfx = Integer.valueOf(attackGfx.getText());
			int projectile = Integer.valueOf(attackProjectile.getText());
			int agroType = agressivenessType.getSelectionModel().getSelectedIndex();

			def.a = hp;
			def.h = max;
			def.l = agroType;

			def.b = attackEmote;
			def.e = attackSpeed;
			def.i = style;
			def.j = gfx;
			def.k = projectile;

			def.m = id;

			def.g = respawnSpeed;

			def.f = deathSpeed;

			def.c_2 = defenceEmote;

			def.d = deathEmote;

			refreshList();
			Dialogs.showInformationDialog(stage, "Successfully saved your temporary definitions.");
		} catch (NumberFormatException e) {
			Dialogs.showErrorDialog(stage, "Error! Must be a number! " + e.getMessage());
		}
	}

	@FXML
	void deleteDef() {
		def_tab.setVisible(false);
		no_def.setVisible(true);
		// The index in the view equals the index in b.b() because refreshList copies that list in
		// order.
		int oldIndex = def_list.getSelectionModel().getSelectedIndex();
		if (oldIndex != -1) {
			b.b().remove(oldIndex);
			refreshList();
			def_list.requestFocus();
			// Reselecting the same index puts the next entry under the cursor: deleting index 3 of
			// 10 selects the entry that was at 4. The form stays closed, so selectedIndex is
			// cleared.
			def_list.getSelectionModel().select(oldIndex);
			selectedIndex = -1;
		}
	}

	@FXML
	void deleteAllDefs() {
		def_tab.setVisible(false);
		no_def.setVisible(true);

		b.b().clear();
		refreshList();
		selectedIndex = -1;
	}

	@FXML
	void handleDupe() {
		a def = def_list.getSelectionModel().getSelectedItem();
		if (def != null) {
			// Clone first so that setting the new id below leaves the original entry's id as it
			// was.
			def = (a) def.clone();
		} else {
			Dialogs.showErrorDialog(stage, "Select a combat definition first!");
			return;
		}

		String input = Dialogs.showInputDialog((Stage) def_tab.getScene().getWindow(),
				"Please enter your new npc id for this definition...", "Enter a number...", "Duplicate Definition");
		// null means the dialog was cancelled and nothing is added. An empty answer is rejected.
		if (input != null) {
			if (input.length() == 0) {
				Dialogs.showErrorDialog(stage, "You must enter a number!");
				return;
			}
			try {
				def.m = Integer.valueOf(input);
				// The copy goes to the end of the list and is opened in the form, so selectedIndex
				// points at it.
				b.b().add(def);
				refreshList();
				def_list.scrollTo(b.b().size() - 1);
				def_list.getSelectionModel().select(b.b().size() - 1);
				selectedIndex = def_list.getSelectionModel().getSelectedIndex();
				showDefinition(def);
			} catch (NumberFormatException e) {
				Dialogs.showErrorDialog(stage, "Error! Not a number! " + e.getMessage());
				return;
			}
		}
	}

	@FXML
	void quickPack() {
		// Push the open form into its entry first. If parsing fails, updateDefinition shows the
		// error, and the file is still written from the entry as it was.
		if (selectedIndex != -1) {
			updateDefinition(def_list.getItems().get(selectedIndex));
		}
		try {
			writePacked();
		} catch (IOException e) {
			e.printStackTrace();
			Dialogs.showErrorDialog(stage, "Error! Could not save! " + e.getMessage());
		}
	}

	@FXML
	void quickUnPacked() {
		// Same write-back as quickPack, then the text format.
		if (selectedIndex != -1) {
			updateDefinition(def_list.getItems().get(selectedIndex));
		}
		try {
			writeUnpacked();
		} catch (IOException e) {
			e.printStackTrace();
			Dialogs.showErrorDialog(stage, "Error! Could not save! " + e.getMessage());
		}
	}

	@FXML
	void handlePack() {
		if (selectedIndex != -1) {
			updateDefinition(def_list.getItems().get(selectedIndex));
		}
		// The choice dialog returns the chosen string, or null on cancel. Only the two listed
		// values lead to a write.
		String saveType = Dialogs.showInputDialog((Stage) def_list.getScene().getWindow(),
				"Select your save type:", "Choose your save type", "Save/Pack", "Choose your save type",
				new String[] { "PACKED", "UNPACKED" });
		if (saveType != null) {
			switch (saveType) {
			case "PACKED":
				try {
					writePacked();
				} catch (IOException e) {
					e.printStackTrace();
					Dialogs.showErrorDialog(stage, "Error! Could not save! " + e.getMessage());
				}
				break;
			case "UNPACKED":
				try {
					writeUnpacked();
				} catch (IOException e) {
					e.printStackTrace();
					Dialogs.showErrorDialog(stage, "Error! Could not save! " + e.getMessage());
				}
				break;
			default:
				Dialogs.showErrorDialog(stage, "You must select a save type!");
				break;
			}
		}
	}

	/**
	 * Rewrites b.b as text: a header line naming the columns, then for each entry a line of "//"
	 * plus d.a() and a data line in the header's column order. Example: id 50 with hitpoints 10
	 * starts "50 - 10 ".
	 */
	private void writeUnpacked() throws IOException {
		File unpackedFile = b.b;
		if (unpackedFile.exists()) {
			unpackedFile.delete();
		}
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(unpackedFile))) {
			writer.write(
					"//npcId - hitpoints attackAnim defenceAnim deathAnim attackDelay deathDelay respawnDelay maxHit attackStyle attackGfx attackProjectile agressivenessType");

			writer.newLine();
			int totalDef = 0;
			for (a d : b.b()) {
				writer.write("//" + d.a());
				writer.newLine();

				writer.write(d.m + " - ");

				writer.write(d.a + " ");
				writer.write(d.b + " ");
				writer.write(d.c_2 + " ");
				writer.write(d.d + " ");
				writer.write(d.e + " ");
				writer.write(d.f + " ");
				writer.write(d.g + " ");
				writer.write(d.h + " ");

				String attackStyle = "";
				// Indexes 0 to 4 map to the same names, in the same order, as the attackStyle
				// choice box. Any other index closes the writer and throws an unchecked exception,
				// which the callers' IOException handlers do not catch.
				if (d.i == 0) {
					attackStyle = "MELEE";
				} else if (d.i == 1) {
					attackStyle = "RANGE";
				} else if (d.i == 2) {
					attackStyle = "MAGE";
				} else if (d.i == 3) {
					attackStyle = "SPECIAL";
				} else if (d.i == 4) {
					attackStyle = "SPECIAL2";
				} else {
					writer.close();
					throw new RuntimeException("Error with parsing attack styles " + d.i);
				}
				writer.write(attackStyle + " ");

				writer.write(d.j + " ");
				writer.write(d.k + " ");

				String agroType = "";
				// Only 0 and 1 have names, and any other value writes an empty last column.
				if (d.l == 1) {
					agroType = "AGRESSIVE";
				} else if (d.l == 0) {
					agroType = "PASSIVE";
				}

				writer.write(agroType);

				writer.newLine();

				totalDef++;
			}
			Dialogs.showInformationDialog(stage, "Finished saving " + totalDef + " unpacked definitions!");
			writer.flush();
			writer.close();
		}
		refreshList();
	}

	/**
	 * Rewrites b.a as fixed 24-byte big-endian records, one per entry in list order, with no
	 * header or count. Each record is five shorts, two bytes, an int, a short, a byte, two shorts
	 * and a byte, so the file holds 24 bytes times the entry count.
	 */
	private void writePacked() throws IOException {
		File packedFile = b.a;
		if (packedFile.exists()) {
			packedFile.delete();
		}

		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(b.a))) {
			int total = 0;

			for (a d : b.b()) {

				// writeShort keeps the low 16 bits and writeByte the low 8, so an attack delay e
				// of 300 is stored as 44.
				dos.writeShort(d.m);
				dos.writeShort(d.a);
				dos.writeShort(d.b);
				dos.writeShort(d.c_2);
				dos.writeShort(d.d);
				dos.writeByte(d.e);
				dos.writeByte(d.f);
				dos.writeInt(d.g);
				dos.writeShort(d.h);
				dos.writeByte(d.i);
				dos.writeShort(d.j);
				dos.writeShort(d.k);
				dos.writeByte(d.l);
				total++;
			}

			Dialogs.showInformationDialog(stage, "Finished packing all " + total + " definitions!");
			dos.close();
		}

		refreshList();
	}

	@FXML
	void deleteKey(KeyEvent event) {
		// Every key event is consumed, not only Delete.
		if (event.getCode().equals(KeyCode.DELETE)) {
			deleteDef();
		}
		event.consume();
	}

	@FXML
	void addNewDefinition() {
		// Appended at the end and opened at once, so selectedIndex points at it and the form can
		// be filled in.
		final a DEFAULT_DEFINITION = new a(-1, 1, -1, -1, -1, 5, 1, 33,
				0, 0, -1, -1, 0);

		b.b().add(DEFAULT_DEFINITION);
		refreshList();
		def_list.scrollTo(b.b().size() - 1);
		def_list.getSelectionModel().select(b.b().size() - 1);

		selectedIndex = def_list.getSelectionModel().getSelectedIndex();
		showDefinition(DEFAULT_DEFINITION);
	}

	@FXML
	void handleSave() {
		// Needs an open entry and a non-empty id box. updateDefinition then reports its own parse
		// errors.
		if (npcId.getText().equalsIgnoreCase("") || selectedIndex == -1) {
			Dialogs.showErrorDialog(stage, "There is nothing to save.");
			return;
		}
		a def = def_list.getItems().get(selectedIndex);
		updateDefinition(def);
	}

	/**
	 * Ctrl+S. handleSaveKey consumes every key event it receives, matched or not.
	 */
	private KeyCombination mSave = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);

	@FXML
	void handleSaveKey(KeyEvent event) {
		if (mSave.match(event)) {
			handleSave();
		}
		event.consume();
	}

	@FXML
	void refreshMenuItem() {
		Dialogs.DialogResponse response = Dialogs.showConfirmDialog(stage,
				"Are you sure you want to refresh? This will discard all changes and reloads a new list.");
		if (response != null) {
			// Only YES discards, so closing the dialog or any other answer keeps the list. The
			// reset mirrors the end of loadFiles, using the same files.
			if (response.equals(Dialogs.DialogResponse.YES)) {
				selectedIndex = -1;
				no_def.setVisible(true);
				def_tab.setVisible(false);

				b.b().clear();
				b.a();
				refreshList();
			}
		}
	}

	/**
	 * def_list holds a copy of the contents of b.b(), so any change to that list shows only after
	 * this call.
	 */
	private void refreshList() {
		def_list.getItems().clear();
		def_list.getItems().setAll(b.b());
	}

	final void showDefinition(final a def) {
		no_def.setVisible(false);
		def_tab.setVisible(true);

		npcId.setText(def.m + "");
		maxHit.setText(def.h + "");
		hitpoints.setText(def.a + "");

		attackAnim.setText(def.b + "");
		defenceAnim.setText(def.c_2 + "");
		deathAnim.setText(def.d + "");

		attackProjectile.setText(def.k + "");
		attackGfx.setText(def.j + "");

		attackDelay.setText(def.e + "");
		respawnDelay.setText(def.g + "");
		deathDelay.setText(def.f + "");

		// Choice boxes are selected by the stored index, the reverse of updateDefinition.
		agressivenessType.getSelectionModel().select(def.l);
		attackStyle.getSelectionModel().select(def.i);
	}

}
