package br.com.melbevel.tef.cielolio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per Flutter engine, keeping at most one payment app operation outstanding.
 */
public class CieloLioPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private static final String CHANNEL = "br.com.melbevel.tef/cielo_lio";
    /**
     * Scheme and host that a callback URI must carry. CieloLioRecoveryStore.saveResult uses the
     * same pair, so the live path and the stored path accept the same URIs.
     */
    static final String CALLBACK_SCHEME = "moura-tef-cielo-lio";
    static final String CALLBACK_HOST = "response";
    private static final String CALLBACK_URI = CALLBACK_SCHEME + "://" + CALLBACK_HOST;
    /**
     * 600,000 ms, that is 10 minutes, before a pending operation fails with cielo_lio.timeout.
     */
    private static final long TIMEOUT_MS = 600_000L;
    /**
     * Build-time fallbacks, used only when the merchant extra map has no non-blank accessToken or
     * clientId.
     */
    private static final String ACCESS_TOKEN = BuildConfig.CIELO_LIO_ACCESS_TOKEN;
    private static final String CLIENT_ID = BuildConfig.CIELO_LIO_CLIENT_ID;

    /**
     * Weak, so the static callback entry point can reach the attached instance without keeping it
     * alive. Each engine attach replaces it and engine detach empties it, so the last attached
     * engine receives callbacks.
     */
    private static WeakReference<CieloLioPlugin> activePlugin = new WeakReference<CieloLioPlugin>(null);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MethodChannel channel;
    private Context appContext;
    private Activity activity;
    /**
     * Pending state for the single outstanding operation, set together in preparePending and
     * cleared together in clearPending. A non-null pendingResult marks the plugin busy.
     */
    private MethodChannel.Result pendingResult;
    private String pendingOperation;
    private String pendingMethod;
    private Runnable timeoutRunnable;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        appContext = binding.getApplicationContext();
        activePlugin = new WeakReference<CieloLioPlugin>(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Drops any pending result and its posted timeout before the channel goes away, so the
        // timeout cannot fire after detach.
        clearPending();
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        activePlugin = new WeakReference<CieloLioPlugin>(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the Activity reference is dropped. A pending operation keeps waiting and can still
        // finish through a callback or the timeout.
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
                // Reports only whether an Activity is attached. It does not check that the payment
                // app is installed; openDeepLink finds that out.
                result.success(activity != null);
                break;
            case "pay":
                startPayment(call, result);
                break;
            case "reverse":
                startReversal(call, result);
                break;
            case "confirm":
            // Acknowledged with null and nothing more; no request is sent to the payment app.
            case "undo":
                result.success(null);
                break;
            case "recoverLastResult":
                recoverLastResult(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    static boolean handleCallbackIntent(Intent intent) {
        CieloLioPlugin plugin = activePlugin.get();
        return plugin != null && plugin.handleCallbackIntentInternal(intent);
    }

    private boolean handleCallbackIntentInternal(Intent intent) {
        Uri uri = intent.getData();
        // A callback arriving with nothing pending, for example after the timeout already fired,
        // is rejected here instead of being parsed.
        if (uri == null || pendingResult == null) {
            return false;
        }
        if (!CALLBACK_SCHEME.equals(uri.getScheme()) || !CALLBACK_HOST.equals(uri.getHost())) {
            return false;
        }

        handleCallback(uri);
        return true;
    }

    private void startPayment(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // The method argument is read before validation so preparePending can store it for the
        // final result. A null argument map yields null here.
        String method = string(call.<Map<String, Object>>arguments(), "method");
        if (!preparePending(result, "pay", method)) {
            return;
        }

        // Runs before the credential check and the request build, so the coupon is recorded even
        // when this attempt later fails.
        CieloLioRecoveryStore.begin(appContext, string(call.<Map<String, Object>>arguments(), "couponNumber"));
        try {
            // A null argument map makes args.get throw, and the catch below turns that into
            // cielo_lio.pay.error like any other build failure.
            Map<?, ?> args = call.arguments();
            Map<?, ?> merchant = map(args.get("merchant"));
            Map<?, ?> extra = map(merchant.get("extra"));
            String accessToken = credential(extra, "accessToken", ACCESS_TOKEN);
            String clientId = credential(extra, "clientId", CLIENT_ID);
            // Reached when neither the extra map nor the fallback constant supplies both
            // credentials. The pending Result is failed and cleared before any link is opened.
            if (accessToken.isEmpty() || clientId.isEmpty()) {
                failPending(
                    "cielo_lio.not_configured",
                    "Credenciais Cielo LIO ausentes (configure cielo.lio.* em local.properties).",
                    baseError("pay")
                );
                return;
            }

            JSONObject request = new JSONObject();
            request.put("accessToken", accessToken);
            request.put("clientID", clientId);
            request.put("email", firstString(extra, "email", "customerEmail"));
            // Installments default to 1 when absent or unparsable and are floored at 1, so 0 or -2
            // are sent as 1.
            request.put("installments", Math.max(1, intOrDefault(args.get("installments"), 1)));
            request.put("paymentCode", paymentCode(args));
            // intValue throws for a missing or non-numeric amount; a Double such as 1999.0 is
            // truncated to 1999.
            request.put("value", intValue(args.get("amountInCents"), "amountInCents"));
            request.put("items", items(args));

            sendProgress("processing", "Abrindo Cielo LIO");
            // The request JSON travels Base64-encoded in the query. The urlCallback parameter
            // tells the payment app which URI to open with its answer.
            String deepLink = "lio://payment?request=" + encode(request)
                + "&urlCallback=" + CALLBACK_URI;
            // On success the Result stays pending. It is settled later by handleCallback or by the
            // timeout, not by this method.
            openDeepLink(deepLink);
        } catch (Exception exception) {
            failPending("cielo_lio.pay.error", exception.getMessage(), exceptionDetails("pay", exception));
        }
    }

    private void startReversal(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Unlike startPayment, this path does not call CieloLioRecoveryStore.begin.
        String method = string(call.<Map<String, Object>>arguments(), "method");
        if (!preparePending(result, "reverse", method)) {
            return;
        }

        try {
            Map<?, ?> args = call.arguments();
            Map<?, ?> merchant = map(args.get("merchant"));
            Map<?, ?> extra = map(merchant.get("extra"));
            String accessToken = credential(extra, "accessToken", ACCESS_TOKEN);
            String clientId = credential(extra, "clientId", CLIENT_ID);
            if (accessToken.isEmpty() || clientId.isEmpty()) {
                failPending(
                    "cielo_lio.not_configured",
                    "Credenciais Cielo LIO ausentes (configure cielo.lio.* em local.properties).",
                    baseError("reverse")
                );
                return;
            }

            JSONObject request = new JSONObject();
            request.put("accessToken", accessToken);
            request.put("clientID", clientId);
            // required throws IllegalArgumentException naming the first key (orderId, cieloCode or
            // authCode) when all its keys are missing or blank. The catch reports this as
            // cielo_lio.reverse.error.
            request.put("id", required(extra, "orderId"));
            request.put("cieloCode", required(extra, "cieloCode"));
            request.put("authCode", required(extra, "authCode", "authorizationCode"));
            request.put("value", intValue(args.get("amountInCents"), "amountInCents"));

            sendProgress("processing", "Abrindo estorno Cielo LIO");
            String deepLink = "lio://payment-reversal?request=" + encode(request)
                + "&urlCallback=" + CALLBACK_URI;
            openDeepLink(deepLink);
        } catch (Exception exception) {
            failPending("cielo_lio.reverse.error", exception.getMessage(), exceptionDetails("reverse", exception));
        }
    }

    private void recoverLastResult(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Map<String, Object> data = call.arguments();
        // Returns the stored transaction map, or null when nothing is stored or the stored coupon
        // differs from the one given. The pending state is left untouched.
        result.success(CieloLioRecoveryStore.consume(appContext, string(data, "couponNumber")));
    }

    private boolean preparePending(
        @NonNull MethodChannel.Result result,
        @NonNull String operation,
        @Nullable String method
    ) {
        // Both checks run before any state is set, so a rejected call leaves an operation already
        // in flight untouched.
        if (activity == null) {
            result.error(
                "cielo_lio.activity_unavailable",
                "Activity nao esta disponivel.",
                baseError(operation)
            );
            return false;
        }
        if (pendingResult != null) {
            result.error(
                "cielo_lio.busy",
                "Ja existe uma transacao Cielo LIO em andamento.",
                baseError(operation)
            );
            return false;
        }

        pendingResult = result;
        pendingOperation = operation;
        pendingMethod = method;
        // The timeout captures the operation name when it is created. When it fires, failPending
        // answers whatever Result is pending at that moment; clearPending removes this runnable
        // when the operation ends first.
        timeoutRunnable = () -> failPending(
            "cielo_lio.timeout",
            "Timeout aguardando retorno da Cielo LIO.",
            baseError(operation)
        );
        mainHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
        return true;
    }

    private void openDeepLink(@NonNull String deepLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // SINGLE_TOP and REORDER_TO_FRONT reuse and raise an existing instance of the target
        // Activity; NEW_DOCUMENT opens it as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Checking for a handler first lets a missing payment app fail at once instead of waiting
        // for the timeout.
        ComponentName component = intent.resolveActivity(activity.getPackageManager());
        if (component == null) {
            failPending(
                "cielo_lio.device_not_found",
                "App Cielo LIO (Ordermanager) nao encontrado no dispositivo.",
                baseError(pendingOperation)
            );
            return;
        }

        try {
            // startActivity can still throw after resolution succeeded. That case reports the same
            // code, with the exception class added.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            failPending(
                "cielo_lio.device_not_found",
                "App Cielo LIO (Ordermanager) nao encontrado no dispositivo.",
                exceptionDetails(pendingOperation, exception)
            );
        }
    }

    private void handleCallback(@NonNull Uri uri) {
        String encoded = uri.getQueryParameter("response");
        // No response parameter means the payment app returned without a payload. Its optional
        // message parameter becomes the error text.
        if (encoded == null || encoded.trim().isEmpty()) {
            String cancelled = uri.getQueryParameter("message");
            failPending(
                "cielo_lio.cancelled",
                cancelled != null ? cancelled : "Operacao Cielo LIO cancelada ou sem resposta.",
                baseError(pendingOperation)
            );
            return;
        }

        try {
            // Invalid Base64 or invalid JSON lands in the catch as cielo_lio.response.error.
            String decoded = new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
            JSONObject response = new JSONObject(decoded);
            // Any non-zero code, or a non-blank reason or message, counts as a decline. For
            // example, code 5 with no reason fails with "Cielo LIO retornou code 5", and details
            // carry the code and the raw JSON.
            int code = response.optInt("code", 0);
            String reason = firstText(response, "reason", "message");
            if (code != 0 || reason != null) {
                Map<String, Object> details = baseError(pendingOperation);
                details.put("code", code);
                details.put("raw", response.toString());
                failPending("cielo_lio.declined", reason != null ? reason : "Cielo LIO retornou code " + code, details);
                return;
            }

            // The pending values are copied before clearPending nulls them. Clearing comes before
            // success, so a new operation can start as soon as Dart sees the result.
            MethodChannel.Result result = pendingResult;
            String operation = pendingOperation;
            String method = pendingMethod;
            clearPending();
            result.success(transactionFromPayload(response, operation, method));
        } catch (Exception exception) {
            failPending(
                "cielo_lio.response.error",
                "Erro ao processar resposta Cielo LIO.",
                exceptionDetails(pendingOperation, exception)
            );
        }
    }

    private Map<String, Object> transactionFromPayload(
        @NonNull JSONObject response,
        @Nullable String operation,
        @Nullable String method
    ) {
        // Missing payment data yields an empty object, so each lookup below falls back to null or
        // its default instead of throwing.
        JSONObject payment = firstPayment(response);
        Map<String, Object> result = new HashMap<>();
        result.put("status", "approved");
        result.put("method", method);
        result.put("operation", operation);
        // nsu prefers cieloCode, then nsu, then paymentId. hostNsu uses the same order without
        // paymentId, so when cieloCode is present both equal it.
        result.put("nsu", firstText(payment, "cieloCode", "nsu", "paymentId"));
        result.put("hostNsu", firstText(payment, "cieloCode", "nsu"));
        result.put("authorizationCode", firstText(payment, "authCode", "authorizationCode"));
        result.put("terminalTransactionCode", firstText(response, "id", "orderId"));
        result.put("cardBrandName", firstText(payment, "brand", "cardBrand"));
        result.put("installments", payment.optInt("installments", 1));
        result.put("serviceProviderCnpj", "01027058000191");
        result.put("receipts", new HashMap<String, String>());
        result.put("raw", response.toString());

        result.put("cieloCode", firstText(payment, "cieloCode"));
        result.put("orderId", firstText(response, "id"));
        // Example: paidAmount 1500 on the payment and pendingAmount 500 only on the order give
        // capturedAmountInCents 1500 and pendingAmountInCents 500. A zero or absent paidAmount
        // omits the captured key, while the pending key is always present, 0 by default.
        final long capturedCents = amountInCents(payment, response, "paidAmount");
        final long pendingCents = amountInCents(payment, response, "pendingAmount");
        if (capturedCents > 0) {
            result.put("capturedAmountInCents", capturedCents);
        }
        result.put("pendingAmountInCents", pendingCents);
        return result;
    }

    private long amountInCents(
        @NonNull JSONObject payment,
        @NonNull JSONObject response,
        @Nullable String key
    ) {
        // Usa o valor do pagamento quando presente; senao, o do pedido.
        if (payment.has(key)) {
            return payment.optLong(key, 0);
        }
        // When neither object has the key, the amount is 0.
        return response.optLong(key, 0);
    }

    @NonNull
    private JSONObject firstPayment(@NonNull JSONObject response) {
        // The first element of a payments array wins. A single payment object is the fallback;
        // otherwise an empty object is returned, so callers never get null.
        JSONArray payments = response.optJSONArray("payments");
        if (payments != null && payments.length() > 0) {
            JSONObject payment = payments.optJSONObject(0);
            if (payment != null) {
                return payment;
            }
        }

        JSONObject payment = response.optJSONObject("payment");
        return payment != null ? payment : new JSONObject();
    }

    @NonNull
    private JSONArray items(@NonNull Map<?, ?> args) throws Exception {
        JSONArray items = new JSONArray();
        JSONObject item = new JSONObject();
        // The whole sale is sent as one item with quantity 1 and unitPrice equal to the total, so
        // the item sum matches the request value. Without a coupon or sale reference the sku is a
        // random UUID, different on each call.
        String couponNumber = firstString(args, "couponNumber", "saleReference");
        item.put("sku", couponNumber != null ? couponNumber : UUID.randomUUID().toString());
        item.put("name", "Venda");
        item.put("quantity", 1);
        item.put("unitOfMeasure", "unidade");
        item.put("unitPrice", intValue(args.get("amountInCents"), "amountInCents"));
        items.put(item);
        return items;
    }

    @NonNull
    private String paymentCode(@NonNull Map<?, ?> args) {
        Map<?, ?> merchant = map(args.get("merchant"));
        Map<?, ?> extra = map(merchant.get("extra"));
        // A code set in the merchant extra map overrides the derivation below.
        String configured = firstString(extra, "paymentCode", "formaPagamento");
        if (configured != null) {
            return configured;
        }

        // normalize lowercases and strips underscores and hyphens, so DEBIT, Debit and de-bit all
        // match debit.
        String method = normalize(string(args, "method"));
        String installmentMode = normalize(string(args, "installmentMode"));
        int installments = intOrDefault(args.get("installments"), 1);
        if ("debit".equals(method)) {
            return "DEBITO_AVISTA";
        }
        if ("pix".equals(method)) {
            return "PIX";
        }
        // Example: method credit, installments 3 and installmentMode ISSUER give
        // CREDITO_PARCELADO_ADM. The same call with any other mode gives CREDITO_PARCELADO_LOJA,
        // and 1 installment gives CREDITO_AVISTA. Debit and pix ignore installments.
        if (installments > 1 && "issuer".equals(installmentMode)) {
            return "CREDITO_PARCELADO_ADM";
        }
        if (installments > 1) {
            return "CREDITO_PARCELADO_LOJA";
        }
        return "CREDITO_AVISTA";
    }

    @NonNull
    private String encode(@NonNull JSONObject request) {
        // NO_WRAP keeps the output on one line, so no line breaks end up inside the deep link
        // query.
        return Base64.encodeToString(
            request.toString().getBytes(StandardCharsets.UTF_8),
            Base64.NO_WRAP
        );
    }

    private void failPending(
        @NonNull String code,
        @Nullable String message,
        @Nullable Object details
    ) {
        // The Result is taken before clearing, so it is answered only after the plugin is no
        // longer busy. With nothing pending the call does nothing, so a second failure for the
        // same operation is ignored.
        MethodChannel.Result result = pendingResult;
        clearPending();
        if (result != null) {
            result.error(code, message, details);
        }
    }

    private void clearPending() {
        // Removing the posted timeout stops it from failing a later operation that reuses the
        // pending fields.
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutRunnable = null;
        pendingResult = null;
        pendingOperation = null;
        pendingMethod = null;
    }

    private void detachActivity() {
        activity = null;
    }

    private void sendProgress(@NonNull String status, @Nullable String message) {
        if (channel == null) {
            return;
        }
        Map<String, Object> progress = new HashMap<>();
        progress.put("status", status);
        progress.put("message", message);
        // Sent to Dart as a progress method call with no reply handler. It is skipped when the
        // channel is detached.
        channel.invokeMethod("progress", progress);
    }

    @NonNull
    private Map<String, Object> exceptionDetails(@Nullable String operation, @NonNull Exception exception) {
        Map<String, Object> details = baseError(operation);
        details.put("exception", exception.getClass().getName());
        return details;
    }

    @NonNull
    private Map<String, Object> baseError(@Nullable String operation) {
        Map<String, Object> details = new HashMap<>();
        details.put("pluginId", "cielo_lio");
        // The method key holds the operation name, pay or reverse, not the payment method.
        details.put("method", operation);
        return details;
    }

    @NonNull
    private static Map<?, ?> map(@Nullable Object value) {
        // Non-map values, including null, become an empty map, so nested lookups such as
        // merchant.extra never throw.
        return value instanceof Map ? (Map<?, ?>) value : new HashMap<String, Object>();
    }

    @NonNull
    private static String required(@Nullable Map<?, ?> map, @NonNull String... keys) {
        String value = firstString(map, keys);
        if (value == null) {
            throw new IllegalArgumentException("Configuracao obrigatoria ausente: " + keys[0]);
        }
        return value;
    }

    @NonNull
    private static String credential(@Nullable Map<?, ?> map, @NonNull String key, @NonNull String fallback) {
        // A non-blank value in the map overrides the build-time fallback.
        String value = firstString(map, key);
        return value != null ? value : fallback;
    }

    @Nullable
    private static String string(@Nullable Map<?, ?> map, @NonNull String key) {
        Object value = map != null ? map.get(key) : null;
        return value != null ? value.toString() : null;
    }

    @Nullable
    private static String firstString(@Nullable Map<?, ?> map, @NonNull String... keys) {
        if (map == null) {
            return null;
        }
        for (String key : keys) {
            Object value = map.get(key);
            // Whitespace-only values are skipped, but a matching value is returned untrimmed.
            if (value != null && !value.toString().trim().isEmpty()) {
                return value.toString();
            }
        }
        return null;
    }

    @Nullable
    private static String firstText(@Nullable JSONObject json, @NonNull String... keys) {
        if (json == null) {
            return null;
        }
        for (String key : keys) {
            String value = json.optString(key, null);
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return null;
    }

    private static int intValue(@Nullable Object value, @NonNull String field) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // null turns into the text null and fails parsing, so a missing field raises "Campo
            // invalido" with the field name.
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception exception) {
            throw new IllegalArgumentException("Campo invalido: " + field);
        }
    }

    /**
     * Unlike intValue, bad or missing input falls back to the default without an error. Text such
     * as 2.5 does not parse, so it also yields the default.
     */
    private static int intOrDefault(@Nullable Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (Exception exception) {
            return defaultValue;
        }
    }

    @NonNull
    private static String normalize(@Nullable String value) {
        // Locale.ROOT keeps lowercasing independent of the device language.
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    }
}
