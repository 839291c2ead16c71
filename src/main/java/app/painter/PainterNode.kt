package app.painter

import app.canvas.DrawScope
import app.drawing.DrawNode
import app.drawing.NodeCaches
import app.drawing.NodeRegistry
import app.drawing.ResettableNode
import app.graphics.Painter
import app.graphics.PainterConfig
import app.image.ImageModel
import app.modifier.Modifier
import app.paint.PainterDrawer

/**
 * [Modifier.Node] that draws a [Painter] behind the node's content.
 *
 * The [Painter] is loaded lazily from the owner's cache for [model] and
 * [config]. It is kept until [update] receives a different request or the
 * node is reset.
 */
internal class PainterNode(
    private var model: ImageModel,
    private var config: PainterConfig,
) : Modifier.Node(), DrawNode, ResettableNode {

    private var cachedPainter: Painter? = null

    /**
     * Loads at most once per request; once update or reset clears the cache, the next read loads
     * again.
     */
    private val painter: Painter
        get() {
            cachedPainter?.let { return it }
            val p = NodeCaches.owner(this).cache().load(model, config)
            cachedPainter = p
            return p
        }

    /**
     * Keep the cached `Painter` when `model` and `config` stay
     * the same in an `equals` sense; otherwise discard it so the
     * next [painter] read rebuilds against the new request.
     */
    fun update(model: ImageModel, config: PainterConfig) {
        // Uses the same comparison as equals, so a node equal to the new request keeps its
        // Painter.
        val unchanged = this.model == model && this.config == config
        if (!unchanged) cachedPainter = null
        this.model = model
        this.config = config
    }

    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is PainterNode && model == other.model && config == other.config)

    /**
     * Built from the same two fields as equals, so equal nodes always share a hash code.
     */
    override fun hashCode(): Int = model.hashCode() * 31 + config.hashCode()

    override fun draw(scope: DrawScope) {
        // Drawn before drawContent so the painter sits behind the content.
        PainterDrawer.draw(painter, scope, scope.size())
        scope.drawContent()
    }

    override fun reset() {
        cachedPainter = null
        NodeRegistry.invalidate(this)
    }
}
