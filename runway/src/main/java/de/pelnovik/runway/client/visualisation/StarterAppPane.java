/*
 * Shows one configured web app as a card: an optional icon, its title and base URL, start,
 * settings and remove buttons, and below them one RunningProcessPane per running process of that
 * app. The static decorate method applies the app's background colour, icon, title and text
 * colour, and refreshValues reruns it on this card's own widgets. The card registers itself with
 * RunningRunwayAppManager as a process listener. Each change notification is queued onto the
 * JavaFX thread, where syncProcessesAnew compares the manager's process list with the panes on
 * show. detachListeners must be called when the card is discarded, to end its own registration and
 * those of its process panes.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.helper.JavaFxHelper;
import de.pelnovik.runway.client.manager.HttpConnectionManager;
import de.pelnovik.runway.client.manager.ProcessChangeListener;
import de.pelnovik.runway.client.manager.RunningRunwayAppManager;
import de.pelnovik.runway.client.manager.RunwayProcess;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.RunwayApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StarterAppPane extends VBox implements ProcessChangeListener {
	private static final Logger LOGGER = LogManager.getLogger(StarterAppPane.class);
	private final VBox runningProcessesContainer = new VBox();
	private final HBox applicationContainer = new HBox();
	private final RunwayApp runwayApp;
	private final Label labelTitle = new Label();
	private final Label labelUrl = new Label();
	private final ImageView imageViewIcon = new ImageView();
	private final VBox paneTitle = new VBox();
	private final Button buttonStart = new Button();
	private final Button buttonSettings = new Button();
	private final Button buttonRemove = new Button();
	private final HBox paneButtons = new HBox();
	/**
	 * Mirrors the RunningProcessPane children added to runningProcessesContainer;
	 * syncProcessesAnew keeps both in step and uses this list to find which processes are already
	 * shown.
	 */
	private final List<RunningProcessPane> visualizedProcessPanes = new ArrayList<>();
	/**
	 * Set on every mouse press by a filter in the constructor and read on the click that follows.
	 */
	private boolean popupTriggerPressed;

	public StarterAppPane(final RunwayApp aRunwayApp) {
		runwayApp = aRunwayApp;
		getChildren().addAll(applicationContainer, runningProcessesContainer);
		runningProcessesContainer.setFillWidth(true);
		HBox.setHgrow(imageViewIcon, Priority.SOMETIMES);
		HBox.setHgrow(paneTitle, Priority.ALWAYS);
		//set icon
		imageViewIcon.getStyleClass().add("app-start-imageview");
		imageViewIcon.setPreserveRatio(true);
		imageViewIcon.setFitHeight(32);
		// The icon view joins the layout only when an icon URL exists at construction; later
		// refreshes can change or clear its image but never add or remove the view itself.
		if (!StringHelper.isEmpty(aRunwayApp.getIconUrl())) {
			applicationContainer.setSpacing(5);
			applicationContainer.getChildren().add(imageViewIcon);
		}
		applicationContainer.getChildren().add(paneTitle);
		// Applies colours, icon and title now; the URL label's text is set separately below
		// because decorate only styles that label and never sets its text.
		refreshValues();
		getStyleClass().add("app-start-master-container");
		runningProcessesContainer.getStyleClass().add("app-processes-container");
		applicationContainer.getStyleClass().add("app-start-container");
		labelTitle.getStyleClass().add("app-start-title-label");
		labelUrl.getStyleClass().add("app-start-url-label");
		labelUrl.setText(aRunwayApp.getBaseUrl());
		paneTitle.setFillWidth(true);
		paneTitle.getChildren().addAll(labelTitle, labelUrl);
		//start button
		ButtonHelper.decorateSimpleButton(buttonStart, "start", null);
		buttonStart.setOnMouseClicked(event -> RunningRunwayAppManager.INSTANCE.startWebApp(aRunwayApp));
		//edit button
		ButtonHelper.decorateSimpleButton(buttonSettings, "settings", null);
		buttonSettings.setOnMouseClicked(event -> {
			// Values are refreshed once editOptions returns, so edits made through it show up on
			// this card.
			RunningRunwayAppManager.INSTANCE.editOptions(aRunwayApp);
			refreshValues();
		});
		//remove button
		ButtonHelper.decorateSimpleButton(buttonRemove, "remove", null);
		// Removal runs only as the confirmation callback; declining leaves the app in place.
		buttonRemove.setOnMouseClicked(event -> RunwayUi.askUserConfirmation(
				Translator.translate("runway.msg.Ask_For_removing_application"),
				() -> RunningRunwayAppManager.INSTANCE.removeWebApp(aRunwayApp)
		));
		paneButtons.setAlignment(Pos.BOTTOM_RIGHT);
		paneButtons.setSpacing(5);
		paneButtons.getChildren().addAll(buttonStart, buttonSettings, buttonRemove);
		paneTitle.getChildren().add(paneButtons);
		applicationContainer.setOnMouseClicked(
				ButtonHelper.filterOnlyRightClick(event -> RunningRunwayAppManager.INSTANCE.startWebApp(aRunwayApp)));
		// From here on the manager can call runningProcessesChanged; detachListeners undoes this.
		RunningRunwayAppManager.INSTANCE.addProcessListChangeListener(this);
		// Initial sync, so processes that were already running when the card was built get their
		// panes at once.
		syncProcessesAnew();
		// A press comes before its click, so this filter records the press's popup-trigger flag
		// before the click filter below reads it; being filters, both run before any child's
		// handler sees the event.
		addEventFilter(MouseEvent.MOUSE_PRESSED, event -> popupTriggerPressed = event.isPopupTrigger());
		addEventFilter(MouseEvent.MOUSE_CLICKED, event -> showAdditionalInfos(event));
	}

	private void showAdditionalInfos(MouseEvent contextMenuEvent) {
		// Only Shift together with the platform's popup trigger, on the click or on its press (as
		// GTK reports it), opens the information dialog; any other click passes through untouched.
		if (contextMenuEvent.isShiftDown() && (contextMenuEvent.isPopupTrigger() || popupTriggerPressed)) {
			// Consuming in the filter phase keeps this click from reaching the buttons or the
			// container's own click handler.
			contextMenuEvent.consume();
			StarterAppTooltipPane starterAppTooltipPane = new StarterAppTooltipPane(runwayApp);
			Dialog<StarterAppTooltipPane> starterAppTooltipPaneDialog = new Dialog<>();
			starterAppTooltipPaneDialog.setTitle(Translator.translate("runway.ui.AdditionalInformation"));
			DialogPane dialogPane = starterAppTooltipPaneDialog.getDialogPane();
			dialogPane.setContent(starterAppTooltipPane);
			dialogPane.getButtonTypes().addAll(ButtonType.CANCEL);
			// CANCEL is the only button, relabelled with the translated close text, so closing
			// just dismisses the dialog.
			Button cancelButton = (Button) dialogPane.lookupButton(ButtonType.CANCEL);
			cancelButton.setText(Translator.translate("runway.ui.Button.Close"));
			// Owned by the root window so the dialog stays in front of it; show() does not block,
			// so this handler returns at once.
			starterAppTooltipPaneDialog.initOwner(RunwayUi.getRootWindow());
			starterAppTooltipPaneDialog.show();
		}
	}

	/**
	 * Refreshes the container and label and their values with those saved
	 * in the model-object of this StarterAppPane.
	 *
	 * @apiNote This method can also be used outside of this class
	 */
	public final void refreshValues() {
		decorate(runwayApp, applicationContainer, imageViewIcon, labelTitle, labelUrl);
	}

	/**
	 * Every argument may be null: each section is skipped when its target widget is null, and a
	 * null app clears the background, icon and text colour and empties the title. The else-if
	 * branches are exact complements, so on each call a set colour replaces the inline style and a
	 * missing one resets it to null, e.g. a background changing from "#fff" to empty clears the
	 * earlier style.
	 */
	public static void decorate(RunwayApp runwayApp, Pane container, ImageView iconContainer,
								Label labelDisplayName, Label labelBaseUrl) {
		//background
		if (runwayApp!=null && !StringHelper.isEmpty(runwayApp.getBackgroundColor()) && container!=null) {
			container.setStyle("-fx-background-color: "+runwayApp.getBackgroundColor()+";");
		} else if ((runwayApp == null || StringHelper.isEmpty(runwayApp.getBackgroundColor())) && container != null) {
			container.setStyle(null);
		}
		//icon
		if (runwayApp!=null && !StringHelper.isEmpty(runwayApp.getIconUrl()) && iconContainer!=null) {
			// The stream is closed by try-with-resources after Image has read it; on IOException a
			// warning is logged and the view keeps whatever image it had.
			try (FileInputStream iconInputStream = new FileInputStream(HttpConnectionManager.INSTANCE.getIcon(runwayApp))) {
				Image image = new Image(iconInputStream);
				iconContainer.setImage(image);
			} catch (IOException e) {
				LOGGER.warn(() -> "Could not present icon " + runwayApp.getIconUrl(), e);
			}
		} else if ((runwayApp == null || StringHelper.isEmpty(runwayApp.getIconUrl())) && iconContainer != null) {
			iconContainer.setImage(null);
		}
		//labels
		if (labelDisplayName!=null && !labelDisplayName.getStyleClass().contains("label-job-title")) {
			labelDisplayName.getStyleClass().add("label-job-title");
		}
		if (labelDisplayName!=null) {
			labelDisplayName.setText(runwayApp == null ? "" : runwayApp.renderTitle());
		}
		if (labelBaseUrl!=null && !labelBaseUrl.getStyleClass().contains("label-job-baseurl")) {
			labelBaseUrl.getStyleClass().add("label-job-baseurl");
		}
		// The text colour applies to both labels alike, and either label may be null on its own.
		if (runwayApp!=null && !StringHelper.isEmpty(runwayApp.getTextColor())) {
			if (labelDisplayName!=null)  {
				labelDisplayName.setStyle("-fx-text-fill: " + runwayApp.getTextColor() + ";");
			}
			if (labelBaseUrl!=null) {
				labelBaseUrl.setStyle("-fx-text-fill: " + runwayApp.getTextColor() + ";");
			}
		} else if (runwayApp == null || StringHelper.isEmpty(runwayApp.getTextColor())) {
			if (labelDisplayName!=null) {
				labelDisplayName.setStyle(null);
			}
			if (labelBaseUrl!=null) {
				labelBaseUrl.setStyle(null);
			}
		}
	}

	public void detachListeners() {
		RunningRunwayAppManager.INSTANCE.removeProcessListChangeListener(this);
		// Each process pane also unregisters its own listeners, so the whole card can be dropped.
		visualizedProcessPanes.forEach(RunningProcessPane::detachListeners);
	}

	public RunwayApp getRunwayApp() {
		return runwayApp;
	}

	@Override
	public void runningProcessesChanged() {
		// The sync touches the scene graph, so it is queued onto the JavaFX application thread
		// whatever thread sends the notification.
		Platform.runLater(this::syncProcessesAnew);
	}

	/**
	 * Compares processes by equals: with panes showing A and B and the manager reporting B and C,
	 * the pane for A is detached and removed, B stays untouched and a new pane for C is appended
	 * at the end.
	 */
	private void syncProcessesAnew() {
		List<RunwayProcess> relevantRunningProcesses = RunningRunwayAppManager.INSTANCE.getProcessesForApp(runwayApp);
		List<RunningProcessPane> processesNotThereAnyMore = visualizedProcessPanes.stream()
				.filter(x->!relevantRunningProcesses.contains(x.getRunwayProcess())).collect(Collectors.toList());
		// Captured before any removal; removed processes are absent from relevantRunningProcesses,
		// so keeping them here changes nothing below.
		List<RunwayProcess> visualizedProcesses = visualizedProcessPanes.stream().map(RunningProcessPane::getRunwayProcess)
				.collect(Collectors.toList());
		if (!processesNotThereAnyMore.isEmpty()) {
			LOGGER.info(() -> "Removing process panes for " + runwayApp.renderTitle()+"=>"
					+processesNotThereAnyMore.stream().map(x->""+x.getRunwayProcess().getProcessId()).collect(Collectors.joining(",\n")));
			// Each stale pane's listeners are detached before it leaves the list, and taking it
			// out of the container is left to JavaFxHelper.removeFadingOut.
			processesNotThereAnyMore.forEach(RunningProcessPane::detachListeners);
			visualizedProcessPanes.removeAll(processesNotThereAnyMore);
			processesNotThereAnyMore.forEach(JavaFxHelper::removeFadingOut);
		}
		List<RunwayProcess> processesToVisualizeAnew = relevantRunningProcesses.stream()
				.filter(x->!visualizedProcesses.contains(x)).collect(Collectors.toList());
		if (!processesToVisualizeAnew.isEmpty()) {
			LOGGER.info(() -> "Adding process panes for " + runwayApp.renderTitle()+"=>"
					+processesToVisualizeAnew.stream().map(x->""+x.getProcessId()).collect(Collectors.joining(",\n")));
			List<RunningProcessPane> processesPanesToVisualizeAnew = processesToVisualizeAnew.stream()
					.map((RunwayProcess x) -> new RunningProcessPane(x)).collect(
							Collectors.toList());
			visualizedProcessPanes.addAll(processesPanesToVisualizeAnew);
			runningProcessesContainer.getChildren().addAll(processesPanesToVisualizeAnew);
		}
	}
}
