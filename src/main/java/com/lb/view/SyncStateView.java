/*
 * Shows a green or red sync icon for the selected channel's fixture, green when the fixture's
 * utime value is non-zero, with a tooltip holding the fixture's sync ID or "0". The channel
 * listener moves utimeListener from the old fixture to the new one and paints the current state; a
 * primary click also pops the tooltip at the pointer.
 */
package com.lb.view;

import com.lb.fixture.wifi.WiFiChannel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class SyncStateView extends ImageView
{
  public static Image imgSyncGreen = new Image("sync_green.png");
  public static Image imgSyncRed = new Image("sync_red.png");
  private Tooltip tooltip = new Tooltip();
  private ObjectProperty<WiFiChannel> channel = new SimpleObjectProperty<>(null);
  /**
   * Calls channel.get() without a null check; the listener is removed from the old fixture on
   * every channel change, so it only fires while a channel is set. The tooltip is refreshed on
   * each utime change.
   */
  private ChangeListener<Number> utimeListener = (val, oldVal, newVal) ->
  {
    tooltip.setText(channel.get().getFixture().syncIDProperty().get() + "");
    if (newVal.longValue() != 0)
      setImage(imgSyncGreen);
    else
      setImage(imgSyncRed);
  };
  
  public SyncStateView()
  {
    super();
    
    channel.addListener((val, oldVal, newVal) ->
    {
      if (oldVal != null)
        oldVal.getFixture().utimeProperty().removeListener(utimeListener);
      if (newVal == null)
      {
        tooltip.setText("0");
        setImage(imgSyncRed);
      } else
      {
        // A zero utime counts as not synced, so the tooltip shows "0" rather than the sync ID.
        if (newVal.getFixture().utimeProperty().get() != 0)
        {
          tooltip.setText(newVal.getFixture().syncIDProperty().get() + "");
          setImage(imgSyncGreen);
        } else
        {
          tooltip.setText("0");
          setImage(imgSyncRed);
        }
        
        newVal.getFixture().utimeProperty().addListener(utimeListener);
      }
    });
    
    tooltip.setText("0");
    // Auto-hide closes the tooltip opened by a click once the user clicks elsewhere.
    tooltip.setAutoHide(true);
    
    // A primary click shows the tooltip at once at the pointer's screen position instead of
    // waiting for hover.
    addEventHandler(MouseEvent.MOUSE_CLICKED, evt->
    {
      if (evt.getButton().equals(MouseButton.PRIMARY))
        tooltip.show(this, evt.getScreenX(), evt.getScreenY());
    });
    
    setImage(imgSyncRed);
    Tooltip.install(this, tooltip);
  }
  
  public ObjectProperty<WiFiChannel> channelProperty()
  {
    return channel;
  }
}
