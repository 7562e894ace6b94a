/*
 * Contract for printing receipts into a method-channel result and releasing held state.
 */
package br.com.melbevel.sitef.federated_sitef_android

import io.flutter.plugin.common.MethodChannel

internal interface TefReceiptPrinter {
    fun print(arguments: Map<String, Any?>, result: MethodChannel.Result)

    fun dispose()
}
