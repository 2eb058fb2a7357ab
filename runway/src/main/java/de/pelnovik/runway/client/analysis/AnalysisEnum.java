/*
 * Lists the diagnostic options the dialog can show, each with a label that is translated only when
 * requested; the ten flight-recording constants also carry their length in minutes.
 */
package de.pelnovik.runway.client.analysis;

import de.pelnovik.runway.client.Translator;

import java.util.function.Supplier;

public enum AnalysisEnum {

    THREAD_DUMP(()-> Translator.translate("runway.ui.AnalysisDialog.Option.ThreadDump")),
    HEAP_DUMP(()-> Translator.translate("runway.ui.AnalysisDialog.Option.HeapDump")),
    FLIGHT_RECORD_1M(1),
    FLIGHT_RECORD_2M(2),
    FLIGHT_RECORD_3M(3),
    FLIGHT_RECORD_4M(4),
    FLIGHT_RECORD_5M(5),
    FLIGHT_RECORD_6M(6),
    FLIGHT_RECORD_7M(7),
    FLIGHT_RECORD_8M(8),
    FLIGHT_RECORD_9M(9),
    FLIGHT_RECORD_10M(10),
    ;

    private final Supplier<String> toVisualStringSupplier;
    private final int flightRecorderMinutes;

    /**
     * Minute constants pick the singular translation key for 1 and the plural key otherwise,
     * passing the number as a string argument; for example, FLIGHT_RECORD_5M formats "5" with the
     * plural key.
     */
    AnalysisEnum(int flightRecorderMinutes) {
        this.flightRecorderMinutes = flightRecorderMinutes;
        if(flightRecorderMinutes == 1){
            this.toVisualStringSupplier = () -> Translator.translate("runway.ui.AnalysisDialog.FlightRecorderMinute", ""+flightRecorderMinutes);
        } else {
            this.toVisualStringSupplier = () -> Translator.translate("runway.ui.AnalysisDialog.FlightRecorderMinutes", ""+flightRecorderMinutes);
        }
    }

    /**
     * Label-only constants report 0 minutes.
     */
    AnalysisEnum(Supplier<String> toVisualStringSupplier) {
        this.flightRecorderMinutes = 0;
        this.toVisualStringSupplier = toVisualStringSupplier;
    }

    @Override
    public String toString() {
        return this.toVisualStringSupplier.get();
    }

    public int getFlightRecorderMinutes() {
        return this.flightRecorderMinutes;
    }
}
