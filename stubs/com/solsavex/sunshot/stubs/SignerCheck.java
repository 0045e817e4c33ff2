/*
 * Stand-in for the device's check of an APK's signer. Robolectric parses an archive's package name
 * and version but answers null whenever signing certificates are asked for; this parses the file
 * without those flags, then verifies its v1 (JAR) signature and reports the signer certificate,
 * which is what the package manager does with the file on a device.
 */
package com.solsavex.sunshot.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignerCheck extends ShadowApplicationPackageManager {
    @Implementation @Override @SuppressWarnings("deprecation")
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        int signing = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~signing);
        if (info == null || (flags & signing) == 0) return info;
        try {
            info.signatures = signers(new File(path));
            info.signingInfo = signingInfo(info.signatures);
            return info;
        } catch (Exception unsigned) {
            return null;
        }
    }

    /** The certificate that signs every entry of the APK; throws when any entry is unsigned or altered. */
    public static Signature[] signers(File apk) throws Exception {
        Certificate[] signer = null;
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading an entry to its end checks its digest; only then are its signers known.
                try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                signer = entry.getCertificates();
                if (signer == null) throw new SecurityException("Unsigned entry " + entry.getName());
            }
        }
        if (signer == null) throw new SecurityException("Nothing is signed in " + apk);
        return new Signature[]{new Signature(signer[0].getEncoded())};
    }

    public static SigningInfo signingInfo(Signature[] signers) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }
}
