// Stand-in for the CliSiTef SDK (not served by any registry): the dialog callbacks.
package br.com.softwareexpress.sitef.android;

public interface ICliSiTefListener {
    void onData(int currentStage, int command, int fieldId, int minLength, int maxLength, byte[] input);

    void onTransactionResult(int currentStage, int resultCode);
}
