/*
 * Connects a Flutter method channel to an external Android payment app through intents. A "pay" or
 * "reverse" call builds a request URI from the Dart arguments, stores the channel Result as the
 * one pending operation and launches the app's activity. The answer comes back later as a return
 * intent. The static handleCallbackIntent passes it to the attached instance, which turns the
 * returned URI's query parameters into a map, may broadcast an automatic confirmation and
 * completes the stored Result. Engine attachment registers the channel and the static instance
 * reference, and activity attachment supplies the Activity needed to launch, broadcast and read
 * package info.
 */
package br.com.melbevel.tef.paygo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PaygoPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler {
    /**
     * Must match the channel name used on the Dart side, or calls never reach onMethodCall.
     */
    private static final String CHANNEL = "br.com.melbevel.tef/paygo";
    private static final String ACTION_PAYMENT = "br.com.setis.payment.TRANSACTION";
    /**
     * handleCallback accepts a returned URI only when it has both this host and RETURN_SCHEME.
     */
    private static final String RETURN_HOST = "payment";

    /**
     * Package-private, unlike the other constants, so it is visible to other classes in this
     * package.
     */
    static final String RETURN_SCHEME = "moura-tef-paygo";

    /**
     * Static so the static handleCallbackIntent can reach the current instance. It is weak so that
     * holding it does not keep a detached plugin alive.
     */
    private static WeakReference<PaygoPlugin> activePlugin = new WeakReference<>(null);

    private MethodChannel channel;
    private Activity activity;
    /**
     * A non-null value means an operation is in flight. startPaygoActivity rejects new requests
     * with paygo.busy until handleCallback or a launch failure clears it.
     */
    private Result pendingResult;
    private String pendingOperation;
    private String pendingMethod;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        // Until this runs, or after detach resets it, handleCallbackIntent finds no instance and
        // returns false.
        activePlugin = new WeakReference<>(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        activePlugin = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        detachActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // A configuration change only swaps the Activity, so reattaching reuses the normal attach
        // path.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        detachActivity();
    }

    private void detachActivity() {
        // With no Activity, ensureReady rejects pay and reverse, and isAvailable reports false.
        activity = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "pay":
                startPayment(call, result);
                break;
            case "confirm":
            case "undo":
                // Both are answered at once with null and send nothing. Confirmation is instead
                // sent automatically from handleCallback.
                result.success(null);
                break;
            case "reverse":
                startReversal(call, result);
                break;
            case "isAvailable":
                result.success(activity != null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    // Entry point for the PayGo return intent, routed to the currently attached plugin instance.
    static boolean handleCallbackIntent(Intent intent) {
        PaygoPlugin plugin = activePlugin.get();
        return plugin != null && plugin.handleCallback(intent);
    }

    private boolean handleCallback(Intent intent) {
        Uri data = intent.getData();
        // Intents that lack data or are not addressed to the return scheme and host are reported
        // as unhandled.
        if (data == null || !RETURN_SCHEME.equals(data.getScheme()) || !RETURN_HOST.equals(data.getHost())) {
            return false;
        }

        Result result = pendingResult;
        // Without a pending call there is nothing to complete, for example when the same return
        // arrives a second time after the Result was already answered.
        if (result == null) {
            return false;
        }

        Map<String, Object> response = mapFromUri(data);
        String transactionResult = stringValue(response.get("transactionResult"));
        String confirmationTransactionId = stringValue(response.get("confirmationTransactionId"));
        // parseBoolean gives false for null and for any text other than "true" in any letter case.
        boolean requiresConfirmation = Boolean.parseBoolean(stringValue(response.get("requiresConfirmation")));

        // Confirms only on an approved result that asks for confirmation and has a non-empty id.
        // For example, result "0" with requiresConfirmation "true" and id "abc" broadcasts, while
        // result "5" never does.
        if ("0".equals(transactionResult) && requiresConfirmation
                && confirmationTransactionId != null && !confirmationTransactionId.isEmpty()) {
            confirmAutomatically(confirmationTransactionId);
        }

        // normalizeResponse reads pendingMethod and pendingOperation, so it must run before they
        // are cleared below.
        normalizeResponse(response, transactionResult);
        result.success(response);
        // Clearing pendingResult releases the busy lock for the next pay or reverse call.
        pendingResult = null;
        pendingMethod = null;
        pendingOperation = null;
        return true;
    }

    private void startPayment(@NonNull MethodCall call, @NonNull Result result) {
        if (!ensureReady(result)) {
            return;
        }

        Map<String, Object> args = call.arguments();
        String method = stringValue(args.get("method"));
        long amount = longValue(args.get("amountInCents"));
        // Defaults to 1 when absent. The card branch below raises 0 or negative values to 1, so 0
        // is sent as "1".
        int installments = intValue(args.get("installments"), 1);

        // The request travels as query parameters, with amount as a plain count of cents, so 1050
        // is sent as amount=1050.
        Uri.Builder builder = Uri.parse(RETURN_SCHEME + "://" + RETURN_HOST + "/input").buildUpon()
                .appendQueryParameter("operation", "VENDA")
                .appendQueryParameter("currencyCode", "986")
                .appendQueryParameter("amount", String.valueOf(amount))
                .appendQueryParameter("boardingTax", "0")
                .appendQueryParameter("serviceTax", "0");

        // The pix method uses the wallet mode with an unknown card type and no installments. Every
        // other method uses card mode with a card type from cardType.
        if ("pix".equals(method)) {
            builder.appendQueryParameter("paymentMode", "PAGAMENTO_CARTEIRA_VIRTUAL")
                    .appendQueryParameter("cardType", "CARTAO_DESCONHECIDO");
        } else {
            builder.appendQueryParameter("paymentMode", "PAGAMENTO_CARTAO")
                    .appendQueryParameter("cardType", cardType(method))
                    .appendQueryParameter("installments", String.valueOf(Math.max(installments, 1)));
        }

        startPaygoActivity(builder.build(), method, "pay", result);
    }

    private void startReversal(@NonNull MethodCall call, @NonNull Result result) {
        if (!ensureReady(result)) {
            return;
        }

        Map<String, Object> args = call.arguments();
        // castMap returns an empty map when merchant or extra is absent, so the lookups below
        // yield null instead of failing on the cast.
        Map<String, Object> merchant = castMap(args.get("merchant"));
        Map<String, Object> extra = castMap(merchant.get("extra"));
        String method = stringValue(args.get("method"));
        long amount = longValue(args.get("amountInCents"));
        String nsu;
        try {
            // A missing or empty nsu is reported to Dart as paygo.not_configured instead of being
            // thrown.
            nsu = requiredString(args.get("nsu"), "nsu");
        } catch (IllegalArgumentException e) {
            result.error("paygo.not_configured", e.getMessage(), null);
            return;
        }
        String authorizationCode = stringValue(extra.get("authorizationCode"));

        if (authorizationCode == null || authorizationCode.isEmpty()) {
            result.error(
                    "paygo.not_configured",
                    "PayGo exige authorizationCode em merchant.extra para estorno.",
                    null);
            return;
        }

        // A transactionDateTime in merchant.extra takes priority. Otherwise the required
        // transactionDate is used with six "0" characters appended.
        String transactionDateTime = stringValue(extra.get("transactionDateTime"));
        if (transactionDateTime == null || transactionDateTime.isEmpty()) {
            try {
                transactionDateTime = requiredString(args.get("transactionDate"), "transactionDate") + "000000";
            } catch (IllegalArgumentException e) {
                result.error("paygo.not_configured", e.getMessage(), null);
                return;
            }
        }

        // The original transaction amount is the same value as amount, so each reversal covers the
        // amount passed in.
        Uri.Builder builder = Uri.parse(RETURN_SCHEME + "://" + RETURN_HOST + "/input").buildUpon()
                .appendQueryParameter("operation", "CANCELAMENTO")
                .appendQueryParameter("currencyCode", "986")
                .appendQueryParameter("amount", String.valueOf(amount))
                .appendQueryParameter("boardingTax", "0")
                .appendQueryParameter("serviceTax", "0")
                .appendQueryParameter("originalTransactionAmount", String.valueOf(amount))
                .appendQueryParameter("originalTransactionDateTime", transactionDateTime)
                .appendQueryParameter("originalTransactionNsu", nsu)
                .appendQueryParameter("originalAuthorizationCode", authorizationCode);

        if ("pix".equals(method)) {
            builder.appendQueryParameter("paymentMode", "PAGAMENTO_CARTEIRA_VIRTUAL");
        } else {
            builder.appendQueryParameter("paymentMode", "PAGAMENTO_CARTAO")
                    .appendQueryParameter("cardType", cardType(method))
                    .appendQueryParameter("installments", String.valueOf(intValue(extra.get("installments"), 1)));
        }

        startPaygoActivity(builder.build(), method, "reverse", result);
    }

    private void startPaygoActivity(@NonNull Uri uri, String method, String operation, @NonNull Result result) {
        // Checked before any pending state is written, so a rejected call leaves the operation in
        // progress untouched.
        if (pendingResult != null) {
            result.error("paygo.busy", "Ja existe uma operacao PayGo em andamento.", null);
            return;
        }

        try {
            // The pending state is stored before the launch so that a return intent arriving
            // afterwards finds the Result to complete.
            pendingResult = result;
            pendingMethod = method;
            pendingOperation = operation;
            Intent intent = new Intent(ACTION_PAYMENT, uri);
            intent.putExtra("DadosAutomacao", automationData());
            intent.putExtra("Personalizacao", customizationData());
            intent.putExtra("package", activity.getPackageName());

            // A null result means no installed app handles the action. The pending Result is
            // released and the call fails without starting anything.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                pendingResult = null;
                result.error("paygo.device_not_found", "App PayGo nao encontrado no dispositivo.", null);
                return;
            }

            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            pendingResult = null;
            result.error("paygo.device_not_found", "App PayGo nao encontrado no dispositivo.", null);
        } catch (Exception e) {
            pendingResult = null;
            result.error("paygo.communication_error", "Erro ao iniciar PayGo: " + e.getMessage(), null);
        }
    }

    /**
     * Shared guard for pay and reverse. It answers the Result itself, so callers only need to
     * return when it gives false.
     */
    private boolean ensureReady(@NonNull Result result) {
        if (activity == null) {
            result.error("paygo.device_not_found", "Activity Android indisponivel para PayGo.", null);
            return false;
        }
        return true;
    }

    /**
     * The app's own versionName is reported, and "0.1.0" is used when the package lookup throws.
     */
    private String automationData() {
        String version;
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            version = "0.1.0";
        }

        return RETURN_SCHEME + "://" + RETURN_HOST + "/posData"
                + "?posDeveloper=ExampleDeveloper"
                + "&posName=PDVMobile"
                + "&allowDueAmount=true"
                + "&allowDiscount=true"
                + "&allowCashback=true"
                + "&allowShortReceipt=false"
                + "&allowDifferentReceipts=true"
                + "&posVersion=" + version;
    }

    /**
     * Each color is a percent-encoded hex value, where %23 is the encoded form of '#'.
     */
    private String customizationData() {
        return RETURN_SCHEME + "://" + RETURN_HOST + "/posCustomization"
                + "?fontColor=%23000000"
                + "&keyboardFontColor=%23000000"
                + "&editboxBackgroundColor=%23FFFFFF"
                + "&keyboardBackgroundColor=%23F4F4F4"
                + "&screenBackgroundColor=%23F4F4F4"
                + "&toolbarBackgroundColor=%23242424"
                + "&toolbarTextColor=%23FFFFFF"
                + "&menuSeparatorColor=%23F4F4F4"
                + "&releasedKeyColor=%23dedede"
                + "&pressedKeyColor=%23e1e1e1"
                + "&editboxTextColor=%23000000";
    }

    /**
     * "debit" maps to debit, "creditCash" and "creditInstallments" map to credit, and anything
     * else, including null, maps to the unknown card type.
     */
    private String cardType(String method) {
        if ("debit".equals(method)) {
            return "CARTAO_DEBITO";
        }
        if ("creditCash".equals(method) || "creditInstallments".equals(method)) {
            return "CARTAO_CREDITO";
        }
        return "CARTAO_DESCONHECIDO";
    }

    /**
     * getQueryParameter returns the first value of a repeated name, so only one value per key
     * reaches the map.
     */
    private Map<String, Object> mapFromUri(Uri uri) {
        Map<String, Object> map = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            map.put(name, uri.getQueryParameter(name));
        }
        return map;
    }

    /**
     * Adds keys under the names the Dart side reads, copied from the returned fields. Missing
     * source fields become null entries. The status is "approved" only when transactionResult is
     * exactly "0".
     */
    private void normalizeResponse(Map<String, Object> map, String transactionResult) {
        map.put("method", pendingMethod);
        map.put("operation", pendingOperation);
        map.put("status", "0".equals(transactionResult) ? "approved" : "declined");
        map.put("nsu", map.get("transactionNsu"));
        map.put("authorizationCode", map.get("authorizationCode"));
        map.put("terminalTransactionCode", map.get("uniqueId"));
        map.put("cardBrandName", map.get("brand"));
        map.put("serviceProviderCnpj", "06167186000154");

        // Both receipt copies are nested under "receipts", and each is null when the app returned
        // none.
        Map<String, Object> receipts = new HashMap<>();
        receipts.put("customerCopy", map.get("cardholderReceipt"));
        receipts.put("merchantCopy", map.get("merchantReceipt"));
        map.put("receipts", receipts);
    }

    // Broadcasts an automatic confirmation for transactions that PayGo reports as pending confirmation.
    private void confirmAutomatically(String transactionId) {
        // The confirmation id and a fixed automatic-confirmation status are passed inside a uri
        // extra on a broadcast, not by starting an activity.
        Intent intent = new Intent("br.com.setis.confirmation.TRANSACTION")
                .putExtra("uri", RETURN_SCHEME + "://confirmation/confirmation"
                        + "?confirmationTransactionId=" + transactionId
                        + "&transactionStatus=CONFIRMADO_AUTOMATICO");
        activity.sendBroadcast(intent);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> castMap(Object value) {
        // Any Map is accepted without checking key or value types. Anything else, including null,
        // becomes a new empty map.
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return new HashMap<>();
    }

    /**
     * Null and empty both count as missing, and the thrown message names the field so callers can
     * pass it straight to Dart.
     */
    private String requiredString(Object value, String field) {
        String stringValue = stringValue(value);
        if (stringValue == null || stringValue.isEmpty()) {
            throw new IllegalArgumentException("Campo obrigatorio ausente: " + field);
        }
        return stringValue;
    }

    private String stringValue(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Numbers from the channel are converted directly, and any other value is parsed from its
     * text.
     */
    private long longValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(value.toString());
    }

    /**
     * Only null falls back, so a non-numeric string makes parseInt throw NumberFormatException.
     */
    private int intValue(Object value, int fallback) {
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString());
    }
}
