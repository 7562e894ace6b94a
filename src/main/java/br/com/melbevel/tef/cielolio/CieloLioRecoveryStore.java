/*
 * Keeps, in a private SharedPreferences file, the coupon number of the sale in progress and the
 * raw callback URI of its result, so the result can be read back once through consume. begin
 * resets the saved URI at the start of a payment. saveResult keeps only URIs with the plugin's
 * callback scheme and host. consume checks the coupon, deletes both entries and rebuilds a
 * transaction map from the URI's Base64 JSON.
 */
package br.com.melbevel.tef.cielolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CieloLioRecoveryStore {
    private static final String PREFS = "moura_tef_cielo_lio_recovery";
    private static final String KEY_COUPON = "coupon";
    private static final String KEY_RESULT_URI = "result_uri";

    private CieloLioRecoveryStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void begin(Context context, String couponNumber) {
        if (context == null) return;
        // A null coupon is stored as empty text. The previous result URI is removed so a stale
        // result cannot be returned for this sale.
        prefs(context).edit()
            .putString(KEY_COUPON, couponNumber == null ? "" : couponNumber)
            .remove(KEY_RESULT_URI)
            .apply();
    }

    static void saveResult(Context context, Uri uri) {
        if (context == null || uri == null) return;
        // Uses the same scheme and host check as the plugin's live callback path.
        if (!CieloLioPlugin.CALLBACK_SCHEME.equals(uri.getScheme())
            || !CieloLioPlugin.CALLBACK_HOST.equals(uri.getHost())) {
            return;
        }
        prefs(context).edit().putString(KEY_RESULT_URI, uri.toString()).apply();
    }

    static Map<String, Object> consume(Context context, String couponNumber) {
        if (context == null) return null;
        SharedPreferences preferences = prefs(context);
        String storedCoupon = preferences.getString(KEY_COUPON, null);
        String uriValue = preferences.getString(KEY_RESULT_URI, null);
        // Example: begin with coupon 123, then consume with 456, returns null and leaves both
        // entries in place. Consume with 123 or with null proceeds.
        if (couponNumber != null && storedCoupon != null && !couponNumber.equals(storedCoupon)) {
            return null;
        }
        if (uriValue == null) return null;

        // Both entries are removed before parsing, so a stored result is returned at most once,
        // even when parsing then fails and yields null.
        preferences.edit().remove(KEY_RESULT_URI).remove(KEY_COUPON).apply();
        return transactionFromUri(Uri.parse(uriValue));
    }

    private static Map<String, Object> transactionFromUri(Uri uri) {
        String encoded = uri.getQueryParameter("response");
        if (encoded == null || encoded.trim().isEmpty()) return null;

        try {
            String decoded = new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
            JSONObject response = new JSONObject(decoded);
            Map<String, Object> result = new HashMap<>();
            int code = response.optInt("code", 0);
            String reason = firstText(response, "reason", "message");
            // A decline comes back as a map with status declined, plus the reason when there is
            // one, not as a channel error.
            if (code != 0 || reason != null) {
                result.put("status", "declined");
                if (reason != null) result.put("message", reason);
                result.put("receipts", new HashMap<String, String>());
                return result;
            }

            JSONObject payment = firstPayment(response);
            // Unlike the plugin's transactionFromPayload, this map has no method, operation,
            // serviceProviderCnpj, cieloCode, orderId or amount keys.
            result.put("status", "approved");
            result.put("nsu", firstText(payment, "cieloCode", "nsu", "paymentId"));
            result.put("hostNsu", firstText(payment, "cieloCode", "nsu"));
            result.put("authorizationCode", firstText(payment, "authCode", "authorizationCode"));
            result.put("terminalTransactionCode", firstText(response, "id", "orderId"));
            result.put("cardBrandName", firstText(payment, "brand", "cardBrand"));
            result.put("installments", payment.optInt("installments", 1));
            result.put("raw", response.toString());
            result.put("receipts", new HashMap<String, String>());
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same selection as the plugin's firstPayment: first array element, then the single payment
     * object, then an empty object.
     */
    private static JSONObject firstPayment(JSONObject response) {
        JSONArray payments = response.optJSONArray("payments");
        if (payments != null && payments.length() > 0) {
            JSONObject payment = payments.optJSONObject(0);
            if (payment != null) return payment;
        }
        JSONObject payment = response.optJSONObject("payment");
        return payment != null ? payment : new JSONObject();
    }

    private static String firstText(JSONObject json, String... keys) {
        if (json == null) return null;
        for (String key : keys) {
            String value = json.optString(key, null);
            if (value != null && !value.trim().isEmpty()) return value;
        }
        return null;
    }
}
