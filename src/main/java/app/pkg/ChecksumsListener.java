/*
 * Receives APK checksums from the PackageManager checksum callback and replies once on the Flutter
 * result with a list of maps, one per checksum, with the keys installerCertificate,
 * installerPackageName, splitName, type and value. The installer certificate becomes a nested map
 * of its encoding, public key and type. The public key is itself a map of algorithm, encoding and
 * format, and either map is null when the certificate or key is absent.
 */
package app.pkg;

import android.content.pm.ApkChecksum;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import io.flutter.plugin.common.MethodChannel;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ChecksumsListener implements PackageManager.OnChecksumsReadyListener {

    public final MethodChannel.Result result;

    public ChecksumsListener(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onChecksumsReady(List<ApkChecksum> checksums) {
        Intrinsics.checkNotNullParameter(checksums, "checksums");
        // Sized from the checksum count; the 10 is only the fallback for an input whose size is
        // unknown.
        ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(checksums, 10));
        for (ApkChecksum apkChecksum : checksums) {
            Intrinsics.checkNotNull(apkChecksum);
            Certificate installerCertificate;
            try {
                installerCertificate = apkChecksum.getInstallerCertificate();
            } catch (CertificateException e) {
                // An unreadable certificate reaches the caller unwrapped, and no reply is sent.
                throw rethrow(e);
            }
            // map is reused: it first takes the public-key map (or stays null without a key), then
            // the whole certificate map, and it stays null when the checksum has no installer
            // certificate.
            Map map = null;
            if (installerCertificate != null) {
                // A CertificateEncodingException is swallowed, leaving the "encoded" entry null
                // while publicKey and type are still filled.
                byte[] encoded = null;
                try {
                    encoded = installerCertificate.getEncoded();
                } catch (CertificateEncodingException e) {
                }
                Pair[] certificatePairs = new Pair[3];
                certificatePairs[0] = new Pair("encoded", encoded);
                Key publicKey = installerCertificate.getPublicKey();
                if (publicKey != null) {
                    Pair[] publicKeyPairs = new Pair[3];
                    publicKeyPairs[0] = new Pair("algorithm", publicKey.getAlgorithm());
                    publicKeyPairs[1] = new Pair("encoded", publicKey.getEncoded());
                    publicKeyPairs[2] = new Pair("format", publicKey.getFormat());
                    map = MapsKt.mapOf(publicKeyPairs);
                }
                certificatePairs[1] = new Pair("publicKey", map);
                certificatePairs[2] = new Pair("type", installerCertificate.getType());
                map = MapsKt.mapOf(certificatePairs);
            }
            Pair[] checksumPairs = new Pair[5];
            checksumPairs[0] = new Pair("installerCertificate", map);
            checksumPairs[1] = new Pair("installerPackageName", apkChecksum.getInstallerPackageName());
            checksumPairs[2] = new Pair("splitName", apkChecksum.getSplitName());
            checksumPairs[3] = new Pair("type", apkChecksum.getType());
            checksumPairs[4] = new Pair("value", apkChecksum.getValue());
            list.add(MapsKt.mapOf(checksumPairs));
        }
        // Called once, only after every checksum has converted; an empty input replies with an
        // empty list.
        result.success(list);
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
