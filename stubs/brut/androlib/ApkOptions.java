// Stand-in for the apk decoder/builder API: hands the work on to apktool and jarsigner.
package brut.androlib;

/**
 * Build options; the stand-in has none to set.
 */
public class ApkOptions {
}
