package no.evvilin.warehouse.homeless

import java.math.BigInteger
import java.util.Base64

fun base64UrlDecode(base64: String): ByteArray {
    return Base64.getUrlDecoder().decode(base64)
}

fun base64UrlEncode(byteArray: ByteArray): String {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(byteArray)
}

fun bigIntegerToBase64Url(value: BigInteger): String {
    // Two's complement bytes: 255 gives [0, -1], which is stripped to [-1] before encoding.
    var bytes = value.toByteArray()
    // BigInteger may add a leading 0 sign byte to keep positive numbers positive.
    // We must remove it if the first byte is 0.
    if (bytes[0] == 0.toByte()) {
        bytes = bytes.copyOfRange(1, bytes.size)
    }
    // Now, encode the clean byte array to Base64Url and return it.
    return base64UrlEncode(bytes)
}
