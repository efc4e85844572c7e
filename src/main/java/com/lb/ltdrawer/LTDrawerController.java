/*
 * Drives the main window: it wires the panel controllers together, switches panels from the
 * toolbar toggles and saves or opens project files. initialize first creates the WiFi scanner,
 * then loads the links and project views with controllers built from the scanner's suits, and only
 * then binds the timeline, stage setup, stage and booth toolbar lists to the project controller's
 * lists. Saving and opening share the XML layout of an ltdrawer root holding project and stage
 * elements, each written and read by its own controller.
 */
package com.lb.ltdrawer;

import com.lb.beans.ObservableArrayList;
import com.lb.fixture.wifi.WiFiFixture;
import com.lb.fixture.wifi.WiFiScanner;
import com.lb.ltdrawer.timeline.AnimationController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LTDrawerController {

	@FXML
	private Parent rootNode;

	@FXML
	private VBox leftToolbarPanel;
	@FXML
	private VBox centralPanel;

	@FXML
	private TimelinesController timelinesController;
	@FXML
	private StageController stageController;

	@FXML
	private StageSetupController stageSetupController;

	@FXML
	private BoothToolbarController boothToolbarController;

	@FXML
	private BoothController boothController;

	/**
	 * Shared application properties; the proj_directory key remembers the folder of the last saved
	 * or opened project.
	 */
	private Properties appProperties = Main.properties;
	
	private WiFiScanner scanner;
	private ProjectController projectController;
	private LinksController linksController;

	/**
	 * Kept equal to the AnimationController subset of the project's controllers by the listener
	 * added in initialize.
	 */
	private ObservableArrayList<AnimationController> timelines = new ObservableArrayList<>();

	public LTDrawerController() {
	}

	public ObservableArrayList<AnimationController> getTimelines() {
		return this.timelines;
	}

	@FXML
	public void initialize() {
		FXMLLoader loader;
		
		// Both FXML loads share this block; an IOException is printed and initialize carries on to
		// the bindings.
		try {
			this.scanner = new WiFiScanner();

			this.linksController = new LinksController(scanner.getSuits());
			loader = new FXMLLoader(getClass().getResource("links.fxml"));
			loader.setController(linksController);
			loader.load();
			
			this.projectController = new ProjectController(scanner.getSuits());
			loader = new FXMLLoader(getClass().getResource("project.fxml"));
			loader.setController(projectController);
			loader.load();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// The timelines panel shows only the project's selected controllers, while the stage views
		// get all of them.
		timelinesController.timelinesProperty().bind(projectController.selectedControllersProperty());
		stageSetupController.controllersProperty().bind(projectController.controllersProperty());
		stageController.controllersProperty().bind(projectController.controllersProperty());
		boothToolbarController.controllersProperty().bind(projectController.controllersProperty());
		// The booth works on the toolbar's checked controllers, not on every project controller.
		boothController.controllersProperty().bind(boothToolbarController.selectedControllersProperty());
		// the animations among the project's controllers are the timelines asked about on close
		projectController.controllersProperty().addListener((InvalidationListener) o -> timelines.setAll(
				projectController.controllersProperty().stream().filter(c -> c instanceof AnimationController)
				.map(c -> (AnimationController) c).collect(Collectors.toList())));
	}

	@FXML
	private void onToolbarLinksAction(ActionEvent e) {
		// Each toolbar handler empties both panels first, so only one side tool is visible at a
		// time; an unselected toggle leaves the left panel empty.
		leftToolbarPanel.getChildren().clear();
		centralPanel.getChildren().clear();
		centralPanel.getChildren().add(timelinesController.getRootView());
		if (((ToggleButton) e.getSource()).isSelected()) {
			leftToolbarPanel.getChildren().add(linksController.getRootView());
		}
	}

	@FXML
	private void onToolbarProjectAction(ActionEvent e) {
		leftToolbarPanel.getChildren().clear();
		centralPanel.getChildren().clear();
		centralPanel.getChildren().add(timelinesController.getRootView());
		if (((ToggleButton) e.getSource()).isSelected()) {
			leftToolbarPanel.getChildren().add(projectController.getRootView());
		}
	}

	@FXML
	private void onToolbarStageAction(ActionEvent e) {
		leftToolbarPanel.getChildren().clear();
		centralPanel.getChildren().clear();
		centralPanel.getChildren().add(timelinesController.getRootView());
		if (((ToggleButton) e.getSource()).isSelected()) {
			leftToolbarPanel.getChildren().add(stageSetupController.getRootView());
		}
	}

	@FXML
	private void onToolbarBoothAction(ActionEvent e) {
		leftToolbarPanel.getChildren().clear();
		// Unlike the other toggles, the booth replaces the timelines in the central panel, and
		// deselecting it leaves both panels empty.
		centralPanel.getChildren().clear();
		if (((ToggleButton) e.getSource()).isSelected()) {
			leftToolbarPanel.getChildren().add(boothToolbarController.getRootView());
			centralPanel.getChildren().add(boothController.getRootView());
		}
	}

	@FXML
	private void saveProject(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Save Project");
		File f = null;
		// The dialog starts in the remembered folder if it still exists, otherwise in the user's
		// home folder.
		if (appProperties.containsKey("proj_directory")) {
			f = new File(appProperties.getProperty("proj_directory"));
		}
		if ((f == null) || !f.exists()) {
			f = new File(System.getProperty("user.home"));
		}
		fc.setInitialDirectory(f);
		fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("LTDrawer Project File", "*.ltproj"));
		f = fc.showSaveDialog(rootNode.getScene().getWindow());

		// A cancelled dialog returns null, and nothing is saved or remembered.
		if (f == null) {
			return;
		}

		if (f.getParent() != null) {
			// The chosen folder is stored before writing, so it is remembered even if saving then
			// fails.
			appProperties.setProperty("proj_directory", f.getParent());
		}

		try {
			XMLProject proj = new XMLProject(Paths.get(f.getAbsolutePath()), null);
			Document dom = proj.getDocument();
			Element ltdrawer = dom.createElement("ltdrawer");
			proj.getDocument().appendChild(ltdrawer);

			// Each element is filled by its controller before being attached under the ltdrawer
			// root.
			Element project = dom.createElement("project");
			projectController.save(proj, project);
			Element stage = dom.createElement("stage");
			stageController.save(proj, stage);

			ltdrawer.appendChild(project);
			ltdrawer.appendChild(stage);
			
			proj.save();
		} catch (ParserConfigurationException | TransformerException ioe) {
			new Alert(Alert.AlertType.ERROR, "The project could not be saved to " + f + ":\n" + ioe.getMessage()).show();
		}
	}

	@FXML
	private void openProject(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Open Project");
		File f = null;
		if (appProperties.containsKey("proj_directory")) {
			f = new File(appProperties.getProperty("proj_directory"));
		}
		if ((f == null) || !f.exists()) {
			f = new File(System.getProperty("user.home"));
		}
		fc.setInitialDirectory(f);
		fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("LTDrawer Project File", "*.ltproj"));
		f = fc.showOpenDialog(rootNode.getScene().getWindow());

		if (f == null) {
			return;
		}

		if (f.getParent() != null) {
			appProperties.setProperty("proj_directory", f.getParent());
		}
		
		try {
			// The callback rebuilds each suit found in the file from its uid and name and
			// registers it with the scanner; whatever addSuit returns is handed back to the
			// loader.
			XMLProject proj = XMLProject.load(Paths.get(f.getAbsolutePath()), (uid, name) -> {
				WiFiFixture suit = scanner.createSuit(uid);
				suit.nameProperty().set(name);
				return this.scanner.addSuit(suit);
			});
			
			Element ltdrawer = (Element) proj.getDocument().getElementsByTagName("ltdrawer").item(0);
			// A file without an ltdrawer element is left without loading anything.
			if (ltdrawer == null) {
				return;
			}
			
			// getElementsByTagName searches the whole document, so the first project element is
			// used wherever it sits; a missing one just skips the project part.
			Element project = (Element) proj.getDocument().getElementsByTagName("project").item(0);
			if (project != null) {
				projectController.load(proj, project);
			}
			
			Element stage = (Element) proj.getDocument().getElementsByTagName("stage").item(0);
			if (stage != null) {
				stageController.load(proj, stage);
			}
			
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
