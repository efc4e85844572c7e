/*
 * Shows one Wi-Fi fixture as a row with its name, signal strength, packet counters, IP and MAC.
 * The constructor takes the fixture before FXML injection. initialize then binds fixture
 * properties to the labels and sends name edits back, so the row follows the fixture and edits
 * reach it.
 */
package com.lb.ltdrawer;

import com.lb.fixture.wifi.WiFiFixture;
import com.lb.view.SignalLevelView;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;

public class LinkController {
	@FXML private Region rootView;
	@FXML private TextField name;
    @FXML private Label RSSI;
    @FXML private SignalLevelView signalLevel;
    @FXML private Label IP;
    @FXML private Label MAC;
    @FXML private Label rate;

	private WiFiFixture suit;
    
    
    public LinkController( WiFiFixture suit ) {
    	this.suit = suit;
    }
    
    @FXML
    private void initialize() {
    	// The MAC is a fixed two-byte prefix followed by the four UID bytes, high byte first; UID
    	// 0x12345678 gives 00:07:12:34:56:78.
    	int mac = suit.getUID();
    	MAC.setText( String.format( "00:07:%02X:%02X:%02X:%02X",
    		(mac >> 24) & 0xFF, (mac >> 16) & 0xFF,
    		(mac >> 8) & 0xFF, mac & 0xFF )
    		);
    	
    	// The whole row is disabled while the link is down and re-enabled when it comes up.
    	rootView.disableProperty().bind(suit.linkUpProperty().not());
    	signalLevel.connectedProperty().bind(suit.linkUpProperty());
  
		suit.nameProperty().addListener((val, oldVal, newVal) -> {
			name.setText(newVal);
		});
    	
		suit.RSSIProperty().addListener((val, oldVal, newVal) -> {
	    	int v = newVal.intValue();
	    	signalLevel.RSSIProperty().set(v);
	    	RSSI.setText(v + " db");
	    	// Packet counters are refreshed only when RSSI changes, riding on this listener rather
	    	// than having their own.
	    	rate.setText("Pass/Drop: " + suit.getStatistics().getPassedPackets() + "/" + suit.getStatistics().getDroppedPackets());
		});

		suit.linkUpProperty().addListener((val, oldVal, newVal) -> {
	    	if (newVal) {
	    		// The IP is written only when the link comes up; going down leaves the last
	    		// address shown.
	    		IP.setText(suit.getAddress().getHostAddress());
	    	}
		});

		// Seeds the field once, since the name listener above fires only on later changes.
		name.setText(suit.nameProperty().get());
	
        name.focusedProperty().addListener( (val, oldVal, newVal) -> {
        	// Losing focus commits the typed name; Enter below commits without leaving the field.
        	if (!newVal) {
        		suit.nameProperty().set(name.getText()); 
    		}});
        name.setOnKeyReleased( (KeyEvent e) -> {
            if (e.getCode() == KeyCode.ENTER ) {
        		suit.nameProperty().set(name.getText()); 
            }
        });		
    }
	
	
	public Node getRootView() {
	    return rootView;
	}
}
