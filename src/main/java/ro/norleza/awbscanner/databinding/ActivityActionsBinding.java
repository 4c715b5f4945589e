/*
 * Gives typed access to the views of the activity_actions layout: a box, three text-view buttons,
 * a progress bar and a title. Either inflate overload builds the view tree and hands it to bind.
 * bind looks up each child by its resource id, stops at the first one that is absent, and
 * otherwise creates the instance that holds them all. getRoot returns the top LinearLayout so it
 * can be shown or added to a container.
 */
package ro.norleza.awbscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ro.norleza.awbscanner.R;

/**
 * Binding pentru activity_actions.xml.
 */
public final class ActivityActionsBinding implements ViewBinding {
    
    /**
     * Top of the inflated tree. bind casts the view it was given to LinearLayout, so that view
     * must be a LinearLayout and not one of its children.
     */
    @NonNull private final LinearLayout rootView;
    
    @NonNull public final LinearLayout box;
    @NonNull public final TextView     btnBack;
    @NonNull public final TextView     btnHome;
    @NonNull public final TextView     btnRefresh;
    @NonNull public final ProgressBar  progress;
    @NonNull public final TextView     title;

    private ActivityActionsBinding(
            @NonNull LinearLayout rootView,
            @NonNull LinearLayout box,
            @NonNull TextView btnBack,
            @NonNull TextView btnHome,
            @NonNull TextView btnRefresh,
            @NonNull ProgressBar progress,
            @NonNull TextView title
    ) {
        this.rootView   = rootView;
        this.box        = box;
        this.btnBack    = btnBack;
        this.btnHome    = btnHome;
        this.btnRefresh = btnRefresh;
        this.progress   = progress;
        this.title      = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityActionsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent gives the root no layout params from a container and attaches it
        // nowhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityActionsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent is passed here only so the root's layout params are resolved against it, and
        // attaching is done by hand below. Calling with attachToParent true and a null parent
        // therefore fails at addView.
        View root = inflater.inflate(R.layout.activity_actions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityActionsBinding bind(@NonNull View view) {
        int id;
        id = R.id.box;
        LinearLayout box = ViewBindings.findChildViewById(view, id);
        // The shared id local is set before each lookup so missingId reports the exact resource
        // that was absent. The checks run in this order, so if several views are missing, only the
        // first one listed is named.
        if (box == null) throw missingId(view, id);
        
        id = R.id.btnBack;
        TextView btnBack = ViewBindings.findChildViewById(view, id);
        if (btnBack == null) throw missingId(view, id);
        
        id = R.id.btnHome;
        TextView btnHome = ViewBindings.findChildViewById(view, id);
        if (btnHome == null) throw missingId(view, id);
        
        id = R.id.btnRefresh;
        TextView btnRefresh = ViewBindings.findChildViewById(view, id);
        if (btnRefresh == null) throw missingId(view, id);
        
        id = R.id.progress;
        ProgressBar progress = ViewBindings.findChildViewById(view, id);
        if (progress == null) throw missingId(view, id);
        
        id = R.id.title;
        TextView title = ViewBindings.findChildViewById(view, id);
        if (title == null) throw missingId(view, id);
        
        return new ActivityActionsBinding(
            (LinearLayout) view, box, btnBack, btnHome, btnRefresh, progress, title
        );
    }

    @NonNull
    private static NullPointerException missingId(@NonNull View view, int id) {
        // The exception is thrown inside this helper. The throw at each call site is never reached
        // and only lets the compiler see that the branch ends. The message uses the full resource
        // name, such as ro.norleza.awbscanner:id/btnBack.
        throw new NullPointerException(
            "Missing required view with ID: " + view.getResources().getResourceName(id)
        );
    }
}
