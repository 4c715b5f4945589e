/*
 * Gives typed access to the activity_list layout: a search field, a container, two number text
 * views, a title, a progress bar and two text-view buttons. inflate creates the view tree,
 * optionally adds it to a parent, and hands it to bind. bind resolves each child by id from the
 * root's descendants and throws on the first one that is absent. When all are found it creates one
 * binding whose public final fields the caller uses in place of repeated lookups.
 */
package ro.norleza.awbscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ro.norleza.awbscanner.R;

/**
 * Binding pentru activity_list.xml.
 */
public final class ActivityListBinding implements ViewBinding {

    /**
     * The view passed to bind, cast to LinearLayout. A root of another type makes bind throw a
     * ClassCastException.
     */
    @NonNull private final LinearLayout rootView;

    /**
     * Assigned once in the constructor and never changed. The binding holds references to these
     * views as long as the binding itself is kept.
     */
    @NonNull public final TextView     btnBack;
    @NonNull public final TextView     btnHome;
    @NonNull public final ProgressBar  progress;
    @NonNull public final LinearLayout recentBox;
    @NonNull public final EditText     search;
    @NonNull public final TextView     title;
    @NonNull public final TextView     todayNum;
    @NonNull public final TextView     totalNum;

    private ActivityListBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView btnBack,
            @NonNull TextView btnHome,
            @NonNull ProgressBar progress,
            @NonNull LinearLayout recentBox,
            @NonNull EditText search,
            @NonNull TextView title,
            @NonNull TextView todayNum,
            @NonNull TextView totalNum
    ) {
        this.rootView  = rootView;
        this.btnBack   = btnBack;
        this.btnHome   = btnHome;
        this.progress  = progress;
        this.recentBox = recentBox;
        this.search    = search;
        this.title     = title;
        this.todayNum  = todayNum;
        this.totalNum  = totalNum;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityListBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root is detached and gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityListBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The root is never attached by the inflater call itself. The parent only shapes its
        // layout params, and attaching is left to the explicit addView below.
        View root = inflater.inflate(R.layout.activity_list, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityListBinding bind(@NonNull View view) {
        int id;

        // Each lookup sets the id local first so missingId can report the exact resource that
        // failed. Lookups run top to bottom, so if btnBack and totalNum are both missing, btnBack
        // is the one reported.
        id = R.id.btnBack;
        TextView btnBack = ViewBindings.findChildViewById(view, id);
        if (btnBack == null) throw missingId(view, id);

        id = R.id.btnHome;
        TextView btnHome = ViewBindings.findChildViewById(view, id);
        if (btnHome == null) throw missingId(view, id);

        id = R.id.progress;
        ProgressBar progress = ViewBindings.findChildViewById(view, id);
        if (progress == null) throw missingId(view, id);

        id = R.id.recentBox;
        LinearLayout recentBox = ViewBindings.findChildViewById(view, id);
        if (recentBox == null) throw missingId(view, id);

        id = R.id.search;
        EditText search = ViewBindings.findChildViewById(view, id);
        if (search == null) throw missingId(view, id);

        id = R.id.title;
        TextView title = ViewBindings.findChildViewById(view, id);
        if (title == null) throw missingId(view, id);

        id = R.id.todayNum;
        TextView todayNum = ViewBindings.findChildViewById(view, id);
        if (todayNum == null) throw missingId(view, id);

        id = R.id.totalNum;
        TextView totalNum = ViewBindings.findChildViewById(view, id);
        if (totalNum == null) throw missingId(view, id);

        // Reached only after all eight lookups passed. The arguments follow the constructor order,
        // where neighbouring TextView parameters would still compile if swapped.
        return new ActivityListBinding(
            (LinearLayout) view, btnBack, btnHome, progress, recentBox,
            search, title, todayNum, totalNum
        );
    }

    @NonNull
    private static NullPointerException missingId(@NonNull View view, int id) {
        // The helper always throws, so the call sites' throw is never reached. The message gives
        // the full resource name, such as ro.norleza.awbscanner:id/todayNum.
        throw new NullPointerException(
            "Missing required view with ID: " + view.getResources().getResourceName(id)
        );
    }
}
