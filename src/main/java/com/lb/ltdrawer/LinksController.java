/*
 * Keeps a vertical list of fixture rows in step with an observable fixture list. Each fixture
 * added after initialize gets its own LinkController and a row loaded from link.fxml.
 */
package com.lb.ltdrawer;

import com.lb.beans.ObservableArrayList;
import com.lb.fixture.wifi.WiFiFixture;

import java.io.IOException;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class LinksController {
	@FXML private Region rootView;
	@FXML private VBox linksList;

	private ObservableArrayList<WiFiFixture> suits;
	
	public Region getRootView() {
	    return rootView;
	}
	
	public LinksController( ObservableArrayList<WiFiFixture> suits ) {
		this.suits = suits;
	}
    
    @FXML
    private void initialize() {
    	// Fixtures already in the list at this point get no row; only later additions do.
    	suits.addListener(new SuitsListListener());
    }
    
    class SuitsListListener implements ListChangeListener<WiFiFixture> {
		@Override
		public void onChanged(Change<? extends WiFiFixture> c) {
    		// Permutations and updates don't change membership, so they are skipped; removals
    		// create nothing and existing rows stay.
    		while ( c.next() ) {
    			if (    c.wasPermutated()
    				    || c.wasUpdated() ) {
    				continue;
    			}
    			
    			for (WiFiFixture suit : c.getAddedSubList()) {
	    			try {
	    				FXMLLoader loader = new FXMLLoader(getClass().getResource("link.fxml"));
						loader.setController(new LinkController(suit));
	    				// Inserting at index 0 puts the newest fixture at the top of the list.
	    				linksList.getChildren().add(0, loader.load());
	    			} catch (IOException ioe) {
	    				// A failed load skips that fixture and continues with the rest of the
	    				// added sublist.
	    				ioe.printStackTrace();
	    			}
    			}
    		}
		}    	
    }
}
