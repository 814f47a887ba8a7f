/*
 * Robolectric tests of two MethodChannel answer paths in app.pkg. ApplicationLabelFunction reads a
 * label through a PackageManagerHolder, and ChecksumsListener turns ApkChecksum objects into maps.
 * Both answer into one shared result that records each success call in answers. This lets a test
 * count the answers and look inside what was sent.
 */
package app.pkg

import android.content.pm.ApkChecksum
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PkgTest {
    private val answers = mutableListOf<Any?>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) {
            answers.add(result)
        }

        override fun notImplemented() {}
    }

    @Test
    fun applicationLabel() {
        val holder = PackageManagerHolder()
        val function = ApplicationLabelFunction(result, holder)
        val flags = PackageManager.ApplicationInfoFlags.of(0)
        // Before a manager is assigned, the call is expected to throw
        // UninitializedPropertyAccessException without answering.
        assertThrows(UninitializedPropertyAccessException::class.java) { function.invoke("com.prilelor.karing", flags) }
        holder.packageManager = RuntimeEnvironment.getApplication().packageManager
        assertEquals(Unit, function.invoke("com.prilelor.karing", flags))
        // There is only one answer so far, because the first call threw before answering.
        assertEquals(listOf("VPN"), answers)
        // An unknown package throws NameNotFoundException and adds no answer, so the count stays
        // at one.
        assertThrows(PackageManager.NameNotFoundException::class.java) { function.invoke("no.such.app", flags) }
        assertEquals(1, answers.size)
    }

    @Test
    fun checksumsAsMaps() {
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(CERT)))
        // One checksum has a split name, an installer and a certificate, and one has only a type
        // and a value. Together they cover both the filled and the null fields of the map.
        val signed = ApkChecksum("split", 2, byteArrayOf(1), "installer", certificate)
        ChecksumsListener(result).onChecksumsReady(listOf(signed, ApkChecksum(null, 1, byteArrayOf(2))))
        // Both checksums come back as a single answer holding one list, in input order.
        val (first, second) = answers.single() as List<*>
        first as Map<*, *>
        assertEquals(listOf("split", "installer", 2), listOf(first["splitName"], first["installerPackageName"], first["type"]))
        val cert = first["installerCertificate"] as Map<*, *>
        assertEquals("X.509", cert["type"])
        assertArrayEquals(certificate.encoded, cert["encoded"] as ByteArray)
        // The certificate's public key is mapped too, by its algorithm name.
        assertEquals("EC", (cert["publicKey"] as Map<*, *>)["algorithm"])
        second as Map<*, *>
        assertNull(second["installerCertificate"])
        assertArrayEquals(byteArrayOf(2), second["value"] as ByteArray)
    }

    private companion object {
        /**
         * Base64 certificate text that the X.509 factory above parses; it is used only as test
         * input.
         */
        const val CERT = "MIIBbDCCAROgAwIBAgIUWnc1g0u4OOSVT+ca4OlbZetL294wCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdDAeFw0yNjEyMTcwMTI4MTJaFw0zNjEyMTQwMTI4MTJaMAwxCjAIBgNVBAMMAXQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARvASKyWMKbMM63iEXFPxPqWY8LUbOofY2ALtMuyUfyzVJh4zWqmrvQcSEDWFB1fGBAIcsKgTgwMRMofDUTSwBCo1MwUTAdBgNVHQ4EFgQUJaXjqZhmoZ2WoOo5K349VzVsVvowHwYDVR0jBBgwFoAUJaXjqZhmoZ2WoOo5K349VzVsVvowDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBEAiAEpI02PCfIJngIv5tNxsNELhyptGzjGrvZRpU9ruLG8AIgITygqLMB/5nka3ckdpEobai1FctlT8MEKidWVB/Z2C0="
    }
}
