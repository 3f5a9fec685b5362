// Stand-in for the apk decoder/builder API: hands the work on to apktool and jarsigner.
package brut.androlib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds a decoded folder back into an apk with "apktool b" and signs it with jarsigner.
 */
public class Androlib {

    /**
     * This stub ignores the options, unlike apktool's Androlib, which keeps them for its later
     * work.
     */
    public Androlib(ApkOptions options) {
    }

    /**
     * Builds appDir into outFile, signed with the key of the given alias. The store password is
     * also the key's password.
     */
    public void build(String mode, File apkFile, File appDir, File outFile, File keyStore,
                      String storepass, String alias) throws AndrolibException {
        File unsigned = new File(outFile.getPath() + ".unsigned");
        try {
            run("apktool", "b", "-f", "-o", unsigned.getPath(), appDir.getPath());
            run("jarsigner", "-keystore", keyStore.getPath(), "-storepass", storepass,
                    "-signedjar", outFile.getPath(), unsigned.getPath(), alias);
        } finally {
            unsigned.delete();
        }
    }

    /**
     * Runs a command and collects its output; a failure to start or a non-zero exit becomes an
     * AndrolibException that carries the output.
     */
    static void run(String... command) throws AndrolibException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
            if (0 != process.waitFor()) {
                throw new AndrolibException(command[0] + " failed:\n" + output.toString("UTF-8"));
            }
        } catch (IOException | InterruptedException ex) {
            throw new AndrolibException(command[0] + " could not run: " + ex.getMessage());
        }
    }
}
