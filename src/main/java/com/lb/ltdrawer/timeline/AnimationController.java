package com.lb.ltdrawer.timeline;

import com.lb.beans.ObservableArrayList;
import com.lb.fixture.LEDFrameMetrics;
import com.lb.fixture.LEDFrameMetricsFactory;
import com.lb.fixture.wifi.WiFiChannel;
import com.lb.fixture.wifi.WiFiSmartLEDChannel;
import com.lb.image.FrameFactory;
import com.lb.image.MutableFrame;
import com.lb.io.InvalidFormatException;
import com.lb.io.LBSPack;
import com.lb.ltdrawer.Main;
import com.lb.ltdrawer.Presets;
import com.lb.ltdrawer.WiFiChannelController;
import com.lb.ltdrawer.XMLProject;
import com.lb.ltdrawer.toolbox.ColorScaleMutation;
import com.lb.ltdrawer.toolbox.ToolboxController;
import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.concurrent.Worker.State;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;

/**
 * Timeline window controller.
 * @see FrameController
 */
public class AnimationController implements WiFiChannelController<WiFiSmartLEDChannel>
{
	@FXML private Region rootView;
	@FXML private Button buttonOpen;
	@FXML private Button buttonSave;
	@FXML private Button buttonUpload;
	@FXML private ScrollPane framesScrollPane;
	@FXML private HBox hboxFrames;
	@FXML private Parent glassPane; // disable input and show progress while sending tracks via wifi
	@FXML private ProgressBar progressBar; // shows upload progress
	@FXML private Label uploadFailedLabel;
	@FXML private ToolboxController toolboxController; // adjusts the colours of the selected frames
	
	protected StringProperty name = new SimpleStringProperty(""); // name property
	protected ObjectProperty<WiFiSmartLEDChannel> channel = new SimpleObjectProperty<>(null); // the WiFi channel linked with the timeline
	protected ObjectProperty<File> file = new SimpleObjectProperty<>(null); // the track's file
	private BooleanProperty suitLinkUp = new SimpleBooleanProperty(false); // shortcut for suit's linkup
	private ObservableArrayList<MutableFrame> frames = new ObservableArrayList<>(); // the timeline
	private ObjectProperty<MutableFrame> activeFrame = new SimpleObjectProperty<>(); // selected frame 
	private ObservableArrayList<MutableFrame> selection = new ObservableArrayList<>(); // selected frames 
	private Node activeView = null; // frame view node
	private BooleanProperty isModified = new SimpleBooleanProperty(false); // were timeline's images modified
	
	private FrameEditor frameEditor; // handles frame icons, timeline editing (i.e. frames add, delete) etc.
	private File openFile = null; // the file which is currently opened
	
	@Override public Region getView() { return rootView; }
	@Override public StringProperty nameProperty() { return name; }
	@Override public ObjectProperty<WiFiSmartLEDChannel> channelProperty() { return channel; }
	@Override public ReadOnlyObjectProperty<File> fileProperty() { return file; }
	@Override public void showOpenFileDialog(Window window) { /* not applicable for this kind of controller */ }
	public ObservableArrayList<MutableFrame> selectionProperty() { return selection; }
	public ObservableArrayList<MutableFrame> framesProperty() { return frames; }
	public ReadOnlyBooleanProperty modifiedProperty() { return isModified; }
	
	
	/**
	 * Assigns a new timeline on the GUI
	 */
	private void setTimeline(List<MutableFrame> frames)
	{
		// create a list of new Frame views 
		List<Parent> frame_views = new ArrayList<>();
		for (int i=0; i < frames.size(); i++) {
			MutableFrame frame = frames.get(i);
			try {
				
				// create the frame view controller
				long dt = i == 0 ? 0 : frames.get(i).getTimestamp() - frames.get(i-1).getTimestamp(); // time difference between the frame and its predecessor
				FrameController controller = new FrameController(frame, dt);
				
				// create view based on controller
				FXMLLoader loader = new FXMLLoader(getClass().getResource("frame.fxml"));
				loader.setController(controller);
				Parent view = loader.load();
				
				// add the on-click event handler 
				int idx = i;
				view.addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> {
					
					// deselect all frames
					hboxFrames.getChildren().forEach((node) -> node.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), false));
					
					// process left-clicks
					if (evt.getButton().equals(MouseButton.PRIMARY)) {
						
						if (activeView == null) { // if no frame previously selected
							selection.add(frame);
							activeFrame.set(frame);
							activeView = view;
							activeView.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), true);
						}
						
						else if (activeView == view && selection.size() == 1) { // if frame previously selected
							selection.clear();
							activeView.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), false);
							activeView = null;
						}
						
						else { // if other frame previously selected
							selection.clear();
							selection.add(frame);
							activeFrame.set(frame);
							activeView.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), false);
							activeView = view;
							activeView.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), true);
						}
						
						frameEditor.finishEditing();
						
						// process double-clicks
						if (evt.getClickCount() == 2) {
							
							frameEditor.editFrameAt(idx); // let the frame editor enter the edit state
						}
					}
				});
				
				// add the frame view to the frame view list 
				frame_views.add(view);
				
			}
			
			// process errors 
			catch (IOException ioe) {
				ioe.printStackTrace();
				System.exit(1);
			}
		}
		
		// assign the frames to the timeline 
		this.frames.clear();
		hboxFrames.getChildren().clear();
		this.frames.addAll(frames);
		hboxFrames.getChildren().addAll(frame_views);
		
		// reset values 
		activeFrame.set(frames.get(0));
		selection.clear();
		
		// prepare the frameEditor, which handles frame icons, timeline editing (i.e. frames add, delete) etc.
		frameEditor = new FrameEditor(frames, hboxFrames.getChildren());
		isModified.bind(frameEditor.modifiedProperty());
	}

	
	
	
	/** initialize the views */ 
	@FXML protected void initialize()
	{
		// the toolbox beside the timeline works on its frames and selection
		Bindings.bindContent(toolboxController.selectionProperty(), selection);
		Bindings.bindContent(toolboxController.framesProperty(), frames);
		toolboxController.setAppProperties(Main.properties);
		
		// wifi state follower 
		buttonUpload.disableProperty().bind(suitLinkUp.not()); // suit linkup is a shortcut for "channel.getFixture().linkUpProperty()" - to avoid having to check if channel != null
		channel.addListener((val, oldVal, newVal) -> {
			suitLinkUp.unbind();
			if (newVal != null) suitLinkUp.bind(newVal.getFixture().linkUpProperty());
			else suitLinkUp.set(false);
		});
		
		// ==== provide a live preview of any frame's by writing active frame images to WifiChannel
		{
			// listener which listens to the active frame's imageProperty 
			ChangeListener<BufferedImage> mutationListener = (val, oldVal, newVal) -> {
				if (suitLinkUp.get()) channel.get().imagePreviewProperty().set(newVal);
			};
			
			// bind the previous listener to the active frame's imageProperty and write the active frame's image to the WiFiChannel whenever it's changed 
			activeFrame.addListener((val, oldVal, newVal) -> {
				if (suitLinkUp.get()) channel.get().imagePreviewProperty().set(activeFrame.get().getImage());
				if (oldVal != null) oldVal.imageProperty().removeListener(mutationListener);
				if (newVal != null) newVal.imageProperty().addListener(mutationListener);
			});
		}
		// ====
		
		// add a single black frame to the timeline
		MutableFrame defaultFrame = FrameFactory.blackFrame(LEDFrameMetrics.DEFAULT_WIDTH, LEDFrameMetrics.DEFAULT_HEIGHT, MutableFrame.class);
		setTimeline(Collections.singletonList(defaultFrame));
		
		// ==== frame navigation: ESCAPE cancels editing, CTRL+A selects all frames
		KeyCombination selectAllShortcut = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
		rootView.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode().equals(KeyCode.ESCAPE)) frameEditor.cancelEditing();
			if (selectAllShortcut.match(event)) { // select all frames 
				selection.clear();
				selection.addAll(frames);
				hboxFrames.getChildren().forEach((node) -> node.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), true));
			}
		});
		
		// ==== context menu operations
        ContextMenu contextMenu = new ContextMenu();
        
        // add a "Append Black Frame" action:
        MenuItem  menu_append_black_frame = new MenuItem("Append Black Frame");
        menu_append_black_frame.setOnAction(event -> {
        	int idx = frames.indexOf(activeFrame.get());
        	List<MutableFrame> new_frames = new ArrayList<>(frames);
			MutableFrame frame = FrameFactory.blackFrame(LEDFrameMetrics.DEFAULT_WIDTH, LEDFrameMetrics.DEFAULT_HEIGHT, MutableFrame.class);
			if (frame != null) {
				frame.setTimestamp(activeFrame.get().getTimestamp());
				new_frames.add(idx+1, frame);
				setTimeline(new_frames);
				frameEditor.modifiedProperty().set(true);
			}
        });
        
        // add a "Prepend Black Frame" action:
        MenuItem  menu_prepend_black_frame = new MenuItem("Prepend Black Frame");
        menu_prepend_black_frame.setOnAction(event -> {
        	int idx = frames.indexOf(activeFrame.get());
        	List<MutableFrame> new_frames = new ArrayList<>(frames);
			MutableFrame frame = FrameFactory.blackFrame(LEDFrameMetrics.DEFAULT_WIDTH, LEDFrameMetrics.DEFAULT_HEIGHT, MutableFrame.class);
			if (frame != null) {
				frame.setTimestamp(activeFrame.get().getTimestamp());
				new_frames.add(idx, frame);
				setTimeline(new_frames);
				frameEditor.modifiedProperty().set(true);
			}
        });
        
        // add an "Append Frames" action:
        MenuItem  menu_add_frames = new MenuItem("Append Frames");
        menu_add_frames.setOnAction(event -> {
			List<MutableFrame> frames = open();
			if (!frames.isEmpty()) {
				int idx = this.frames.indexOf(activeFrame.get());
				List<MutableFrame> new_frames = new ArrayList<>(this.frames);
				new_frames.addAll(idx+1, frames);
				setTimeline(new_frames);
				frameEditor.modifiedProperty().set(true);
			}
        });
        
        // add a "Delete Frame" action:
        MenuItem menu_delete_frame = new MenuItem("Delete Frame");
        menu_delete_frame.setOnAction(event -> {
        	if (frames.size() > 1) {
	        	int idx = frames.indexOf(activeFrame.get());
	        	List<MutableFrame> new_frames = new ArrayList<>(frames);
				new_frames.remove(idx);
				setTimeline(new_frames);
				frameEditor.modifiedProperty().set(true);
        	}
        });
        
        // assemble the context menu:
        contextMenu.getItems().add(menu_append_black_frame);
        contextMenu.getItems().add(menu_prepend_black_frame);
        contextMenu.getItems().add(menu_add_frames);
        contextMenu.getItems().add(menu_delete_frame);
        framesScrollPane.setContextMenu(contextMenu);
        // ====
	}
	
	
	/**
	 * Opens image or LBS files and returns their frames.
	 */
	private List<MutableFrame> open()
	{
		FileChooser fc = new FileChooser();
    	fc.setTitle("Open Image");
    	File f = null;
    	if (Presets.getInst().containsKey("filechooser_directory")) f = new File(Presets.getInst().get("filechooser_directory"));
    	if (f == null || !f.exists()) f = new File(System.getProperty("user.home"));
    	fc.setInitialDirectory(f);
    	fc.getExtensionFilters().addAll(
    		new ExtensionFilter("All", "*.gif", "*.png", "*.bmp", "*.jpg"),
        	new ExtensionFilter("GIF", "*.gif"),
        	new ExtensionFilter("PNG", "*.png"),
        	new ExtensionFilter("BMP", "*.bmp"),
        	new ExtensionFilter("JPG", "*.jpg"),
        	new ExtensionFilter("LBS", "*.lbs")
    	);
    	f = fc.showOpenDialog(buttonOpen.getScene().getWindow());
    	if (f == null) return new ArrayList<>(); // return an empty timeline if no file was chosen to open 
    	if (f.getParent() != null) Presets.getInst().put("filechooser_directory", f.getParent());
    	return open(f);
	}
	
	
	/**
	 * Parses an image or LBS file into frames.
	 */
	private List<MutableFrame> open(File f)
	{
    	openFile = f;
    	
    	// parse the found file
    	List<MutableFrame> frames = new ArrayList<>();
    	try {
    		if (f.getName().toLowerCase().endsWith("gif")) {
    			ImageReader ir = ImageIO.getImageReadersBySuffix("GIF").next();
    			ImageInputStream iis = ImageIO.createImageInputStream(f);
    			try {
    				ir.setInput(iis);
    				frames = FrameFactory.readGIF(ir, MutableFrame.class);
    			}
    			finally {
    				iis.close();
    				ir.dispose();
    			}
    		}
    		else if (f.getName().toLowerCase().endsWith("lbs")) {
        		frames.addAll(LBSPack.parseLEDTrack(new BufferedInputStream(new FileInputStream(f)), new FrameFactory<MutableFrame>() {
					@Override public MutableFrame newFrame(BufferedImage image, long timestamp) {
						return new MutableFrame(image, timestamp);
					}
    			}));
    		}
    		else {
    			frames.add(new MutableFrame(ImageIO.read(f), 0));
    		}
    	}
    	catch (IOException | InvalidFormatException ioe) {
    		openFile = null;
    		new Alert(Alert.AlertType.ERROR, f + " could not be opened:\n" + ioe.getMessage()).show();
    	}
    	
    	// add a ColorScaleMutation to each frame 
    	if (frames != null) frames.forEach((frame) -> {
    		frame.mutationsProperty().add(new ColorScaleMutation("125 Colors", 125));
    	});
    	
    	// return a list of all loaded frames 
    	return frames;
	}

	

	/** called when opening a new image sequence */
	@FXML private void onOpen(ActionEvent event)
	{
		List<MutableFrame> frames = open();
		if (!frames.isEmpty()) {
			setTimeline(frames);
			file.set(openFile);
		}
	}
	

	
	/** sends the current timeline to the suit/fixture */
	@FXML private void onUpload(ActionEvent event)
	{
		// create a new track bytepackage from the timeline 
		LBSPack pkg = new LBSPack();
		try {
			pkg.appendLEDTrack(frames, LEDFrameMetricsFactory.forResolution(frames.get(0).getImage().getWidth(), frames.get(0).getImage().getHeight()));
		}
		catch (InvalidFormatException ife) {
			// a track the suit can't take is not uploaded; the failure shows as a failed upload does
			ife.printStackTrace();
			uploadFailedLabel.setVisible(true);
			glassPane.setVisible(true);
			new Timeline(new KeyFrame(Duration.seconds(2), evt -> glassPane.setVisible(false))).play();
			return;
		}
		
		// request to upload the new track to the suit
		Worker<Void> task = channel.get().upload(pkg);
		
		// disable input and show upload progress
		uploadFailedLabel.setVisible(false);
		progressBar.progressProperty().unbind();
		progressBar.progressProperty().bind(task.progressProperty());
		glassPane.setVisible(true);
		task.stateProperty().addListener((val, oldVal, newVal) -> {
			if (newVal == State.FAILED) {
				// show the failure label, then hide the glass pane after two seconds
				uploadFailedLabel.setVisible(true);
				new Timeline(new KeyFrame(Duration.seconds(2), evt -> glassPane.setVisible(false))).play();
			}
			else if (newVal == State.CANCELLED || newVal == State.SUCCEEDED) glassPane.setVisible(false);
		});
	}

	

	/** saves the track to an LBS or GIF file, depending on the file's extension */
	@FXML private void onSave(ActionEvent event)
	{
		FileChooser fc = new FileChooser();
    	fc.setTitle("Export the track");
    	File f = null;
    	if (Presets.getInst().containsKey("filechooser_directory")) f = new File(Presets.getInst().get("filechooser_directory"));
    	if (f == null || !f.exists()) f = new File(System.getProperty("user.home"));
    	fc.setInitialDirectory(f);
    	fc.getExtensionFilters().addAll(
        	new ExtensionFilter("GIF", "*.gif"),
        	new ExtensionFilter("LBS", "*.lbs")
    	);
    	f = fc.showSaveDialog(buttonSave.getScene().getWindow());
    	if (f == null) return;
    	if (f.getParent() != null) Presets.getInst().put("filechooser_directory", f.getParent());
    	
		// write the GIF or LBS file
    	try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
    	
			if (f.getName().toLowerCase().endsWith(".lbs")) {
				LBSPack pkg = new LBSPack();
				List<MutableFrame> origFrames = new ArrayList<>();
				frames.forEach((frame) -> origFrames.add(new MutableFrame(frame.getOriginalImage(), frame.getTimestamp())));
		    	pkg.appendLEDTrack(origFrames, LEDFrameMetricsFactory.forResolution(frames.get(0).getImage().getWidth(), frames.get(0).getImage().getHeight()));
				bos.write(pkg.getBytes());
			}
			else {
				AnimatedGifEncoder encoder = new AnimatedGifEncoder();
				encoder.setQuality(1);
				encoder.setDispose(0);
				encoder.setSize(36, 48);
				encoder.start(new BufferedOutputStream(new FileOutputStream(f)));
				encoder.setTransparent(null);
				long t = 0;
				for (MutableFrame frame : frames) {
					encoder.setDelay((int) (frame.getTimestamp()-t));
					encoder.addFrame(frame.getOriginalImage());
					t = frame.getTimestamp();
				}
				encoder.finish();
			}
	    	
			frameEditor.modifiedProperty().setValue(false);
			
    	}
    	
    	
    	catch (IOException ioe) {
    		ioe.printStackTrace();
    	}
    	catch (InvalidFormatException ife) {
    		ife.printStackTrace();
    	}
	}


	
	/** saves the controller's name, WiFi channel and file to the project element */
	@Override public void save(XMLProject proj, Element element)
	{
		element.setAttribute("name", name.get());
		proj.setWiFiChannelAttributes(element, channel.get());
		if (file.get() != null) proj.setFileAttributes(element, file.get());
	}

	
	
	/** loads the controller's name, WiFi channel and file from the project element */
	@Override public void load(XMLProject proj, Element element)
	{
		name.set(element.getAttribute("name"));
		WiFiChannel ch = proj.getWiFiChannel(element);
		if (ch instanceof WiFiSmartLEDChannel) channel.set((WiFiSmartLEDChannel) ch);
		file.set(proj.getFile(element));
		if (file.get() != null) {
			List<MutableFrame> frames = open(file.get());
			if (!frames.isEmpty()) setTimeline(frames);
		}
	}
}
