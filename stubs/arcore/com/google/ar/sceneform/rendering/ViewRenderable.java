// Stand-in for Sceneform's com.google.ar.sceneform.rendering.ViewRenderable: an Android view shown
// in the scene. build() inflates the layout and completes the future at once.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {
    /**
     * Only CENTER here; Sceneform also has BOTTOM and TOP.
     */
    public enum VerticalAlignment {
        CENTER
    }

    public enum HorizontalAlignment {
        CENTER
    }

    private final View view;

    private ViewRenderable(View view) {
        this.view = view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public View getView() {
        return view;
    }

    public static class Builder {
        private Context context;
        private int layoutResId;

        public Builder setView(Context context, int layoutResId) {
            this.context = context;
            this.layoutResId = layoutResId;
            return this;
        }

        /**
         * The alignment is dropped here; Sceneform places the view against its node by it.
         */
        public Builder setVerticalAlignment(VerticalAlignment alignment) {
            return this;
        }

        public Builder setHorizontalAlignment(HorizontalAlignment alignment) {
            return this;
        }

        public CompletableFuture<ViewRenderable> build() {
            CompletableFuture<ViewRenderable> future = new CompletableFuture<>();
            try {
                View view = LayoutInflater.from(context).inflate(layoutResId, null);
                future.complete(new ViewRenderable(view));
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
