/*
 * Shows a signal icon for the selected channel's fixture: red with no channel, green when the link
 * is up, yellow when it is down. Changing channelProperty moves the link listener and the tooltip
 * binding to the new fixture, so the tooltip follows that fixture's name.
 */
package com.lb.view;

import com.lb.fixture.wifi.WiFiChannel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class SignalStateView extends ImageView
{
  public static Image imgSignalGreen = new Image("signal_green.png");
  public static Image imgSignalYellow = new Image("signal_yellow.png");
  public static Image imgSignalRed = new Image("signal_red.png");
  private ObjectProperty<WiFiChannel> channel = new SimpleObjectProperty<>(null);
  private Tooltip tooltip = new Tooltip();
  private ChangeListener<Boolean> linkListener = (val, oldVal, newVal) ->
  {
    if (newVal)
      setImage(imgSignalGreen);
    else
      setImage(imgSignalYellow);
  };
  
  public SignalStateView()
  {
    super();
    
    channel.addListener((val, oldVal, newVal) ->
    {
      // Unbinding comes first because JavaFX rejects setText on a bound property, and the null
      // branch calls setText.
      tooltip.textProperty().unbind();
      
      // Removing the listener from the old fixture stops its link changes from recolouring the
      // icon after a switch.
      if (oldVal != null)
        oldVal.getFixture().linkUpProperty().removeListener(linkListener);
      
      if (newVal == null)
      {
        tooltip.setText("Not connected");
        setImage(imgSignalRed);
      } else
      {
        tooltip.textProperty().bind(newVal.getFixture().nameProperty());
        // Paints the current link state, since linkListener only reacts to later changes.
        if (newVal.getFixture().linkUpProperty().get())
          setImage(imgSignalGreen);
        else
          setImage(imgSignalYellow);
        
        newVal.getFixture().linkUpProperty().addListener(linkListener);
      }
    });
    
    tooltip.setText("Not connected");
    setImage(imgSignalRed);
    // Installed once; its text is changed in place as channels switch.
    Tooltip.install(this, tooltip);
  }
  
  public ObjectProperty<WiFiChannel> channelProperty()
  {
    return channel;
  }
}
