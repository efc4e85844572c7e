package com.lb.ltdrawer;

import com.lb.FX;
import com.lb.fixture.wifi.WiFiChannel;
import com.lb.fixture.wifi.WiFiFixture;
import com.lb.ltdrawer.project.ProjectTreeItem;
import com.lb.ltdrawer.project.WiFiChannelTreeItem;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import stubs.Suits;

/**
 * The program's window, started once per test JVM by Main after the suit stand-in, and the
 * steps a user takes in it.
 */
public class App {

	public static final int UID_A = 0xb0000001, UID_B = 0xb0000002;

	private static Stage stage;
	private static List<Suits.Suit> suits;
	private static WiFiChannelTreeItem<?, ?> pool; // an entry deleted at once, whose choice still follows the suits' channels

	public static synchronized Stage start() throws Exception {
		if(stage == null) {
			// without a sound card the audio plays into the null sink of a PulseAudio server, up before ALSA is first read
			if(!new File("/proc/asound/cards").exists()) {
				Process pulse = new ProcessBuilder("pulseaudio", "-n", "--daemonize=no", "--exit-idle-time=-1", "--disallow-exit",
						"-L", "module-null-sink", "-L", "module-native-protocol-unix").redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
				Runtime.getRuntime().addShutdownHook(new Thread(pulse::destroy));
				for(int i = 0; i < 100 && new ProcessBuilder("pulseaudio", "--check").start().waitFor() != 0; i++)
					Thread.sleep(100);
			}
			// the stand-in holds the device port before WiFiLink is loaded
			suits = Suits.start(Integer.toHexString(UID_A) + "-A:" + Integer.toHexString(UID_A), Integer.toHexString(UID_B) + "-B:" + Integer.toHexString(UID_B));
			stage = FX.call(() -> {
				Stage s = new Stage();
				new Main().start(s);
				return s;
			});
			pool = newEntry(0);
			FX.run(() -> pool.onKeyPressed(KeyCode.DELETE));
			FX.waitFor("both suits linked", 15, () -> fixture(UID_A) != null && fixture(UID_B) != null
					&& fixture(UID_A).linkUpProperty().get() && fixture(UID_B).linkUpProperty().get());
		}
		return stage;
	}

	public static Suits.Suit suit(int uid) {
		return suits.get(uid == UID_A ? 0 : 1);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Node> T find(String id) {
		return (T) stage.getScene().lookup("#" + id);
	}

	/** Shows a panel of the toolbar, as a click on its toggle does. */
	public static void show(String panel) throws Exception {
		FX.run(() -> {
			ToolBar bar = (ToolBar) ((BorderPane) stage.getScene().getRoot()).getTop();
			for(Node n : bar.getItems()) {
				if(n instanceof ToggleButton && ((ToggleButton) n).getText().equals(panel)) {
					if(((ToggleButton) n).isSelected())
						((ToggleButton) n).fire();
					((ToggleButton) n).fire();
				}
			}
		});
	}

	/** The fixture the program made for a suit, found through the project tree's channel choice. */
	public static WiFiFixture fixture(int uid) {
		for(Object channel : pool.linksProperty())
			if(channel != null && ((WiFiChannel) channel).getFixture().getUID() == uid)
				return ((WiFiChannel) channel).getFixture();
		return null;
	}

	private static TreeView<String> tree() {
		Node project = stage.getScene().lookup("#tree");
		if(project == null) {
			try {
				show("Project");
			} catch(Exception e) {
				throw new IllegalStateException(e);
			}
			project = stage.getScene().lookup("#tree");
		}
		@SuppressWarnings("unchecked")
		TreeView<String> tree = (TreeView<String>) project;
		return tree;
	}

	/** Adds an entry by the context menu of a branch: 0 "El Wire & LED" (New Script), 1 "Smart LED" (New Animation). */
	private static WiFiChannelTreeItem<?, ?> newEntryOnFX(int branch) {
		ProjectTreeItem sub = (ProjectTreeItem) tree().getRoot().getChildren().get(branch);
		sub.getContextMenu().getItems().get(0).fire();
		return (WiFiChannelTreeItem<?, ?>) sub.getChildren().get(sub.getChildren().size() - 1);
	}

	/** Deletes the entry of a controller with the Delete key. */
	public static void delete(Object controller) throws Exception {
		FX.run(() -> {
			for(javafx.scene.control.TreeItem<String> branch : tree().getRoot().getChildren())
				for(javafx.scene.control.TreeItem<String> item : List.copyOf(branch.getChildren()))
					if(((WiFiChannelTreeItem<?, ?>) item).getController() == controller)
						((ProjectTreeItem) item).onKeyPressed(KeyCode.DELETE);
		});
	}

	public static WiFiChannelTreeItem<?, ?> newEntry(int branch) throws Exception {
		return FX.call(() -> newEntryOnFX(branch));
	}

	/** Adds an entry and links it, by its choice box, to the suit's channel of that branch. */
	@SuppressWarnings("unchecked")
	public static <T> T newLinkedEntry(int branch, int uid) throws Exception {
		return FX.call(() -> {
			WiFiChannelTreeItem<?, ?> item = newEntryOnFX(branch);
			ChoiceBox<Object> choice = (ChoiceBox<Object>) item.getGraphic();
			for(Object c : choice.getItems())
				if(c != null && ((WiFiChannel) c).getFixture().getUID() == uid)
					choice.setValue(c);
			tree().getSelectionModel().clearSelection();
			tree().getSelectionModel().select(item);
			return (T) item.getController();
		});
	}
}
