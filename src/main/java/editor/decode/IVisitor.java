/*
 * Declares a visit overload for BNSNode, BTagNode and BTXTNode nodes.
 */
package editor.decode;

public interface IVisitor {

    void visit(BNSNode node);
    void visit(BTagNode node);
    void visit(BTXTNode node);

}
