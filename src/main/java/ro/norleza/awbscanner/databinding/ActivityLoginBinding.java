/*
 * Gives typed access to the activity_login layout under a ScrollView root: two text inputs, a
 * checkbox, a login button, two text-view buttons, an error text and a progress bar. Either
 * inflate overload builds the tree and forwards it to bind. bind finds each of the eight children
 * by id, stops at the first one missing, and only then creates the binding, so callers never see a
 * partly filled instance. getRoot returns the ScrollView for display or for adding to a container.
 */
package ro.norleza.awbscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ro.norleza.awbscanner.R;

/**
 * Binding pentru activity_login.xml.
 */
public final class ActivityLoginBinding implements ViewBinding {

    /**
     * The view passed to bind, cast to ScrollView, so bind must receive the layout's root and not
     * a view inside it.
     */
    @NonNull private final ScrollView rootView;

    /**
     * Final fields set once in the private constructor. Their only source is bind, which
     * guarantees each is non-null.
     */
    @NonNull public final TextView    btnForgot;
    @NonNull public final Button      btnLogin;
    @NonNull public final TextView    btnSignup;
    @NonNull public final TextView    error;
    @NonNull public final EditText    pass;
    @NonNull public final ProgressBar progress;
    @NonNull public final CheckBox    remember;
    @NonNull public final EditText    user;

    private ActivityLoginBinding(
            @NonNull ScrollView rootView,
            @NonNull TextView btnForgot,
            @NonNull Button btnLogin,
            @NonNull TextView btnSignup,
            @NonNull TextView error,
            @NonNull EditText pass,
            @NonNull ProgressBar progress,
            @NonNull CheckBox remember,
            @NonNull EditText user
    ) {
        this.rootView  = rootView;
        this.btnForgot = btnForgot;
        this.btnLogin  = btnLogin;
        this.btnSignup = btnSignup;
        this.error     = error;
        this.pass      = pass;
        this.progress  = progress;
        this.remember  = remember;
        this.user      = user;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience overload with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing the parent lets the inflater resolve the root's layout params. Attaching is done
        // by hand, so attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View view) {
        int id;

        // The id local is updated before each lookup so missingId names the view that failed. With
        // several absent views, only the earliest in this order is reported.
        id = R.id.btnForgot;
        TextView btnForgot = ViewBindings.findChildViewById(view, id);
        if (btnForgot == null) throw missingId(view, id);

        id = R.id.btnLogin;
        Button btnLogin = ViewBindings.findChildViewById(view, id);
        if (btnLogin == null) throw missingId(view, id);

        id = R.id.btnSignup;
        TextView btnSignup = ViewBindings.findChildViewById(view, id);
        if (btnSignup == null) throw missingId(view, id);

        id = R.id.error;
        TextView error = ViewBindings.findChildViewById(view, id);
        if (error == null) throw missingId(view, id);

        id = R.id.pass;
        EditText pass = ViewBindings.findChildViewById(view, id);
        if (pass == null) throw missingId(view, id);

        id = R.id.progress;
        ProgressBar progress = ViewBindings.findChildViewById(view, id);
        if (progress == null) throw missingId(view, id);

        id = R.id.remember;
        CheckBox remember = ViewBindings.findChildViewById(view, id);
        if (remember == null) throw missingId(view, id);

        id = R.id.user;
        EditText user = ViewBindings.findChildViewById(view, id);
        if (user == null) throw missingId(view, id);

        // Built only when every lookup returned a view. Argument order must match the constructor,
        // where the two EditText parameters could be swapped without a compile error.
        return new ActivityLoginBinding(
            (ScrollView) view, btnForgot, btnLogin, btnSignup, error, pass,
            progress, remember, user
        );
    }

    @NonNull
    private static NullPointerException missingId(@NonNull View view, int id) {
        // Throws directly, so the throw written at each call site is never executed. The message
        // includes the full resource name of the absent id, for example
        // ro.norleza.awbscanner:id/user.
        throw new NullPointerException(
            "Missing required view with ID: " + view.getResources().getResourceName(id)
        );
    }
}
