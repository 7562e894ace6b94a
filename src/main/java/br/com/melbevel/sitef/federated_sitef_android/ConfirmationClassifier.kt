/*
 * Normalizes display text to lowercase without Portuguese accents, then reports that confirmation
 * is needed unless a known waiting phrase appears in it. The pinpad check uses the same rule with
 * one extra phrase.
 */
package br.com.melbevel.sitef.federated_sitef_android

/** Decides whether a CliSiTef display text needs a manual confirmation from the user. */
object ConfirmationClassifier {
    private val WAITING_PHRASES = listOf(
        "aproxime",
        "aproximar",
        "insira",
        "passe o cartao",
        "aguarde",
        "processando",
        "debito selecionado",
        "credito selecionado",
    )

    /**
     * Same list plus "leitura", so pinpad reading prompts also count as waiting.
     */
    private val PINPAD_WAITING_PHRASES = WAITING_PHRASES + "leitura"

    fun requiresManualConfirmation(buffer: String, maxLength: Int): Boolean =
        decide(buffer, maxLength, WAITING_PHRASES)

    fun requiresManualPinpadConfirmation(buffer: String, maxLength: Int): Boolean =
        decide(buffer, maxLength, PINPAD_WAITING_PHRASES)

    private fun decide(buffer: String, maxLength: Int, waitingPhrases: List<String>): Boolean {
        val normalized = normalizeText(buffer)
        // Blank text, or a maxLength below 1, never asks for confirmation.
        if (normalized.isBlank() || maxLength < 1) return false

        // Matching is by substring, so "aguarde a leitura" matches "aguarde" and returns false.
        return waitingPhrases.none { phrase -> normalized.contains(phrase) }
    }

    /**
     * Replaces only the listed accented letters after lowercasing, so uppercase accented input is
     * also covered.
     */
    fun normalizeText(value: String): String = value
        .lowercase()
        .replace("á", "a")
        .replace("à", "a")
        .replace("ã", "a")
        .replace("â", "a")
        .replace("é", "e")
        .replace("ê", "e")
        .replace("í", "i")
        .replace("ó", "o")
        .replace("ô", "o")
        .replace("õ", "o")
        .replace("ú", "u")
        .replace("ç", "c")
}
