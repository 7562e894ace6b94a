// Stand-in for the Elgin printer SDK (not served by any registry): opening, printing a bitmap,
// feeding and cutting answer success (0) and log what they were given. hold()/release() play a
// printer that is slow to answer: ImprimeBitmap waits until released, and release() returns the
// threads that it let go.
package com.elgin.e1.Impressora;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class Termica {
    private static final String TAG = "Termica";
    private static CountDownLatch held;
    private static final List<Thread> waiting = new ArrayList<>();

    private Termica() {
    }

    public static synchronized void hold() {
        held = new CountDownLatch(1);
    }

    public static synchronized List<Thread> release() {
        List<Thread> released = new ArrayList<>(waiting);
        waiting.clear();
        if (held != null) held.countDown();
        held = null;
        return released;
    }

    public static void setActivity(Activity activity) {
        Log.d(TAG, "setActivity " + activity);
    }

    public static int AbreConexaoImpressora(int type, String model, String connection, int param) {
        Log.i(TAG, "AbreConexaoImpressora tipo=" + type + " modelo=" + model + " conexao=" + connection + " param=" + param);
        return 0;
    }

    public static int FechaConexaoImpressora() {
        Log.i(TAG, "FechaConexaoImpressora");
        return 0;
    }

    public static int InicializaImpressora() {
        Log.i(TAG, "InicializaImpressora");
        return 0;
    }

    public static int ImprimeBitmap(Bitmap bitmap) throws InterruptedException {
        CountDownLatch latch;
        synchronized (Termica.class) {
            latch = held;
            if (latch != null) waiting.add(Thread.currentThread());
        }
        if (latch != null) {
            Log.i(TAG, "retido até release: ImprimeBitmap");
            latch.await();
        }
        Log.i(TAG, "ImprimeBitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        return 0;
    }

    public static int AvancaPapel(int lines) {
        Log.i(TAG, "AvancaPapel " + lines);
        return 0;
    }

    public static int Corte(int lines) {
        Log.i(TAG, "Corte " + lines);
        return 0;
    }
}
