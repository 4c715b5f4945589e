/*
 * Gives typed access to the fifteen views of the activity_admin layout: text inputs, containers,
 * text views and an add button. inflate creates the view tree from the layout and forwards it to
 * bind. bind finds each required child by id in a fixed order, throws at the first one that is
 * missing, and only then creates the binding, so a returned instance has every field set. Callers
 * keep the instance and reach the views through its public final fields, using getRoot for the
 * LinearLayout at the top.
 */
package ro.norleza.awbscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ro.norleza.awbscanner.R;

/**
 * Binding pentru activity_admin.xml.
 */
public final class ActivityAdminBinding implements ViewBinding {

    /**
     * Returned by getRoot. It is the view given to bind, cast to LinearLayout, so binding any
     * other kind of root fails with a ClassCastException in bind.
     */
    @NonNull private final LinearLayout rootView;

    /**
     * Each field is final and assigned once by the private constructor, so a binding keeps
     * pointing at the views of the one tree it was made from. Inflating the layout again needs a
     * new binding.
     */
    @NonNull public final Button      btnAdd;
    @NonNull public final TextView    btnBack;
    @NonNull public final TextView    btnHome;
    @NonNull public final EditText    newName;
    @NonNull public final EditText    newPass;
    @NonNull public final LinearLayout newRolBox;
    @NonNull public final EditText    newTitle;
    @NonNull public final EditText    newUser;
    @NonNull public final LinearLayout opsBox;
    @NonNull public final LinearLayout recentBox;
    @NonNull public final LinearLayout storesBox;
    @NonNull public final TextView    summary;
    @NonNull public final LinearLayout titleChips;
    @NonNull public final TextView    userMsg;
    @NonNull public final LinearLayout usersList;

    private ActivityAdminBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button btnAdd,
            @NonNull TextView btnBack,
            @NonNull TextView btnHome,
            @NonNull EditText newName,
            @NonNull EditText newPass,
            @NonNull LinearLayout newRolBox,
            @NonNull EditText newTitle,
            @NonNull EditText newUser,
            @NonNull LinearLayout opsBox,
            @NonNull LinearLayout recentBox,
            @NonNull LinearLayout storesBox,
            @NonNull TextView summary,
            @NonNull LinearLayout titleChips,
            @NonNull TextView userMsg,
            @NonNull LinearLayout usersList
    ) {
        this.rootView    = rootView;
        this.btnAdd      = btnAdd;
        this.btnBack     = btnBack;
        this.btnHome     = btnHome;
        this.newName     = newName;
        this.newPass     = newPass;
        this.newRolBox   = newRolBox;
        this.newTitle    = newTitle;
        this.newUser     = newUser;
        this.opsBox      = opsBox;
        this.recentBox   = recentBox;
        this.storesBox   = storesBox;
        this.summary     = summary;
        this.titleChips  = titleChips;
        this.userMsg     = userMsg;
        this.usersList   = usersList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for a detached tree with no parent, used when the root is passed straight to an
        // activity.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAdminBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToParent is always given as false here, and the parent only supplies layout
        // params. The real attaching is decided on the next line.
        View root = inflater.inflate(R.layout.activity_admin, parent, false);
        // When attachToParent is true the parent must be non-null, or addView throws a
        // NullPointerException before bind runs.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityAdminBinding bind(@NonNull View view) {
        int id;

        // Lookups search the descendants of the given view. If two children share an id, the one
        // the search reaches first is taken. The id local is set again before every lookup so the
        // error names the view that failed.
        id = R.id.btnAdd;
        Button btnAdd = ViewBindings.findChildViewById(view, id);
        if (btnAdd == null) throw missingId(view, id);

        id = R.id.btnBack;
        TextView btnBack = ViewBindings.findChildViewById(view, id);
        if (btnBack == null) throw missingId(view, id);

        id = R.id.btnHome;
        TextView btnHome = ViewBindings.findChildViewById(view, id);
        if (btnHome == null) throw missingId(view, id);

        id = R.id.newName;
        EditText newName = ViewBindings.findChildViewById(view, id);
        if (newName == null) throw missingId(view, id);

        id = R.id.newPass;
        EditText newPass = ViewBindings.findChildViewById(view, id);
        if (newPass == null) throw missingId(view, id);

        id = R.id.newRolBox;
        LinearLayout newRolBox = ViewBindings.findChildViewById(view, id);
        if (newRolBox == null) throw missingId(view, id);

        id = R.id.newTitle;
        EditText newTitle = ViewBindings.findChildViewById(view, id);
        if (newTitle == null) throw missingId(view, id);

        id = R.id.newUser;
        EditText newUser = ViewBindings.findChildViewById(view, id);
        if (newUser == null) throw missingId(view, id);

        id = R.id.opsBox;
        LinearLayout opsBox = ViewBindings.findChildViewById(view, id);
        if (opsBox == null) throw missingId(view, id);

        id = R.id.recentBox;
        LinearLayout recentBox = ViewBindings.findChildViewById(view, id);
        if (recentBox == null) throw missingId(view, id);

        id = R.id.storesBox;
        LinearLayout storesBox = ViewBindings.findChildViewById(view, id);
        if (storesBox == null) throw missingId(view, id);

        id = R.id.summary;
        TextView summary = ViewBindings.findChildViewById(view, id);
        if (summary == null) throw missingId(view, id);

        id = R.id.titleChips;
        LinearLayout titleChips = ViewBindings.findChildViewById(view, id);
        if (titleChips == null) throw missingId(view, id);

        id = R.id.userMsg;
        TextView userMsg = ViewBindings.findChildViewById(view, id);
        if (userMsg == null) throw missingId(view, id);

        id = R.id.usersList;
        LinearLayout usersList = ViewBindings.findChildViewById(view, id);
        if (usersList == null) throw missingId(view, id);

        // Reached only when all fifteen lookups succeeded. The argument order must match the
        // constructor's parameter order exactly, because several neighbouring parameters have the
        // same type and a swap would still compile.
        return new ActivityAdminBinding(
            (LinearLayout) view, btnAdd, btnBack, btnHome, newName, newPass, newRolBox,
            newTitle, newUser, opsBox, recentBox, storesBox, summary, titleChips,
            userMsg, usersList
        );
    }

    @NonNull
    private static NullPointerException missingId(@NonNull View view, int id) {
        // The throw here always happens, so the declared return value is never produced. For an
        // absent usersList the message ends with the full resource name, such as
        // ro.norleza.awbscanner:id/usersList.
        throw new NullPointerException(
            "Missing required view with ID: " + view.getResources().getResourceName(id)
        );
    }
}
