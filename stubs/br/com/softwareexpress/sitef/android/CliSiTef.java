// Stand-in for the CliSiTef SDK (not served by any registry), the client of a payment server. It
// talks to no server: each dialog is a short list of steps computed from the call's input, run
// through the listener on the main thread. A step that asks for an answer (a menu) waits for
// continueTransaction; the others go on when the app continues them. A finished sale stays pending
// until it is confirmed or undone.
package br.com.softwareexpress.sitef.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CliSiTef {
    private static final String TAG = "CliSiTef";
    private static final int STARTED = 10000;
    /** Sales finished on the "server" and not yet confirmed: {date, invoice number}. */
    private static final List<String[]> PENDING = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean configured;
    private ICliSiTefListener listener;
    private List<Object[]> steps = new ArrayList<>();
    private int step;
    private String buffer = "";
    private String[] lastSale;

    public CliSiTef(Context context) {
    }

    public void setActivity(Activity activity) {
    }

    public int configure(String sitefIp, String storeId, String terminalId, String parameters) {
        configured = !sitefIp.trim().isEmpty() && !storeId.trim().isEmpty() && !terminalId.trim().isEmpty();
        Log.i(TAG, "configure ip=" + sitefIp + " loja=" + storeId + " terminal=" + terminalId + " -> " + configured);
        return configured ? 0 : -1;
    }

    public int startTransaction(ICliSiTefListener listener, int functionId, String amount, String invoiceNumber,
                                String invoiceDate, String invoiceTime, String operator, String restrictions) {
        if (!configured) return -1;
        if (this.listener != null) return -12;
        this.listener = listener;
        steps = new ArrayList<>();
        step = 0;
        lastSale = null;
        if (functionId == 110) {
            steps.add(new Object[] {21, 0, "1:Reimpressao;2:Teste de comunicacao;"});
            steps.add(new Object[] {3, 0, "Funcao administrativa concluida"});
        } else if (functionId == 121) {
            steps.add(new Object[] {3, 0, "Enviando trace ao SiTef"});
        } else {
            String value = "R$ " + amount;
            steps.add(new Object[] {3, 0, "Valor " + value});
            steps.add(new Object[] {21, 0, "1:Credito;2:Debito;"});
            steps.add(new Object[] {0, 121, "VIA CLIENTE\nCupom " + invoiceNumber + "\nValor " + value});
            steps.add(new Object[] {0, 122, "VIA ESTABELECIMENTO\nCupom " + invoiceNumber + "\nValor " + value});
            lastSale = new String[] {invoiceDate, invoiceNumber};
        }
        Log.i(TAG, "startTransaction funcao=" + functionId + " valor=" + amount + " cupom=" + invoiceNumber);
        main.post(this::runStep);
        return STARTED;
    }

    public void continueTransaction(String data) {
        if (listener == null) return;
        Object[] current = steps.get(step);
        if ((int) current[0] == 21) Log.i(TAG, "opcao escolhida: " + data);
        step++;
        main.post(this::runStep);
    }

    public void abortTransaction(int reason) {
        if (listener == null) return;
        Log.i(TAG, "abortTransaction " + reason);
        steps = new ArrayList<>();
        lastSale = null;
        end("Operacao cancelada", -2);
    }

    /**
     * closePinPad has an empty body in this stub, while the CliSiTef SDK's method closes its
     * connection to the pin pad.
     */
    public void closePinPad() {
    }

    public int finishTransaction(int confirm) {
        String[] sale = lastSale;
        lastSale = null;
        if (sale == null) return -12;
        return resolve(confirm, sale[1], sale[0]);
    }

    public int finishTransaction(ICliSiTefListener listener, int confirm, String invoiceNumber, String invoiceDate,
                                 String invoiceTime, String parameters) {
        return resolve(confirm, invoiceNumber, invoiceDate);
    }

    public int getQttPendingTransactions(String invoiceDate, String invoiceNumber) {
        int count = 0;
        synchronized (PENDING) {
            for (String[] sale : PENDING) if (matches(sale, invoiceDate, invoiceNumber)) count++;
        }
        return count;
    }

    public String getBuffer() {
        return buffer;
    }

    private int resolve(int confirm, String invoiceNumber, String invoiceDate) {
        synchronized (PENDING) {
            for (Iterator<String[]> it = PENDING.iterator(); it.hasNext(); ) {
                if (matches(it.next(), invoiceDate, invoiceNumber)) {
                    it.remove();
                    Log.i(TAG, (confirm == 1 ? "confirmada" : "desfeita") + " cupom=" + invoiceNumber);
                    return 0;
                }
            }
        }
        return -12;
    }

    private static boolean matches(String[] sale, String invoiceDate, String invoiceNumber) {
        return sale[0].equals(invoiceDate) && sale[1].equals(invoiceNumber);
    }

    private void runStep() {
        ICliSiTefListener current = listener;
        if (current == null) return;
        if (step >= steps.size()) {
            if (lastSale != null) {
                synchronized (PENDING) {
                    PENDING.add(lastSale);
                }
            }
            end("Transacao concluida", 0);
            return;
        }
        Object[] next = steps.get(step);
        buffer = (String) next[2];
        current.onData(1, (int) next[0], (int) next[1], 0, buffer.length(), new byte[0]);
    }

    private void end(String message, int resultCode) {
        ICliSiTefListener current = listener;
        listener = null;
        buffer = message;
        main.post(() -> current.onTransactionResult(2, resultCode));
    }
}
