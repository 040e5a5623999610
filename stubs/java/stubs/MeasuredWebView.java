package stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the stand-in for the phone: Robolectric's WebView has no engine, which is what sizes a
 * device's WebView, so it stays 0x0 (and the home waits for a size). This one takes the room its
 * layout gives it. Named in robolectric.properties.
 */
@Implements(WebView.class)
public class MeasuredWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReflectionHelpers.callInstanceMethod(engineAccess(), "setMeasuredDimension",
                from(int.class, View.getDefaultSize(0, widthMeasureSpec)), from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return ReflectionHelpers.callInstanceMethod(engineAccess(), "super_setFrame",
                from(int.class, left), from(int.class, top), from(int.class, right), from(int.class, bottom));
    }

    /** WebView's door for its engine, to the View methods that WebView overrides. */
    private Object engineAccess() {
        return ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(WebView.class.getClassLoader(), "android.webkit.WebView$PrivateAccess"),
                from(WebView.class, webView));
    }
}
