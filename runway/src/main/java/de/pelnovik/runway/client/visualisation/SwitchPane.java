/*
 * Holds two nodes and shows one at a time over a background that carries a centred icon. The pane
 * starts with the first node, and switchTo slides the requested node in from one side over 400 ms
 * while the visible one slides out the other side. The inBetweenSwitching flag is shared between
 * the calling thread and the FX thread. A call that arrives during a slide is retried on a new
 * thread 1200 ms later.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.Runway;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;

/**
 * Pane that contains 2 panes which can slide into view according to the switchTo Command from outside
 */
public class SwitchPane extends AnchorPane {

    private final Node node1;
    private final Node node2;
    private final StackPane paneBackGround = new StackPane();
    private final ImageView imageViewIcon;
    /**
     * Volatile because it is cleared on the FX thread but read in switchTo, which can run on any
     * thread.
     */
    private volatile boolean inBetweenSwitching = false;

    public SwitchPane(Node pane1,
                      Node pane2) {

        // The icon is loaded relative to the Runway class, and an IOException from reading or
        // closing the stream is rethrown unchecked.
        try (InputStream iconStream = Runway.class.getResourceAsStream("icon_64.png")) {
            imageViewIcon = new ImageView(new Image(iconStream));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        node1 = pane1;
        node2 = pane2;
        StackPane.setAlignment(imageViewIcon,
                               Pos.CENTER);
        paneBackGround.getChildren()
                      .add(imageViewIcon);
        expandFully(paneBackGround);

        expandFully(pane1);
        expandFully(pane2);
        getChildren().add(paneBackGround);
        // Only the first node becomes a child here; the second is added when it is switched to.
        getChildren().add(pane1);
    }

    public synchronized void switchTo(Node node) {
        if (inBetweenSwitching) {
            // The retry calls switchTo again, so it is postponed again if a slide is still
            // running.
            new Thread(() -> {
                try {
                    LogManager.getLogger(SwitchPane.class).info("Delaying switching to " + node);
                    Thread.sleep(1200L);
                    switchTo(node);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
            return;
        }
        inBetweenSwitching = true;
        Platform.runLater(() -> {
            // The target is already showing, so the flag is cleared and no animation is run.
            if (getChildren().contains(node)) {
                inBetweenSwitching = false;
                return;
            }
            final Node visibleNode = this.node1 == node ? node2 : node1;
            // With a width of 300, switching to node2 starts it at x=300 and moves the old node to
            // -300, so content moves left. Switching to node1 starts it at -300 and moves the old
            // node to +300.
            double whereToMove = (node2 == node) ? getWidth() : -1 * getWidth();
            getChildren().add(node);
            final KeyFrame start = new KeyFrame(Duration.ZERO,
                                                new KeyValue(node.translateXProperty(),
                                                             whereToMove),
                                                new KeyValue(visibleNode.translateXProperty(),
                                                             0));
            final KeyFrame end = new KeyFrame(Duration.millis(400),
                                              new KeyValue(node.translateXProperty(),
                                                           0),
                                              new KeyValue(visibleNode.translateXProperty(),
                                                           -whereToMove));
            final Timeline slide = new Timeline(start,
                                                end);
            // Removing the old node when the slide ends leaves one switchable child, which the
            // contains check above relies on. The flag is cleared here, so the next switch can
            // start.
            slide.setOnFinished((e) -> {
                getChildren().remove(visibleNode);
                inBetweenSwitching = false;
            });
            slide.play();
        });
    }

    /**
     * Anchoring all four sides at 0 stretches the node over the whole pane.
     */
    private void expandFully(Node node) {
        AnchorPane.setLeftAnchor(node,
                                 0.0);
        AnchorPane.setRightAnchor(node,
                                  0.0);
        AnchorPane.setTopAnchor(node,
                                0.0);
        AnchorPane.setBottomAnchor(node,
                                   0.0);
    }
}
