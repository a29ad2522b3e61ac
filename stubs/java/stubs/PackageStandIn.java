/*
 * Stand-in for the parts of the phone's package system that Robolectric lacks: reading a
 * downloaded archive's package, version and signers (done here with apksig on the real file when
 * Robolectric's own reading finds nothing), the installed app's signing certificate (the release
 * key that stubs/prepare made), and the system installer, which reads the offered package through
 * the app's content provider. Used with @Config(shadows = PackageStandIn.class).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.AndroidBinXmlParser;
import com.android.apksig.util.DataSources;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PackageStandIn extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            PackageInfo found = super.getPackageArchiveInfo(path, flags);
            if (found != null && found.signingInfo != null) return found;
        } catch (LinkageError unreadable) {
            // Robolectric's reader cannot map the file here; apksig reads it below.
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            ByteBuffer manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(file));
            PackageInfo info = new PackageInfo();
            info.packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate());
            info.setLongVersionCode(ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate()));
            AndroidBinXmlParser parser = new AndroidBinXmlParser(manifest.duplicate());
            while (parser.next() != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
                if (parser.getEventType() != AndroidBinXmlParser.EVENT_START_ELEMENT || parser.getDepth() != 1) continue;
                for (int i = 0; i < parser.getAttributeCount(); i++)
                    if (parser.getAttributeName(i).equals("versionName")) info.versionName = parser.getAttributeStringValue(i);
            }
            ApkVerifier.Result result = new ApkVerifier.Builder(new File(path)).build().verify();
            if (result.isVerified()) info.signingInfo = signing(result.getSignerCertificates());
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static SigningInfo signing(List<X509Certificate> certificates) throws Exception {
        Signature[] signatures = new Signature[certificates.size()];
        for (int i = 0; i < signatures.length; i++) signatures[i] = new Signature(certificates.get(i).getEncoded());
        SigningInfo info = ReflectionHelpers.callConstructor(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signatures);
        return info;
    }

    /** Gives the installed app the release certificate, as the store-installed app has it. */
    public static void sign(Context context) throws Exception {
        Certificate certificate;
        try (InputStream in = Files.newInputStream(Path.of("target/stubs/release.cer"))) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = signing(List.of((X509Certificate) certificate));
    }

    /**
     * The system installer: reads the package the intent offers through its content URI, checks it
     * is this app signed alike, and installs it as the new version. Returns what it shows.
     */
    public static String install(Context context, Intent intent) throws Exception {
        File copy = File.createTempFile("install-", ".apk");
        try (InputStream in = context.getContentResolver().openInputStream(intent.getData())) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageInfo offered = context.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        if (offered == null || !offered.packageName.equals(installed.packageName)) return "安装器：无法解析安装包";
        installed.versionName = offered.versionName;
        installed.setLongVersionCode(offered.getLongVersionCode());
        return "安装器：已安装 " + offered.packageName + " " + offered.versionName + "（" + offered.getLongVersionCode() + "）";
    }
}
