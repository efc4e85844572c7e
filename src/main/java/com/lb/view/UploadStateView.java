/*
 * Shows a red upload icon until isUploadedProperty becomes true, then green; setting it back to
 * false turns it red again.
 */
package com.lb.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class UploadStateView extends ImageView
{
  public static Image imgUploadGreen = new Image("upload_green.png");
  public static Image imgUploadRed = new Image("upload_red.png");
  private BooleanProperty isUploaded = new SimpleBooleanProperty(false);
  
  public UploadStateView()
  {
    super();
    
    isUploaded.addListener((val, oldVal, newVal) ->
    {
      if (newVal)
        setImage(imgUploadGreen);
      else
        setImage(imgUploadRed);
    });
    
    // Red matches the false starting value, since the listener only runs on changes.
    setImage(imgUploadRed);
  }
  
  public BooleanProperty isUploadedProperty()
  {
    return isUploaded;
  }
}
