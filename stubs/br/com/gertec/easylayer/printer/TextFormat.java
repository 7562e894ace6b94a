// Stand-in for the Gertec SK210 printer SDK (not served by any registry): how a text is printed.
package br.com.gertec.easylayer.printer;

public class TextFormat {
    private int fontSize = 18;
    private Alignment alignment = Alignment.LEFT;
    private boolean bold;

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
