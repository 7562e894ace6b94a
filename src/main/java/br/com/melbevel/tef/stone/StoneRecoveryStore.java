/*
 * Keeps, in a private SharedPreferences file, the coupon number of the current payment and, if
 * saved, the payment app's result URI, so a result can be read back later. begin records the
 * coupon and drops any old URI, saveResult stores a URI whose host is not cancel, and consume
 * returns the stored URI once as a transaction map and then deletes both keys.
 */
package br.com.melbevel.tef.stone;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

final class StoneRecoveryStore {
  private static final String PREFS = "moura_tef_stone_recovery";
  private static final String KEY_COUPON = "coupon";
  private static final String KEY_RESULT_URI = "result_uri";

  private StoneRecoveryStore() {}

  @NonNull
  private static SharedPreferences prefs(@NonNull Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * A null coupon is stored as an empty string, so a later consume with a real coupon will not
   * match it.
   */
  static void begin(@Nullable Context context, @Nullable String coupon) {
    if (context == null) return;
    prefs(context)
      .edit()
      .putString(KEY_COUPON, coupon == null ? "" : coupon)
      .remove(KEY_RESULT_URI)
      .apply();
  }

  static void saveResult(@Nullable Context context, @Nullable Uri uri) {
    // Cancellation replies are never stored; only payment replies are kept.
    if (context == null || uri == null || "cancel".equals(uri.getHost())) return;
    prefs(context).edit().putString(KEY_RESULT_URI, uri.toString()).apply();
  }

  @Nullable
  static Map<String, Object> consume(@Nullable Context context, @Nullable String coupon) {
    if (context == null) return null;
    SharedPreferences prefs = prefs(context);
    String savedCoupon = prefs.getString(KEY_COUPON, null);
    String serialized = prefs.getString(KEY_RESULT_URI, null);
    // The check is skipped when either coupon is null; on a mismatch the entry is kept. For
    // example, after begin(null) stores "", consume("123") returns null.
    if (coupon != null && savedCoupon != null && !coupon.equals(savedCoupon)) return null;
    if (serialized == null) return null;

    // Both keys are removed, so each stored result can be read back at most once.
    prefs.edit().remove(KEY_RESULT_URI).remove(KEY_COUPON).apply();
    return transactionFromUri(Uri.parse(serialized));
  }

  @NonNull
  private static Map<String, Object> transactionFromUri(@NonNull Uri uri) {
    Map<String, Object> result = new HashMap<>();
    String code = uri.getQueryParameter("code");
    // Only a code of exactly "0" counts as approved; a missing code reads as declined.
    result.put("status", "0".equals(code) ? "approved" : "declined");
    result.put("nsu", firstQuery(uri, "atk", "authorizationcode", "authorizationCode"));
    result.put("authorizationCode", firstQuery(uri, "authorizationcode", "authorizationCode"));
    result.put("terminalTransactionCode", firstQuery(uri, "atk", "transactionid"));
    String message = uri.getQueryParameter("message");
    if (message != null) result.put("message", message);
    result.put("receipts", new HashMap<String, Object>());
    return result;
  }

  @Nullable
  private static String firstQuery(@NonNull Uri uri, @NonNull String... keys) {
    for (String key : keys) {
      String value = uri.getQueryParameter(key);
      if (value != null && !value.trim().isEmpty()) return value;
    }
    return null;
  }
}
