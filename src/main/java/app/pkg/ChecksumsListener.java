package app.pkg;

import android.content.pm.ApkChecksum;
import android.content.pm.PackageManager;

import checks.KotlinChecks;

import collections.CollectionUtils;
import collections.MapBuilders;

import core.NamedValue;

import io.flutter.plugin.common.MethodChannel;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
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
        KotlinChecks.checkParameterNotNull("checksums", checksums);
        ArrayList list = new ArrayList(CollectionUtils.sizeOrDefault(checksums));
        for (ApkChecksum apkChecksum : checksums) {
            KotlinChecks.checkNotNull(apkChecksum);
            Certificate installerCertificate = apkChecksum.getInstallerCertificate();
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
                NamedValue[] keyValPairs = new NamedValue[3];
                keyValPairs[0] = new NamedValue("encoded", encoded);
                Key publicKey = installerCertificate.getPublicKey();
                // With no public key, map is still null here, so "publicKey" is sent as null.
                if (publicKey != null) {
                    NamedValue[] keyValPairs2 = new NamedValue[3];
                    String algorithm = publicKey.getAlgorithm();
                    keyValPairs2[0] = new NamedValue("algorithm", algorithm);
                    byte[] encoded2 = publicKey.getEncoded();
                    keyValPairs2[1] = new NamedValue("encoded", encoded2);
                    String format = publicKey.getFormat();
                    keyValPairs2[2] = new NamedValue("format", format);
                    map = MapBuilders.mapOf(keyValPairs2);
                }
                keyValPairs[1] = new NamedValue("publicKey", map);
                String type = installerCertificate.getType();
                keyValPairs[2] = new NamedValue("type", type);
                map = MapBuilders.mapOf(keyValPairs);
            }
            NamedValue[] keyValPairs3 = new NamedValue[5];
            keyValPairs3[0] = new NamedValue("installerCertificate", map);
            String installerPackageName = apkChecksum.getInstallerPackageName();
            keyValPairs3[1] = new NamedValue("installerPackageName", installerPackageName);
            String splitName = apkChecksum.getSplitName();
            keyValPairs3[2] = new NamedValue("splitName", splitName);
            // The int type is boxed to fit into the map.
            Integer checksumType = apkChecksum.getType();
            keyValPairs3[3] = new NamedValue("type", checksumType);
            byte[] value = apkChecksum.getValue();
            keyValPairs3[4] = new NamedValue("value", value);
            list.add(MapBuilders.mapOf(keyValPairs3));
        }
        // Sent after every checksum is converted; an exception inside the loop means no reply is
        // sent.
        result.success(list);
    }
}
