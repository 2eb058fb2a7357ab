/*
 * Builds the client's Settings menu. The constructor calls one private factory method per submenu
 * or item, and their handlers write straight into the RunwaySettingsManager.INSTANCE singleton.
 * The client-authentication and trusted-certificate menus follow the same path: a radio click may
 * ask for confirmation, may copy a chosen file over a fixed store location, stores new flags,
 * reapplies CustomSSLSystemProperties and reports a count to the user. Those two menus also listen
 * to the settings properties, so their checked entry follows the stored state, including resets
 * made after a failed copy. The folder of the last picked store file is kept in one field shared
 * by both file choosers.
 */
package de.pelnovik.runway.client;

import de.pelnovik.runway.client.manager.RunwaySettingsManager;
import de.pelnovik.runway.client.remoting.security.CustomKeyManagerFactory;
import de.pelnovik.runway.client.remoting.security.CustomSSLSystemProperties;
import de.pelnovik.runway.client.remoting.security.CustomTrustManagerFactory;
import de.pelnovik.runway.client.visualisation.ProxyEditorDialog;
import de.pelnovik.runway.model.OperatingSystemEnum;
import de.pelnovik.runway.model.RunwayRuntimeException;
import de.pelnovik.runway.model.RunwayVersion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.apache.logging.log4j.LogManager;

public class SettingsMenu extends Menu {

    /**
     * Folder of the last store file picked in either chooser. It is null until a file is chosen,
     * which is the chooser's default initial directory. The key store and trust store uploads both
     * read and write it.
     */
    private File lastUsedKeyStoreDirectory;

    public SettingsMenu() {
        super("Settings");
        Translator.bindStringProperty(textProperty(), "runway.ui.menu.Settings");

        // The order of adds here is the on-screen order. The After Launch submenu is added only on
        // Windows, so there it sits between Language and Client Authentication, and on other
        // systems it is absent.
        getItems().add(getMenuLanguage());
        if (RunwaySettingsManager.INSTANCE.getOperatingSystem() == OperatingSystemEnum.windows)
            getItems().add(getMenuAfterLaunch());
        getItems().addAll(
            getClientAuthenticationMenu(),
            getTrustedCertsMenu(),
            getHttpVersionMenu(),
            getProxySettings(),
            getMenuItemApplicationDirectory(),
            getMenuItemAboutDialog()
        );
    }

    private MenuItem getMenuLanguage() {
        Menu menuLanguage = new Menu("Language");
        Translator.bindStringProperty(menuLanguage.textProperty(), "runway.ui.menu.Settings.Language");

        // The language entries are not bound to the translator: each one shows its language's own
        // name, so a user can find theirs whatever the current display locale is.
        ToggleGroup toggleGroup = new ToggleGroup();
        initLanguageMenuItem(menuLanguage, toggleGroup, Locale.ENGLISH, "English");
        initLanguageMenuItem(menuLanguage, toggleGroup, Locale.FRENCH, "Français");
        initLanguageMenuItem(menuLanguage, toggleGroup, Locale.GERMAN, "Deutsch");
        // Spanish and Portuguese have no Locale constant, so they are built from their language
        // codes; a language-only locale built this way equals another one with the same code.
        initLanguageMenuItem(menuLanguage, toggleGroup, new Locale("es"), "Español");
        initLanguageMenuItem(menuLanguage, toggleGroup, new Locale("pt"), "Português");
        return menuLanguage;
    }

    /**
     * Adds one radio entry for the given locale. The constructor label, the locale's English
     * display name (for example "German"), is replaced at once by title. The id is built from the
     * language code, so Locale.GERMAN gives "Settings.Language.de". The entry starts selected only
     * when the locale equals the current display locale exactly, so a stored locale with a
     * country, such as de_DE, leaves every entry unselected. A click writes the locale into
     * displayLocaleProperty, and the shared group keeps a single entry checked.
     */
    private void initLanguageMenuItem(Menu menuLanguage, ToggleGroup toggleGroup, Locale locale, String title) {
        RadioMenuItem menuItem = new RadioMenuItem(locale.getDisplayName(Locale.ENGLISH));
        menuItem.setId("Settings.Language." + locale.getLanguage());
        menuItem.setText(title);
        menuItem.setSelected(locale.equals(RunwaySettingsManager.INSTANCE.getDisplayLocale()));
        menuItem.setOnAction(event -> RunwaySettingsManager.INSTANCE.displayLocaleProperty().set(locale));
        menuItem.setToggleGroup(toggleGroup);
        menuLanguage.getItems().add(menuItem);
    }

    /**
     * A two-choice radio menu over one boolean: Close stores true and Stay Open stores false.
     * Their initial selections are complementary reads of the same value, so exactly one entry
     * starts checked. Nothing here updates that selection afterwards.
     */
    private MenuItem getMenuAfterLaunch() {
        Menu menuAfterLaunch = new Menu("After Launch");
        Translator.bindStringProperty(menuAfterLaunch.textProperty(), "runway.ui.menu.Settings.AfterLaunch");

        ToggleGroup toggleGroup = new ToggleGroup();

        RadioMenuItem menuItemClose = new RadioMenuItem("Close");
        Translator.bindStringProperty(menuItemClose.textProperty(), "runway.ui.menu.Settings.AfterLaunch.Close");
        menuItemClose.setSelected(RunwaySettingsManager.INSTANCE.isCloseAfterApplicationStart());
        menuItemClose.setOnAction(event -> RunwaySettingsManager.INSTANCE.setCloseAfterApplicationStart(true));
        menuItemClose.setToggleGroup(toggleGroup);
        menuAfterLaunch.getItems().add(menuItemClose);

        RadioMenuItem menuItemStayOpen = new RadioMenuItem("Stay Open");
        Translator.bindStringProperty(menuItemStayOpen.textProperty(), "runway.ui.menu.Settings.AfterLaunch.StayOpen");
        menuItemStayOpen.setSelected(!RunwaySettingsManager.INSTANCE.isCloseAfterApplicationStart());
        menuItemStayOpen.setOnAction(event -> RunwaySettingsManager.INSTANCE.setCloseAfterApplicationStart(false));
        menuItemStayOpen.setToggleGroup(toggleGroup);
        menuAfterLaunch.getItems().add(menuItemStayOpen);

        return menuAfterLaunch;
    }

    /**
     * The selection is read once, when the menu is built: HTTP 1.1 is checked when isUseHttp2 is
     * false, and HTTP 2 when it is true. The items join the group after their selected state is
     * set. Because the two states are complementary, joining the group does not clear either of
     * them.
     */
    private Menu getHttpVersionMenu() {
        RadioMenuItem menuItemHttp1_1 = new RadioMenuItem("HTTP 1.1");
        Translator.bindStringProperty(menuItemHttp1_1.textProperty(), "runway.ui.menu.Settings.HttpVersion.Http1_1");
        menuItemHttp1_1.setSelected(!RunwaySettingsManager.INSTANCE.isUseHttp2());
        menuItemHttp1_1.setOnAction(event -> RunwaySettingsManager.INSTANCE.setUseHttp2(false));

        RadioMenuItem menuItemHttp2 = new RadioMenuItem("HTTP 2");
        Translator.bindStringProperty(menuItemHttp2.textProperty(), "runway.ui.menu.Settings.HttpVersion.Http2");
        menuItemHttp2.setSelected(RunwaySettingsManager.INSTANCE.isUseHttp2());
        menuItemHttp2.setOnAction(event -> RunwaySettingsManager.INSTANCE.setUseHttp2(true));

        ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.getToggles().addAll(menuItemHttp1_1, menuItemHttp2);

        Menu menuHttpVersion = new Menu("Http Version");
        Translator.bindStringProperty(menuHttpVersion.textProperty(), "runway.ui.menu.Settings.HttpVersion");

        menuHttpVersion.getItems().addAll(menuItemHttp1_1, menuItemHttp2);
        return menuHttpVersion;
    }

    /**
     * Three exclusive client-authentication choices. Each click handler passes a different flag
     * pair to setKeyStore: none is (false, false), custom is (true, false) and the Windows-store
     * choice is (false, true).
     */
    private Menu getClientAuthenticationMenu() {
        RadioMenuItem menuItemNoClientAuth = new RadioMenuItem("No client authentication");
        Translator.bindStringProperty(menuItemNoClientAuth.textProperty(), "runway.ui.menu.Settings.ClientAuth.None");
        menuItemNoClientAuth.setOnAction(event -> noClientAuthClicked());

        RadioMenuItem menuItemCustomClientAuth = new RadioMenuItem("Custom trusted certificates");
        Translator.bindStringProperty(menuItemCustomClientAuth.textProperty(), "runway.ui.menu.Settings.ClientAuth.Custom");
        menuItemCustomClientAuth.setOnAction(event -> customClientAuthClicked());

        RadioMenuItem menuItemClientAuthFromMicrosoft = new RadioMenuItem("Use Microsoft CryptoAPI");
        Translator.bindStringProperty(menuItemClientAuthFromMicrosoft.textProperty(), "runway.ui.menu.Settings.ClientAuth.FromMicrosoft");
        menuItemClientAuthFromMicrosoft.setOnAction(event -> clientAuthFromMicrosoftClicked());
        // The entry is hidden rather than removed, so it keeps its place in the toggle group on
        // every system.
        if (RunwaySettingsManager.INSTANCE.getOperatingSystem() != OperatingSystemEnum.windows)
            menuItemClientAuthFromMicrosoft.setVisible(false);

        ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.getToggles().addAll(menuItemNoClientAuth, menuItemCustomClientAuth, menuItemClientAuthFromMicrosoft);

        // Derives the checked entry from the stored flags rather than from the click. Custom takes
        // precedence over the Windows store when both flags are true. Because this runs on every
        // change of either property, a reset to none in setCustomClientAuth's catch unchecks the
        // custom entry the user just clicked.
        InvalidationListener settingsInvalidated = (obs) -> {
                if (RunwaySettingsManager.INSTANCE.isCustomKeyStore())
                    toggleGroup.selectToggle(menuItemCustomClientAuth);
                else if (RunwaySettingsManager.INSTANCE.isKeyStoreFromMicrosoft())
                    toggleGroup.selectToggle(menuItemClientAuthFromMicrosoft);
                else
                    toggleGroup.selectToggle(menuItemNoClientAuth);
            };
        // Called once by hand with a null observable, which the body never reads, so the initial
        // selection matches the stored settings before any change fires.
        settingsInvalidated.invalidated(null);
        RunwaySettingsManager.INSTANCE.customKeyStoreProperty().addListener(settingsInvalidated);
        RunwaySettingsManager.INSTANCE.keyStoreFromMicrosoftProperty().addListener(settingsInvalidated);

        Menu menuClientAuthentication = new Menu("Client Authentication");
        Translator.bindStringProperty(menuClientAuthentication.textProperty(), "runway.ui.menu.Settings.ClientAuth");

        menuClientAuthentication.getItems().addAll(menuItemNoClientAuth, menuItemCustomClientAuth, menuItemClientAuthFromMicrosoft);
        return menuClientAuthentication;
    }

    /**
     * Clears both key store flags, then reapplies the SSL properties and reports the resulting key
     * alias count.
     */
    private void noClientAuthClicked() {
        RunwaySettingsManager.INSTANCE.setKeyStore(false, false);
        informUserAboutClientAuth();
    }

    /**
     * When a custom key store file already exists at the fixed location, the user chooses between
     * picking a new file (the first callback, setCustomClientAuth(true)) and keeping the current
     * one (the second callback, false). When there is no such file, the file chooser opens
     * directly.
     */
    private void customClientAuthClicked() {
        if (RunwaySettingsManager.INSTANCE.composeCustomKeyStoreFile().exists())
            RunwayUi.askUserConfirmation(
                Translator.translate("runway.ui.Confirmation.SureToReplaceKeyStore"),
                () -> setCustomClientAuth(true),
                () -> setCustomClientAuth(false)
            );
        else
            setCustomClientAuth(true);
    }

    private void clientAuthFromMicrosoftClicked() {
        RunwaySettingsManager.INSTANCE.setKeyStore(false, true);
        informUserAboutClientAuth();
    }

    /**
     * With upload false, the existing key store file is reused. If the chooser is cancelled,
     * nothing is copied and the setting switches to custom with whatever file is already there;
     * with no file there, opening it fails and the catch sets it back to none.
     */
    private void setCustomClientAuth(boolean upload) {
        try {
            if (upload) uploadCustomKeyStore();
            RunwaySettingsManager.INSTANCE.setKeyStore(true, false);
            informUserAboutClientAuth();
        }
        catch(RunwayRuntimeException ex) {
            // The failure is logged with its stack trace and shown to the user before the flags
            // are cleared. No success message is shown on this path, and the listener moves the
            // menu back to No client authentication.
            LogManager.getLogger(SettingsMenu.class).error("Could not replace custom key store", ex);
            RunwayUi.showException(Translator.translate("runway.msg.Could_not_replace_custom_key_store"), ex);
            RunwaySettingsManager.INSTANCE.setKeyStore(false, false);
        }
    }

    /**
     * Copies a user-picked file over the fixed custom key store path, overwriting any file already
     * there. A cancelled dialog returns null and a missing file is skipped. Both cases return
     * without error, so the caller goes on as if the existing file were kept. The key store filter
     * accepts .p12 and .jks files.
     */
    private void uploadCustomKeyStore() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(lastUsedKeyStoreDirectory);
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter(
                Translator.translate("runway.ui.FileChooser.Filter.KeyStore"),
                "*.p12",
                "*.jks"
            ),
            new FileChooser.ExtensionFilter(
                Translator.translate("runway.ui.FileChooser.Filter.All"),
                "*.*"
            ));
        // showOpenDialog blocks until the user picks a file or cancels, with the root window as
        // its owner.
        File selectedFile = fileChooser.showOpenDialog(RunwayUi.getRootWindow());
        if (selectedFile != null && selectedFile.exists()) {
            Path destinationPath = RunwaySettingsManager.INSTANCE.composeCustomKeyStoreFile().toPath();
            // The folder is recorded before the copy, so it is remembered even if the copy fails.
            lastUsedKeyStoreDirectory = selectedFile.getParentFile();
            try {
                Files.copy(selectedFile.toPath(), destinationPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // Wrapping the IOException in the unchecked RunwayRuntimeException lets it reach
                // the catch in setCustomClientAuth, which reverts the setting.
                throw new RunwayRuntimeException("Could not copy \"" + selectedFile + "\" to key store location \"" + destinationPath + "\"", e);
            }
        }
    }

    /**
     * Every caller runs this only after setKeyStore has stored the new choice, so the properties
     * applied and the alias count in the message follow that choice. The failure path in
     * setCustomClientAuth does not call it.
     */
    private void informUserAboutClientAuth() {
        CustomSSLSystemProperties.apply();
        RunwayUi.informUser(
            Translator.translate("runway.msg.Client_certificates",
                CustomKeyManagerFactory.getNumberOfKeyAliases()));
    }

    /**
     * Mirrors the client-authentication menu for trust stores. It uses the setTrustStore flag
     * pairs default (false, false), custom (true, false) and Windows store (false, true), and the
     * same listener-driven selection.
     */
    private Menu getTrustedCertsMenu() {
        RadioMenuItem menuItemDefaultTrust = new RadioMenuItem("Default trusted certificates");
        Translator.bindStringProperty(menuItemDefaultTrust.textProperty(), "runway.ui.menu.Settings.TrustedCerts.Default");
        menuItemDefaultTrust.setOnAction(event -> defaultTrustClicked());

        RadioMenuItem menuItemCustomTrust = new RadioMenuItem("Custom trusted certificates");
        Translator.bindStringProperty(menuItemCustomTrust.textProperty(), "runway.ui.menu.Settings.TrustedCerts.Custom");
        menuItemCustomTrust.setOnAction(event -> customTrustClicked());

        RadioMenuItem menuItemTrustFromMicrosoft = new RadioMenuItem("Use Microsoft CryptoAPI");
        Translator.bindStringProperty(menuItemTrustFromMicrosoft.textProperty(), "runway.ui.menu.Settings.TrustedCerts.FromMicrosoft");
        menuItemTrustFromMicrosoft.setOnAction(event -> trustFromMicrosoftClicked());
        if (RunwaySettingsManager.INSTANCE.getOperatingSystem() != OperatingSystemEnum.windows)
            menuItemTrustFromMicrosoft.setVisible(false);

        ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.getToggles().addAll(menuItemDefaultTrust, menuItemCustomTrust, menuItemTrustFromMicrosoft);

        // Custom wins over the Windows store when both flags are set; any other state shows
        // Default as checked.
        InvalidationListener settingsInvalidated = (obs) -> {
                if (RunwaySettingsManager.INSTANCE.isCustomTrustStore())
                    toggleGroup.selectToggle(menuItemCustomTrust);
                else if (RunwaySettingsManager.INSTANCE.isTrustStoreFromMicrosoft())
                    toggleGroup.selectToggle(menuItemTrustFromMicrosoft);
                else
                    toggleGroup.selectToggle(menuItemDefaultTrust);
            };
        settingsInvalidated.invalidated(null);
        RunwaySettingsManager.INSTANCE.customTrustStoreProperty().addListener(settingsInvalidated);
        RunwaySettingsManager.INSTANCE.trustStoreFromMicrosoftProperty().addListener(settingsInvalidated);

        Menu menuTrustedCerts = new Menu("Trusted Certificates");
        Translator.bindStringProperty(menuTrustedCerts.textProperty(), "runway.ui.menu.Settings.TrustedCerts");

        menuTrustedCerts.getItems().addAll(menuItemDefaultTrust, menuItemCustomTrust, menuItemTrustFromMicrosoft);
        return menuTrustedCerts;
    }

    private void defaultTrustClicked() {
        RunwaySettingsManager.INSTANCE.setTrustStore(false, false);
        informUserAboutTrustStore();
    }

    /**
     * The same confirm-or-upload choice as for the key store, checked against the custom trust
     * store file.
     */
    private void customTrustClicked() {
        if (RunwaySettingsManager.INSTANCE.composeCustomTrustStoreFile().exists())
            RunwayUi.askUserConfirmation(
                Translator.translate("runway.ui.Confirmation.SureToReplaceTrustStore"),
                () -> setCustomTrustStore(true),
                () -> setCustomTrustStore(false)
            );
        else
            setCustomTrustStore(true);
    }

    private void trustFromMicrosoftClicked() {
        RunwaySettingsManager.INSTANCE.setTrustStore(false, true);
        informUserAboutTrustStore();
    }

    /**
     * The same shape as setCustomClientAuth: false reuses the existing trust store file. A copy
     * failure is logged and shown, and the setting falls back to the default trust pair (false,
     * false).
     */
    private void setCustomTrustStore(boolean upload) {
        try {
            if (upload) uploadCustomTrustStore();
            RunwaySettingsManager.INSTANCE.setTrustStore(true, false);
            informUserAboutTrustStore();
        }
        catch(RunwayRuntimeException ex) {
            LogManager.getLogger(SettingsMenu.class).error("Could not replace custom trust store", ex);
            RunwayUi.showException(Translator.translate("runway.msg.Could_not_replace_custom_trust_store"), ex);
            RunwaySettingsManager.INSTANCE.setTrustStore(false, false);
        }
    }

    /**
     * Unlike the key store chooser, the first filter offers only .jks files. It starts from and
     * updates the same lastUsedKeyStoreDirectory field, so key and trust store files are looked up
     * in one remembered folder.
     */
    private void uploadCustomTrustStore() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(lastUsedKeyStoreDirectory);
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(
                        Translator.translate("runway.ui.FileChooser.Filter.KeyStore"),
                        "*.jks"
                ),
                new FileChooser.ExtensionFilter(
                        Translator.translate("runway.ui.FileChooser.Filter.All"),
                        "*.*"
                ));
        File selectedFile = fileChooser.showOpenDialog(RunwayUi.getRootWindow());
        if (selectedFile != null && selectedFile.exists()) {
            Path destinationPath = RunwaySettingsManager.INSTANCE.composeCustomTrustStoreFile().toPath();
            lastUsedKeyStoreDirectory = selectedFile.getParentFile();
            try {
                Files.copy(selectedFile.toPath(), destinationPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RunwayRuntimeException("Could not copy \"" + selectedFile + "\" to trust store location \"" + destinationPath + "\"", e);
            }
        }
    }

    /**
     * Reapplies the SSL system properties and reports the number of trusted certificates. Each
     * success path calls it only after setTrustStore, and the failure path never calls it.
     */
    private void informUserAboutTrustStore() {
        CustomSSLSystemProperties.apply();
        RunwayUi.informUser(
            Translator.translate("runway.msg.Trusting_certificates",
                CustomTrustManagerFactory.getNumberOfTrustedCerts()));
    }

    private MenuItem getMenuItemApplicationDirectory() {
        MenuItem menuItemApplicationDirectory = new MenuItem("Application Cache");
        Translator.bindStringProperty(menuItemApplicationDirectory.textProperty(), "runway.ui.menu.Settings.ApplicationCacheDirectory");
        menuItemApplicationDirectory.setOnAction(event -> applicationDirectoryClicked());
        return menuItemApplicationDirectory;
    }

    /**
     * The confirmation comes first, and only its accept callback opens the chooser, which starts
     * at the current data root. Cancelling the chooser returns null and leaves the root unchanged.
     */
    private void applicationDirectoryClicked() {
        RunwayUi.askUserConfirmation(
            Translator.translate("runway.ui.Confirmation.SureToSetApplicationDirectory"),
            () -> {
                DirectoryChooser directoryChooser = new DirectoryChooser();
                directoryChooser.setInitialDirectory(RunwaySettingsManager.INSTANCE.getApplicationDataRoot());
                File selectedDirectory = directoryChooser.showDialog(RunwayUi.getRootWindow());
                if (selectedDirectory != null)
                    RunwaySettingsManager.INSTANCE.setApplicationDataRoot(selectedDirectory);
            }
        );
    }

    private MenuItem getProxySettings() {
        MenuItem menuItemProxySettings = new MenuItem("Proxy");
        Translator.bindStringProperty(menuItemProxySettings.textProperty(), "runway.ui.menu.Settings.Proxy");
        // A fresh dialog is built on each click, and showAndWait blocks this handler until the
        // dialog closes.
        menuItemProxySettings.setOnAction(event -> {
            (new ProxyEditorDialog()).showAndWait(); });
        return menuItemProxySettings;
    }

    private MenuItem getMenuItemAboutDialog() {
        MenuItem menuItemAboutDialog = new MenuItem("About");
        Translator.bindStringProperty(menuItemAboutDialog.textProperty(), "runway.ui.menu.Settings.About");
        menuItemAboutDialog.setOnAction(event -> aboutDialogClicked());
        return menuItemAboutDialog;
    }

    /**
     * Reads the running version and shows it with its build timestamp as translated text. Because
     * Throwable is caught, any failure, including an Error, ends in the translated About error
     * message, which is shown with null instead of the caught exception.
     */
    private void aboutDialogClicked() {
        try {
            RunwayVersion version = Runway.getRunningVersion();
            RunwayUi.informUser(
                Translator.translate("runway.ui.About.Text",
                    version.getAsString(),
                    version.getBuildTimestamp()));
        }
        catch (Throwable ex) {
            RunwayUi.showException(Translator.translate("runway.ui.About.Error"), null);
        }
    }

}
