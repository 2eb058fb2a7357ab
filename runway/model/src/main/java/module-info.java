/**
 * Exports the model and helper packages, and needs XML, Log4j and Commons IO.
 */
module de.pelnovik.runway.model {
    requires java.xml;

    requires org.apache.logging.log4j;
    requires org.apache.commons.io;

    exports de.pelnovik.runway.model;
    exports de.pelnovik.runway.helper;
}
