/*
 * Starts Runway.main on a thread with a prepared home and no arguments, and waits up to 60 for
 * RunwayUi to hand out its root window. One FX call then gathers the title, whether the window
 * shows, the menu names, the first menu's item texts without separators, and whether a combo box
 * and a text field exist; everything is compared in one assertion.
 */
package de.pelnovik.runway.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class RunwayWindowTest {

    @Test
    void mainOpensTheWindowWithItsMenus() throws Exception {
        LauncherTestSupport.prepareHome();
        Thread launcher = new Thread(() -> Runway.main(new String[0]));
        // A daemon thread, so the launcher that keeps running does not hold the test JVM open.
        launcher.setDaemon(true);
        launcher.start();

        Stage stage = LauncherTestSupport.await(RunwayUi::getRootWindow, 60);
        List<Object> seen = LauncherTestSupport.onFx(() -> {
            MenuBar menuBar = (MenuBar) stage.getScene().lookup("#menuBar");
            List<String> menus = menuBar.getMenus().stream().map(Menu::getText).collect(Collectors.toList());
            List<String> applicationItems = menuBar.getMenus().get(0).getItems().stream()
                    .filter(item -> !(item instanceof SeparatorMenuItem)).map(MenuItem::getText).collect(Collectors.toList());
            return List.of(stage.getTitle(), stage.isShowing(), menus, applicationItems,
                    stage.getScene().lookup(".combo-box") != null, stage.getScene().lookup(".text-field") != null);
        });

        assertEquals(List.of("PELNOVIK Runway", true, List.of("Applications", "Settings"),
                List.of("Start by URL...", "Kill all processes", "Clear cache..."), true, true), seen);
    }
}
