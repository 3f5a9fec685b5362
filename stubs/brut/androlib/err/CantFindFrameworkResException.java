// Stand-in for the apk decoder/builder API: hands the work on to apktool and jarsigner.
package brut.androlib.err;

import brut.androlib.AndrolibException;

public class CantFindFrameworkResException extends AndrolibException {
    private final int mPkgId;

    public CantFindFrameworkResException(int pkgId) {
        super("Can't find framework resources for package of id: " + pkgId);
        mPkgId = pkgId;
    }

    public int getPkgId() {
        return mPkgId;
    }
}
