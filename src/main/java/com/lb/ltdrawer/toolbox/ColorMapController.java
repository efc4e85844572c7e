/*
 * Drives a color-remapping panel that tracks the set of RGB values used across the bound frames
 * and a list of named color maps. It shows one row per color for the active map. A selection
 * change activates the map of the first newly added frame, or the first listed map when that frame
 * has none. Switching the active map moves the selected frames from the old map to the new one. A
 * multi-value flag marks a selection whose frames hold different map instances and locks editing
 * until a map is chosen. Maps can be copied under a new name and exported to or imported from
 * .cmap property files.
 */
package com.lb.ltdrawer.toolbox;

import com.lb.beans.ObservableArrayList;
import com.lb.image.MutableFrame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class ColorMapController {

	// Private Static Fields

	private static Properties appProperties = new Properties();

	// Properties

	private ObservableArrayList<MutableFrame> selection;
	/**
	 * Kept so bindSelection can detach it from the previous list before switching lists.
	 */
	private ListChangeListener<MutableFrame> selectionListener;

	private ObservableArrayList<MutableFrame> frames;
	private ListChangeListener<MutableFrame> framesListener;

	private BooleanProperty visible;

	private ObservableArrayList<ColorMapMutation> maps;
	/**
	 * Built-in maps: an import cannot replace them, and their rows are shown read-only.
	 */
	private List<ColorMapMutation> immutableMaps;
	/**
	 * Falls back to the first entry of maps when a newly selected frame has no ColorMapMutation;
	 * that first entry, Default, is never attached to frames.
	 */
	private ObjectProperty<ColorMapMutation> activeMap;

	/**
	 * Sorted set of each RGB value found in the bound frames, so mapping rows appear in ascending
	 * int order.
	 */
	private Set<Integer> frameColors;

	private BooleanProperty multiValueSelection;

	// Fx Controls

    @FXML
    private Node rootNode;

    @FXML
    private ComboBox<String> namesComboBox;

    @FXML
    private VBox colorMapList;

    @FXML
    private CheckBox hideUnusedCheckBox;

    @FXML
    private CheckBox hideUnmappedCheckBox;

	// Constructors

	public ColorMapController() {
		this.selection = new ObservableArrayList<>();
		this.frames = new ObservableArrayList<>();
		this.visible = new SimpleBooleanProperty();
		this.maps = new ObservableArrayList<>();
		this.immutableMaps = new ArrayList<>();
		this.activeMap = new SimpleObjectProperty<>();
		this.multiValueSelection = new SimpleBooleanProperty();
		this.frameColors = new TreeSet<>();
	}

	// Static Methods

    public static void setApplicationProperties(Properties properties) {
    	// Shared by every instance; onSave and onOpen read and update its save_directory key.
    	appProperties = properties;
    }

	// Methods

	public void bindSelection(ObservableArrayList<MutableFrame> selection) {
		if(selectionListener!=null) {
			this.selection.removeListener(selectionListener);
		}

		// Selection changes are ignored while the panel is hidden; the visible listener in
		// initialize replays the whole selection when it is shown again. Permutations and in-place
		// updates do not change membership, so they are skipped.
		selectionListener = (c) -> {
			if(visible.get()) {
				while(c.next()) {
					if(c.wasPermutated()||c.wasUpdated()) {
						continue;
					}
					onAppendSelection(c.getAddedSubList());
					onRemoveSelection(c.getRemoved());
				}
			}
		};

		this.selection = selection;
		this.selection.addListener(selectionListener);
	}

	public void bindFrames(ObservableArrayList<MutableFrame> frames) {
		if(framesListener!=null) {
			this.frames.removeListener(framesListener);
		}

		// Sub-changes are gathered first, so one batch leads to at most one rebuild.
		framesListener = (c) -> {
			List<MutableFrame> added = new ArrayList<>();
			boolean removed = false;
			while(c.next()) {
				if(c.wasPermutated()||c.wasUpdated()) {
					continue;
				}
				added.addAll(c.getAddedSubList());
				removed = removed || !c.getRemoved().isEmpty();
			}

			// A removed frame may have been the only user of a color, which the set cannot tell,
			// so the whole set is recomputed; additions can only add colors and are merged in.
			if(removed) {
				// Rebuild both color set and color list
				frameColors.clear();
				frames.forEach((f) -> frameColors.addAll(ColorMapMutation.getFrameRGBs(f)));
				rebuildMappingList();
			} else if(!added.isEmpty()) {
				// Update color set and color list
				added.forEach((f) -> frameColors.addAll(ColorMapMutation.getFrameRGBs(f)));
				rebuildMappingList();
			}
		};

		this.frames = frames;
		this.frames.addListener(framesListener);
	}

	public BooleanProperty visibleProperty() {
		return visible;
	}

	// Fx Methods

	@FXML
	public void initialize() {
		rootNode.visibleProperty().bindBidirectional(visible);
    	rootNode.mouseTransparentProperty().bind(visible.not());

    	// Default is added first, which onAppendSelection relies on through maps.get(0).
    	ColorMapMutation default_cmm = new ColorMapMutation("Default");
    	immutableMaps.add(default_cmm);
    	immutableMaps.add(new ColorScaleMutation("8 Colors", 8));
    	immutableMaps.add(new ColorScaleMutation("27 Colors", 27));
		immutableMaps.add(new ColorScaleMutation("64 Colors", 64));

    	// Add to list, combo box and mapping items
    	activeMap.set(default_cmm);

    	// Added before the combo-box listener is attached, so the names are filled in once by the
    	// loop below and not also by the listener.
    	maps.addAll(immutableMaps);

    	maps.addListener((ListChangeListener.Change<? extends ColorMapMutation> c) -> {
			while(c.next()) {
				if(c.wasPermutated() || c.wasUpdated()) {
                    continue;
                }
				c.getRemoved().forEach((cmm) -> namesComboBox.getItems().remove(cmm.getName()));
				c.getAddedSubList().forEach((cmm) -> namesComboBox.getItems().add(cmm.getName()));
			}
		});

    	maps.forEach((map) -> namesComboBox.getItems().add(map.getName()));

    	namesComboBox.getSelectionModel().selectFirst();

    	// When the editor loses focus, its typed text is committed as the combo value.
    	namesComboBox.getEditor().focusedProperty().addListener((observable, wasFocused, isNowFocused) -> {
    		if(!isNowFocused) {
    			namesComboBox.setValue(namesComboBox.getEditor().getText());
    		}
    	});

    	// A known name activates that map. An unknown one creates a copy of the active map under
    	// that name; e.g. typing Sky while Default is active adds a map Sky with Default's
    	// mappings and activates it.
    	namesComboBox.setOnAction((e) -> {
    		if(namesComboBox.getItems().contains(namesComboBox.getValue())) {
    			for(ColorMapMutation cmm : maps) {
    				if(cmm.getName().equals(namesComboBox.getValue())) {
    					activeMap.set(cmm);
    					break;
    				}
    			}
    		} else {
    			// Copy color mutation
    			ColorMapMutation cmm_orig = activeMap.get();
	    		ColorMapMutation cmm = new ColorMapMutation(namesComboBox.getValue());
	    		// Identity test against the ALL_COLORS marker; in that case the copy gets an
	    		// explicit mapping for each color found in the frames, read through getMapped,
	    		// instead of a setMap copy.
	    		if(cmm_orig.getColors()==ColorMapMutation.ALL_COLORS) {
	    			for(int rgb : frameColors) {
	    				cmm.setMapping(rgb, cmm_orig.getMapped(rgb));
	    			}
    			} else {
	    			cmm.setMap(cmm_orig);
    			}
		    	maps.add(cmm);
		    	activeMap.set(cmm);
    		}
    	});

    	// In multi-value mode the frames may hold different maps, so every ColorMapMutation is
    	// stripped; otherwise the selected frames share oldValue and only it is removed. Default
    	// is never attached, so choosing it leaves the frames with no map.
    	activeMap.addListener((observable, oldValue, newValue) -> {

    		// Update color mutation of each selected frames
    		selection.forEach((f) -> {
    			if(multiValueSelection.get()) {
    				f.mutationsProperty().removeIf((m) -> {
						return m instanceof ColorMapMutation;
					});
    			} else {
    				f.mutationsProperty().remove(oldValue);
    			}
	    		// the map a frame already has, as when its own map is activated, is not added twice
	    		if(!newValue.getName().equals("Default") && !f.mutationsProperty().contains(newValue)) {
	    			f.mutationsProperty().add(newValue);
	    		}
    		});

    		// Update combo box
    		namesComboBox.setValue(newValue.getName());

    		// Update and disable multi selection
    		multiValueSelection.set(false);

    		// Update color list
    		rebuildMappingList();
    	});

    	// Name editing and the color rows are locked while the selected frames disagree;
    	// activating a map clears the flag.
    	namesComboBox.getEditor().disableProperty().bind(multiValueSelection);
    	colorMapList.disableProperty().bind(multiValueSelection);

    	hideUnusedCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> rebuildMappingList());
    	hideUnmappedCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> rebuildMappingList());

    	visible.addListener((observable, oldValue, newValue) -> {
    		if(newValue) {
    			onAppendSelection(selection);
    		} else {
    			onRemoveSelection(selection);
    		}
    	});
	}

	// Private Methods & Functions

    private void rebuildMappingList() {
    	colorMapList.getChildren().clear();

    	Set<Integer> colors = new TreeSet<>();
    	// Choosing rows: with frames using colors A and B and a map defining B and C, both boxes
    	// give B, hide unused alone gives A and B, hide unmapped alone gives B and C, and neither
    	// gives A, B and C.
    	if(hideUnusedCheckBox.selectedProperty().get() &&
    	   hideUnmappedCheckBox.selectedProperty().get()) {
    		// Current map colors and frame colors intersection
    		colors.addAll(frameColors);
    		colors.retainAll(activeMap.get().getColors());
    	} else {
    		if(hideUnusedCheckBox.selectedProperty().get()) {
    			colors.addAll(frameColors);
    		} else if(hideUnmappedCheckBox.selectedProperty().get()) {
    			colors.addAll(activeMap.get().getColors());
    		} else {
    			// Current map colors union frame colors
    			colors.addAll(frameColors);
	    		colors.addAll(activeMap.get().getColors());
    		}
    	}

    	for(int rgb : colors) {
    		try {
    			// Each row is a separately loaded view with its own controller. Edits to its
    			// mapped color are written into whichever map is active at that moment, and rows
    			// for built-in maps are read-only.
    			FXMLLoader loader = new FXMLLoader(getClass().getResource("map_color_item.fxml"));
		        Node view = loader.load();
		        ColorMapItemController ctrl = loader.getController();
		        ctrl.originalColorProperty().set(rgb);
		        ctrl.mappedColorProperty().set(activeMap.get().getMapped(rgb));
		        colorMapList.getChildren().add(view);
		        ctrl.mappedColorProperty().addListener((observable, oldValue, newValue) -> {
		        	activeMap.get().setMapping(ctrl.originalColorProperty().get(), newValue.intValue());
		        });
		        ctrl.editableProperty().set(!immutableMaps.contains(activeMap.get()));
    		} catch(IOException ioe) {
		        ioe.printStackTrace();
		        // A row layout that cannot be loaded ends the process with status 1.
		        System.exit(1);
		    }
    	}
    }

	private boolean isMultiValueSelection() {
    	if(selection.isEmpty()) {
    		return false;
    	}

    	// Compares instances, not contents, so two maps with equal mappings still count as
    	// different values.
    	ColorMapMutation cmm = ColorMapMutation.searchFrame(selection.get(0));
    	for(MutableFrame f : selection) {
			// Frames without a color map yield null, so they compare equal among themselves
			if(cmm != ColorMapMutation.searchFrame(f)) {
				return true;
			}
    	}

    	return false;
    }

	protected void onAppendSelection(List<? extends MutableFrame> added) {

    	// Nothing was added to the selection
    	if(added.isEmpty()) {
    		return;
    	}

    	// Ignore selection change if multi value selection is on
    	if(multiValueSelection.get()) {
    		return;
    	}

    	// Turn on multi value selection and return if added selection is multi value
    	if(isMultiValueSelection()) {
    		multiValueSelection.setValue(true);
    		return;
    	}

    	// Activate the map of the first added frame
    	ColorMapMutation cmm = ColorMapMutation.searchFrame(added.get(0));
    	if(cmm != null) {
    		if(cmm != activeMap.get()) {
    			// Setting activeMap runs its listener, which moves the selected frames onto this
    			// map.
    			activeMap.set(cmm);
    			rebuildMappingList();
    		}
    	} else {
    		// A frame without a map selects the first listed map, Default.
    		if(activeMap.get() != maps.get(0)) {
    			activeMap.set(maps.get(0));
    			rebuildMappingList();
    		}
    	}
    }

    protected void onRemoveSelection(List<? extends MutableFrame> removed) {

    	// In this case, no removal from the selection is performed (nothing changes).
    	if(removed.isEmpty()) {
    		return;
    	}

		// Turn off multi value selection if empty or current is not multi value
    	if(multiValueSelection.get() && (selection.isEmpty()||!isMultiValueSelection())) {
    		multiValueSelection.setValue(false);
    	}
    }

    @FXML
    private void onSave(ActionEvent event) {

    	// Save file dialog
		FileChooser fc = new FileChooser();
		fc.setTitle("Export color mapping");

		File f = null;
		// The last used folder is reused if it still exists; otherwise the user's home directory
		// is used.
		if(appProperties.containsKey("save_directory")) {
			f = new File(appProperties.getProperty("save_directory"));
		}
		if(f==null||!f.exists()) {
			f = new File(System.getProperty("user.home"));
		}
		fc.setInitialDirectory(f);
		fc.setInitialFileName(activeMap.get().getName()+".cmap");
		fc.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("Color Map", "*.cmap")
		);

		f = fc.showSaveDialog(rootNode.getScene().getWindow());
        if(f==null) {
        	return;
        }

        // Update save directory in application properties
        if(f.getParent()!=null) {
        	// Recorded as soon as a file is chosen, before the write, so the folder is remembered
        	// even when the save fails.
        	appProperties.setProperty("save_directory", f.getParent());
        }

		Properties colorMap = new Properties();
		ColorMapMutation cmm = activeMap.get();

		// Each mapping is stored as lowercase hex without padding; e.g. color 16711680 becomes the
		// key ff0000 and color 255 the key ff.
		for(int color : cmm.getColors()) {
			colorMap.setProperty(Integer.toHexString(color), Integer.toHexString(cmm.getMapped(color)));
		}

		try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
			colorMap.store(bos, "LTDrawer Color Map");
		} catch(IOException ioe) {
			ioe.printStackTrace();
			new Alert(Alert.AlertType.ERROR, "The color map could not be saved to " + f + ":\n" + ioe.getMessage()).show();
		}
	}

	@FXML
	private void onOpen(ActionEvent event) {

		// Open file dialog
		FileChooser fc = new FileChooser();
		fc.setTitle("Import color mapping");

		File f = null;
		if(appProperties.containsKey("save_directory")) {
			f = new File(appProperties.getProperty("save_directory"));
		}
		if(f==null||!f.exists()) {
			f = new File(System.getProperty("user.home"));
		}
		fc.setInitialDirectory(f);
		fc.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("Color Map", "*.cmap")
		);

		f = fc.showOpenDialog(rootNode.getScene().getWindow());
        if(f==null) {
        	return;
        }

        // Update save directory in application properties
        if(f.getParent()!=null) {
        	appProperties.setProperty("save_directory", f.getParent());
        }

        // Compute name
        String name = f.getName();
        // Strips only the last extension and keeps names that start with a dot; e.g. sky.v2.cmap
        // gives sky.v2, and .cmap stays .cmap.
        if(name.indexOf(".")>0) {
        	name = name.substring(0, name.lastIndexOf("."));
        }

        // Prevent overwrite of immutable maps
        for(ColorMapMutation cmm : immutableMaps) {
    		// A file named after a built-in map is ignored without notice.
    		if(name.equals(cmm.getName())) {
    			return;
    		}
    	}

		Properties colorMap = new Properties();

		// Read color and map to objects
		try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
			colorMap.load(bis);

			ColorMapMutation cmm = new ColorMapMutation(name);
			for(String color : colorMap.stringPropertyNames()) {
				try {
					// Entries that fail to parse are skipped; parseInt with radix 16 also rejects
					// values above 7fffffff, such as an eight-digit key beginning with ff.
					int orig = Integer.parseInt(color, 16);
					int mapped = Integer.parseInt(colorMap.getProperty(color), 16);
					cmm.setMapping(orig, mapped);
				} catch(NumberFormatException nfe) {
					continue;
				}
			}

			// A map with the same name is updated in place, so the object already in maps and on
			// any frames stays the same. Otherwise the new map is appended, and the combo-box
			// listener lists its name.
			ColorMapMutation duplicate = null;
			for(ColorMapMutation m : maps) {
				if(m.getName().equals(name)) {
					duplicate = m;
					break;
				}
			}
			if(duplicate!=null) {
				// Overwrite duplicate name
				duplicate.setMap(cmm);
			} else {
		    	maps.add(cmm);
			}

		} catch(IOException ioe) {
			// Read errors are only printed, and maps is left unchanged because the failure happens
			// before any map is added.
			ioe.printStackTrace();
		}
	}

}
