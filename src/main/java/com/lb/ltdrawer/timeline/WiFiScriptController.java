package com.lb.ltdrawer.timeline;

import com.lb.fixture.wifi.Checksum;
import com.lb.fixture.wifi.WiFiChannel;
import com.lb.fixture.wifi.WiFiWireChannel;
import com.lb.io.FileWatcherService;
import com.lb.io.InvalidFormatException;
import com.lb.io.LBSPack;
import com.lb.io.Script;
import com.lb.ltdrawer.Presets;
import com.lb.ltdrawer.WiFiChannelController;
import com.lb.ltdrawer.XMLProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.BitSet;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

import org.w3c.dom.Element;

/**
 * A trivial WiFi channel widget, with not much functionality.
 */

public class WiFiScriptController implements WiFiChannelController<WiFiWireChannel>, FileWatcherService.EventListener{
    @FXML private Region rootView;
    @FXML private Label nameLabel;
    @FXML private Button buttonUpload;
    @FXML private TableView<Script.ScriptLine> table;
    @FXML private Parent glassPane;
    @FXML private ProgressBar progressBar;
    @FXML private Label uploadFailedLabel;

    protected ObjectProperty<File> file = new SimpleObjectProperty<>(null);
    protected StringProperty name = new SimpleStringProperty("");
    protected ListProperty<Script.ScriptLine> script = new SimpleListProperty<>(FXCollections.observableArrayList());
    protected ObjectProperty<WiFiWireChannel> channel = new SimpleObjectProperty<>(null);
    private ObjectProperty<Checksum> scriptChecksum = new SimpleObjectProperty(Checksum.Zero);
    private BooleanProperty isUploaded = new SimpleBooleanProperty(false);

    protected FileWatcherService fileWatcherService = null;

    /**
     * Global listener for script checksum changes. Updates the isUploaded property
     */
    private ChangeListener<Checksum> checksumListener = (val, oldVal, newVal) -> {
        if (channel.get() == null || scriptChecksum.get() == Checksum.Zero || !channel.get().checksumProperty().get().equals(scriptChecksum.get())) {
            isUploaded.set(false);
        } else {
            isUploaded.set(true);
        }
    };

    public WiFiScriptController(){
        try {
            fileWatcherService = FileWatcherService.getInstance();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        file.addListener((val, oldVal, newVal) -> {
            setFile(newVal);
        });
    }

    /**
     * Mutator method for file property. If the parameter is set to point to a valid file, registers
     * to file change event. Else, stops listening to file change events
     * @param f The file
     */
    public void setFile(File f) {
        if (f != null && f.exists()) {
            try {
                // Without a file watcher service the script is neither watched nor loaded.
                if (fileWatcherService != null) {
                    // the file loaded before is no longer watched
                    if (file.get() != null) {
                        fileWatcherService.removeListener(this, Paths.get(file.get().getAbsolutePath()));
                    }
                    fileWatcherService.addListener(this, Paths.get(f.getAbsolutePath()));
                    // setAll keeps the same script list instance instead of replacing it.
                    scriptProperty().setAll(Script.importCSV(f));
                    LBSPack pack = new LBSPack();
                    pack.appendScript(script);
                    scriptChecksum.set(new Checksum(pack));
                }
            } catch (IOException | InvalidFormatException ex) {
                scriptChecksum.set(Checksum.Zero);
                ex.printStackTrace();
            }
        } else {
            if (fileWatcherService != null && file.get() != null) {
                fileWatcherService.removeListener(this, Paths.get(file.get().getAbsolutePath()));
            }
            scriptChecksum.set(Checksum.Zero);
        }
        file.set(f);
    }

    @Override
    public StringProperty nameProperty() {
        return name;
    }

    @Override
    public ObjectProperty<WiFiWireChannel> channelProperty() {
        return channel;
    }

    public ListProperty<Script.ScriptLine> scriptProperty() {
        return script;
    }

    @Override
    public ReadOnlyObjectProperty<File> fileProperty() {
        return file;
    }

    public ReadOnlyBooleanProperty isUploadedProperty() {
        return isUploaded;
    }

    @Override
    public Region getView() {
        return rootView;
    }

    @FXML
    protected void initialize(){
        nameLabel.textProperty().bind(name);

        // Initialize the table view
        table.setItems(scriptProperty());

        TableColumn<Script.ScriptLine,Script.ScriptLine.Group> group = new TableColumn<>("Group");
        group.setCellValueFactory(new PropertyValueFactory<>("group"));

        TableColumn<Script.ScriptLine,Script.ScriptLine.Color> color = new TableColumn<>("Color");
        color.setCellValueFactory(new PropertyValueFactory<>("color"));

        TableColumn<Script.ScriptLine,Integer> brightness = new TableColumn<>("Brightness");
        brightness.setCellValueFactory(new PropertyValueFactory<>("brightness"));

        TableColumn<Script.ScriptLine,BitSet> channels = new TableColumn<>("Channels");
        channels.setCellValueFactory(new PropertyValueFactory<>("channels"));

        TableColumn<Script.ScriptLine,Integer> frequency = new TableColumn<>("Hz");
        frequency.setCellValueFactory(new PropertyValueFactory<>("frequency"));

        TableColumn<Script.ScriptLine,Long> timeStart = new TableColumn<>("Start [ms]");
        timeStart.setCellValueFactory(new PropertyValueFactory<>("timeStart"));

        TableColumn<Script.ScriptLine,Long> timeStop = new TableColumn<>("Stop [ms]");
        timeStop.setCellValueFactory(new PropertyValueFactory<>("timeStop"));

        TableColumn<Script.ScriptLine,String> comment = new TableColumn<>("Comments");
        comment.setCellValueFactory(new PropertyValueFactory<>("comment"));
        comment.setMinWidth(200);

        table.getColumns().setAll(group, color, brightness, channels, frequency, timeStart, timeStop, comment);

        scriptProperty().add(new Script.ScriptLine());

        // Listen to row selection chagnes - as the user selects a new row, update the channel's scriptPreview property
        table.getSelectionModel().selectedItemProperty().addListener((val, oldVal, newVal) -> {
            if (channel.get() != null) {
                channel.get().scriptLinePreviewProperty().set(newVal);
            }
        });

        // Change the isUploaded status, as well as disabling it on upload button, every time the channel is changed.
        buttonUpload.setDisable(true);
        channel.addListener( (val, oldVal, newVal) ->{
            buttonUpload.disableProperty().unbind();
            if (oldVal != null) {
                oldVal.checksumProperty().removeListener(checksumListener);
            }
            if (newVal != null ){
                buttonUpload.disableProperty().bind(newVal.getFixture().linkUpProperty().not());

                if (scriptChecksum.get() == Checksum.Zero || !newVal.checksumProperty().get().equals(scriptChecksum.get())) {
                    isUploaded.set(false);
                } else {
                    isUploaded.set(true);
                }
                newVal.checksumProperty().addListener(checksumListener);
            } else {
                buttonUpload.setDisable(true);
            }
        } );
        scriptChecksum.addListener(checksumListener);
    }

    @Override
    public void showOpenFileDialog(Window window){
        // Open and show the file chooser
        FileChooser fc = new FileChooser();
        fc.setTitle("Open Script");

        File f = null;
        if (Presets.getInst().containsKey("filechooser_directory")){
            f = new File(Presets.getInst().get("filechooser_directory"));
        }
        if (f == null || !f.exists()){
            f = new File(System.getProperty("user.home"));
        }
        fc.setInitialDirectory(f);

        fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("TXT","*.txt"));
        f = fc.showOpenDialog(window);
        if (f == null){
            return;
        }
        // Remember directory to shorten the search time in future usages.
        if (f.getParent() != null) {
            Presets.getInst().put("filechooser_directory", f.getParent());
        }

        // Finally, set the file (and reload the script)
        setFile(f);
    }

    @FXML
    protected void onOpen(ActionEvent e){
        showOpenFileDialog(rootView.getScene().getWindow());
    }

    @FXML
    protected void onSave(ActionEvent e){
    }

    @FXML
    protected void onUpload(ActionEvent e){
        try {
            LBSPack pack = new LBSPack();
            pack.appendScript(script);
            Worker<Void> task = channel.get().upload(pack);

            // Remove the 'upload failed' label in case it stayed there from last time the user pressed 'Upload' and it failed.
            uploadFailedLabel.setVisible(false);

            progressBar.progressProperty().unbind();
            progressBar.progressProperty().bind(task.progressProperty());
            glassPane.setVisible(true);
            task.stateProperty().addListener((val, oldState, newState) -> {
                if (newState == Worker.State.FAILED) {
                    System.out.println("Upload FAILED");

                    uploadFailedLabel.setVisible(true);
                    // Wait for 2 seconds before removing the 'upload failed' message
                    Timeline glassPaneRemover = new Timeline(new KeyFrame(Duration.seconds(2), event -> {
                        glassPane.setVisible(false);
                    }));
                    glassPaneRemover.play();

                } else if (newState == Worker.State.CANCELLED || newState == Worker.State.SUCCEEDED) {
                    System.out.println("Upload OK");
                    glassPane.setVisible(false);
                }
            });
        }
        // We need to catch errors both on channel.get() and on channel.get().upload(), and show them as a failed upload
        catch(Exception e1){
            e1.printStackTrace();
            uploadFailedLabel.setVisible(true);
            glassPane.setVisible(true);
            new Timeline(new KeyFrame(Duration.seconds(2), event -> glassPane.setVisible(false))).play();
        }
    }

    @Override
    public void save(XMLProject proj, Element e) {
        e.setAttribute("name",name.get());
        if (file.get() != null) {
            proj.setFileAttributes(e,file.get());
        }
        proj.setWiFiChannelAttributes(e,channel.get());
    }

    @Override
    public void load(XMLProject proj, Element e) {
        name.set(e.getAttribute("name"));
        setFile(proj.getFile(e));
        WiFiChannel ch = proj.getWiFiChannel(e);
        if (ch instanceof WiFiWireChannel) {
            channel.set((WiFiWireChannel) ch);
        }
    }

    /**
     * A callback method called by file watcher when an event is triggered on one of the files the fileWatcherService is listening
     * on due to an earlier addListener call.
     * @param event The event which triggered this call.
     * @param path A path leading to the modified file
     */
    @Override
    public void onFileWatchEvent(WatchEvent.Kind event, Path path) {
        if (event == StandardWatchEventKinds.ENTRY_DELETE) {
            fileWatcherService.removeListener(this,path);
        } else if (event == StandardWatchEventKinds.ENTRY_MODIFY) {
            // reload the script on the JavaFX thread, which shows it
            Platform.runLater(() -> {
                try {
                    // setAll keeps the same script list instance instead of replacing it.
                    scriptProperty().setAll(Script.importCSV(path.toFile()));
                    LBSPack pack = new LBSPack();
                    pack.appendScript(scriptProperty().get());
                    scriptChecksum.set(new Checksum(pack));
                } catch (IOException | InvalidFormatException e) {
                    e.printStackTrace();
                }
            });
        }
    }
}
