// Stand-in for the apk decoder/builder API: hands the work on to apktool and jarsigner.
package brut.androlib;

/**
 * A decode or build step failed; the message says why.
 */
public class AndrolibException extends Exception {
    public AndrolibException(String message) {
        super(message);
    }
}
