// Stands in for QF-Test's qfconnect.jar agent: StartingClientTask loads <qftest dir>/misc/qfconnect.jar
// into the app's JVM through JAVA_TOOL_OPTIONS=-javaagent:..., and this agent does nothing there.
package de.pelnovik.runway.stubs.qftest;

import java.lang.instrument.Instrumentation;

/**
 * Do-nothing java agent; its jar's manifest names it as Premain-Class.
 */
public final class QfConnectAgent {

    private QfConnectAgent() {
    }

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        // intentionally empty: the real agent would connect the app to QF-Test
    }
}
