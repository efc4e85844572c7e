/*
 * Maps a signal strength and a connection flag to one of four bar icons. RSSI changes only repaint
 * while connected, and connecting applies whatever RSSI is held at that moment.
 */
package com.lb.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class SignalLevelView extends ImageView
{
  private static Image signal_disconn = new Image("signal.png");
  private static Image signal_low = new Image("signal_low.png");
  private static Image signal_medium = new Image("signal_medium.png");
  private static Image signal_high = new Image("signal_high.png");
  /**
   * Starts at -100, which falls in the low band if connected is set before any reading arrives.
   */
  private IntegerProperty RSSI = new SimpleIntegerProperty(-100);
  private BooleanProperty connected = new SimpleBooleanProperty();
  
  public SignalLevelView()
  {
    super();
    setImage(signal_disconn);
    
    connected.addListener((val, oldVal, newVal) ->
    {
      // On reconnect the stored RSSI is used, so a reading received while disconnected still
      // decides the icon.
      if (! newVal)
        setImage(signal_disconn);
      else
        updateImageByRSSI(RSSI.get());
    });
    
    RSSI.addListener((val, oldVal, newVal) ->
    {
      if (connected.get())
        updateImageByRSSI(newVal.intValue());
    });
  }
  
  public BooleanProperty connectedProperty()
  {
    return connected;
  }
  
  public IntegerProperty RSSIProperty()
  {
    return RSSI;
  }
  
  /**
   * Bands: above -70 is high, -79 to -70 is medium, -80 and below is low; for example -75 and
   * exactly -70 both give medium, -80 gives low.
   */
  private void updateImageByRSSI(int rssi)
  {
    if (rssi > -70)
      setImage(signal_high);
    else
      if (rssi > -80)
        setImage(signal_medium);
      else
        setImage(signal_low);
  }
}
