/**
 * Exports de.pelnovik.runway.applicationlib, which needs JMX, its RMI connector, RMI and Log4j.
 */
module de.pelnovik.runway.applicationlib {
    requires java.management;
    requires java.management.rmi;
    requires java.rmi;

    requires org.apache.logging.log4j;

    exports de.pelnovik.runway.applicationlib;
}
