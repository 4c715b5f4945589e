// Stand-in for androidx.viewbinding.ViewBinding (no registry here serves the artifact):
// only the member the generated binding classes use.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
