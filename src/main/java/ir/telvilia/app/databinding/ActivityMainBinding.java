/*
 * Wraps the inflated activity_main layout and holds typed references to its eight required child
 * views, so callers don't repeat id lookups. Both inflate overloads inflate the layout detached,
 * optionally add it to the given parent, and hand the result to bind. bind looks up each child by
 * id in a fixed order and builds the binding only when every one is found. If any is missing, it
 * throws a NullPointerException naming the first missing id, so a layout change that drops or
 * renames a view fails here rather than later.
 */
package ir.telvilia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

import ir.telvilia.app.R;

/**
 * View binding for {@code activity_main}.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot(), which is the view to place in a window or
     * container.
     */
    private final LinearLayout rootView;
    public final BottomNavigationView bottomNav;
    public final ImageView offlineIcon;
    public final LinearLayout offlineView;
    public final ProgressBar pageProgress;
    public final MaterialButton retryButton;
    public final MaterialButton serverSettingsButton;
    public final SwipeRefreshLayout swipeRefresh;
    public final WebView webView;

    private ActivityMainBinding(LinearLayout rootView, BottomNavigationView bottomNav, ImageView offlineIcon,
            LinearLayout offlineView, ProgressBar pageProgress, MaterialButton retryButton,
            MaterialButton serverSettingsButton, SwipeRefreshLayout swipeRefresh, WebView webView) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.offlineIcon = offlineIcon;
        this.offlineView = offlineView;
        this.pageProgress = pageProgress;
        this.retryButton = retryButton;
        this.serverSettingsButton = serverSettingsButton;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the caller must add getRoot() somewhere itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must not be null, or addView throws. Inflating with
     * attach false and then calling addView makes bind receive the layout root itself, not the
     * parent.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * The root is cast to LinearLayout, so a layout with a different root type throws
     * ClassCastException. Each child lookup is cast too, so a view of the wrong type under a
     * matching id fails the same way.
     */
    public static ActivityMainBinding bind(View view) {
        int id;
        // Leaves the block with the id of the first view that is missing.
        missingView: {
        id = R.id.bottomNav;
        BottomNavigationView bottomNavView = (BottomNavigationView) ViewBindings.findChildViewById(view, id);
        if (bottomNavView == null) {
            break missingView;
        }

        id = R.id.offlineIcon;
        ImageView offlineIconView = (ImageView) ViewBindings.findChildViewById(view, id);
        if (offlineIconView == null) {
            break missingView;
        }

        id = R.id.offlineView;
        LinearLayout offlineViewLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
        if (offlineViewLayout == null) {
            break missingView;
        }

        id = R.id.pageProgress;
        ProgressBar pageProgressBar = (ProgressBar) ViewBindings.findChildViewById(view, id);
        if (pageProgressBar == null) {
            break missingView;
        }

        id = R.id.retryButton;
        MaterialButton retryBtn = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (retryBtn == null) {
            break missingView;
        }

        id = R.id.serverSettingsButton;
        MaterialButton serverSettingsBtn = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (serverSettingsBtn == null) {
            break missingView;
        }

        id = R.id.swipeRefresh;
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(view, id);
        if (swipeRefreshLayout == null) {
            break missingView;
        }

        id = R.id.webView;
        WebView webViewView = (WebView) ViewBindings.findChildViewById(view, id);
        if (webViewView == null) {
            break missingView;
        }

        return new ActivityMainBinding((LinearLayout) view, bottomNavView, offlineIconView, offlineViewLayout,
                pageProgressBar, retryBtn, serverSettingsBtn, swipeRefreshLayout, webViewView);
      }
    // id still holds the last value assigned, which is the id whose lookup returned null. For
    // example, if bottomNav is found but offlineIcon is not, the message names offlineIcon's
    // resource.
    String resourceName = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
