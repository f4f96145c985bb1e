/*
 * Each call shows its dialog modally over the owner through showAndWait and returns its result, or
 * null when the dialog closes without one.
 */
package javafx.scene.control;

import javafx.scene.control.Alert.AlertType;
import javafx.stage.Stage;

/**
 * A replacement for the Dialogs class of an early JavaFX, which no registry serves: the calls the
 * editor makes, each handed on to JavaFX's own Alert, TextInputDialog or ChoiceDialog.
 */
public class Dialogs {

	public enum DialogResponse {
		YES, NO
	}

	public static void showErrorDialog(Stage owner, String message) {
		showAlert(owner, AlertType.ERROR, message);
	}

	public static void showInformationDialog(Stage owner, String message) {
		showAlert(owner, AlertType.INFORMATION, message);
	}

	/**
	 * YES for the yes button, NO for the no button, null when closed otherwise.
	 */
	public static DialogResponse showConfirmDialog(Stage owner, String message) {
		ButtonType answer = showAlert(owner, AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO,
				ButtonType.CANCEL);
		if (answer == ButtonType.YES) {
			return DialogResponse.YES;
		}
		return answer == ButtonType.NO ? DialogResponse.NO : null;
	}

	/**
	 * The typed text, or null on cancel.
	 */
	public static String showInputDialog(Stage owner, String message, String masthead, String title) {
		TextInputDialog dialog = new TextInputDialog();
		return show(dialog, owner, message, masthead, title);
	}

	/**
	 * The chosen value, or null on cancel; a default that is none of the choices is shown as it is.
	 */
	public static <T> T showInputDialog(Stage owner, String message, String masthead, String title,
			T defaultValue, T[] choices) {
		ChoiceDialog<T> dialog = new ChoiceDialog<T>(defaultValue, choices);
		return show(dialog, owner, message, masthead, title);
	}

	private static ButtonType showAlert(Stage owner, AlertType type, String message, ButtonType... buttons) {
		Alert alert = new Alert(type, message, buttons);
		return show(alert, owner, message, null, null);
	}

	private static <R> R show(Dialog<R> dialog, Stage owner, String message, String masthead, String title) {
		dialog.initOwner(owner);
		dialog.setContentText(message);
		dialog.setHeaderText(masthead);
		if (title != null) {
			dialog.setTitle(title);
		}
		return dialog.showAndWait().orElse(null);
	}
}
