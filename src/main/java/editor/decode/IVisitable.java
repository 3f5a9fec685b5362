/*
 * Marks an object that can be passed an IVisitor through accept.
 */
package editor.decode;

public interface IVisitable {

    void accept(IVisitor visitor);

}
