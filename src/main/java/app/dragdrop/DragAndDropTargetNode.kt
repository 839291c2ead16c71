package app.dragdrop

import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropManager
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.requireOwner
import androidx.compose.ui.node.traverseDescendants
import androidx.compose.ui.unit.IntSize

/**
 * A [DelegatableNode] used to store a callback in the node tree that should be invoked when the
 * source provides a [DragAndDropEvent].
 */
internal class DragAndDropTargetNode(
    var sessionFilter: ((DragAndDropEvent, DragAndDropTargetNode) -> Boolean)? = null,
    private val callback: ((DragAndDropEvent) -> DragAndDropTarget?)? = null,
) : Modifier.Node(), TraversableNode, DelegatableNode, DragAndDropTarget, LayoutAwareModifierNode {
    /**
     * All nodes share this key, so traversals from a node visit only other DragAndDropTargetNode
     * instances.
     */
    override val traverseKey: Any = TraverseKey

    // Cache of our actual target from our callback
    private var target: DragAndDropTarget? = null

    // Descendant node that currently receives the drag events, if any.
    private var child: DragAndDropTargetNode? = null

    /**
     * The size of this node from its last measurement.
     */
    var size: IntSize = IntSize.Zero
        private set

    // Manager of the owner this node is attached to.
    private val dragAndDropManager: DragAndDropManager
        get() = requireOwner().dragAndDropManager

    /**
     * Returns true when at least one attached node in this subtree returned a target from its
     * callback.
     */
    fun startDragSession(event: DragAndDropEvent): Boolean {
        // Ask this node and its descendants for a target and register the nodes that return one
        var newSession = false
        traverseSelfAndDescendants { requestedTarget ->
            if (!requestedTarget.isAttached) {
                // A detached node is skipped together with its whole subtree.
                TraversableNode.Companion.TraverseDescendantsAction.SkipSubtreeAndContinueTraversal
            } else {
                // A leftover target means onEnded never cleared this node, so the session state
                // would be mixed with the old one.
                requestedTarget.target?.let {
                    error(
                        "DragAndDropTarget self reference must be null at the " +
                                "start of a drag and drop session"
                    )
                }
                requestedTarget.target = requestedTarget.callback?.invoke(event)
                val isTarget = requestedTarget.target != null
                if (isTarget) {
                    // Only registered nodes are considered by onMoved when it looks for a child
                    // under the pointer.
                    dragAndDropManager.registerNodeInterest(requestedTarget)
                }
                // The traversal continues either way, so every attached node is asked for a target
                // even after one accepts.
                newSession = newSession or isTarget
                TraversableNode.Companion.TraverseDescendantsAction.ContinueTraversal
            }
        }
        return newSession
    }

    override fun onEnded(event: DragAndDropEvent) {
        // Ends the session for this node and all its descendants
        traverseSelfAndDescendants { requestedTarget ->
            if (!requestedTarget.node.isAttached) {
                TraversableNode.Companion.TraverseDescendantsAction.SkipSubtreeAndContinueTraversal
            } else {
                requestedTarget.target?.onEnded(event)
                // Clearing target and child here lets the next startDragSession pass its null
                // check.
                requestedTarget.target = null
                requestedTarget.child = null
                TraversableNode.Companion.TraverseDescendantsAction.ContinueTraversal
            }
        }
    }

    override fun onExited(event: DragAndDropEvent) {
        target?.onExited(event)
        child?.onExited(event)
        this.child = null
    }

    /**
     * The current child handles the drop if there is one, otherwise the target of this node.
     */
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // The current child is tried first, then this node's target; the result is false when
        // neither exists.
        return this.child?.onDrop(event) ?: target?.onDrop(event) ?: false
    }

    override fun onStarted(event: DragAndDropEvent) {
        // The child gets the event only when this node has no target.
        target?.onStarted(event) ?: run { child?.onStarted(event) }
    }

    /**
     * Finds the descendant under the event position and moves the enter and exit events between
     * it and the target of this node.
     */
    override fun onMoved(event: DragAndDropEvent) {
        val previousTargetChild = child
        val newChild =
            if (previousTargetChild != null && previousTargetChild.contains(event.positionInRoot)) {
                previousTargetChild
            } else {
                var bestChild: DragAndDropTargetNode? = null
                if (node.isAttached) {
                    traverseDescendants { requestedTarget ->
                        if (dragAndDropManager.isInterestedNode(requestedTarget)
                            && requestedTarget.contains(event.positionInRoot)
                        ) {
                            bestChild = requestedTarget
                            // The first matching descendant in traversal order wins, and the
                            // search stops there.
                            TraversableNode.Companion.TraverseDescendantsAction.CancelTraversal
                        } else {
                            TraversableNode.Companion.TraverseDescendantsAction.ContinueTraversal
                        }
                    }
                }
                bestChild
            }
        // Moving from this node into a child enters the child before this node's target is exited.
        if (newChild != null && previousTargetChild == null) {
            newChild.dispatchEntered(event)
            target?.onExited(event)
        } else if (newChild == null && previousTargetChild != null) {
            // Moving from a child back to this node enters this node's target before the child is
            // exited.
            target?.dispatchEntered(event)
            previousTargetChild.onExited(event)
        } else if (newChild != previousTargetChild) {
            // When switching between two children, the new one is entered before the old one is
            // exited.
            newChild?.dispatchEntered(event)
            previousTargetChild?.onExited(event)
        } else if (newChild != null) {
            // For the same child, the move is passed down, and the child repeats this search
            // within its own subtree.
            newChild.onMoved(event)
        } else {
            target?.onMoved(event)
        }
        // Remember the child so the next events go to it directly.
        child = newChild
    }

    /**
     * Clears the cached target and child, so a reused node starts with no state from an earlier
     * session.
     */
    override fun onReset() {
        // Clear target caches
        target = null
        child = null
    }

    /**
     * Forwards the event to the target if there is one, otherwise to the child.
     */
    override fun onChanged(event: DragAndDropEvent) {
        target?.onChanged(event) ?: run { child?.onChanged(event) }
    }

    override fun onRemeasured(size: IntSize) {
        this.size = size
    }

    companion object {
        object TraverseKey
    }
}
