/*
 * Manages the project tree: a root with two branches, one for wire scripts and one for smart LED
 * animations, each entry backed by a controller loaded from FXML. Channels from added fixtures are
 * pooled by channel type and shared by every entry of that type. A group list per type collects
 * the channels that loaded controllers were restored with. Tree selection is mirrored into
 * selectedControllers, and the controllers list is what save writes to XML. initialize must run
 * before addWire, addSmartLED or load, because it builds the branches they fill.
 */
package com.lb.ltdrawer;

import com.lb.fixture.wifi.WiFiChannel;
import com.lb.fixture.wifi.WiFiFixture;
import com.lb.fixture.wifi.WiFiSmartLEDChannel;
import com.lb.fixture.wifi.WiFiWireChannel;
import com.lb.ltdrawer.project.ProjectTreeItem;
import com.lb.ltdrawer.project.WiFiChannelTreeItem;
import com.lb.ltdrawer.timeline.AnimationController;
import com.lb.ltdrawer.timeline.WiFiScriptController;

import java.io.IOException;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProjectController {
	@FXML private Region rootView;
	@FXML private TreeView<String> tree;
	
	@FXML private ImageView imageProject;
	@FXML private ImageView imageWire;
	@FXML private ImageView imageSmartLED;

	private ProjectTreeItem wireSubTree;
	private ProjectTreeItem smartLEDSubTree;
	
	/**
	 * controllers holds every script and animation controller in creation order; save walks it and
	 * each Delete removes from it.
	 */
	private SimpleListProperty<ChannelController> controllers;
	/**
	 * Mirrors the channel entries currently selected in the tree, kept in step by the selection
	 * listener set up in initialize.
	 */
	private SimpleListProperty<ChannelController> selectedControllers;
	/**
	 * Pool of wire channels shared with every script node through a binding, so a channel added
	 * here appears in all of them at once.
	 */
	private SimpleListProperty<WiFiWireChannel> wifiWireChannels;
	/**
	 * Channels that loaded scripts were restored with; load clears and refills it.
	 */
	private SimpleListProperty<WiFiWireChannel> wifiWireChannelsGroup;
	private SimpleListProperty<WiFiSmartLEDChannel> wifiSmartLEDChannels;
	private SimpleListProperty<WiFiSmartLEDChannel> wifiSmartLEDChannelsGroup;
    protected ObservableMap<String, String> presets = new SimpleMapProperty<>(FXCollections.observableHashMap());
	
	public Region getRootView() {
	    return rootView;
	}
	
	public ReadOnlyListProperty<ChannelController> selectedControllersProperty() {
	    return selectedControllers;
	}
	
	public ReadOnlyListProperty<ChannelController> controllersProperty() {
	    return controllers;
	}
	
	public ObservableMap<String, String> presetsProperty() {
	    return presets;
	}
	
	public ProjectController( ObservableList<WiFiFixture> wifiFixtures) {
		wifiWireChannels = new SimpleListProperty<>( FXCollections.<WiFiWireChannel>observableArrayList() );
		wifiWireChannelsGroup = new SimpleListProperty<>( FXCollections.<WiFiWireChannel>observableArrayList() );
		wifiSmartLEDChannels = new SimpleListProperty<>( FXCollections.<WiFiSmartLEDChannel>observableArrayList() );
		wifiSmartLEDChannelsGroup = new SimpleListProperty<>( FXCollections.<WiFiSmartLEDChannel>observableArrayList() );
		
		// Fixture changes never remove these leading null entries, so each pool has one entry even
		// before any fixture arrives.
		wifiWireChannels.add(null); // always available
		wifiSmartLEDChannels.add(null); // always available
		
		// Only fixtures added after construction are scanned, and removals leave their channels in
		// the pools. A channel matching both types lands in both pools, since the two checks are
		// independent.
		wifiFixtures.addListener((ListChangeListener.Change<? extends WiFiFixture> c) -> {
    		while ( c.next() ) {
    			if (    c.wasPermutated()
    				    || c.wasUpdated() ) {
    				continue;
    			}
    			
    			for (WiFiFixture fixture : c.getAddedSubList()) {
	    		    for (WiFiChannel channel : fixture.getChannels()) {
	       				if ( channel instanceof WiFiWireChannel ) {
	       					wifiWireChannels.add((WiFiWireChannel)channel);
	       				}
	       				if ( channel instanceof WiFiSmartLEDChannel ) {
	       					wifiSmartLEDChannels.add((WiFiSmartLEDChannel)channel);
	       				}	       				
	    		    }
    			}
    		}
    	});
    	
		controllers = new SimpleListProperty<>(FXCollections.<ChannelController>observableArrayList());
		selectedControllers = new SimpleListProperty<>(FXCollections.<ChannelController>observableArrayList());
	}
	
    @FXML
    protected void initialize() {
    	// The branches are built here rather than in the constructor because they need the
    	// injected ImageViews.
    	wireSubTree = new ProjectTreeItem( "El Wire & LED", imageWire );
    	smartLEDSubTree = new ProjectTreeItem( "Smart LED", imageSmartLED );

    	MenuItem menuNewScript = new MenuItem("New Script");
		menuNewScript.setOnAction(e -> { 
			// If the script FXML fails to load, addWire throws before registering anything, so the
			// tree is unchanged and the error is dropped.
			try {
				addWire();
				wireSubTree.setExpanded(true);
			} catch (IOException e1) {
			}
		});
		
		wireSubTree.addContextMenuItem(menuNewScript);
		
    	MenuItem menuNewAnimation = new MenuItem("New Animation");
    	menuNewAnimation.setOnAction(e -> { 
			try {
				addSmartLED();
				smartLEDSubTree.setExpanded(true);
			} catch (IOException e1) {
			}
		});
		
		smartLEDSubTree.addContextMenuItem(menuNewAnimation);
    	
    	ProjectTreeItem projectTree = new ProjectTreeItem( "New Project", imageProject );
    	projectTree.getChildren().add(wireSubTree);
    	projectTree.getChildren().add(smartLEDSubTree);
    	projectTree.setExpanded(true);
    	
    	tree.setRoot(projectTree);
    	tree.setEditable(true);
    	tree.setCellFactory( (TreeView<String> treeView) -> new ProjectTreeCell() );
    	tree.getSelectionModel().setSelectionMode( SelectionMode.MULTIPLE );
    	// Removed items are handled before added ones, so a replaced selection ends with the new
    	// items' controllers. Branch and root items carry no controller and are ignored.
    	tree.getSelectionModel().getSelectedItems().addListener( (ListChangeListener.Change<? extends TreeItem<String>> c) -> {
    		while ( c.next() ) {
    			if (    c.wasPermutated()
    				    || c.wasUpdated() ) {
    				continue;
    			}
    			
    			for (TreeItem<String> item : c.getRemoved()) {
    				if (item instanceof WiFiChannelTreeItem) {
    					selectedControllers.remove( ((WiFiChannelTreeItem<?,?>)item).getController() );
    				}
    			}
    			for (TreeItem<String> item : c.getAddedSubList()) {
    				if (item instanceof WiFiChannelTreeItem) {
    					selectedControllers.add( ((WiFiChannelTreeItem<?,?>)item).getController() );
    				}
    			}
    		}
    	});
    	
    	tree.setOnKeyPressed( e -> {
    		// Only the item returned by getSelectedItem receives the key, even when several items
    		// are selected.
    		TreeItem<String> selected = tree.getSelectionModel().getSelectedItem();
    		if (selected instanceof ProjectTreeItem) {
    			((ProjectTreeItem)selected).onKeyPressed(e.getCode());
    		}
    	});
    }
    
    private WiFiChannelTreeItem<WiFiWireChannel,WiFiScriptController> addWire() throws IOException {
       	FXMLLoader loader = new FXMLLoader( WiFiScriptController.class.getResource("script.fxml") );
        loader.load();
        WiFiScriptController controller = loader.getController();
        // Joining controllers right after loading is what makes this script part of save's output.
        controllers.add( controller );

        WiFiChannelTreeItem<WiFiWireChannel, WiFiScriptController> treeNode =
        		      new WiFiChannelTreeItem<WiFiWireChannel, WiFiScriptController>(
        		    		  "New Script",
        		    		  null,
        		    		  controller);
        // Binding rather than copying makes every script node see the same pool and group lists as
        // they change.
        treeNode.linksProperty().bind(wifiWireChannels);
        treeNode.linksGroupProperty().bind(wifiWireChannelsGroup);

        MenuItem menuDelete = new MenuItem("Delete");
        // Delete undoes all three registrations, so a removed script is neither selected nor
        // saved.
        menuDelete.setOnAction( e -> {
        	wireSubTree.getChildren().remove(treeNode);
        	selectedControllers.remove(controller);
        	controllers.remove(controller);
        });
        treeNode.addContextMenuItem(menuDelete);

        wireSubTree.getChildren().add(treeNode);

        // The node is returned so load can restore state into its controller.
        return treeNode;
    }
    
    /**
     * Works like addWire but for animations, using animation.fxml, the smart LED pools and the
     * smart LED branch.
     */
    private WiFiChannelTreeItem<WiFiSmartLEDChannel,AnimationController> addSmartLED() throws IOException {
       	FXMLLoader loader = new FXMLLoader( AnimationController.class.getResource("animation.fxml") );
        loader.load();
        AnimationController controller = loader.getController();
        controllers.add( controller );
        

        WiFiChannelTreeItem<WiFiSmartLEDChannel,AnimationController> treeNode =
      		      new WiFiChannelTreeItem<WiFiSmartLEDChannel, AnimationController>(
      		    		  "New Animation",
      		    		  null,
      		    		  controller);
        treeNode.linksProperty().bind(wifiSmartLEDChannels);
        treeNode.linksGroupProperty().bind(wifiSmartLEDChannelsGroup);

        MenuItem menuDelete = new MenuItem("Delete");
        menuDelete.setOnAction( e -> {
        	smartLEDSubTree.getChildren().remove(treeNode);
        	selectedControllers.remove(controller);
        	controllers.remove(controller);
        });
        treeNode.addContextMenuItem(menuDelete);

        smartLEDSubTree.getChildren().add(treeNode);

        return treeNode;
    }
    
    
	private final class ProjectTreeCell extends TreeCell<String> {
		@Override
		public void updateItem(String item, boolean empty) {
			// Cells are reused across items, so an empty cell must drop the text and graphic left
			// from an earlier item.
			super.updateItem(item, empty);
			
			if (empty) {
	            setText(null);
	            setGraphic(null);
			} else {
				TreeItem<String> treeItem = getTreeItem();
				setText(item);
	            setGraphic(treeItem.getGraphic());
				if (treeItem instanceof ProjectTreeItem) {
					// Each project item supplies its own context menu, such as New Script on the
					// wire branch or Delete on an entry.
					setContextMenu(((ProjectTreeItem)treeItem).getContextMenu());
				}
			}
		}
	}

	public void load(XMLProject proj, Element e) {
		// Clears the group lists, controllers and both branches first, so the loaded project
		// replaces the current one instead of adding to it; the channel pools are kept.
		wifiWireChannelsGroup.clear();
		wifiSmartLEDChannelsGroup.clear();
		controllers.clear();
		wireSubTree.getChildren().clear();
		smartLEDSubTree.getChildren().clear();
		
		// Only the first controllers element is used; if there is none, load stops with an empty
		// project.
		Element timelines = (Element) e.getElementsByTagName( "controllers" ).item( 0 );
		if ( timelines == null ) {
			return;
		}
		
		// getElementsByTagName searches all descendants, so script elements at any depth under
		// controllers are loaded.
		NodeList scripts = timelines.getElementsByTagName( "script" );
		for ( int i = 0; i < scripts.getLength(); i++ ) {
			try {
				WiFiChannelTreeItem<WiFiWireChannel, WiFiScriptController> timelineNode = addWire(); 
				timelineNode.getController().load( proj, (Element) scripts.item( i ) );
				WiFiWireChannel channel = timelineNode.getController().channelProperty().get();
				// A script restored without a channel adds nothing to the group list.
				if ( channel != null ) {
					wifiWireChannelsGroup.add(channel);
				}
			} catch ( IOException ioe ) {
				// A failed script is reported and skipped, and the remaining scripts still load.
				ioe.printStackTrace();
			}
		}
		
		// Animations load after all scripts, so a saved mix comes back grouped by type, with
		// scripts first in the controllers list.
		NodeList animations = timelines.getElementsByTagName( "animation" );
		for ( int i = 0; i < animations.getLength(); i++ ) {
			try {
				WiFiChannelTreeItem<WiFiSmartLEDChannel, AnimationController> timelineNode = addSmartLED(); 
				timelineNode.getController().load( proj, (Element) animations.item( i ) );
				WiFiSmartLEDChannel channel = timelineNode.getController().channelProperty().get();
				if ( channel != null ) {
					wifiSmartLEDChannelsGroup.add(channel);
				}
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
			}
		}
	}
	
	public void save(XMLProject proj, Element e) {
		Document dom = proj.getDocument();
		// Each call appends a new controllers element; e is not cleared first.
		Element timelines = dom.createElement( "controllers" );
		
		// Controllers are written in creation order; any that are neither scripts nor animations
		// are skipped.
		for ( ChannelController tc : controllers ) {
			if ( tc  instanceof WiFiScriptController ) {
				Element script = dom.createElement( "script" );
				tc.save( proj, script );
				timelines.appendChild( script );
			} else if ( tc instanceof AnimationController ) {
				Element animation = dom.createElement( "animation" );
				tc.save( proj, animation );
				timelines.appendChild( animation );
			}
		}
		
		e.appendChild( timelines );
	}
}
