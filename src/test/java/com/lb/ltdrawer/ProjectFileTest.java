/*
 * Saves a project from one ProjectController and loads it into a second one, both built from
 * project.fxml as the main window builds them. The saved project holds a script entry renamed
 * "Finale", linked to suit B's first channel and given a one-line CSV file, plus an unlinked
 * animation. Saving runs on the JavaFX thread into show.ltproj under an "ltdrawer" root. Loading
 * resolves each saved link through a callback that builds a new WiFiFixture from the saved uid and
 * name. The test then checks that the entries come back in order with their names, file, script
 * lines, channel and fixture.
 */
package com.lb.ltdrawer;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.FX;
import com.lb.beans.ObservableArrayList;
import com.lb.fixture.wifi.WiFiChannel;
import com.lb.fixture.wifi.WiFiFixture;
import com.lb.ltdrawer.project.ProjectTreeItem;
import com.lb.ltdrawer.project.WiFiChannelTreeItem;
import com.lb.ltdrawer.timeline.AnimationController;
import com.lb.ltdrawer.timeline.WiFiScriptController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ChoiceBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * A project saved and opened as the main window's Save and Open do, in a fresh project.
 */
class ProjectFileTest {

	@TempDir
	File dir;

	/**
	 * setController comes before load so the FXML's fields are injected into this controller; the
	 * fixture list becomes the source of the entries' channel choices.
	 */
	static ProjectController project(ObservableArrayList<WiFiFixture> suits) throws Exception {
		ProjectController controller = new ProjectController(suits);
		FXMLLoader loader = new FXMLLoader(Main.class.getResource("project.fxml"));
		loader.setController(controller);
		loader.load();
		return controller;
	}

	@Test
	@SuppressWarnings("unchecked")
	void savedEntriesComeBackWithNamesFilesAndChannels() throws Exception {
		// Started so App.fixture(UID_B) exists; only suit B is put into the saved project's list.
		App.start();
		File csv = new File(dir, "show.txt");
		Files.writeString(csv.toPath(), "w,100,3,0,0,1000\n");
		File path = new File(dir, "show.ltproj");
		FX.run(() -> {
			try {
				ObservableArrayList<WiFiFixture> suits = new ObservableArrayList<>();
				ProjectController saved = project(suits);
				suits.add(App.fixture(App.UID_B));
				ProjectTreeItem wire = (ProjectTreeItem) ((javafx.scene.control.TreeView<String>) saved.getRootView().lookup("#tree")).getRoot().getChildren().get(0);
				wire.getContextMenu().getItems().get(0).fire();
				WiFiChannelTreeItem<?, ?> item = (WiFiChannelTreeItem<?, ?>) wire.getChildren().get(0);
				item.setValue("Finale");
				((ChoiceBox<Object>) item.getGraphic()).setValue(item.linksProperty().get(1));
				((WiFiScriptController) item.getController()).setFile(csv);
				ProjectTreeItem led = (ProjectTreeItem) wire.getParent().getChildren().get(1);
				led.getContextMenu().getItems().get(0).fire();

				// Saving needs no resolver, so this project is given null.
				XMLProject proj = new XMLProject(path.toPath(), null);
				Element ltdrawer = proj.getDocument().createElement("ltdrawer");
				proj.getDocument().appendChild(ltdrawer);
				Element e = proj.getDocument().createElement("project");
				saved.save(proj, e);
				ltdrawer.appendChild(e);
				proj.save();
			} catch(Exception e) {
				throw new IllegalStateException(e);
			}
		});

		List<ChannelController> opened = FX.call(() -> {
			ObservableArrayList<WiFiFixture> suits = new ObservableArrayList<>();
			ProjectController controller = project(suits);
			XMLProject proj = XMLProject.load(path.toPath(), (uid, name) -> {
				try {
					WiFiFixture suit = new WiFiFixture(java.net.InetAddress.getByName("0.0.0.0"), uid, Executors.newSingleThreadScheduledExecutor());
					suit.nameProperty().set(name);
					suits.add(suit);
					return suit;
				} catch(Exception ex) {
					throw new IllegalStateException(ex);
				}
			});
			// The project element is the first one named "project", under the "ltdrawer" root
			// written above.
			controller.load(proj, (Element) proj.getDocument().getElementsByTagName("project").item(0));
			return List.copyOf(controller.controllersProperty());
		});
		// Two controllers, in saved order: the script first, then the animation.
		assertEquals(2, opened.size());
		WiFiScriptController script = (WiFiScriptController) opened.get(0);
		assertEquals("Finale", script.nameProperty().get());
		assertEquals(csv.getAbsoluteFile(), script.fileProperty().get().getAbsoluteFile());
		assertEquals(1, script.scriptProperty().size());
		WiFiChannel channel = script.channelProperty().get();
		assertEquals(App.UID_B, channel.getFixture().getUID());
		assertEquals(0, channel.getUID());
		// The name saved with the link returns through the resolver's name argument.
		assertEquals(App.fixture(App.UID_B).nameProperty().get(), channel.getFixture().nameProperty().get());
		AnimationController animation = (AnimationController) opened.get(1);
		assertEquals("New Animation", animation.nameProperty().get());
		// The animation was never linked, so it comes back with no channel.
		assertNull(animation.channelProperty().get());
	}
}
