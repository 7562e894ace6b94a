// Stand-in for the Gertec SK210 printer SDK (not served by any registry): an error the printer reports.
package br.com.gertec.easylayer.printer;

public class PrinterError {
    private final String cause;

    public PrinterError(String cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        return cause;
    }
}
