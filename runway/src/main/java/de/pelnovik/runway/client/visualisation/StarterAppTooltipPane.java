/*
 * Builds a two-column grid of caption and value pairs for one app: title, base URL, storage
 * location, installation time and last start, shown as the content of the information dialog.
 * Values are read from the RunwayApp once in the constructor and never refreshed. Clicking the URL
 * opens it in the default browser through java.awt.Desktop, and clicking the storage path opens a
 * file browser at it through openFileExplorer.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.model.OperatingSystemEnum;
import de.pelnovik.runway.model.RunwayApp;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StarterAppTooltipPane extends GridPane {
	private static final Logger LOGGER = LogManager.getLogger(StarterAppTooltipPane.class);
	private final Label labelTitleLabel = new Label();
	private final Label labelTitle = new Label();
	private final Label labelUrlLabel = new Label();
	private final Label labelUrl = new Label();
	private final Label labelInstalledLabel = new Label();
	private final Label labelInstalled = new Label();
	private final Label labelLastExecutedLabel = new Label();
	private final Label labelLastExecuted = new Label();
	private final Label labelStoredAtLabel = new Label();
	private final Label labelStoredAt = new Label();

	public StarterAppTooltipPane(final RunwayApp runwayApp) {
		super();
		setHgap(4.0);
		setVgap(4.0);
		setPadding(new Insets(5.0, 10.0, 5.0, 10.0));
		// NEGATIVE_INFINITY is Region.USE_PREF_SIZE and -1 is USE_COMPUTED_SIZE, so each column's
		// minimum and maximum follow its computed preferred width; the caption column has grow
		// priority SOMETIMES, the value column ALWAYS.
		getColumnConstraints().add(
				new ColumnConstraints(Double.NEGATIVE_INFINITY, -1.0, Double.NEGATIVE_INFINITY, Priority.SOMETIMES,
						HPos.LEFT, true));
		getColumnConstraints().add(
				new ColumnConstraints(Double.NEGATIVE_INFINITY, -1.0, Double.NEGATIVE_INFINITY, Priority.ALWAYS,
						HPos.LEFT, true));
		// Five identical rows, one per pair in the order title, URL, stored-at, installed, last
		// started, with baseline alignment so caption and value text line up.
		getRowConstraints().add(
				new RowConstraints(Double.NEGATIVE_INFINITY, -1.0, Double.NEGATIVE_INFINITY, Priority.SOMETIMES,
						VPos.BASELINE, true));
		getRowConstraints().add(
				new RowConstraints(Double.NEGATIVE_INFINITY, -1.0, Double.NEGATIVE_INFINITY, Priority.SOMETIMES,
						VPos.BASELINE, true));
		getRowConstraints().add(
				new RowConstraints(Double.NEGATIVE_INFINITY, -1.0, Double.NEGATIVE_INFINITY, Priority.SOMETIMES,
						VPos.BASELINE, true));
		getRowConstraints().add(
				new RowConstraints(Double.NEGATIVE_INFINITY, -1.0, Double.NEGATIVE_INFINITY, Priority.SOMETIMES,
						VPos.BASELINE, true));
		getRowConstraints().add(
				new RowConstraints(Double.NEGATIVE_INFINITY, -1.0, Double.NEGATIVE_INFINITY, Priority.SOMETIMES,
						VPos.BASELINE, true));
		// Default-locale date and time style, used for both timestamps.
		DateFormat formatter = DateFormat.getDateTimeInstance();
		labelTitleLabel.setText(Translator.translate("runway.ui.Title") + " : ");
		setConstraints(labelTitleLabel, 0, 0);
		labelTitle.setText(runwayApp.renderTitle());
		setConstraints(labelTitle, 1, 0);
		labelUrlLabel.setText(Translator.translate("runway.ui.BaseURL") + " : ");
		setConstraints(labelUrlLabel, 0, 1);
		labelUrl.setText(runwayApp.getBaseUrl());
		labelUrl.setOnMouseClicked(event -> openUrl(runwayApp.getBaseUrl()));
		labelUrl.setCursor(Cursor.HAND);
		setConstraints(labelUrl, 1, 1);
		setConstraints(labelStoredAtLabel, 0, 2);
		setConstraints(labelStoredAt, 1, 2);
		// Without a storage file both labels are hidden and unmanaged, so the layout ignores them
		// and no click handler is installed.
		if (runwayApp.getStoredAt() == null) {
			labelStoredAtLabel.setVisible(false);
			labelStoredAtLabel.setManaged(false);
			labelStoredAt.setVisible(false);
			labelStoredAt.setManaged(false);
		} else {
			labelStoredAtLabel.setVisible(true);
			labelStoredAtLabel.setManaged(true);
			labelStoredAtLabel.setText(Translator.translate("runway.ui.StoredAt"));
			labelStoredAt.setVisible(true);
			labelStoredAt.setManaged(true);
			labelStoredAt.setText(runwayApp.getStoredAt().getAbsolutePath());
			labelStoredAt.setCursor(Cursor.HAND);
			// The click handler is installed only in this branch, where a storage file was present
			// when the pane was built.
			labelStoredAt.setOnMouseClicked(event -> openFileExplorer(runwayApp.getStoredAt()));
		}
		setConstraints(labelInstalledLabel, 0, 3);
		labelInstalledLabel.setText(Translator.translate("runway.ui.Installed") + " : ");
		setConstraints(labelInstalled, 1, 3);
		labelInstalled.setText(formatter.format(runwayApp.getInitialInstallationTime()));
		setConstraints(labelLastExecutedLabel, 0, 4);
		labelLastExecutedLabel.setText(Translator.translate("runway.ui.LastStarted") + ": ");
		setConstraints(labelLastExecuted, 1, 4);
		labelLastExecuted.setText(formatter.format(runwayApp.getLastUsageTime()));
		getChildren().addAll(labelTitleLabel, labelTitle, labelUrlLabel, labelUrl, labelStoredAtLabel, labelStoredAt,
				labelInstalledLabel, labelInstalled, labelLastExecutedLabel, labelLastExecuted);
	}

	/**
	 * Opens the URL in the system's default browser; an IOException is logged and otherwise
	 * ignored.
	 */
	private void openUrl(String baseUrl) {
		try {
			Desktop.getDesktop().browse(URI.create(baseUrl));
		} catch (IOException e) {
			LOGGER.atError().withThrowable(e).log("Could not open browser for URL '"+baseUrl+"'");
		}
	}

	private void openFileExplorer(File storedAt) {
		// Windows gets explorer.exe with /select, which opens the containing folder with the file
		// highlighted; on success the method returns, and on failure it falls through to the
		// generic path below.
		if (RunwaySettingsManager.INSTANCE.getOperatingSystem() == OperatingSystemEnum.windows) {
			try {
				// pass the path as a single argument so spaces or shell characters in it are not interpreted
				Runtime.getRuntime().exec(new String[]{"explorer.exe", "/select," + storedAt.getAbsolutePath()});
				return;
			} catch (IOException ex) {
				LOGGER.atError().withThrowable(ex).log("Could not open explorer and select file "
						+ storedAt.getAbsolutePath());
			}
		}
		// Every other system, and Windows when explorer could not start, opens just the parent
		// directory through java.awt.Desktop.
		try {
			Desktop.getDesktop().open(storedAt.getParentFile());
		} catch (IOException ex) {
			LOGGER.atError().withThrowable(ex).log("Could not open explorer at directory "
					+ storedAt.getParentFile().getAbsolutePath());
		}
	}
}
