/*
 * Drives the program's main window end to end through App, which starts it once per JVM with two
 * suits and hands back the shared Stage. Each test acts on the window on the JavaFX thread through
 * FX.run and FX.call. It then checks the result in the window or in what a suit received: a name,
 * a preview line or frame, a script length or an LED track. Effects that cross the network are
 * awaited with FX.waitFor rather than asserted at once. All tests share one window and one pair of
 * suits, so entries added by one test stay in the project tree for later ones, and lookups by
 * label take the last match.
 */
package com.lb.ltdrawer;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.FX;
import com.lb.fixture.LEDFrameMetricsFactory;
import com.lb.fixture.wifi.WiFiFixture;
import com.lb.image.MutableFrame;
import com.lb.io.LBSPack;
import com.lb.io.Script;
import com.lb.ltdrawer.project.ProjectTreeItem;
import com.lb.ltdrawer.project.WiFiChannelTreeItem;
import com.lb.ltdrawer.timeline.AnimationController;
import com.lb.ltdrawer.timeline.WiFiScriptController;
import com.lb.ltdrawer.toolbox.ColorMapMutation;
import com.lb.view.PlaybackStateView;
import com.lb.view.SignalStateView;
import com.lb.view.UploadStateView;
import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ProgramTest {

	/**
	 * The window App.start returned; the same Stage serves every test class run in this JVM.
	 */
	static Stage stage;

	/**
	 * Being static, JUnit makes this directory once for the class, so every test writes into it
	 * and later files of the same name (anim.gif, p.ltproj) replace earlier ones.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// App.start is synchronized and returns the existing stage when one is already up, so this
		// is cheap after another test class started it.
		stage = App.start();
	}

	/**
	 * Writes the text as the whole file in the shared temp directory, replacing any file of that
	 * name, and returns it for setFile.
	 */
	static File csv(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	/**
	 * Builds a three-frame animated GIF of 16x22 pixels whose frames, once loaded, get timestamps
	 * 0, 200 and 400 from the 200 ms delay.
	 */
	static File gif() throws Exception {
		File f = new File(dir, "anim.gif");
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(f.getAbsolutePath());
		encoder.setDelay(200);
		for(int color : new int[]{0xFF0000, 0x00FF00, 0x0000FF}) {
			// 16x22 matches LEDFrameMetricsFactory.forResolution(16, 22), which the tests use to
			// pack the expected preview frame and track.
			BufferedImage img = new BufferedImage(16, 22, BufferedImage.TYPE_INT_RGB);
			for(int y = 0; y < 22; y++)
				for(int x = 0; x < 16; x++)
					img.setRGB(x, y, x < 8 ? color : 0x808080);
			encoder.addFrame(img);
		}
		encoder.finish();
		return f;
	}

	/** An animation linked to suit A, opened from a GIF as a saved project opens it. */
	static AnimationController animation() throws Exception {
		return animation(gif());
	}

	/**
	 * Adds an entry under branch 1 linked to suit A, then loads the given image into it through an
	 * "animation" element, as loading a project would.
	 */
	static AnimationController animation(File gif) throws Exception {
		AnimationController animation = App.newLinkedEntry(1, App.UID_A);
		FX.run(() -> {
			try {
				// This first project has no resolver; it only supplies the document and writes the
				// element's file attributes.
				XMLProject proj = new XMLProject(new File(dir, "p.ltproj").toPath(), null);
				Element e = proj.getDocument().createElement("animation");
				e.setAttribute("name", "Anim");
				proj.setFileAttributes(e, gif);
				// Read before the lambda so the resolver below returns suit A's fixture for any
				// uid and name, and the channel written to the element resolves back to that
				// fixture on load.
				WiFiFixture keep = App.fixture(App.UID_A);
				proj = new XMLProject(new File(dir, "p.ltproj").toPath(), (uid, name) -> keep);
				proj.setWiFiChannelAttributes(e, animation.channelProperty().get());
				animation.load(proj, e);
			} catch(Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		return animation;
	}

	static HBox frameViews(AnimationController animation) {
		// The frame views are the children of the HBox inside framesScrollPane, one per frame in
		// framesProperty order.
		return (HBox) ((ScrollPane) animation.getView().lookup("#framesScrollPane")).getContent();
	}

	/**
	 * Fires a synthesized primary-button MOUSE_CLICKED at (0,0) with the given click count; the
	 * tests use count 1 to select a frame and 2 to open its timestamp field.
	 */
	static void click(Node node, int count) {
		node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
				false, false, false, false, true, false, false, true, false, false, null));
	}

	@Test
	void mainWindowShowsEachPanelOfTheToolbar() throws Exception {
		assertEquals("Light Drawer", FX.call(stage::getTitle));
		// Each pair is a toolbar toggle's text and the id of a node found only while that panel is
		// shown.
		String[][] panels = {{"Links", "linksList"}, {"Project", "tree"}, {"Stage", "wifiScriptsPane"}, {"Booth", "scriptsPane"}};
		for(String[] panel : panels) {
			App.show(panel[0]);
			// a view inside a scroll pane joins the scene graph at the next pulse
			FX.waitFor(panel[0], 5, () -> App.find(panel[1]) != null);
			// Reference equality picks out the shown panel: its node must be in the scene and the
			// other three must be absent.
			for(String[] other : panels)
				assertEquals(other == panel, FX.call(() -> App.find(other[1]) != null), panel[0] + " shows " + other[1]);
		}
		// Checked after the loop, so this holds with Booth the last panel shown.
		assertNotNull(FX.call(() -> App.find("syncButton")));
	}

	@Test
	void linksListTheSuitsAndRenameThem() throws Exception {
		App.show("Links");
		FX.waitFor("the links", 5, () -> App.find("linksList") != null);
		VBox rows = FX.call(() -> App.find("linksList"));
		// One row is expected for each of the two suits App.start linked.
		FX.waitFor("two rows", 10, () -> rows.getChildren().size() == 2);
		Parent row = FX.call(() -> (Parent) rows.getChildren().stream()
				.filter(r -> ((Label) r.lookup("#IP")).getText().equals("127.0.0.2")).findFirst().get());
		// The signal must read -50 to -54 db and the pass count must be non-zero, while any drop
		// count is accepted.
		FX.waitFor("the signal and the packets counted", 10, () -> ((Label) row.lookup("#RSSI")).getText().matches("-5[0-4] db")
				&& ((Label) row.lookup("#rate")).getText().matches("Pass/Drop: [1-9]\\d*/\\d+"));
		assertEquals("00:07:B0:00:00:01", FX.call(() -> ((Label) row.lookup("#MAC")).getText()));
		TextField name = FX.call(() -> (TextField) row.lookup("#name"));
		// setText alone does not rename; the name is sent when Enter is released in the field.
		FX.run(() -> {
			name.setText("Renamed");
			name.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
		});
		FX.waitFor("the suit renamed", 10, () -> App.suit(App.UID_A).getName().equals("Renamed"));
		Thread.sleep(2500); // the suit advertises the name it was given, after any it sent before
		// Still renamed after the wait, both on the suit and in the program's fixture.
		assertEquals("Renamed", App.suit(App.UID_A).getName());
		assertEquals("Renamed", FX.call(() -> App.fixture(App.UID_A).nameProperty().get()));
		// Puts back the name Suits.start gave, "b0000001-A", so later tests see suit A under its
		// first name.
		FX.run(() -> {
			name.setText(Integer.toHexString(App.UID_A) + "-A");
			name.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
		});
	}

	@Test
	void projectTreeAddsLinksShowsAndDeletesEntries() throws Exception {
		// Branch 0 makes a "New Script" entry and branch 1 a "New Animation" entry.
		WiFiChannelTreeItem<?, ?> script = App.newEntry(0);
		WiFiChannelTreeItem<?, ?> animation = App.newEntry(1);
		assertEquals("New Script", FX.call(() -> script.getController().nameProperty().get()));
		assertEquals("New Animation", FX.call(animation::getValue));
		// An entry's channel choices start with null for no link, followed here by two channels.
		assertNull(FX.call(() -> animation.linksProperty().get(0)));
		assertEquals(2, FX.call(() -> animation.linksProperty().size() - 1));

		VBox timelines = FX.call(() -> App.find("timelinesList"));
		TreeView<String> tree = FX.call(() -> App.find("tree"));
		// The second select adds to the first, and timelinesList then shows both selected entries'
		// views in selection order.
		FX.run(() -> {
			tree.getSelectionModel().clearSelection();
			tree.getSelectionModel().select(script);
			tree.getSelectionModel().select(animation);
		});
		assertEquals(List.of(script.getController().getView(), animation.getController().getView()), FX.call(() -> List.copyOf(timelines.getChildren())));

		// With only the script selected, Delete on the tree removes that entry from its branch and
		// its view from the timelines.
		FX.run(() -> {
			tree.getSelectionModel().clearSelection();
			tree.getSelectionModel().select(script);
			tree.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
		});
		assertFalse(FX.call(() -> script.getParent() != null));
		assertFalse(FX.call(() -> timelines.getChildren().contains(script.getController().getView())));
		// Item 0 of an entry's own context menu deletes it, leaving it without a parent.
		FX.run(() -> ((ProjectTreeItem) animation).getContextMenu().getItems().get(0).fire());
		assertNull(FX.call(animation::getParent));
	}

	@Test
	void wireScriptLoadsPreviewsReloadsAndUploads() throws Exception {
		WiFiScriptController script = App.newLinkedEntry(0, App.UID_A);
		// Three lines, the first ending with a "//" remark; all three must still be read as script
		// lines.
		File csv = csv("show.txt", "w,100,3,0,0,1000//intro\nw,50,12,2,1000,3000\nl,r,80,1,0,3000,5000\n");
		FX.run(() -> script.setFile(csv));
		TableView<Script.ScriptLine> table = FX.call(() -> (TableView<Script.ScriptLine>) script.getView().lookup("#table"));
		assertEquals(3, FX.call(() -> table.getItems().size()));

		// Selecting row 1 sends that line to suit A as a preview, packed as the second CSV line
		// with its start time moved to 0 and its stop time to 1000.
		FX.run(() -> table.getSelectionModel().select(1));
		Script.ScriptLine preview = new Script.ScriptLine(Script.importCSV(csv).get(1));
		preview.timeStopProperty().set(1000);
		preview.timeStartProperty().set(0);
		byte[] expected = LBSPack.packScriptLine(preview);
		FX.waitFor("the line previewed", 10, () -> Arrays.equals(expected, App.suit(App.UID_A).getPreviewLine()));

		// isUploadedProperty turns true once the suit's checksum confirms the upload, and the suit
		// then holds three lines of SCRIPT_LINE_SIZE bytes each.
		FX.run(() -> ((Button) script.getView().lookup("#buttonUpload")).fire());
		FX.waitFor("the upload confirmed by the suit's checksum", 15, () -> script.isUploadedProperty().get());
		assertEquals(3 * LBSPack.SCRIPT_LINE_SIZE, App.suit(App.UID_A).getScriptLength());

		AtomicBoolean offFX = new AtomicBoolean(); // a reload off the JavaFX thread races the table and can end the file watcher
		// compareAndSet from false means one change off the JavaFX thread leaves the flag true for
		// good.
		FX.run(() -> table.getItems().addListener((ListChangeListener<Script.ScriptLine>) c -> offFX.compareAndSet(false, !Platform.isFxApplicationThread())));
		Thread.sleep(1100);
		Files.writeString(csv.toPath(), "w,100,3,0,0,1000\nw,50,12,2,1000,3000\n");
		// Rewriting the watched file to two lines reloads the table, and the changed script must
		// then count as not uploaded.
		FX.waitFor("the table reloaded", 15, () -> table.getItems().size() == 2);
		FX.waitFor("the changed script no longer uploaded", 5, () -> !script.isUploadedProperty().get());

		File next = csv("next.txt", "w,100,3,0,0,1000\n");
		// After the switch, only writes to next.txt may reload the table; the later write to
		// show.txt must not.
		FX.run(() -> script.setFile(next));
		Thread.sleep(1100);
		Files.writeString(next.toPath(), "w,100,3,0,0,1000\nw,50,12,2,1000,3000\nw,50,12,2,3000,4000\nw,50,12,2,4000,5000\n");
		Files.writeString(csv.toPath(), "w,100,3,0,0,1000\nw,50,12,2,1000,3000\nw,50,12,2,3000,4000\n"); // no longer opened
		FX.waitFor("the opened script reloaded", 15, () -> table.getItems().size() == 4);
		// Waits past the write to the old file and checks that the table still holds next.txt's
		// four lines.
		Thread.sleep(500);
		assertEquals(4, FX.call(() -> table.getItems().size()));
		assertFalse(offFX.get(), "a script reloaded off the JavaFX thread");
	}

	@Test
	void animationPreviewsEditsAndUploadsFrames() throws Exception {
		AnimationController animation = animation();
		HBox views = frameViews(animation);
		assertEquals(3, FX.call(() -> views.getChildren().size()));
		// The timestamps come from the GIF's 200 ms frame delay.
		assertEquals(List.of(0L, 200L, 400L), FX.call(() -> animation.framesProperty().stream().map(MutableFrame::getTimestamp).toList()));

		// A single click makes frame 1 the only selected frame and sends it, packed for 16x22, to
		// suit A as the preview.
		FX.run(() -> click(views.getChildren().get(1), 1));
		byte[] frame = FX.call(() -> LBSPack.packFrame(animation.framesProperty().get(1).getImage(), LEDFrameMetricsFactory.forResolution(16, 22)));
		FX.waitFor("the active frame previewed", 10, () -> Arrays.equals(frame, App.suit(App.UID_A).getPreviewFrame()));
		assertEquals(List.of(animation.framesProperty().get(1)), FX.call(() -> List.copyOf(animation.selectionProperty())));

		// Setting frame 1 to 350 moves it by 150 ms, and the later frame moves by the same amount:
		// 400 + 150 = 550, while frame 0 stays at 0.
		FX.run(() -> click(views.getChildren().get(1), 2));
		FX.run(() -> {
			TextField time = (TextField) views.lookup("#timestampField");
			time.setText("350");
			time.fireEvent(new ActionEvent());
		});
		assertEquals(List.of(0L, 350L, 550L), FX.call(() -> animation.framesProperty().stream().map(MutableFrame::getTimestamp).toList()));
		assertTrue(FX.call(() -> animation.modifiedProperty().get()));
		// Escape drops the typed 400, and an empty field confirmed with Action changes nothing, so
		// the timestamps stay 0, 350 and 550.
		FX.run(() -> {
			click(views.getChildren().get(1), 2);
			((TextField) views.lookup("#timestampField")).setText("400");
			animation.getView().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
			click(views.getChildren().get(1), 2);
			TextField time = (TextField) views.lookup("#timestampField");
			time.setText("");
			time.fireEvent(new ActionEvent());
		});
		assertEquals(List.of(0L, 350L, 550L), FX.call(() -> animation.framesProperty().stream().map(MutableFrame::getTimestamp).toList()));

		FX.run(() -> ((Button) animation.getView().lookup("#buttonUpload")).fire());
		// The expected track is packed from the same frames at 16x22, so the wait ends only when
		// the suit holds exactly these bytes.
		LBSPack track = new LBSPack();
		track.appendLEDTrack(animation.framesProperty(), LEDFrameMetricsFactory.forResolution(16, 22));
		FX.waitFor("the track uploaded", 15, () -> Arrays.equals(track.getBytes(), App.suit(App.UID_A).getLEDTrack()));

		// Item 0 of the frames' context menu adds a fourth frame, and the frame now at index 2 is
		// black at (0,0), unlike any GIF frame, whose left half is coloured.
		FX.run(() -> ((ScrollPane) animation.getView().lookup("#framesScrollPane")).getContextMenu().getItems().get(0).fire());
		assertEquals(4, FX.call(() -> animation.framesProperty().size()));
		assertEquals(0, FX.call(() -> animation.framesProperty().get(2).getImage().getRGB(0, 0) & 0xFFFFFF));
		// Item 3 removes a frame again, back to three, and the animation stays modified.
		FX.run(() -> ((ScrollPane) animation.getView().lookup("#framesScrollPane")).getContextMenu().getItems().get(3).fire());
		assertEquals(3, FX.call(() -> animation.framesProperty().size()));
		assertTrue(FX.call(() -> animation.modifiedProperty().get()));

		// A 20x20 image does not fit the 16x22 layout the tests pack for; its upload must fail,
		// show uploadFailedLabel and leave suit A's track unchanged a second later.
		File big = new File(dir, "big.png");
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", big);
		AnimationController unknown = animation(big);
		FX.run(() -> ((Button) unknown.getView().lookup("#buttonUpload")).fire());
		assertTrue(FX.call(() -> unknown.getView().lookup("#uploadFailedLabel").isVisible()));
		Thread.sleep(1000);
		assertArrayEquals(track.getBytes(), App.suit(App.UID_A).getLEDTrack());
	}

	@Test
	void toolboxAdjustsAndMapsTheSelectedFrames() throws Exception {
		AnimationController animation = animation();
		HBox views = frameViews(animation);
		// Only frame 0 is selected, so the adjustments below must reach frame 0 and leave frame 1
		// alone.
		FX.run(() -> click(views.getChildren().get(0), 1));
		MutableFrame frame = FX.call(() -> animation.framesProperty().get(0));
		MutableFrame other = FX.call(() -> animation.framesProperty().get(1));
		// Pixel (12,0) lies in the grey right half, so both frames start with the same blue value
		// there.
		int before = FX.call(() -> frame.getImage().getRGB(12, 0) & 0xFF);
		int otherBefore = FX.call(() -> other.getImage().getRGB(12, 0) & 0xFF);

		Node view = animation.getView();
		FX.run(() -> ((ToggleButton) view.lookup("#adjustColorButton")).fire());
		// Brightness at 100 must raise the selected frame's blue value while the unselected frame
		// keeps its own.
		FX.run(() -> ((Slider) view.lookup("#brightnessSlider")).setValue(100));
		assertTrue(FX.call(() -> frame.getImage().getRGB(12, 0) & 0xFF) > before);
		assertEquals(otherBefore, FX.call(() -> other.getImage().getRGB(12, 0) & 0xFF));

		// Choosing "8 Colors" adds one ColorMapMutation of that name to frame 0, and the red byte
		// at (0,0) must then be exactly 1.
		FX.run(() -> ((ToggleButton) view.lookup("#mapPaletteButton")).fire());
		FX.run(() -> {
			@SuppressWarnings("unchecked")
			ComboBox<String> names = (ComboBox<String>) view.lookup("#namesComboBox");
			names.setValue("8 Colors");
			names.fireEvent(new ActionEvent());
		});
		assertEquals(List.of("8 Colors"), FX.call(() -> frame.mutationsProperty().stream()
				.filter(m -> m instanceof ColorMapMutation).map(m -> ((ColorMapMutation) m).getName()).toList()));
		assertEquals(0x010000, FX.call(() -> frame.getImage().getRGB(0, 0) & 0xFF0000));
		// Frame 1 was never mapped, so searchFrame reports its palette as "125 Colors".
		assertEquals("125 Colors", FX.call(() -> ColorMapMutation.searchFrame(other).getName()));
		// The mask drops each channel's lowest bit, so this requires some channel of frame 1's
		// pixel (0,0) to be above 1.
		assertNotEquals(0, FX.call(() -> other.getImage().getRGB(0, 0) & 0xFEFEFE));

		AnimationController all = animation(); // all frames adjusted, then selected again
		// The second boolean is controlDown, so this is Ctrl+A.
		KeyEvent selectAll = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, false, true, false, false);
		FX.run(() -> {
			((ToggleButton) all.getView().lookup("#adjustColorButton")).fire();
			all.getView().fireEvent(selectAll);
			((Slider) all.getView().lookup("#brightnessSlider")).setValue(20);
			all.getView().fireEvent(selectAll);
		});
		// Both frames began grey at (12,0), so equal values show the brightness of 20 reached
		// frame 1 as well as frame 0.
		assertEquals(FX.call(() -> all.framesProperty().get(0).getImage().getRGB(12, 0)), FX.call(() -> all.framesProperty().get(1).getImage().getRGB(12, 0)));
	}

	@Test
	void stageSetupAndBoothShowTheScriptsStates() throws Exception {
		// Linked to suit B and uploaded first, so the Stage row shows the upload state as green.
		WiFiScriptController script = App.newLinkedEntry(0, App.UID_B);
		File csv = csv("booth.txt", "w,100,3,0,0,1000\n");
		FX.run(() -> script.setFile(csv));
		FX.run(() -> ((Button) script.getView().lookup("#buttonUpload")).fire());
		FX.waitFor("the upload", 15, () -> script.isUploadedProperty().get());

		App.show("Stage");
		GridPane rows = FX.call(() -> App.find("wifiScriptsPane"));
		// reduce keeps the last "New Script" label, since entries from other tests can carry the
		// same name.
		int row = FX.call(() -> GridPane.getRowIndex(rows.getChildren().stream()
				.filter(n -> n instanceof Label && ((Label) n).getText().equals("New Script")).reduce((a, b) -> b).get()));
		// The cells are taken in the GridPane's child order: index 2 shows the signal, 4 the
		// upload and 5 the playback state.
		Node[] cells = FX.call(() -> rows.getChildren().stream().filter(n -> GridPane.getRowIndex(n) == row).toArray(Node[]::new));
		assertEquals(6, cells.length);
		assertSame(SignalStateView.imgSignalGreen, ((SignalStateView) cells[2]).getImage());
		assertSame(UploadStateView.imgUploadGreen, ((UploadStateView) cells[4]).getImage());
		assertSame(PlaybackStateView.imgPauseGreen, ((PlaybackStateView) cells[5]).getImage());

		App.show("Booth");
		GridPane booth = FX.call(() -> App.find("scriptsPane"));
		// The last check box in Booth belongs to the newest entry; with it checked, Play in the
		// first child of centralPanel sends suit B a test line whose bytes 2 and 3 must be 100 and
		// 0xFF.
		CheckBox box = FX.call(() -> (CheckBox) booth.getChildren().stream().filter(n -> n instanceof CheckBox).reduce((a, b) -> b).get());
		FX.run(() -> box.setSelected(true));
		FX.run(() -> ((VBox) App.find("centralPanel")).getChildren().get(0).lookupAll(".button").stream()
				.filter(b -> ((Button) b).getText().equals("Play")).forEach(b -> ((Button) b).fire()));
		FX.waitFor("the test line previewed", 10, () -> App.suit(App.UID_B).getPreviewLine() != null
				&& App.suit(App.UID_B).getPreviewLine()[2] == 100 && App.suit(App.UID_B).getPreviewLine()[3] == (byte)0xFF);

		// Deleting the entry must take its Stage row and its Booth check box out of their panes.
		App.delete(script);
		assertNull(FX.call(() -> cells[1].getParent()));
		assertNull(FX.call(box::getParent));
	}

	@Test
	void closingWithAChangedAnimationAsksFirst() throws Exception {
		AnimationController animation = animation();
		HBox views = frameViews(animation);
		// Moving frame 2 from 400 to 450 marks the animation as changed, so closing must ask
		// first.
		FX.run(() -> click(views.getChildren().get(2), 2));
		FX.run(() -> {
			TextField time = (TextField) views.lookup("#timestampField");
			time.setText("450");
			time.fireEvent(new ActionEvent());
		});
		AtomicReference<WindowEvent> close = new AtomicReference<>();
		// Posted with runLater and not awaited, because the handler returns only after the
		// question is answered; close is set once it returns.
		Platform.runLater(() -> {
			WindowEvent e = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
			stage.getOnCloseRequest().handle(e);
			close.set(e);
		});
		FX.waitFor("the question", 10, () -> Window.getWindows().stream()
				.anyMatch(w -> w instanceof Stage && "Discard changes?".equals(((Stage) w).getTitle())));
		FX.run(() -> {
			Stage alert = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && "Discard changes?".equals(((Stage) w).getTitle())).findFirst().get();
			((Button) ((DialogPane) alert.getScene().getRoot()).lookupButton(ButtonType.CANCEL)).fire();
		});
		FX.waitFor("the answer", 10, () -> close.get() != null);
		// A consumed close request keeps the window open.
		assertTrue(close.get().isConsumed());
	}
}
