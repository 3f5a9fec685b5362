// Stand-in for the apk decoder/builder API: hands the work on to apktool and jarsigner.
package brut.directory;

public class DirectoryException extends Exception {
    public DirectoryException(String message) {
        super(message);
    }
}
