// Stand-in for the Gertec SK210 printer SDK (not served by any registry): each print, feed and cut
// logs what it was given and reports success to the listener on the main thread with its request
// id. hold()/release() play a printer that keeps its answers back until released.
package br.com.gertec.easylayer.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Printer {
    private static final String TAG = "Sk210Printer";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static List<Runnable> held;

    public interface Listener {
        void onPrinterSuccessful(int printerRequestId);

        void onPrinterError(PrinterError printerError);
    }

    private final Listener listener;
    private int nextRequestId = 1;

    private Printer(Listener listener) {
        this.listener = listener;
    }

    public static Printer getInstance(Context context, Listener listener) {
        return new Printer(listener);
    }

    public static synchronized void hold() {
        if (held == null) held = new ArrayList<>();
    }

    public static synchronized void release() {
        List<Runnable> answers = held;
        held = null;
        if (answers != null) for (Runnable answer : answers) MAIN.post(answer);
    }

    public int printText(TextFormat format, String text) {
        Log.i(TAG, "printText fontSize=" + format.getFontSize() + " alignment=" + format.getAlignment()
            + " bold=" + format.isBold() + "\n" + text);
        return answer();
    }

    public int scrollPaper(int lines) {
        Log.i(TAG, "scrollPaper " + lines);
        return answer();
    }

    public int cutPaper(CutType cutType) {
        Log.i(TAG, "cutPaper " + cutType);
        return answer();
    }

    private int answer() {
        int requestId = nextRequestId++;
        Runnable success = () -> listener.onPrinterSuccessful(requestId);
        synchronized (Printer.class) {
            if (held != null) held.add(success);
            else MAIN.post(success);
        }
        return requestId;
    }
}
