// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Renderable: what a node shows.
package com.google.ar.sceneform.rendering;

public abstract class Renderable {
}
