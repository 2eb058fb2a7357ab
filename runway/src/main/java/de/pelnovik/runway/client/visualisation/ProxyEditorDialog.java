/*
 * Edits the proxy settings held by `RunwaySettingsManager.INSTANCE`: no proxy, system proxy, or a
 * custom host and port. The constructor groups the radio buttons, loads the stored values, builds
 * the layout and wires the result converter. Settings are read once at construction and written
 * back only when OK closes the dialog, which yields "ok". Any other closing button yields
 * "cancel". The host and port fields are enabled only while the custom option is selected.
 */
package de.pelnovik.runway.client.visualisation;

import de.pelnovik.runway.client.RunwayUi;
import de.pelnovik.runway.client.Translator;
import de.pelnovik.runway.client.manager.RunwaySettingsManager;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ProxyEditorDialog extends Dialog<String> {
	/**
	 * These three strings are the proxy type values written to and compared against the settings.
	 */
	public static final String NONE = "NONE";
	public static final String SYSTEM = "SYSTEM";
	public static final String CUSTOM = "CUSTOM";
	
	private final TextField customHost = new TextField();
	private final Spinner<Integer> customPort = new Spinner<>();
	private final RadioButton noProxy = new RadioButton(Translator.translate("runway.ui.ProxyEditorDialog.none"));
	private final RadioButton systemProxy = new RadioButton(Translator.translate("runway.ui.ProxyEditorDialog.system"));
	private final RadioButton customProxy = new RadioButton(Translator.translate("runway.ui.ProxyEditorDialog.custom"));

	private final ButtonType okButtonType = new ButtonType(Translator.translate("runway.ui.Button.OK"), ButtonBar.ButtonData.OK_DONE);
	private final ButtonType cancelButtonType = new ButtonType(Translator.translate("runway.ui.Button.Cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
	
	public ProxyEditorDialog() {
		this.setTitle(Translator.translate("runway.ui.ProxyEditorDialog.title"));

		final ToggleGroup toggleGroup = new ToggleGroup();
		noProxy.setToggleGroup(toggleGroup);
		systemProxy.setToggleGroup(toggleGroup);
		customProxy.setToggleGroup(toggleGroup);

		// The fields stay disabled unless custom is selected, but their contents are kept and
		// still stored on OK.
		customHost.disableProperty().bind(customProxy.selectedProperty().not());
		customPort.disableProperty().bind(customProxy.selectedProperty().not());

		// The bindings above are already in place, so the loaded selection immediately gives the
		// right enabled state for the host and port fields.
		initFromSettings();

		final HBox hostAndPort = new HBox(5);
		customPort.setPrefWidth(80);
		hostAndPort.getChildren().add(new Label(Translator.translate("runway.ui.ProxyEditorDialog.host")));
		hostAndPort.getChildren().add(customHost);
		hostAndPort.getChildren().add(new Label(Translator.translate("runway.ui.ProxyEditorDialog.port")));
		hostAndPort.getChildren().add(customPort);
		hostAndPort.setAlignment(Pos.BASELINE_LEFT);
		HBox.setMargin(customHost, new Insets(0, 10, 0, 5));
		HBox.setMargin(customPort, new Insets(0, 10, 0, 5));

		final VBox vbox = new VBox(10);
		vbox.getChildren().add(noProxy);
		vbox.getChildren().add(systemProxy);
		vbox.getChildren().add(customProxy);
		vbox.getChildren().add(hostAndPort);
		vbox.setAlignment(Pos.BASELINE_LEFT);
		// Each radio button takes the width of the host-and-port row, so all rows share one width.
		noProxy.prefWidthProperty().bind(hostAndPort.widthProperty());
		systemProxy.prefWidthProperty().bind(hostAndPort.widthProperty());
		customProxy.prefWidthProperty().bind(hostAndPort.widthProperty());
		getDialogPane().setContent(vbox);

		// JavaFX calls the converter when the dialog closes through a button, so saving happens as
		// a side effect of that conversion.
		this.setResultConverter(buttonType -> handleButtons(buttonType));

		this.getDialogPane().getButtonTypes().addAll(okButtonType, cancelButtonType);
		// OK is disabled only when custom is selected and the host is empty; with "none" selected
		// and an empty host, OK stays enabled.
		this.getDialogPane().lookupButton(okButtonType).disableProperty().bind(customProxy.selectedProperty().and(customHost.textProperty().isEmpty()));

        // JavaFX requires the owner to be set before the dialog is shown, so it is set at the end
        // of the constructor.
        initOwner(RunwayUi.getRootWindow());
	}

	private void initFromSettings() {
		final String proxyType = RunwaySettingsManager.INSTANCE.getProxyType();
		// `getProxyType` must not return null, since `equals` is called on it. Any value other
		// than SYSTEM or CUSTOM, including NONE, selects no proxy.
		if (proxyType.equals(SYSTEM)) {
			systemProxy.setSelected(true);
		} else if (proxyType.equals(CUSTOM)) {
			customProxy.setSelected(true);
		} else {
			noProxy.setSelected(true);
		}
		customHost.setText(RunwaySettingsManager.INSTANCE.getProxyHost());
		// Ports are limited to 0 to 65535, starting from the stored port.
		final SpinnerValueFactory.IntegerSpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 65535, RunwaySettingsManager.INSTANCE.getProxyPort());
		customPort.setEditable(true);
		customPort.setValueFactory(factory);
		// The formatter parses the editor text with the factory's converter when the text is
		// committed. The two-way binding then carries a typed port into the spinner value without
		// using the arrows.
		final TextFormatter<Integer> formatter = new TextFormatter<>(factory.getConverter(), factory.getValue());
		customPort.getEditor().setTextFormatter(formatter);
		factory.valueProperty().bindBidirectional(formatter.valueProperty());
	}

	private String handleButtons(ButtonType buttonType) {
		// The clicked button is compared by identity with this dialog's own OK button type.
		if (buttonType == okButtonType) {
			storeSettings();
			return "ok";
		}
		return "cancel";
	}

	private void storeSettings() {
		if (systemProxy.isSelected()) {
			RunwaySettingsManager.INSTANCE.setProxyType(SYSTEM);
		} else if (customProxy.isSelected()) {
			RunwaySettingsManager.INSTANCE.setProxyType(CUSTOM);
		} else {
			RunwaySettingsManager.INSTANCE.setProxyType(NONE);
		}
		// Host and port are saved whatever type is chosen, so a custom entry survives switching to
		// "none" and back.
		RunwaySettingsManager.INSTANCE.setProxyHost(customHost.getText());
		RunwaySettingsManager.INSTANCE.setProxyPort(customPort.getValue());
	}

}
