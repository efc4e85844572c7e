/*
 * Starts the application. Local settings are read from a .ltdrawer file when the class loads. The
 * main window is built from ltdrawer.fxml. The user is asked before closing when any timeline has
 * unsaved changes. Settings are written back on stop before the JVM exits.
 */
package com.lb.ltdrawer;

import com.lb.ltdrawer.timeline.AnimationController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application {
	static public Properties properties = new Properties();
	
	static {
    	// A missing or unreadable file is ignored and leaves the settings empty.
    	try (FileInputStream in = new FileInputStream(".ltdrawer")) {
    		properties.load(in);
		} catch ( IOException e ) {
		}
	}

    @Override
    public void start(Stage primaryStage) throws Exception {
        FXMLLoader loader = new FXMLLoader( getClass().getResource("ltdrawer.fxml") );
        Parent root = loader.load();
        LTDrawerController ltdrawer = loader.getController();

        primaryStage.setTitle("Light Drawer");
        primaryStage.setScene(new Scene(root, 1000, 600));
        primaryStage.show();
        // The minimums are read after show, so the window can't shrink below its first shown size,
        // decorations included.
        primaryStage.setMinWidth( primaryStage.getWidth() );
        primaryStage.setMinHeight( primaryStage.getHeight() );
        
	    primaryStage.setOnCloseRequest( (WindowEvent e) -> {
	    	Boolean tl_modified = false;
	    	
	    	// ORs the modified flag of every timeline; one modified timeline is enough to trigger
	    	// the prompt.
	    	for ( AnimationController tl : ltdrawer.getTimelines() ) {
	    		  tl_modified = tl_modified || tl.modifiedProperty().get(); 
	    	}
	    	
	    	if ( tl_modified ) {
		    	Alert alert = new Alert( Alert.AlertType.CONFIRMATION );
		    	alert.setTitle("Discard changes?");
		    	alert.setHeaderText(null);
		    	alert.setContentText("You have unsaved controller changes. Close without saving?");
		         
		    	ButtonType buttonDiscard  = new ButtonType("Discard and Exit");
		    	alert.getButtonTypes().setAll( buttonDiscard, ButtonType.CANCEL );
		         
		    	Optional<ButtonType> r = alert.showAndWait();
		    	// Consuming the event keeps the window open; only the Discard button lets the
		    	// close go ahead.
		    	if ( r.get() != buttonDiscard ) {
		    		e.consume();
		    	}
		    } 
	    });
    }
    
    public void stop() {
    	try {
			properties.store( new FileOutputStream( ".ltdrawer" ), "LTDrawer local settings." );
		} catch ( IOException e ) {
		}
    	
    	// Exits the JVM after the settings are saved; a failed save is ignored.
    	System.exit( 0 );
    }
    
    public static void main(String[] args) {
        launch(args);
    }
}
