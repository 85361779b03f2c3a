/*
 * Receives a card payment's outcome, either the order query with pay type, or a cancel argument.
 */
package app.dialog;

import app.analytics2.AnalyticsEvents;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;

public interface PayCallback {
    void onPaySuccess(StructQueryOrder queryOrderInfoStruct, AnalyticsEvents.PayType payType);

    void onCancel(String error);

}
