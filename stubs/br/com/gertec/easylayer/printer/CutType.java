// Stand-in for the Gertec SK210 printer SDK (not served by any registry).
package br.com.gertec.easylayer.printer;

public enum CutType {
    PAPER_FULL_CUT, PAPER_PARTIAL_CUT
}
