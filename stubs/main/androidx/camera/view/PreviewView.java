// Stand-in for CameraX's androidx.camera.view.PreviewView (CameraX is not served here, and the
// camera is a device): a plain view where the camera preview would be drawn.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PreviewView extends FrameLayout {
    public PreviewView(Context context) { super(context); }

    public PreviewView(Context context, AttributeSet attrs) { super(context, attrs); }
}
