/*
 * Launches the JavaFX application and shows the layout loaded from EditorScene.fxml, beside this
 * class, in a window that cannot be resized; a load failure is only printed.
 */
package application;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {
	@Override
	public void start(Stage primaryStage) {
		try {
			Parent root = FXMLLoader.load(getClass().getResource("EditorScene.fxml"));
			primaryStage.setResizable(false);
			primaryStage.setTitle("NPC Combat Definitions Editor by Quillmaker");
			primaryStage.setScene(new Scene(root));
			primaryStage.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		launch(args);
	}
}
