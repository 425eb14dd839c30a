/*
 * Receives a parsed ExtendedResult; StreamingMeterConnection may pass null.
 */
package meter.callback;

import app.lab.chart.model.ExtendedResult;

public interface ParsedDataListener {

    void onDataParsed(ExtendedResult result);
}
