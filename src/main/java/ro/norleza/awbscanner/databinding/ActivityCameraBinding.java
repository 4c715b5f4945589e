/*
 * Gives typed access to the activity_camera layout: a CameraX PreviewView, a hint text and two
 * text-view buttons, all under a FrameLayout root. inflate builds the view tree and passes it to
 * bind. bind resolves the four children by id, fails on the first one that is missing, and wraps
 * them in one immutable binding.
 */
package ro.norleza.awbscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ro.norleza.awbscanner.R;

public final class ActivityCameraBinding implements ViewBinding {

    /**
     * The view passed to bind, cast to FrameLayout, so that view must be the layout's FrameLayout
     * root.
     */
    @NonNull private final FrameLayout rootView;

    @NonNull public final TextView    btnClose;
    @NonNull public final TextView    btnTorch;
    @NonNull public final TextView    hint;
    @NonNull public final PreviewView preview;

    private ActivityCameraBinding(
            @NonNull FrameLayout rootView,
            @NonNull TextView btnClose,
            @NonNull TextView btnTorch,
            @NonNull TextView hint,
            @NonNull PreviewView preview
    ) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.btnTorch = btnTorch;
        this.hint     = hint;
        this.preview  = preview;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCameraBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent supplies layout params only. Attaching happens on the next line and needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_camera, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityCameraBinding bind(@NonNull View view) {
        int id;

        // Checks run in this order, so if both btnClose and preview are absent, the error names
        // btnClose.
        id = R.id.btnClose;
        TextView btnClose = ViewBindings.findChildViewById(view, id);
        if (btnClose == null) throw missingId(view, id);

        id = R.id.btnTorch;
        TextView btnTorch = ViewBindings.findChildViewById(view, id);
        if (btnTorch == null) throw missingId(view, id);

        id = R.id.hint;
        TextView hint = ViewBindings.findChildViewById(view, id);
        if (hint == null) throw missingId(view, id);

        id = R.id.preview;
        PreviewView preview = ViewBindings.findChildViewById(view, id);
        if (preview == null) throw missingId(view, id);

        // Created only after all four views were found, which keeps every @NonNull field non-null.
        return new ActivityCameraBinding(
            (FrameLayout) view, btnClose, btnTorch, hint, preview
        );
    }

    @NonNull
    private static NullPointerException missingId(@NonNull View view, int id) {
        // Throws from inside the helper, so the throw at each call site never runs. The message
        // carries the full resource name of the missing id.
        throw new NullPointerException(
            "Missing required view with ID: " + view.getResources().getResourceName(id)
        );
    }
}
