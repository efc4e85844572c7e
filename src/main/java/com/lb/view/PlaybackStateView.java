/*
 * Shows a play or pause icon for the fixture of the selected WiFi channel, coloured by that
 * fixture's link: green when the link is up, yellow when it is down, and a blue pause when no
 * channel is set. Setting channelProperty moves two listeners from the old fixture to the new one,
 * so only the current fixture's state and link changes repaint the icon. Both listeners read the
 * shared fixture field, which the channel listener assigns before attaching them.
 */
package com.lb.view;

import com.lb.fixture.TLVBlock;
import com.lb.fixture.wifi.Playback;
import com.lb.fixture.wifi.WiFiChannel;
import com.lb.fixture.wifi.WiFiFixture;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class PlaybackStateView extends ImageView
{
  /**
   * Static, so each image is loaded once and shared by every instance of the view.
   */
  public static Image imgPlayBlue = new Image("play.png");
  public static Image imgPlayYellow = new Image("play_yellow.png");
  public static Image imgPlayGreen = new Image("play_green.png");
  public static Image imgPauseBlue = new Image("pause.png");
  public static Image imgPauseYellow = new Image("pause_yellow.png");
  public static Image imgPauseGreen = new Image("pause_green.png");
  private WiFiFixture fixture;
  private ObjectProperty<WiFiChannel> channel = new SimpleObjectProperty<>(null);
  /**
   * Fires on link changes and takes the playing flag from the fixture's current state block, so
   * the icon keeps its shape and only its colour follows the link.
   */
  private ChangeListener<Boolean> linkUpListener = (val, oldVal, newVal) ->
  {
    boolean isPlaying = Playback.isPlaying(fixture.stateProperty().get());
    if (newVal)
      if (isPlaying)
        setImage(imgPlayGreen);
      else
        setImage(imgPauseGreen);
    else
      if (isPlaying)
        setImage(imgPlayYellow);
      else
        setImage(imgPauseYellow);
  };
  /**
   * Mirror of linkUpListener: fires on state changes and reads the link flag as it stands now to
   * choose the colour.
   */
  private ChangeListener<TLVBlock> stateListener = (val, oldVal, newVal) ->
  {
    boolean linkUp = fixture.linkUpProperty().get();
    if (Playback.isPlaying(newVal))
      setImage(linkUp ? imgPlayGreen : imgPlayYellow);
    else
      setImage(linkUp ? imgPauseGreen : imgPauseYellow);
  };
  
  public PlaybackStateView()
  {
    super();
    channel.addListener((val, oldVal, newVal) ->
    {
      // Detaching from the previous fixture first stops its later changes from overwriting the
      // icon of the new channel.
      if (oldVal != null)
      {
        oldVal.getFixture().stateProperty().removeListener(stateListener);
        oldVal.getFixture().linkUpProperty().removeListener(linkUpListener);
      }
      
      if (newVal == null)
      {
        setImage(imgPauseBlue);
        fixture = null;
      } else
      {
        // Assigned before the listeners are attached, because both dereference this field when
        // they fire.
        fixture = newVal.getFixture();
        // Paint once now, because the listeners only react to later changes.
        boolean isPlaying = Playback.isPlaying(fixture.stateProperty().get());
        if (fixture.linkUpProperty().get())
        {
          if (isPlaying)
            setImage(imgPlayGreen);
          else
            setImage(imgPauseGreen);
        } else
        {
          if (isPlaying)
              setImage(imgPlayYellow);
            else
              setImage(imgPauseYellow);
        }
        
        newVal.getFixture().stateProperty().addListener(stateListener);
        newVal.getFixture().linkUpProperty().addListener(linkUpListener);
      }
    });
    // Initial icon; the channel listener does not run for the starting null value.
    setImage(imgPauseBlue);
  }
  
  public ObjectProperty<WiFiChannel> channelProperty()
  {
    return channel;
  }
}
