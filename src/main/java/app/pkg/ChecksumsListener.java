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

/**
 * Replies once to the Flutter result with one map per checksum.
 */
public final class ChecksumsListener implements PackageManager.OnChecksumsReadyListener {

    public final MethodChannel.Result result;

    public ChecksumsListener(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onChecksumsReady(List<ApkChecksum> checksums) {
        MethodChannel.Result result = this.result;
        Intrinsics.checkNotNullParameter(checksums, "checksums");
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
            // map is reused. It first holds the public-key map, then is replaced by the
            // certificate map. With no certificate it stays null, so "installerCertificate" is
            // sent as null.
            Map map = null;
            if (installerCertificate != null) {
                byte[] encoded = null;
                try {
                    encoded = installerCertificate.getEncoded();
                } catch (CertificateEncodingException e) {
                }
                Pair[] keyValPairs = new Pair[3];
                keyValPairs[0] = new Pair("encoded", encoded);
                Key publicKey = installerCertificate.getPublicKey();
                // With no public key, map is still null here, so "publicKey" is sent as null.
                if (publicKey != null) {
                    Pair[] keyValPairs2 = new Pair[3];
                    String algorithm = publicKey.getAlgorithm();
                    keyValPairs2[0] = new Pair("algorithm", algorithm);
                    byte[] encoded2 = publicKey.getEncoded();
                    keyValPairs2[1] = new Pair("encoded", encoded2);
                    String format = publicKey.getFormat();
                    keyValPairs2[2] = new Pair("format", format);
                    map = MapsKt.mapOf(keyValPairs2);
                }
                keyValPairs[1] = new Pair("publicKey", map);
                String type = installerCertificate.getType();
                keyValPairs[2] = new Pair("type", type);
                map = MapsKt.mapOf(keyValPairs);
            }
            Pair[] keyValPairs3 = new Pair[5];
            keyValPairs3[0] = new Pair("installerCertificate", map);
            String installerPackageName = apkChecksum.getInstallerPackageName();
            keyValPairs3[1] = new Pair("installerPackageName", installerPackageName);
            String splitName = apkChecksum.getSplitName();
            keyValPairs3[2] = new Pair("splitName", splitName);
            // The int type is boxed to fit into the map.
            Integer checksumType = apkChecksum.getType();
            keyValPairs3[3] = new Pair("type", checksumType);
            byte[] value = apkChecksum.getValue();
            keyValPairs3[4] = new Pair("value", value);
            list.add(MapsKt.mapOf(keyValPairs3));
        }
        // Sent after every checksum is converted; an exception inside the loop means no reply is
        // sent.
        result.success(list);
    }

    // rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
