/*
 * Connects a Flutter method channel to an external Android activity that is started by intent and
 * returns its answer through onActivityResult. Dart calls pay, reverse or openAdminMenu. Each one
 * builds an intent from the shared merchant settings in baseIntent, adds the extras for that
 * operation, and hands it to startSitef, which launches it with startActivityForResult. The
 * Flutter reply is kept in pendingResult until onActivityResult turns the returned extras into a
 * map with a status, English aliases and receipts, so startSitef refuses a second launch while one
 * is pending. The activity attach and detach callbacks keep the activity reference and the result
 * listener up to date, and every operation fails early when no activity is attached.
 */
package br.com.melbevel.tef.sitef_intent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One instance is both the method-call handler and the activity-result listener, so the Dart
 * request and the later activity result meet through the pending fields below.
 */
public class SitefIntentPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {
  private static final String CHANNEL = "br.com.melbevel.tef/sitef_intent";
  private static final String ACTION_MSITEF = "br.com.softwareexpress.sitef.msitef.ACTIVITY_CLISITEF";
  /**
   * Tags the launch so that onActivityResult can ignore results from other activities that the
   * host started.
   */
  private static final int REQUEST_SITEF = 7301;

  private MethodChannel channel;
  private ActivityPluginBinding activityBinding;
  private Activity activity;
  /**
   * A non-null value means an operation is in flight. It is answered and cleared in
   * onActivityResult, or cleared in startSitef when the launch throws.
   */
  private MethodChannel.Result pendingResult;
  /**
   * Copied into the response's "method" field. It is null for the admin menu.
   */
  private String pendingMethod;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    // The Dart side must use the same CHANNEL name for its calls to reach onMethodCall.
    channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    if (channel != null) {
      channel.setMethodCallHandler(null);
    }
    channel = null;
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activityBinding = binding;
    activity = binding.getActivity();
    // Registering here lets onActivityResult receive results, and detachActivity unregisters so
    // that an old binding stops calling this instance.
    binding.addActivityResultListener(this);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A configuration change clears the activity until onReattachedToActivityForConfigChanges
    // restores it through onAttachedToActivity. pendingResult is kept across the change.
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

  private void detachActivity() {
    if (activityBinding != null) {
      activityBinding.removeActivityResultListener(this);
    }
    activityBinding = null;
    activity = null;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    switch (call.method) {
      case "isAvailable":
        // Reports only whether a host activity is attached. It does not check that any app handles
        // ACTION_MSITEF.
        result.success(activity != null);
        break;
      case "pay":
        startPay(call, result);
        break;
      case "reverse":
        startReverse(call, result);
        break;
      case "openAdminMenu":
        startAdminMenu(call, result);
        break;
      case "confirm":
      case "undo":
        // Both are acknowledged with null and launch no intent.
        result.success(null);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning false passes the result on to other listeners. A result that arrives with no
    // pending reply is also ignored.
    if (requestCode != REQUEST_SITEF || pendingResult == null) {
      return false;
    }

    Map<String, Object> response = mapSitefResponse(data);
    String codResp = stringValue(response.get("codResp"));
    // Only codResp "0" counts as approved. A missing intent yields "-1" from mapSitefResponse and
    // an absent CODRESP yields null, and both become declined.
    response.put("status", "0".equals(codResp) ? "approved" : "declined");
    response.put("method", pendingMethod);
    // Adds English-named aliases for the raw keys. HashMap stores null, so an absent NSU_SITEF
    // gives an "nsu" entry with a null value.
    response.put("nsu", response.get("nsuSitef"));
    response.put("hostNsu", response.get("nsuHost"));
    response.put("authorizationCode", response.get("codAutorizacao"));
    response.put("terminalTransactionCode", response.get("codTrans"));
    response.put("cardBrandName", response.get("bandeira"));
    response.put("installments", response.get("numParc"));

    Map<String, Object> receipts = new HashMap<>();
    receipts.put("merchantCopy", response.get("viaEstabelecimento"));
    receipts.put("customerCopy", response.get("viaCliente"));
    response.put("receipts", receipts);

    pendingResult.success(response);
    // Clearing after the reply lets startSitef accept the next operation and keeps this Result
    // from being answered twice.
    pendingResult = null;
    pendingMethod = null;
    return true;
  }

  private void startPay(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (!ensureReady(result)) {
      return;
    }

    // A missing merchant entry becomes an empty map through castMap, so baseIntent then throws for
    // the required fields and the caller gets sitef.not_configured.
    Map<String, Object> request = call.arguments();
    String method = stringValue(request.get("method"));
    Map<String, Object> merchant = castMap(request.get("merchant"));

    Intent intent;
    try {
      intent = baseIntent(request, merchant);
    } catch (IllegalArgumentException e) {
      result.error("sitef.not_configured", e.getMessage(), null);
      return;
    }
    intent.putExtra("modalidade", modalityForPayment(method));
    // The amount is sent in cents as a plain decimal string: 1250 becomes "1250", with no decimal
    // point.
    intent.putExtra("valor", String.valueOf(longValue(request.get("amountInCents"))));
    putIfNotNull(intent, "numeroCupom", stringValue(request.get("couponNumber")));
    putIfNotNull(intent, "operador", stringValue(request.get("operatorId")));

    // Defaults to 1 when absent. numParcelas is sent only for 2 or more, so 3 sends "3" and 1 or 0
    // send nothing.
    int installments = intValue(request.get("installments"), 1);
    if (installments > 1) {
      intent.putExtra("numParcelas", String.valueOf(installments));
    }

    startSitef(intent, method, result);
  }

  private void startReverse(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (!ensureReady(result)) {
      return;
    }

    Map<String, Object> request = call.arguments();
    Map<String, Object> merchant = castMap(request.get("merchant"));
    // For reversals the authorizationCode comes from merchant.extra, not from the top level of the
    // request.
    Map<String, Object> extra = castMap(merchant.get("extra"));
    String method = stringValue(request.get("method"));

    Intent intent;
    try {
      intent = baseIntent(request, merchant);
    } catch (IllegalArgumentException e) {
      result.error("sitef.not_configured", e.getMessage(), null);
      return;
    }
    // "pix" selects "123" and any other method, null included, selects "200".
    intent.putExtra("modalidade", "pix".equals(method) ? "123" : "200");
    intent.putExtra("valor", String.valueOf(longValue(request.get("amountInCents"))));

    // Sent as a serializable HashMap under tipoCampos. The numeric keys hold, in order, the amount
    // in cents, the date reordered by sitefDate, the nsu, and, when present, the authorization
    // code.
    HashMap<String, String> typedFields = new HashMap<>();
    typedFields.put("146", String.valueOf(longValue(request.get("amountInCents"))));
    typedFields.put("515", sitefDate(stringValue(request.get("transactionDate"))));
    typedFields.put("516", stringValue(request.get("nsu")));
    String authorizationCode = stringValue(extra.get("authorizationCode"));
    if (authorizationCode != null) {
      typedFields.put("517", authorizationCode);
    }
    intent.putExtra("tipoCampos", typedFields);

    startSitef(intent, method, result);
  }

  private void startAdminMenu(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (!ensureReady(result)) {
      return;
    }

    Map<String, Object> request = call.arguments();
    Map<String, Object> merchant = castMap(request.get("merchant"));

    Intent intent;
    try {
      intent = baseIntent(request, merchant);
    } catch (IllegalArgumentException e) {
      result.error("sitef.not_configured", e.getMessage(), null);
      return;
    }
    // Sends an empty valor because the menu carries no amount.
    intent.putExtra("modalidade", "110");
    intent.putExtra("valor", "");

    // Read from the top-level request, unlike baseIntent, which reads merchant.extra. putExtra
    // replaces an existing key, so these values override the merchant ones.
    Map<String, Object> extra = castMap(request.get("extra"));
    putIfNotNull(intent, "restricoes", stringValue(extra.get("restricoes")));
    putIfNotNull(intent, "transacoesHabilitadas", stringValue(extra.get("transacoesHabilitadas")));
    putIfNotNull(intent, "operador", stringValue(request.get("operatorId")));

    // Passes a null method, so the response's "method" is null.
    startSitef(intent, null, result);
  }

  /**
   * required throws IllegalArgumentException when storeId, serverAddress, terminalId or
   * automationCnpj is missing or empty, and each caller turns that into sitef.not_configured.
   */
  private Intent baseIntent(@NonNull Map<String, Object> request, @NonNull Map<String, Object> merchant) {
    Map<String, Object> extra = castMap(merchant.get("extra"));
    // A single Date feeds both Data and Hora so that they describe the same instant in the
    // device's default time zone.
    Date now = new Date();

    Intent intent = new Intent(ACTION_MSITEF);
    intent.putExtra("empresaSitef", required(merchant.get("storeId"), "merchant.storeId"));
    intent.putExtra("enderecoSitef", required(merchant.get("serverAddress"), "merchant.serverAddress"));
    intent.putExtra("terminalSitef", required(merchant.get("terminalId"), "merchant.terminalId"));
    intent.putExtra("CNPJ_CPF", stringValue(extra.get("cpfCnpj")));
    // Locale.US keeps the digits ASCII whatever the device locale is.
    intent.putExtra("Data", new SimpleDateFormat("yyyyMMdd", Locale.US).format(now));
    intent.putExtra("Hora", new SimpleDateFormat("HHmmss", Locale.US).format(now));
    // Falls back to "0" when externalComm is absent or empty.
    intent.putExtra("comExterna", stringOrDefault(merchant.get("externalComm"), "0"));
    intent.putExtra("cnpj_automacao", required(merchant.get("automationCnpj"), "merchant.automationCnpj"));
    putIfNotNull(intent, "cnpj_facilitador", stringValue(merchant.get("facilitatorCnpj")));

    putIfNotNull(intent, "tipoPinpad", stringValue(extra.get("tipoPinpad")));
    putIfNotNull(intent, "pinpadMac", stringValue(extra.get("pinpadMac")));
    putIfNotNull(intent, "restricoes", stringValue(extra.get("restricoes")));
    putIfNotNull(intent, "transacoesHabilitadas", stringValue(extra.get("transacoesHabilitadas")));
    putIfNotNull(intent, "timeoutColeta", stringValue(extra.get("timeoutColeta")));
    putIfNotNull(intent, "acessibilidadeVisual", stringValue(extra.get("acessibilidadeVisual")));
    putIfNotNull(intent, "numeroCupom", stringValue(request.get("couponNumber")));

    return intent;
  }

  private void startSitef(@NonNull Intent intent, String method, @NonNull MethodChannel.Result result) {
    // Allows only one launch at a time. A second call gets sitef.busy while the first Result stays
    // pending.
    if (pendingResult != null) {
      result.error("sitef.busy", "Ja existe uma operacao SiTef em andamento.", null);
      return;
    }

    try {
      // The fields are set before launching so that the result callback finds them. If the launch
      // throws, for example with ActivityNotFoundException, the reply is released and an error is
      // sent instead.
      pendingResult = result;
      pendingMethod = method;
      activity.startActivityForResult(intent, REQUEST_SITEF);
    } catch (Exception e) {
      pendingResult = null;
      result.error("sitef.communication_error", "Erro ao iniciar m-SiTef: " + e.getMessage(), null);
    }
  }

  /**
   * Copies only extras that are present, so absent keys are left out of the map entirely. The
   * aliases added later still create entries for them.
   */
  private Map<String, Object> mapSitefResponse(Intent data) {
    Map<String, Object> response = new HashMap<>();
    if (data == null || data.getExtras() == null) {
      // Guarantees a non-"0" code, so a cancelled or empty result is reported as declined.
      response.put("codResp", "-1");
      return response;
    }

    Bundle extras = data.getExtras();
    put(response, "codResp", extras.getString("CODRESP"));
    put(response, "compDadosConf", extras.getString("COMP_DADOS_CONF"));
    put(response, "codTrans", extras.getString("CODTRANS"));
    put(response, "tipoParc", extras.getString("TIPO_PARC"));
    put(response, "redeAut", extras.getString("REDE_AUT"));
    put(response, "bandeira", extras.getString("BANDEIRA"));
    put(response, "nsuSitef", extras.getString("NSU_SITEF"));
    put(response, "nsuHost", extras.getString("NSU_HOST"));
    put(response, "codAutorizacao", extras.getString("COD_AUTORIZACAO"));
    put(response, "numParc", extras.getString("NUM_PARC"));
    put(response, "viaEstabelecimento", extras.getString("VIA_ESTABELECIMENTO"));
    put(response, "viaCliente", extras.getString("VIA_CLIENTE"));
    return response;
  }

  /**
   * "debit" gives "2", "pix" gives "122", and anything else, null included, gives "3".
   */
  private String modalityForPayment(String method) {
    if ("debit".equals(method)) {
      return "2";
    }
    if ("pix".equals(method)) {
      return "122";
    }
    return "3";
  }

  // Converts yyyyMMdd to ddMMyyyy; other lengths are passed through unchanged.
  private String sitefDate(String yyyyMMdd) {
    if (yyyyMMdd == null) {
      return null;
    }
    if (yyyyMMdd.length() != 8) {
      return yyyyMMdd;
    }
    // Reverses the three groups by position: "12345678" becomes "78563412".
    return yyyyMMdd.substring(6, 8) + yyyyMMdd.substring(4, 6) + yyyyMMdd.substring(0, 4);
  }

  private boolean ensureReady(@NonNull MethodChannel.Result result) {
    // Every operation checks this first, so a missing activity is reported before any argument is
    // read.
    if (activity == null) {
      result.error("sitef.device_not_found", "Activity Android indisponivel para SiTef.", null);
      return false;
    }
    return true;
  }

  private void putIfNotNull(@NonNull Intent intent, @NonNull String key, String value) {
    // Skips empty strings as well as null, so blank values from Dart never become extras.
    if (value != null && !value.isEmpty()) {
      intent.putExtra(key, value);
    }
  }

  private void put(@NonNull Map<String, Object> target, @NonNull String key, Object value) {
    // Skips only null, unlike putIfNotNull, so an empty string from the returned extras is kept.
    if (value != null) {
      target.put(key, value);
    }
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> castMap(Object value) {
    // A null or non-map value yields a fresh empty map, so callers can call get without null
    // checks. Writes to that map do not reach the request.
    if (value instanceof Map) {
      return (Map<String, Object>) value;
    }
    return new HashMap<>();
  }

  private String required(Object value, @NonNull String name) {
    String stringValue = stringValue(value);
    if (stringValue == null || stringValue.isEmpty()) {
      throw new IllegalArgumentException("Campo obrigatorio ausente: " + name);
    }
    return stringValue;
  }

  private String stringOrDefault(Object value, @NonNull String defaultValue) {
    String stringValue = stringValue(value);
    // Treats an empty string like an absent value and returns the default.
    return stringValue == null || stringValue.isEmpty() ? defaultValue : stringValue;
  }

  private String stringValue(Object value) {
    // Uses toString, so a number sent from Dart becomes its decimal text: 42 becomes "42".
    return value == null ? null : value.toString();
  }

  /**
   * Numbers are converted directly and other values are parsed from their text, so 1250 and "1250"
   * give the same result.
   */
  private long longValue(Object value) {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    return Long.parseLong(value.toString());
  }

  /**
   * Returns the default only for null. A Number is truncated, so 2.9 becomes 2, and any other
   * value is parsed from its text.
   */
  private int intValue(Object value, int defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return Integer.parseInt(String.valueOf(value));
  }
}
