/*
 * Compares the major JavaFX version of the running JVM, read from the javafx.version system
 * property, with the versions.javafx entry of a versions.properties file found in java.home or one
 * or two directories above it. It shows an error dialog, through Swing or JavaFX, when that file
 * is missing or the two majors differ. Other problems, such as an unset or missing java.home, an
 * unreadable file or an absent version value, are only logged and the check returns quietly.
 */
package de.pelnovik.runway.client.helper;

import de.pelnovik.runway.helper.StringHelper;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to check the runtime versions for required JavaFX-libraries
 */
public class RuntimeVersionHelper {

    /**
     * Key in versions.properties that holds the JavaFX version; only its first two characters are
     * compared.
     */
    private static final String VERSIONS_JAVAFX = "versions.javafx";

    /**
     * Chooses the dialog toolkit used by showError; the enum is package-private, so only code in
     * this package can name its constants.
     */
    enum DisplayTypeEnum {
        SWING,
        JAVA_FX
    }

	private static final Logger LOGGER = LogManager.getLogger(RuntimeVersionHelper.class);

	private RuntimeVersionHelper() {}
	
    /**
     * Checks if the currentJavaFXVersion is the same as the runtime-version. The check uses 2 digits (major-version-int)
     * 
     * can be used for JavaFX-Dialogs
     */
    public static void checkRuntimeVersionsFx() {
        // JAVA_FX makes showError use a JavaFX Alert, so this must run on the JavaFX application
        // thread.
        checkRuntimeVersions(DisplayTypeEnum.JAVA_FX);
    }
    
    /**
     * Checks if the currentJavaFXVersion is the same as the runtime-version. The check uses 2 digits (major-version-int)
     * 
     * can be used for Swing- or JavaFX-Dialogs
     */
    public static void checkRuntimeVersions(DisplayTypeEnum displayTypeEnum) {
        // determine predefined javaHome
        String javaHomeVariable = System.getProperty("java.home");

        if (StringHelper.isEmpty(javaHomeVariable)) {
        	LOGGER.error("System variable java.home is not set.");
        	return;
        }
             
        File fileJavaHome = new File(javaHomeVariable);
        
        if (!fileJavaHome.exists()) {
        	LOGGER.error("Java Home '" + fileJavaHome.getAbsolutePath() + "' does not exist.");
        	return;        	
        }

        File fileVersionProperties = new File(fileJavaHome, "versions.properties");
        
        // The search order is java.home, then its parent, then its grandparent, and the first
        // existing file wins; on failure the last path tried is logged.
        if (!fileVersionProperties.exists()) {
        		fileVersionProperties = new File(fileJavaHome, "../versions.properties");
        		
        		if (!fileVersionProperties.exists()) {
        			fileVersionProperties = new File(fileJavaHome, "../../versions.properties");
            	
        			if (!fileVersionProperties.exists()) {
        				LOGGER.error("Could not find versions file " + fileVersionProperties.getAbsolutePath());
        				// A missing versions file is one of the two cases that reach the user as a
        				// dialog; the other is a version mismatch.
        				showError(displayTypeEnum, "The program is not a valid PELNOVIK Java Runtime");
        				return;        	
        			}
        		}
        }
        
        if (!fileVersionProperties.canRead()) {
        	LOGGER.error("Version properties file '" + fileVersionProperties.getAbsolutePath() + "' cannot be read.");
        	return;        	
        }
                
        Properties properties = new Properties();
        
        try (FileReader fileReader = new FileReader(fileVersionProperties)) {
        	properties.load(fileReader);
        }
        catch (Exception exception) {
        	LOGGER.error("Version properties file '" + fileVersionProperties.getAbsolutePath() + "' cannot be read.", exception);
        	return;
        }
        
        String internalJavaFXVersion = System.getProperty("javafx.version");
        
        // At least two characters are required because the major version is taken as the first two
        // characters.
        if (StringHelper.isEmpty(internalJavaFXVersion) || internalJavaFXVersion.length() < 2) {
        	LOGGER.error("Internal JavaFX not found. JavaFX not yet booted.");
        	return;   
        }
        
        // For example, "17.0.2" gives "17" and then 17.
        int roundedInternalJavaFXVersion = Integer.parseInt(internalJavaFXVersion.substring(0, 2));
    	
    	String runtimeJavaFxVersion = properties.getProperty(VERSIONS_JAVAFX);
    	
    	if (StringHelper.isEmpty(runtimeJavaFxVersion) || runtimeJavaFxVersion.length() < 2) {
    		LOGGER.error("Runtime JavaFX not found. JavaFX not yet booted.");
        	return;   
    	}
    	
    	// For example, a runtime value of "21.0.1" gives 21; compared with an internal 17, this
    	// leads to the mismatch dialog.
    	int roundedRuntimeJavaFxVersion =  Integer.parseInt(runtimeJavaFxVersion.substring(0, 2));
    	
    	LOGGER.info("Expected JavaFX version '" + internalJavaFXVersion  + "' (" + roundedInternalJavaFXVersion +") , Runtime JavaFX version '" + runtimeJavaFxVersion + " (" + roundedRuntimeJavaFxVersion + ").");
    	
    	// When the majors are equal, the only trace is the info log line above.
    	if (roundedInternalJavaFXVersion != roundedRuntimeJavaFxVersion) {
    		showError(displayTypeEnum, "The JavaFX version " + roundedInternalJavaFXVersion + " does not match the expected version " + roundedRuntimeJavaFxVersion + ".");
    	}
	}

	/**
	 * Any value other than SWING or JAVA_FX, including null, shows nothing. The Swing dialog has
	 * no parent component and blocks until dismissed.
	 */
	private static void showError(DisplayTypeEnum displayTypeEnum, String errorMessage) {
		if (displayTypeEnum == DisplayTypeEnum.SWING) {
	    	// show version-question as swing-dialog
			JOptionPane.showMessageDialog(null, errorMessage, "JavaFX version", JOptionPane.ERROR_MESSAGE);
		} else if (displayTypeEnum == DisplayTypeEnum.JAVA_FX) {
			Alert alert = new Alert(Alert.AlertType.ERROR, errorMessage, new ButtonType[0]);
			alert.setTitle("JavaFX version");
			// This blocks the caller until the user closes the alert.
			alert.showAndWait();
		}
	}
    
    
}
