/*
 * Lets the user drag the listed nodes to move a wrapped node along the time axis. A drag is
 * refused when the resulting time would fall below timeOffset or above timeSpan.
 */
package com.lb.scene.timeline;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

public class DraggabeTimestamp extends BaseTimestamp{


    private double dragClickX0;
    private double dragTranslateX0;

    public void wrap(Node node, Node ... draggable){

        super.wrap(node);

        final EventHandler<MouseEvent> onPressed = e -> {
            dragClickX0 = e.getSceneX();
            dragTranslateX0 = node.getTranslateX();
        };

        final EventHandler<MouseEvent> onDragged = e -> {
            // Example: a press at scene x 100 with translation 20, then a drag to 130, gives
            // translation 50.
            double offsetX = e.getSceneX() - dragClickX0;
            double translateX = dragTranslateX0 + offsetX;

            final double ts = (translateX+ origin.get()) * timeScale.get() + timeOffset.get();
            if(ts<timeOffset.get() || ts > timeSpan.get()){
                return;
            }

            // Setting the translation updates timestamp through the listener that
            // BaseTimestamp.wrap installed.
            node.setTranslateX(translateX);
        };


        for(Node n: draggable){
            // Replaces any press or drag handler already set on these nodes; the press state is
            // shared by all of them.
            n.setOnMousePressed(onPressed);
            n.setOnMouseDragged(onDragged);
        }



    }


}
