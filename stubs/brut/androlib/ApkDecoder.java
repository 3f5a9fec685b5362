// Stand-in for the apk decoder/builder API: hands the work on to apktool and jarsigner.
package brut.androlib;

import brut.androlib.err.InFileNotFoundException;
import brut.androlib.err.OutDirExistsException;
import brut.directory.DirectoryException;

import java.io.File;
import java.io.IOException;

/**
 * Decodes an apk into a folder with "apktool d". Sources stay as dex; in PACKAGE mode the
 * manifest and resources are decoded to XML, in any other mode they stay binary.
 */
public class ApkDecoder {
    private File mOutDir;
    private File mApkFile;
    private String mMode;

    public void setOutDir(File outDir) {
        mOutDir = outDir;
    }

    public void setApkFile(File apkFile) {
        mApkFile = apkFile;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public void decode() throws AndrolibException, IOException, DirectoryException {
        if (!mApkFile.isFile() || !mApkFile.canRead()) {
            throw new InFileNotFoundException(mApkFile.getPath());
        }
        if (mOutDir.exists()) {
            throw new OutDirExistsException(mOutDir.getPath());
        }
        if ("PACKAGE".equalsIgnoreCase(mMode)) {
            Androlib.run("apktool", "d", "-s", "-o", mOutDir.getPath(), mApkFile.getPath());
        } else {
            Androlib.run("apktool", "d", "-s", "-r", "-o", mOutDir.getPath(), mApkFile.getPath());
        }
    }
}
