/*
 * Bridges a Flutter method channel to external payment and cancel apps that are opened by deep
 * link. A pay or reverse call is checked by prepare, which parks the channel Result and the
 * operation details in instance fields. Then open fires an ACTION_VIEW intent and returns without
 * answering Dart. The answer comes later, when a callback intent reaches handleCallbackIntent
 * through the static weak reference and is routed to handlePayment or handleCancellation. Those
 * methods, or fail on any error, give the parked Result its reply and reset the state through
 * clearPending; prepare rejects new calls while a Result is parked, so at most one operation is in
 * flight.
 */
package br.com.melbevel.tef.stone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stone plugin for Flutter.
 *
 * <p>Supported today:
 * <ul>
 *   <li>{@code pay} → Stone deep link flow.</li>
 *   <li>{@code reverse} → Stone cancel deep link flow using an atk provided
 *       by merchant.extra or nsu.</li>
 *   <li>{@code undo} and {@code confirm} as no-ops.</li>
 * </ul>
 */
public class StonePlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Scheme that prepare sets as the expected return scheme and that open passes to the external
     * app, so its reply can be told apart from other links.
     */
    static final String CALLBACK_SCHEME = "moura-tef-stone";

    private static final String CHANNEL = "br.com.melbevel.tef/stone";

    /**
     * Lets the static handleCallbackIntent reach the instance most recently attached to an engine;
     * detaching from any engine resets it to empty.
     */
    private static WeakReference<StonePlugin> activePlugin = new WeakReference<>(null);

    private Context appContext;

    private MethodChannel channel;
    private Activity activity;

    /**
     * Non-null exactly while a pay or reverse waits for its callback; prepare uses it as the busy
     * flag, and clearPending is the single place that resets it.
     */
    private MethodChannel.Result pendingResult;
    private String pendingOperation;
    private String pendingMethod;
    private String expectedReturnScheme;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        appContext = binding.getApplicationContext();
        activePlugin = new WeakReference<>(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        clearPending();
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        activePlugin = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        detachActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        detachActivity();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "isAvailable":
                result.success(activity != null);
                break;
            case "pay":
                startPayment(call, result);
                break;
            case "reverse":
                startReversal(call, result);
                break;
            case "recoverLastResult":
                recoverLastResult(call, result);
                break;
            case "confirm":
            case "undo":
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Returns true only when the intent was taken as the reply to the pending operation; returns
     * false when no instance is attached or the intent is not a matching reply.
     */
    static boolean handleCallbackIntent(@NonNull Intent intent) {
        StonePlugin plugin = activePlugin.get();
        return plugin != null && plugin.handleCallbackIntentInternal(intent);
    }

    private boolean handleCallbackIntentInternal(@NonNull Intent intent) {
        Uri uri = intent.getData();
        // Without a parked Result there is no one to answer, and the success paths below would
        // dereference a null Result.
        if (uri == null || pendingResult == null) {
            return false;
        }

        if (expectedReturnScheme != null && !expectedReturnScheme.equals(uri.getScheme())) {
            return false;
        }

        // A reply whose host is cancel comes from the reversal flow; any other host, or none, is
        // read as a payment reply.
        if ("cancel".equals(uri.getHost())) {
            handleCancellation(uri);
        } else {
            handlePayment(uri);
        }
        return true;
    }

    // ---------- Payment ----------

    private void startPayment(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String method = string(call.arguments(), "method");
        if (!prepare(call, result, "pay", method)) return;

        // Runs after prepare succeeds but before the arguments are parsed, so the stored coupon is
        // replaced and any old result URI is cleared even when the amount later proves invalid.
        StoneRecoveryStore.begin(appContext, string(call.arguments(), "couponNumber"));

        try {
            Map<?, ?> args = call.arguments();
            long amountInCents = longValue(args.get("amountInCents"), "amountInCents");
            String transactionType = transactionType(args);
            // A missing, unparsable or below-one value becomes 1; for example "0" gives max(1, 0)
            // = 1, which later yields installment_type NONE.
            int installments = Math.max(1, intOrDefault(args.get("installments"), 1));

            Uri.Builder builder = new Uri.Builder()
                .scheme("payment-app")
                .authority("pay")
                .appendQueryParameter("return_scheme", expectedReturnScheme)
                .appendQueryParameter("amount", String.valueOf(amountInCents))
                .appendQueryParameter("transaction_type", transactionType);

            // Only a type that is exactly CREDIT carries installment fields; an explicit
            // merchant.extra type spelled any other way skips them.
            if ("CREDIT".equals(transactionType)) {
                builder.appendQueryParameter(
                    "installment_type",
                    installmentType(args, installments)
                );
                builder.appendQueryParameter("installment_count", String.valueOf(installments));
            }

            sendProgress("processing", "Abrindo Stone");
            open(builder.build());
        } catch (Exception e) {
            // Parse errors, such as a missing amountInCents, end here; fail answers the parked
            // Result and clears the state so a new call is accepted.
            fail("stone.pay.error", e.getMessage(), exceptionDetails("pay", e));
        }
    }

    private void startReversal(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String method = string(call.arguments(), "method");
        if (!prepare(call, result, "reverse", method)) return;

        try {
            Map<?, ?> args = call.arguments();
            Map<?, ?> merchant = map(args.get("merchant"));
            Map<?, ?> extra = map(merchant.get("extra"));

            // Order of lookup is extra atk, then authorizationTransactionKey, then top-level nsu;
            // firstString skips blank extra values, but a blank nsu is caught only by the check
            // below.
            String atk = firstString(extra, "atk", "authorizationTransactionKey");
            if (atk == null) atk = string(args, "nsu");
            if (atk == null || atk.trim().isEmpty()) {
                fail(
                    "stone.reverse.invalid_request",
                    "Estorno Stone exige atk em merchant.extra ou nsu.",
                    baseError("reverse")
                );
                return;
            }

            Uri uri = new Uri.Builder()
                .scheme("cancel-app")
                .authority("cancel")
                .appendQueryParameter("returnscheme", expectedReturnScheme)
                .appendQueryParameter("atk", atk)
                .appendQueryParameter("amount", String.valueOf(longValue(args.get("amountInCents"), "amountInCents")))
                .build();

            sendProgress("processing", "Abrindo estorno Stone");
            open(uri);
        } catch (Exception e) {
            fail("stone.reverse.error", e.getMessage(), exceptionDetails("reverse", e));
        }
    }

    private void recoverLastResult(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Answers at once without parking anything; consume returns null when no result is stored
        // or the coupon does not match.
        result.success(StoneRecoveryStore.consume(appContext, string(call.arguments(), "couponNumber")));
    }

    /**
     * Rejections here answer the given result directly, because nothing is parked yet and fail
     * would have no Result to reply to.
     */
    private boolean prepare(@NonNull MethodCall call, @NonNull MethodChannel.Result result, @NonNull String operation, @Nullable String method) {
        if (activity == null) {
            result.error("stone.activity_unavailable", "Activity nao esta disponivel.", baseError(operation));
            return false;
        }
        if (pendingResult != null) {
            result.error("stone.busy", "Ja existe uma transacao Stone em andamento.", baseError(operation));
            return false;
        }

        // Set before the Result is parked, so whenever pendingResult is non-null the scheme check
        // in handleCallbackIntentInternal is active.
        expectedReturnScheme = CALLBACK_SCHEME;

        pendingResult = result;
        pendingOperation = operation;
        pendingMethod = method;
        return true;
    }

    private void open(@NonNull Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        try {
            // startActivity returns immediately; the parked Result stays open until the callback
            // arrives.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // pendingOperation is read while building the arguments, before fail clears it, so the
            // details still name the operation.
            fail("stone.device_not_found", "App Stone nao encontrado no dispositivo.", exceptionDetails(pendingOperation, e));
        }
    }

    private void handlePayment(@NonNull Uri uri) {
        String code = uri.getQueryParameter("code");
        // Any code other than exactly "0", including an absent one, is a decline; the whole query
        // string becomes the error details.
        if (!"0".equals(code)) {
            String message = uri.getQueryParameter("message");
            fail("stone.declined", message == null ? "Pagamento Stone nao aprovado." : message, uriToMap(uri));
            return;
        }

        // The Result is copied out before clearPending nulls the field, and the transaction is
        // built first because it reads pendingMethod.
        MethodChannel.Result result = pendingResult;
        Map<String, Object> transaction = transactionFromUri(uri, "pay");
        clearPending();
        result.success(transaction);
    }

    private void handleCancellation(@NonNull Uri uri) {
        String success = uri.getQueryParameter("success");
        // Compared case-insensitively, so "TRUE" is accepted; a missing success parameter counts
        // as declined.
        if (!"true".equalsIgnoreCase(success)) {
            String reason = uri.getQueryParameter("reason");
            fail("stone.reverse.declined", reason == null ? "Cancelamento Stone nao aprovado." : reason, uriToMap(uri));
            return;
        }

        MethodChannel.Result result = pendingResult;
        Map<String, Object> transaction = transactionFromUri(uri, "reverse");
        transaction.put("status", "approved");
        clearPending();
        result.success(transaction);
    }

    @NonNull
    private Map<String, Object> transactionFromUri(@NonNull Uri uri, @NonNull String operation) {
        Map<String, Object> map = uriToMap(uri);
        map.put("status", "approved");
        map.put("method", pendingMethod);
        map.put("operation", operation);
        // Raw query parameters are copied first, so these named keys overwrite same-named
        // parameters; for atk=A&authorization_code=B, nsu is A, authorizationCode is B and
        // terminalTransactionCode is A.
        map.put("nsu", firstQuery(uri, "atk", "authorization_code", "authorizationcode", "authorizationCode"));
        map.put("authorizationCode", firstQuery(uri, "authorization_code", "authorizationcode", "authorizationCode"));
        map.put("terminalTransactionCode", firstQuery(uri, "atk", "transaction_id", "transactionid"));
        map.put("receipts", new HashMap<String, Object>());
        return map;
    }

    @NonNull
    private String transactionType(@NonNull Map<?, ?> args) {
        Map<?, ?> merchant = map(args.get("merchant"));
        Map<?, ?> extra = map(merchant.get("extra"));

        // An explicit value is returned as given, without normalize, and overrides the method
        // argument.
        String explicit = firstString(extra, "transactionType", "formaPagamento");
        if (explicit != null) return explicit;

        // normalize maps "PIX" to pix, but "Debit_Card" becomes "debitcard", which matches nothing
        // and falls through to CREDIT.
        String method = normalize(string(args, "method"));
        if ("pix".equals(method)) return "PIX";
        if ("debit".equals(method)) return "DEBIT";
        return "CREDIT";
    }

    @NonNull
    private String installmentType(@NonNull Map<?, ?> args, int installments) {
        if (installments <= 1) return "NONE";
        String mode = normalize(string(args, "installmentMode"));
        // Any mode other than issuer after normalize, including a missing one, gives MERCHANT.
        return "issuer".equals(mode) ? "ISSUER" : "MERCHANT";
    }

    @NonNull
    private Map<String, Object> uriToMap(@NonNull Uri uri) {
        Map<String, Object> out = new HashMap<>();
        // For a repeated parameter, getQueryParameter yields only its first value.
        for (String name : uri.getQueryParameterNames()) {
            out.put(name, uri.getQueryParameter(name));
        }
        return out;
    }

    private void sendProgress(@NonNull String status, @NonNull String message) {
        // Progress events are dropped silently once the plugin has detached from the engine.
        if (channel == null) return;
        Map<String, Object> event = new HashMap<>();
        event.put("status", status);
        event.put("message", message);
        channel.invokeMethod("progress", event);
    }

    /**
     * Always clears the state, even when nothing is parked, in which case no reply is sent.
     */
    private void fail(@NonNull String code, @Nullable String message, @Nullable Object details) {
        MethodChannel.Result result = pendingResult;
        clearPending();
        if (result != null) {
            result.error(code, message, details);
        }
    }

    private void clearPending() {
        pendingResult = null;
        pendingOperation = null;
        pendingMethod = null;
        expectedReturnScheme = null;
    }

    /**
     * Any parked Result stays in place; while no activity is attached, isAvailable reports false
     * and prepare rejects new operations.
     */
    private void detachActivity() {
        activity = null;
    }

    @NonNull
    private Map<String, Object> exceptionDetails(@Nullable String operation, @NonNull Exception e) {
        Map<String, Object> details = baseError(operation);
        details.put("exception", e.getClass().getName());
        return details;
    }

    @NonNull
    private Map<String, Object> baseError(@Nullable String operation) {
        Map<String, Object> out = new HashMap<>();
        out.put("pluginId", "stone");
        out.put("method", operation);
        return out;
    }

    @NonNull
    private static Map<?, ?> map(@Nullable Object value) {
        // A value that is not a Map yields a fresh empty map, so chained lookups such as merchant
        // then extra need no null checks.
        return value instanceof Map ? (Map<?, ?>) value : new HashMap<>();
    }

    @Nullable
    private static String string(@Nullable Map<?, ?> map, @NonNull String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }

    @Nullable
    private static String firstString(@Nullable Map<?, ?> map, @NonNull String... keys) {
        if (map == null) return null;
        for (String key : keys) {
            Object value = map.get(key);
            // The whitespace check uses a trimmed copy, but the untrimmed original is returned.
            if (value != null && !value.toString().trim().isEmpty()) return value.toString();
        }
        return null;
    }

    @Nullable
    private static String firstQuery(@NonNull Uri uri, @NonNull String... keys) {
        for (String key : keys) {
            String value = uri.getQueryParameter(key);
            if (value != null && !value.trim().isEmpty()) return value;
        }
        return null;
    }

    private static int intOrDefault(@Nullable Object value, int fallback) {
        if (value == null) return fallback;
        // Numbers are truncated, so 2.9 becomes 2; text that will not parse falls back instead of
        // throwing.
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(value.toString());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static long longValue(@Nullable Object value, @NonNull String field) {
        // With no fallback, null becomes the text "null" and fails to parse; "1500" gives 1500,
        // and a failure throws IllegalArgumentException naming the field.
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Campo invalido: " + field);
        }
    }

    @NonNull
    private static String normalize(@Nullable String value) {
        // Lower-cases and strips underscores and hyphens, so "Issuer_Mode" becomes "issuermode".
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    }
}
