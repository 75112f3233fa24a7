package pro.lanvario.sdk.internal.ar.nodes

import pro.lanvario.commons.model.proto.Transform

/**
 * How a node is placed: the transform applied to it. Node types that show more (colour, text,
 * options, animation) extend it with their own Presentation.
 */
open class NodePresentation(val transform: Transform)
