/**
 * Declares the client module's dependencies on desktop, HTTP, preferences, JavaFX, Log4j, model
 * and management modules, and exports the client package only to javafx.graphics so that the
 * JavaFX launcher can create Runway reflectively.
 */
module de.pelnovik.runway.client {
    requires java.desktop;
    requires java.net.http;
    requires java.prefs;

    requires javafx.graphics;
    requires javafx.controls;

    requires org.apache.logging.log4j;
    requires org.apache.logging.log4j.core;

    requires de.pelnovik.runway.model;
    requires org.apache.commons.compress;

    requires jdk.attach;
    requires jdk.management.jfr;
    requires jdk.management;
    requires de.pelnovik.runway.applicationlib;

    exports de.pelnovik.runway.client to javafx.graphics;
}
