/*
 * Connects the guide activity's three view fields to views found by ID under the given root view,
 * and clears them again in unbind.
 */
package com.galvetro.moko;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvetro.yoho.R;

public class FindLocationGuideActivity_ViewBinding implements Unbinder {
    private FindLocationGuideActivity target;

    public FindLocationGuideActivity_ViewBinding(FindLocationGuideActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the view is missing or of another type, naming the
        // field in its message.
        target.btnUnderstandAndNotShowAgain = Utils.findRequiredViewAsType(source, R.id.btnUnderstandAndDoNotShowAgain, "field 'btnUnderstandAndNotShowAgain'", Button.class);
        target.btnCloseGuideActivity = Utils.findRequiredViewAsType(source, R.id.btnCloseGuideActivity, "field 'btnCloseGuideActivity'", ImageView.class);
        target.imgOverlay = Utils.findRequiredViewAsType(source, R.id.imgOverlay, "field 'imgOverlay'", ImageView.class);
    }

    @Override
    public void unbind() {
        FindLocationGuideActivity target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnUnderstandAndNotShowAgain = null;
        target.btnCloseGuideActivity = null;
        target.imgOverlay = null;
    }
}
