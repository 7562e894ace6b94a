/*
 * Builds the receipt printer, always an Sk210ReceiptPrinter bound to the activity.
 */
package br.com.melbevel.sitef.federated_sitef_android

import android.app.Activity

internal fun createTefReceiptPrinter(activity: Activity): TefReceiptPrinter {
    return Sk210ReceiptPrinter(activity)
}
