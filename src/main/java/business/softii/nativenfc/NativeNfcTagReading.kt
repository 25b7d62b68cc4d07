package business.softii.nativenfc

/**
 * Pure mapping from a discovered tag's technology list to the bridge's `technology` value, and
 * from a raw identifier byte array to an uppercase hex string. Kept free of [android.nfc.Tag]
 * itself.
 */
internal object NativeNfcTagReading {

    internal data class Classification(val technology: String, val mifareFamily: String?)

    /** Priority order matters: a MIFARE Classic tag also reports `NfcA`, so `MifareClassic` must win first. */
    fun classify(techList: List<String>): Classification? = when {
        /**
         * IsoDep is checked before NfcA, so ISO-DEP type A cards report iso7816 and only plain
         * NfcA cards become mifare/unknown. endsWith matches the tech class name, e.g.
         * "android.nfc.tech.NfcV".
         */
        techList.any { it.endsWith("MifareClassic") } -> Classification("mifare", "classic")
        techList.any { it.endsWith("MifareUltralight") } -> Classification("mifare", "ultralight")
        techList.any { it.endsWith("NfcV") } -> Classification("iso15693", null)
        techList.any { it.endsWith("NfcF") } -> Classification("felica", null)
        techList.any { it.endsWith("IsoDep") } -> Classification("iso7816", null)
        techList.any { it.endsWith("NfcA") } -> Classification("mifare", "unknown")
        techList.any { it.endsWith("NfcB") } -> Classification("iso7816", null)
        else -> null
    }

    /**
     * For ISO 15693 the raw identifier's byte order is reversed; every other technology is taken
     * byte-for-byte as reported.
     */
    fun canonicalUidBytes(rawId: ByteArray, technology: String): ByteArray =
        if (technology == "iso15693" && rawId.isNotEmpty()) {
            // Reverses the byte order, e.g. [01, 02, 03] becomes [03, 02, 01].
            ByteArray(rawId.size) { index -> rawId[rawId.size - 1 - index] }
        } else {
            rawId
        }

    private const val HEX_DIGITS = "0123456789ABCDEF"

    fun hexString(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            // The mask stops sign extension, so byte -1 becomes 255 and then "FF". For example,
            // [0x0A, 0xFF] gives "0AFF", and empty input gives "".
            val positive = byte.toInt() and 0xFF
            out.append(HEX_DIGITS[positive ushr 4])
            out.append(HEX_DIGITS[positive and 0x0F])
        }
        return out.toString()
    }
}
