// Stand-in for the apk decoder/builder API: hands the work on to apktool and jarsigner.
package brut.androlib.err;

import brut.androlib.AndrolibException;

public class InFileNotFoundException extends AndrolibException {
    public InFileNotFoundException(String message) {
        super(message);
    }
}
