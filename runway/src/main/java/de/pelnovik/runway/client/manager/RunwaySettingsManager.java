/*
 * Keeps the launcher's persisted settings as JavaFX properties in one shared instance, and derives
 * every file and directory location under the chosen data root from them. Each setting is
 * registered with a preference key, a to-string converter, a from-string converter and a default.
 * The constructor loads all of them from a user preferences node and then saves each one back
 * whenever it changes. The same instance detects the host operating system and builds paths for
 * per-app storage, log files, a checksum-sharded library cache, Java runtimes and key/trust store
 * files. Most path methods create missing directories as a side effect and throw
 * RunwayRuntimeException when that fails.
 */
package de.pelnovik.runway.client.manager;

import de.pelnovik.runway.helper.FileHelper;
import de.pelnovik.runway.helper.StringHelper;
import de.pelnovik.runway.model.LibraryPathTypeEnum;
import de.pelnovik.runway.model.OperatingSystemEnum;
import de.pelnovik.runway.model.RunwayApp;
import de.pelnovik.runway.model.RunwayAppJavaRuntime;
import de.pelnovik.runway.model.RunwayAppLibrary;
import de.pelnovik.runway.model.RunwayRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunwaySettingsManager {
	/**
	 * Marker at the end of a library file name that names a signed variant; the unsigned name is
	 * the same string with this suffix cut off.
	 */
	public static final String SIGNED_SUFFIX = ".signed";


	/**
	 * Built eagerly when the class loads, so an unsupported operating system surfaces as a class
	 * initialization error on first use of this class.
	 */
	public static final RunwaySettingsManager INSTANCE = new RunwaySettingsManager();



	/**
	 * Cuts at most one trailing ".pack200", so "foo.jar.pack200" becomes "foo.jar" and "foo.jar"
	 * is returned unchanged.
	 */
	public static String eleminatePack200Suffix(String filename) {
		if (filename.endsWith(".pack200")) {
			filename = filename.substring(0, filename.length() - ".pack200".length());
		}
		return filename;
	}



	private final OperatingSystemEnum operatingSystem;

	private final ObjectProperty<File> applicationDataRoot = new SimpleObjectProperty<>();
	private final BooleanProperty customTrustStore = new SimpleBooleanProperty();
	private final BooleanProperty trustStoreFromMicrosoft = new SimpleBooleanProperty();
	private final BooleanProperty customKeyStore = new SimpleBooleanProperty();
	private final BooleanProperty keyStoreFromMicrosoft = new SimpleBooleanProperty();
	private final BooleanProperty closeAfterApplicationStart = new SimpleBooleanProperty();
	private final BooleanProperty useHttp2 = new SimpleBooleanProperty();

	private final StringProperty proxyType = new SimpleStringProperty();
	private final StringProperty proxyHost = new SimpleStringProperty();
	private final ObjectProperty<Integer> proxyPort = new SimpleObjectProperty<>();
	private final StringProperty authenticationUser = new SimpleStringProperty();
	private final StringProperty authenticationPassword = new SimpleStringProperty();

	private final ObjectProperty<Locale> displayLocale = new SimpleObjectProperty<>();
	private final ObjectProperty<ApplicationSortingEnum> applicationSorting = new SimpleObjectProperty<>();



	/**
	 * All settings share this one user-level preferences node, so values persist per OS user
	 * rather than per data root.
	 */
	private final Preferences settingsPreferences = Preferences.userRoot().node("/de/pelnovik/runway");

	/**
	 * Keyed by the preference key; only settings registered here are loaded, saved and logged.
	 */
	private final Map<String, PropertyInfo<?>> propertyMap = new HashMap<>();



	private RunwaySettingsManager() {
		// Stored as the bare language code from Locale::getLanguage, e.g. "de", and turned back
		// into a Locale by getFittingToMatch.
		this.defineProperty("displayLocale", this.displayLocale, Locale::getLanguage, this::getFittingToMatch, () -> Locale.ENGLISH);
		// The from-string converter also validates the stored path: it creates the directory if
		// needed and throws if it cannot. A missing or empty value falls back to "runway" under
		// the local app data directory.
		this.defineProperty("applicationDataRoot", this.applicationDataRoot, File::getAbsolutePath, this::getApplicationRootDefault, () -> this.getApplicationRootDefault(null));
		this.defineProperty("customTrustStore", this.customTrustStore, Object::toString, Boolean::valueOf, () -> false);
		this.defineProperty("trustStoreFromMicrosoft", this.trustStoreFromMicrosoft, Object::toString, Boolean::valueOf, () -> false);
		this.defineProperty("customKeyStore", this.customKeyStore, Object::toString, Boolean::valueOf, () -> false);
		this.defineProperty("keyStoreFromMicrosoft", this.keyStoreFromMicrosoft, Object::toString, Boolean::valueOf, () -> false);

		this.defineProperty("proxyType", this.proxyType, x -> x, x -> x, () -> "NONE");
		this.defineProperty("proxyHost", this.proxyHost, x -> x, x -> x, () -> "");
		// The default covers a missing key; a stored non-numeric value reaches Integer.parseInt
		// unguarded.
		this.defineProperty("proxyPort", this.proxyPort, Object::toString, x -> x == null ? 80 : Integer.parseInt(x), () -> 80);
		this.defineProperty("authenticationUser", this.authenticationUser, x -> x, x -> x, () -> "");
		this.defineProperty("authenticationPassword", this.authenticationPassword, x -> x, x -> x, () -> "");

		// This is the only boolean that defaults to true, so a fresh install closes the launcher
		// after starting an app.
		this.defineProperty("closeAfterApplicationStart", this.closeAfterApplicationStart, Object::toString, Boolean::valueOf, () -> true);
		this.defineProperty("useHttp2", this.useHttp2, Object::toString, Boolean::valueOf, () -> false);
		this.defineProperty("applicationSorting", this.applicationSorting, x -> ApplicationSortingEnum.toString(x), ApplicationSortingEnum::toEnum, () -> ApplicationSortingEnum.NAME);

		// detect operating system
		String osName = System.getProperty("os.name");
		// The name is lowercased once per test; "Windows 10" matches here, "Mac OS X" falls to the
		// next branch and "Linux" to the one after.
		if (osName.trim().toLowerCase().contains("win")) {
			this.operatingSystem = OperatingSystemEnum.windows;
		} else if (osName.trim().toLowerCase().contains("mac")) {
			this.operatingSystem = OperatingSystemEnum.macos;
		} else if (osName.trim().toLowerCase().contains("linux")) {
			this.operatingSystem = OperatingSystemEnum.unix;
		} else {
			throw new RunwayRuntimeException("Runway does not support operating system " + osName);
		}


		// Loading must come after operating system detection, because the applicationDataRoot
		// default calls getLocalAppData, which reads operatingSystem. The listener is added only
		// after loading, so the initial setValue does not write the loaded values straight back.
		this.propertyMap.values().forEach(x -> {
			x.loadFromPreferences(this.settingsPreferences);
			x.property.addListener((obs, oldV, newV) -> x.saveToPreferences(this.settingsPreferences));
		});
	}



	/**
	 * Only records the binding; nothing is read from or written to the preferences until the
	 * constructor's final loop.
	 */
	private <T> void defineProperty(String propertyKey, Property<T> property, Function<T, String> toString, Function<String, T> fromString, Supplier<T> defaultValue) {
		this.propertyMap.put(propertyKey, new PropertyInfo<>(propertyKey, property, toString, fromString, defaultValue));
	}

	/**
	 * The languages of the settings menu are recognised. Any other stored language, including an
	 * unknown one, falls back to English, so this never returns null.
	 */
	private Locale getFittingToMatch(String localeString) {
		// Matching is exact on the stored language code, so "de" is accepted but "de_DE" or "DE"
		// falls back.
		if (List.of("de", "fr", "es", "pt").contains(localeString)) {
			return new Locale(localeString);
		}
		return Locale.ENGLISH;
	}

	public String getProxyType() {
		return this.proxyType.get();
	}

	public void setProxyType(String proxyType) {
		this.proxyType.set(proxyType);
	}

	public StringProperty proxyTypeProperty() {
		return this.proxyType;
	}

	public String getProxyHost() {
		return this.proxyHost.get();
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost.set(proxyHost);
	}

	public StringProperty proxyHostProperty() {
		return this.proxyHost;
	}

	/**
	 * A null property value, possible when a caller sets null, reads as port 80, the same value
	 * used as the stored default.
	 */
	public Integer getProxyPort() {
		if (this.proxyPort.get() == null) {
			return 80;
		}
		return this.proxyPort.get();
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort.set(proxyPort);
	}

	public ObjectProperty<Integer> proxyPortProperty() {
		return this.proxyPort;
	}

	public String getAuthenticationUser() {
		return this.authenticationUser.get();
	}

	public void setAuthenticationUser(String authenticationUser) {
		this.authenticationUser.set(authenticationUser);
	}

	public StringProperty authenticationUserProperty() {
		return this.authenticationUser;
	}

	public String getAuthenticationPassword() {
		return this.authenticationPassword.get();
	}

	public void setAuthenticationPassword(String authenticationPassword) {
		this.authenticationPassword.set(authenticationPassword);
	}

	public StringProperty authenticationPasswordProperty() {
		return this.authenticationPassword;
	}

	public Locale getDisplayLocale() {
		return this.displayLocale.get();
	}

	/**
	 * Unlike getDisplayLocale this never returns null, e.g. a German locale yields "de" and an
	 * unset one yields "en".
	 */
	public String getDisplayLocaleOrDefault() {
		if (this.displayLocale.get() != null) {
			return this.displayLocale.get().getLanguage().toLowerCase();
		} else {
			return "en";
		}
	}

	public boolean isUseHttp2() {
		return this.useHttp2.get();
	}

	public void setUseHttp2(boolean useHttp2) {
		this.useHttp2.set(useHttp2);
	}

	public BooleanProperty useHttp2Property() {
		return this.useHttp2;
	}

	public ObjectProperty<Locale> displayLocaleProperty() {
		return this.displayLocale;
	}

	public ApplicationSortingEnum getApplicationSorting() {
		return this.applicationSorting.get();
	}

	public ObjectProperty<ApplicationSortingEnum> applicationSortingProperty() {
		return this.applicationSorting;
	}

	/**
	 * The user this launcher runs for.
	 */
	public String resolveUserName() {
		return System.getProperty("user.name");
	}

	/**
	 * The LOCALAPPDATA environment variable wins whenever it is set, and then it must name an
	 * existing directory or this throws.
	 */
	public File getLocalAppData() {
		String localAppData = System.getenv("LOCALAPPDATA");
		Path localData;
		if (localAppData != null) {
			localData = Paths.get(localAppData);

			if (!Files.isDirectory(localData)) {
				throw new RunwayRuntimeException("%LOCALAPPDATA% set to nonexistent directory " + localData);
			}
		} else {
			Path userHome = Paths.get(System.getProperty("user.home"));

			List<Path> localDataPaths = new ArrayList<>();
			// Candidates are tried in list order and the first existing directory wins. The two
			// Windows-style locations are checked on every system, before the macOS or Unix one.
			// On Linux with neither present the result is the home directory's ".config".
			localDataPaths.add(userHome.resolve(Paths.get("AppData", "Local")));
			localDataPaths.add(userHome.resolve(Paths.get("Local Settings", "Application Data")));
			if (this.operatingSystem == OperatingSystemEnum.macos) {
				localDataPaths.add(userHome.resolve(Paths.get("Library", "Preferences")));
			}
			if (this.operatingSystem == OperatingSystemEnum.unix) {
				localDataPaths.add(userHome.resolve(".config"));
			}

			localData = localDataPaths.stream().filter(path -> Files.isDirectory(path)).findFirst().orElseThrow(() -> {
				String dirs = localDataPaths.stream().map(Object::toString).collect(Collectors.joining(", "));
				return new RunwayRuntimeException("%LOCALAPPDATA% is undefined and none of the following directories were found: " + dirs);
			});
		}

		return localData.toFile();
	}

	/**
	 * Serves both as from-string converter (stored path) and default (null). An empty wish maps to
	 * "<local app data>/runway". In both cases the directory exists on return, or an exception is
	 * thrown, also when the path names an existing regular file.
	 */
	private File getApplicationRootDefault(String wishedPath) {
		File result = StringHelper.isEmpty(wishedPath) ? new File(this.getLocalAppData(), "runway") : new File(wishedPath);
		if (!result.exists() && !result.mkdirs()) {
			throw new RunwayRuntimeException("Could not create runway directory");
		}
		if (!result.isDirectory()) {
			throw new RunwayRuntimeException("Runway directory is not a directory");
		}
		return result;
	}

	public File getApplicationDataRoot() {
		return this.applicationDataRoot.get();
	}

	/**
	 * The root is stored first because the two rescans that follow read their locations from it.
	 * The property listener also persists the new path.
	 */
	public void setApplicationDataRoot(File applicationDataRoot) {
		this.applicationDataRoot.set(applicationDataRoot);
		JavaRuntimeManager.INSTANCE.resolveCurrentAvailableRuntimes();
		RunningRunwayAppManager.INSTANCE.resolveAvailableApplications();
	}

	public File getRunwayProcessesListFile() {
		return new File(this.getApplicationDataRoot(), "runway-processes.properties");
	}

	public File getSingleInstancePortFile() {
		return new File(this.getApplicationDataRoot(), "runway-singleinstance.properties");
	}

	public boolean isCustomTrustStore() {
		return this.customTrustStore.get();
	}

	public BooleanProperty customTrustStoreProperty() {
		return this.customTrustStore;
	}

	public boolean isTrustStoreFromMicrosoft() {
		return this.trustStoreFromMicrosoft.get();
	}

	public BooleanProperty trustStoreFromMicrosoftProperty() {
		return this.trustStoreFromMicrosoft;
	}

	public boolean isCloseAfterApplicationStart() {
		return this.closeAfterApplicationStart.get();
	}

	public void setCloseAfterApplicationStart(boolean closeAfterApplicationStart) {
		this.closeAfterApplicationStart.set(closeAfterApplicationStart);
	}

	public BooleanProperty closeAfterApplicationStartProperty() {
		return this.closeAfterApplicationStart;
	}

	public void setTrustStore(boolean customTrustStore, boolean trustStoreFromMicrosoft) {
		this.customTrustStore.set(customTrustStore);
		this.trustStoreFromMicrosoft.set(trustStoreFromMicrosoft);
	}

	public boolean isCustomKeyStore() {
		return this.customKeyStore.get();
	}

	public BooleanProperty customKeyStoreProperty() {
		return this.customKeyStore;
	}

	public boolean isKeyStoreFromMicrosoft() {
		return this.keyStoreFromMicrosoft.get();
	}

	public BooleanProperty keyStoreFromMicrosoftProperty() {
		return this.keyStoreFromMicrosoft;
	}

	public void setKeyStore(boolean customKeyStore, boolean keyStoreFromMicrosoft) {
		this.customKeyStore.set(customKeyStore);
		this.keyStoreFromMicrosoft.set(keyStoreFromMicrosoft);
	}



	/**
	 * The ".rnwy" file sits beside, not inside, the per-app directory of the same unique key from
	 * composeRunwayAppStorageDirectory.
	 */
	public File composeWebAppStorageFile(RunwayApp runwayApp) {
		return new File(this.applicationDataRoot.get(), runwayApp.composeUniqueKey() + ".rnwy");
	}

	/**
	 * Only builds the path; unlike composeNativePath it does not create the directory.
	 */
	public File composeRunwayAppStorageDirectory(RunwayApp runwayApp) {
		return new File(this.applicationDataRoot.get(), runwayApp.composeUniqueKey());
	}

	public File composeNativePath(RunwayApp runwayApp) {
		File returnValue = this.composeRunwayAppStorageDirectory(runwayApp);
		if (!returnValue.exists() && !returnValue.mkdirs()) {
			throw new RunwayRuntimeException("Could not create program folder");
		}
		return returnValue;
	}

	/**
	 * A suffix given as "png" or ".png" both yield "icon.png" in the app storage directory, which
	 * is created if missing.
	 */
	public File composeIconPath(RunwayApp runwayApp, String fileSuffix) {
		if (!fileSuffix.startsWith(".")) {
			fileSuffix = "." + fileSuffix;
		}

		File runwayAppStorageDirectory = this.composeRunwayAppStorageDirectory(runwayApp);
		if (!runwayAppStorageDirectory.exists() && !runwayAppStorageDirectory.mkdirs()) {
			throw new RunwayRuntimeException("Could not create icon file");
		}

		return new File(runwayAppStorageDirectory, "icon" + fileSuffix);
	}

	/**
	 * Creates the app storage directory and its "log" subdirectory on each call, so the returned
	 * directory exists.
	 */
	public File getLoggingDirectory(RunwayApp runwayApp) {
		File appStorage = this.composeRunwayAppStorageDirectory(runwayApp);
		if (!appStorage.exists() && !appStorage.mkdirs()) {
			throw new RunwayRuntimeException("Could not create program folder");
		}
		File logDir = new File(appStorage, "log");
		if (!logDir.exists() && !logDir.mkdirs()) {
			throw new RunwayRuntimeException("Could not create log folder");
		}
		return logDir;
	}

	public File getStdOutLoggingFile(RunwayProcess runwayProcess) {
		return this.getStdOutLoggingFile(runwayProcess.getLoggingUuid(), runwayProcess.getRunwayApp());
	}

	/**
	 * One file per uuid, e.g. "log/StdOut_<uuid>.log", so each run of an app gets its own stdout
	 * log.
	 */
	public File getStdOutLoggingFile(String uuid, RunwayApp runwayApp) {
		File logDir = this.getLoggingDirectory(runwayApp);
		return new File(logDir, "StdOut_" + uuid + ".log");
	}

	File getStdErrLoggingFile(RunwayProcess runwayProcess) {
		return this.getStdErrLoggingFile(runwayProcess.getLoggingUuid(), runwayProcess.getRunwayApp());
	}

	public File getStdErrLoggingFile(String uuid, RunwayApp runwayApp) {
		File logDir = this.getLoggingDirectory(runwayApp);
		return new File(logDir, "StdErr_" + uuid + ".log");
	}

	/**
	 * Pads short checksums with leading zeros to 8 characters, then makes the first two characters
	 * a directory level. "abc" becomes "00000abc" and then "00/000abc". "9f3c21aa55" becomes
	 * "9f/3c21aa55".
	 */
	private String checksumPath(String checksum) {
		if (checksum.length() < 8) {
			checksum = ("00000000").substring(0, 8 - checksum.length()) + checksum;
		}
		return checksum.substring(0, 2) + File.separator + checksum.substring(2);
	}

	public File composeLibCacheDirectory() {
		File directory = new File(this.applicationDataRoot.get(), "libcache");
		if (!directory.exists() && !directory.mkdirs()) {
			throw new RunwayRuntimeException("Could not create library cache folder " + directory.getAbsolutePath());
		}
		return directory;
	}

	private String libcacheChecksumPath(String checksum) {
		return "libcache" + File.separator + this.checksumPath(checksum);
	}

	/**
	 * Native libraries go flat into the app's own directory by file name. All others go into the
	 * shared cache at "libcache/<checksumPath>/<name>", e.g. checksum "9f3c21aa" and path
	 * "lib/foo.jar.pack200" give "libcache/9f/3c21aa/foo.jar".
	 */
	public File composeLibraryFile(RunwayApp runwayApp, RunwayAppLibrary library) {
		if (LibraryPathTypeEnum.nativepath.equals(library.getLibraryType())) {
			File directory = this.composeNativePath(runwayApp);
			if (!directory.exists() && !directory.mkdirs()) {
				throw new RunwayRuntimeException("Could not create native library folder " + directory.getAbsolutePath());
			}
			return new File(directory, new File(library.getPath()).getName());
		}

		File directory = new File(this.composeLibCacheDirectory(), this.checksumPath(library.getChecksum()));
		if (!directory.exists() && !directory.mkdirs()) {
			throw new RunwayRuntimeException("Could not create library cache folder " + directory.getAbsolutePath());
		}

		String name = new File(library.getPath()).getName();
		name = eleminatePack200Suffix(name);
		return new File(directory, name);
	}

	/**
	 * Derives the name via composeLibraryFile, so the pack200 suffix is already gone.
	 * "a.jar.signed.pack200" passes the check and yields "a.jar" in the same directory.
	 */
	public File composeUnsignedLibraryFile(RunwayApp runwayApp, RunwayAppLibrary library) {
		File signedLibraryFile = this.composeLibraryFile(runwayApp, library);

		if (! signedLibraryFile.getName().endsWith(SIGNED_SUFFIX)) {
			throw new RunwayRuntimeException("Given library " + signedLibraryFile + " is not a signed library.");
		}
		return new File(
				signedLibraryFile
						.getAbsolutePath()
						.substring(0, signedLibraryFile.getAbsolutePath().length() - SIGNED_SUFFIX.length())
		);
	}

	/**
	 * The leading ".." makes the path resolve to the cache only when read relative to a directory
	 * directly under the data root, such as an app storage directory.
	 */
	public String composeRelativeLibraryFile(RunwayApp runwayApp, RunwayAppLibrary library) {
		String filename = new File(library.getPath()).getName();
		filename = eleminatePack200Suffix(filename);

		return ".." + File.separator + this.libcacheChecksumPath(library.getChecksum()) + File.separator + filename;
	}

	/**
	 * The suffix check runs on the raw library path, before any pack200 suffix is removed, and
	 * only ".signed" is cut from the file name.
	 */
	public String composeRelativeSignedLibraryFile(RunwayApp runwayApp, RunwayAppLibrary library) {
		if (! library.getPath().endsWith(SIGNED_SUFFIX)) {
			throw new RunwayRuntimeException("Given library " + library.getPath() + " is not a signed library.");
		}

		String signedLibraryFile = new File(library.getPath()).getName();
		String filename = signedLibraryFile.substring(0, signedLibraryFile.length() - SIGNED_SUFFIX.length());
		return ".." + File.separator + this.libcacheChecksumPath(library.getChecksum()) + File.separator + filename;
	}

	/**
	 * Absolute counterpart of composeRelativeLibraryFile; it builds the same cache location as a
	 * string and creates no directories.
	 */
	public String composeAbsoluteLibraryFilePath(RunwayApp runwayApp, RunwayAppLibrary library) {
		String filename = new File(library.getPath()).getName();
		filename = eleminatePack200Suffix(filename);

		return this.applicationDataRoot.get().getAbsolutePath() + File.separator + this.libcacheChecksumPath(library.getChecksum()) + File.separator + filename;
	}

	public String composeAbsoluteSignedLibraryFilePath(RunwayApp runwayApp, RunwayAppLibrary library) {
		if (! library.getPath().endsWith(SIGNED_SUFFIX)) {
			throw new RunwayRuntimeException("Given library " + library.getPath() + " is not a signed library.");
		}

		String signedLibraryFile = new File(library.getPath()).getName();
		String filename = signedLibraryFile.substring(0, signedLibraryFile.length() - SIGNED_SUFFIX.length());
		return this.applicationDataRoot.get().getAbsolutePath() + File.separator + this.libcacheChecksumPath(library.getChecksum()) + File.separator + filename;
	}

	/**
	 * Entries come in HashMap order, so the order of lines is not fixed between runs.
	 */
	public void logSettings() {
		Logger logger = LogManager.getLogger(RunwaySettingsManager.class);
		logger.info("Settings");
		// the password is masked so it never ends up in the log
		this.propertyMap.forEach((key, value) -> logger.info(key + "=" + ("authenticationPassword".equals(key) ? "******" : value.property.getValue())));
	}

	public void logSettings(StringBuilder stringBuilder) {
		stringBuilder.append("Settings\n");
		// Values are printed via the property's own value, not the registered to-string converter,
		// so a File shows its path as given and a Locale its full form.
		this.propertyMap.forEach((key, value) -> stringBuilder.append(key).append('=').append("authenticationPassword".equals(key) ? "******" : value.property.getValue()).append('\n'));
	}

	public File composeRuntimesBaseDirectory() {
		return this.composeRuntimesBaseDirectoryByPath("runtimes");
	}

	public File composeRuntimesDownloadBaseDirectory() {
		return this.composeRuntimesBaseDirectoryByPath("temp-runtimes");
	}

	/**
	 * "runtimes" holds installed runtimes and "temp-runtimes" holds downloads in progress; both
	 * are created on demand.
	 */
	private File composeRuntimesBaseDirectoryByPath(String path) {
		File runtimes = new File(this.applicationDataRoot.get(), path);
		if (!runtimes.exists() && !runtimes.mkdirs()) {
			throw new RunwayRuntimeException("Could not create runtimes cache folder");
		}
		return runtimes;
	}

	public void deleteRuntimesDownloadBaseDirectory() {
		File tempDir = new File(this.applicationDataRoot.get(), "temp-runtimes");
		try {
			// The error handler wraps each IOException unchecked so it can leave the lambda. It is
			// caught below and rethrown as a RunwayRuntimeException with the cause kept.
			FileHelper.deleteWholeDirectoryTree(tempDir.toPath(), null, e -> { throw new UncheckedIOException(e); });
		} catch (UncheckedIOException e) {
			throw new RunwayRuntimeException("Could not delete runtimes temporary download folder", e);
		}
	}



	public File composeRuntimeBaseDirectory(RunwayAppJavaRuntime runtime) {
		return this.composeRuntimeDirectoryByPath(runtime, this.composeRuntimesBaseDirectory());
	}

	public File composeRuntimeDownloadBaseDirectory(RunwayAppJavaRuntime runtime) {
		return this.composeRuntimeDirectoryByPath(runtime, this.composeRuntimesDownloadBaseDirectory());
	}

	/**
	 * Builds "<parent>/<checksumPath>/<versionName>" and creates the whole chain. A runtime with
	 * checksum "1a2b3c4d" and version "17" lands in "1a/2b3c4d/17".
	 */
	private File composeRuntimeDirectoryByPath(RunwayAppJavaRuntime runtime, File parentPath) {
		File returnValue = new File(parentPath, this.checksumPath(runtime.getChecksum()) +  File.separator + runtime.getVersionName());
		if (!returnValue.exists() && !returnValue.mkdirs()) {
			throw new RunwayRuntimeException("Could not create runtime folder");
		}
		return returnValue;
	}

	private File composeRuntimeChecksumDirectory(RunwayAppJavaRuntime runtime) {
		File returnValue = new File(this.composeRuntimesBaseDirectory(), this.checksumPath(runtime.getChecksum()));
		if (!returnValue.exists() && !returnValue.mkdirs()) {
			throw new RunwayRuntimeException("Could not create runtime checksum folder");
		}
		return returnValue;
	}

	/**
	 * Same location as composeRuntimeBaseDirectory, but only the checksum level is created here;
	 * the version directory itself may not exist yet.
	 */
	public File composeRuntimeDirectory(RunwayAppJavaRuntime runtime) {
		return new File(this.composeRuntimeChecksumDirectory(runtime), runtime.getVersionName());
	}

	/**
	 * On macOS the Java home lies in "Contents/Home" inside the runtime directory, which is
	 * created; elsewhere the runtime directory itself is the home.
	 */
	public File composeRuntimeHomeDirectory(RunwayAppJavaRuntime runtime) {
		File baseDirectory = this.composeRuntimeBaseDirectory(runtime);
		if (this.getOperatingSystem() == OperatingSystemEnum.macos) {
			File homeDirectory = new File(baseDirectory, "Contents" + File.separator + "Home");
			if (!homeDirectory.exists() && !homeDirectory.mkdirs()) {
				throw new RunwayRuntimeException("Could not create runtime home folder");
			}
			return homeDirectory;
		}
		return baseDirectory;
	}

	public File composeRuntimeExecutableFile(RunwayAppJavaRuntime runtime, String executable) {
		// The extension follows the runtime's own operating system, not the host's, so "java" for
		// a Windows runtime becomes "bin/java.exe".
		String extension = runtime.getOs() == OperatingSystemEnum.windows ? ".exe" : "";
		return new File(this.composeRuntimeHomeDirectory(runtime), "bin" + File.separator + executable + extension);
	}

	public File composeCustomTrustStoreFile() {
		return new File(this.composeSecurityDirectory(), "truststore");
	}

	public File composeCustomKeyStoreFile() {
		return new File(this.composeSecurityDirectory(), "keystore");
	}

	/**
	 * Both the trust store and key store files share this one "security" directory under the data
	 * root.
	 */
	private File composeSecurityDirectory() {
		File securityDirectory = new File(this.applicationDataRoot.get(), "security");
		if (!securityDirectory.exists() && !securityDirectory.mkdirs()) {
			throw new RunwayRuntimeException("Could not create security folder");
		}
		return securityDirectory;
	}

	public OperatingSystemEnum getOperatingSystem() {
		return this.operatingSystem;
	}



	/**
	 * Binds one property to one preference key with its converters and default; the property keeps
	 * the live value, and the preferences only mirror it.
	 */
	private static class PropertyInfo<T> {
		private final String propertyKey;
		private final Property<T> property;
		private final Function<T, String> toString;
		private final Function<String, T> fromString;
		private final Supplier<T> defaultValue;

		private PropertyInfo(String propertyKey, Property<T> property, Function<T, String> toString, Function<String, T> fromString, Supplier<T> defaultValue) {
			this.propertyKey = propertyKey;
			this.property = property;
			this.toString = toString;
			this.fromString = fromString;
			this.defaultValue = defaultValue;
		}

		private void loadFromPreferences(Preferences preferences) {
			// A missing key and an empty stored string are treated alike, and so is a converter
			// that returns null. Each of these ends in the default, e.g. an absent proxyType loads
			// as "NONE".
			String curValueFromPreferences = preferences.get(this.propertyKey, null);
			T tmpValue = null;
			if (!StringHelper.isEmpty(curValueFromPreferences)) {
				tmpValue = this.fromString.apply(curValueFromPreferences);
			}
			if (tmpValue == null) {
				tmpValue = this.defaultValue.get();
			}
			this.property.setValue(tmpValue);
		}

		/**
		 * Null or an empty string removes the key instead of storing it, so the next start loads
		 * the default. Clearing proxyHost to "" removes its entry, and it loads again as "".
		 */
		private void saveToPreferences(Preferences preferences) {
			T curValue = this.property.getValue();
			if (curValue == null || curValue instanceof String && StringHelper.isEmpty((String) curValue)) {
				preferences.remove(this.propertyKey);
			} else {
				preferences.put(this.propertyKey, this.toString.apply(curValue));
			}
		}
	}
}
