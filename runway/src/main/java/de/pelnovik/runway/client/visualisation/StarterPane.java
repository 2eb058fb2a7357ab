/*
 * Shows one pane per available app in a container, with a filter text field and a sorting combo
 * box above it. A change to the app list or to the sorting selection triggers a rebuild on the
 * JavaFX thread. The rebuild compares the container's panes with the manager's app list: panes of
 * removed apps fade out, new apps get fresh panes, remaining panes are refreshed, and all are
 * ordered by compare. Typing restarts a short pause, and only when it ends are panes shown or
 * hidden and the shown/total count written into the text field's skin label.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.helper.JavaFxHelper;
import de.pelnovik.runway.client.manager.ApplicationSortingEnum;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.model.RunwayApp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves as its own comparator for ordering panes in the container.
 */
public class StarterPane extends AbstractMainViewContentPane implements RunningRunwayAppManager.RunwayAppListListener, Comparator<StarterAppPane> {
    private final static Logger LOGGER = LogManager.getLogger(StarterPane.class);
    private final TextField textFieldFilter = new TextField();
    /**
     * Each keystroke restarts this pause, so a burst of typing filters only once, 300 ms after the
     * last change.
     */
    private final PauseTransition pauseForFilterInput = new PauseTransition(Duration.millis(300));
    private final ComboBox<ApplicationSortingEnum> sortingEnumComboBox = new ComboBox<>();
    private final HBox hboxFilter = new HBox(textFieldFilter, sortingEnumComboBox);

    public StarterPane() {
        super();
        // The custom skin supplies the count label, and filterApplications casts the skin back to
        // this type to reach it.
        FxSkinHelper.setSkinSafe(this.textFieldFilter, FilterTextFieldSkin::new);
        this.pauseForFilterInput.setOnFinished(this::filterApplications);
        this.textFieldFilter.textProperty().addListener((observable, oldValue, newValue) -> this.pauseForFilterInput.playFromStart());

        // The manager reports app list changes to runwayAppListWasChanged.
        RunningRunwayAppManager.INSTANCE.addAvailableApplicationsListListener(this);

        // Introduce Sorting
        this.sortingEnumComboBox.setItems(FXCollections.observableArrayList(ApplicationSortingEnum.values()));
        // The bidirectional binding keeps the combo box and the stored setting in step, whichever
        // side changes.
        this.sortingEnumComboBox.valueProperty().bindBidirectional(RunwaySettingsManager.INSTANCE.applicationSortingProperty());
        this.sortingEnumComboBox.setCellFactory(ApplicationSortingEnumCellFactory.INSTANCE);
        // The button cell shows the selected value with the same rendering as the dropdown cells.
        this.sortingEnumComboBox.setButtonCell(ApplicationSortingEnumCellFactory.INSTANCE.call(null));
        // A sorting change rebuilds the panes by the same path as an app list change.
        this.sortingEnumComboBox.valueProperty().addListener((observable, oldValue, newValue) -> this.runwayAppListWasChanged());

        // Filter and Sorter Layout
        hboxFilter.setSpacing(5);
        HBox.setHgrow(this.textFieldFilter, Priority.ALWAYS);
        hboxFilter.setPadding(new Insets(2, 3, 0, 3));
        // Index 0 places the filter row before the container's other children.
        this.getChildren().add(0, hboxFilter);
    }

    // Checks whether the runwayApp matches the filter text;
    // the filter string will be uppercased.
    private boolean hitsFilter(RunwayApp runwayApp) {
        String text = textFieldFilter.getText();
        if (text == null)
            return true;
        // Surrounding whitespace is ignored, so a filter of only spaces matches every app.
        text = text.trim();
        if (text.isEmpty())
            return true;
        text = text.toUpperCase();
        // Both sides are uppercased, so matching ignores case; for example "adm" matches the title
        // "Admin Console".
        if (runwayApp.renderTitle().toUpperCase().contains(text)) {
            // Check renderTitle
            return true;
        }
        if (runwayApp.getBaseUrl().toUpperCase().contains(text)) {
            // Check base URL
            return true;
        }
        return false;
    }

    /**
     * The event is not read, so the rebuild can call this with null.
     */
    private void filterApplications(ActionEvent actionEvent) {
        List<StarterAppPane> starterAppPanes = resolveStarterAppPanes();
        // Counts the matching panes for the label; with 3 of 7 panes matching it reads "(3/7)".
        int amountOfShownStarterAppPanes = 0;
        for (StarterAppPane starterAppPane : starterAppPanes) {
            boolean isShown = hitsFilter(starterAppPane.getRunwayApp());
            if (isShown)
                amountOfShownStarterAppPanes++;
            starterAppPane.setVisible(isShown);
            // Managed follows visibility so that hidden panes take no space in the layout.
            starterAppPane.setManaged(starterAppPane.isVisible());
        }
        ((FilterTextFieldSkin) this.textFieldFilter.getSkin()).getLabelFilterIndicator().setText("(" + amountOfShownStarterAppPanes + "/" + starterAppPanes.size() + ")");
    }

    /**
     * Other node types in the container are skipped; only StarterAppPane children are returned.
     */
    public List<StarterAppPane> resolveStarterAppPanes() {
        return paneContainer.getChildren()
                .stream()
                .filter(StarterAppPane.class::isInstance)
                .map(StarterAppPane.class::cast)
                .collect(Collectors.toList());
    }

    @Override
    public void runwayAppListWasChanged() {
        // Defers the rebuild to the JavaFX application thread, where scene graph changes must
        // happen.
        Platform.runLater(this::internalRunwayAppListWasChanged);
    }

    private void internalRunwayAppListWasChanged() {
        // Works on a copy of the manager's list for the whole rebuild.
        ArrayList<RunwayApp> fullListOfApps = new ArrayList(RunningRunwayAppManager.INSTANCE.getAvailableApplications());

        // 1. Determine existing visualisation
        List<StarterAppPane> existingVisualizationPanes = resolveStarterAppPanes();
        List<StarterAppPane> visualizationPanesToUpdate = new ArrayList<>(existingVisualizationPanes); // this will be reduced by any app that got removed and finally updated

        // 2. find visualisations to remove
        List<StarterAppPane> starterAppPanesToRemove = existingVisualizationPanes.stream().filter(x -> !fullListOfApps.contains(x.getRunwayApp())).collect(Collectors.toList());
        // Panes of apps that no longer exist are left out of the later refresh.
        visualizationPanesToUpdate.removeAll(starterAppPanesToRemove);

        if (!starterAppPanesToRemove.isEmpty()) {
            LOGGER.info(() -> "Removing StarterPanes " + starterAppPanesToRemove.stream().map(x -> x.getRunwayApp().renderTitle()).collect(Collectors.joining(",")));
            // Each removed pane is first detached from its listeners and then handed over to be
            // faded out and removed.
            starterAppPanesToRemove.forEach(this::removeStarterAppPane);
        }
        List<StarterAppPane> allFinalStarterPanes = new ArrayList<>(visualizationPanesToUpdate);
        // Panes fading out stay until their fade-out removes them.
        allFinalStarterPanes.addAll(starterAppPanesToRemove);

        // 3. Find Visualisations to Add
        List<RunwayApp> newRunwayApps = fullListOfApps.stream().filter(x -> existingVisualizationPanes.stream().noneMatch(y -> y.getRunwayApp().equals(x))).sorted(RunwayApp.DEFAULT_COMPARATOR).collect(Collectors.toList());
        if (!newRunwayApps.isEmpty()) {
            LOGGER.info(() -> "Adding StarterPanes " + newRunwayApps.stream().map(RunwayApp::renderTitle).collect(Collectors.joining(",\n")));
            List<StarterAppPane> newStarterAppPanes = newRunwayApps.stream().map(StarterAppPane::new).collect(Collectors.toList());
            // Drops any entries equal to the new panes before appending those panes, so that none
            // is listed twice.
            allFinalStarterPanes.removeAll(newStarterAppPanes);
            allFinalStarterPanes.addAll(newStarterAppPanes);
        }

        // Orders all panes through compare below before they replace the container's children.
        allFinalStarterPanes.sort(this); //this will be sorted according to display order
        // The container then holds only the kept, the fading and the new panes, in display order.
        paneContainer.getChildren().setAll(allFinalStarterPanes);

        // Refresh content of existing panes
        visualizationPanesToUpdate.forEach(StarterAppPane::refreshValues);

        // Redo filtering
        this.filterApplications(null);
    }

    private void removeStarterAppPane(StarterAppPane starterAppPane) {
        // Listeners are detached before the fade starts, so the outgoing pane stops receiving
        // updates.
        starterAppPane.detachListeners();
        JavaFxHelper.removeFadingOut(starterAppPane);
    }

    @Override
    public int compare(StarterAppPane starterAppPane1, StarterAppPane starterAppPane2) {
        // A null pane sorts after any non-null one; for example, compare(pane, null) returns -1,
        // so the null ends up last.
        if(starterAppPane1 == null && starterAppPane2 == null)
            return 0;
        if (starterAppPane2 == null)
            return -1;
        if(starterAppPane1 == null)
            return 1;

        // Two non-null panes are ordered by their apps, using RunwayAppComparator.
        return RunwayAppComparator.INSTANCE.compare(starterAppPane1.getRunwayApp(),starterAppPane2.getRunwayApp());
    }
}
