/*
 * Shows fragments as popover panels over a container view and keeps the panels in step with the
 * activity's fragment back stack. add() commits each fragment under the prefix plus its tag, using
 * that same prefixed name for the back-stack entry, and records its layout params by bare tag. The
 * back-stack listener then wraps each fragment view in a root that fills the container, and it
 * destroys any root whose fragment has left the stack. show, hide and destroy find a root by its
 * prefixed view tag and pair the view change with a fragment transaction. present() is add()
 * followed by a posted show().
 */
package com.altero.pugpig.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.DeprecatedUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PPPopoverManager {
    private final Activity activity;
    private final ViewGroup container;
    /**
     * The prefix keeps popover entries apart from other fragments and back-stack names. Callers
     * and tagLayoutParams use the bare tag, while the FragmentManager and the root views carry the
     * prefixed one; for example, "abc" becomes "PP_POPOVER_abc".
     */
    private static final String tagPrefix = "PP_POPOVER_";
    private static final String shadowTag = "popoverShadow";
    /**
     * Keyed by bare tag. add() and setLayoutParams() write it, and the back-stack listener reads
     * it when it builds a root view after the fragment's view exists.
     */
    private Map<String, FrameLayout.LayoutParams> tagLayoutParams = new HashMap<String, FrameLayout.LayoutParams>();

    public PPPopoverManager(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        // The transition animates roots as they appear and disappear; hide() reads its
        // disappearing duration to delay hiding the fragment.
        this.container.setLayoutTransition(new LayoutTransition());

        // Views are built here and not in add(), because a fragment's view only exists once the
        // asynchronous add transaction has run.
        activity.getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Make sure that we have a container for every fragment
                Map<String, Fragment> fragments = fragments();
                for (String tag : fragments.keySet()) {
                    Fragment fragment = fragments.get(tag);
                    // A view with no parent has not been wrapped yet, so this check stops a
                    // fragment from being added to the container twice.
                    if (fragment.getView() != null && fragment.getView().getParent() == null) {
                        addView(createPopoverView(fragment, tag, tagLayoutParams.get(tag)));
                    }
                }

                // Make sure there is no container without a valid fragment
                for (int i = container.getChildCount() - 1; i >= 0; i--) {
                    // Children with a null or unprefixed tag map to null and are left alone. The
                    // cast needs each child's tag to be a String or null.
                    String tag = getTagFromPrefixed((String)container.getChildAt(i).getTag());
                    if (tag != null && !fragments.containsKey(tag)) {
                        destroy(tag);
                    }
                }
            }
        });
    }

    private void addView(final View view) {
        container.addView(view);
    }

    /**
     * The root is full-size and catches touches outside the panel. The panel is paddingContainer
     * holding the fragment view. The root starts GONE, so nothing shows until show() runs.
     */
    private RelativeLayout createPopoverView(Fragment fragment, String tag, FrameLayout.LayoutParams layoutParams) {
        View fragmentView = fragment.getView();

        RelativeLayout root = new RelativeLayout(activity);
        root.setTag(tagPrefix + tag);

        // Touches the panel does not consume reach the root. A PPPopover decides whether to
        // consume them; any other fragment is destroyed at once.
        root.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (fragment instanceof PPPopover) {
                    return ((PPPopover)fragment).onOutsideTouch(event);
                } else {
                    destroy(tag);
                    return true;
                }
            }
        });

        FrameLayout paddingContainer = new FrameLayout(activity);

        // Only a solid ColorDrawable background is copied onto the wrapper; other background types
        // leave the wrapper without a color.
        if (fragmentView.getBackground() instanceof ColorDrawable) {
            paddingContainer.setBackgroundColor(((ColorDrawable) fragmentView.getBackground()).getColor());
        }
        // The id lets drawShadowIfNeeded find the panel, and it anchors the shadow strip's LEFT_OF
        // rule.
        paddingContainer.setId(R.id.documentPaddedContainer);

        FrameLayout.LayoutParams layoutParamsFragment = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        layoutParamsFragment.setMargins(0, 0, 0, 0);
        fragmentView.setLayoutParams(layoutParamsFragment);

        // addView throws if fragmentView already has a parent, which is why the listener only
        // calls this method for detached views.
        paddingContainer.addView(fragmentView);

        root.addView(paddingContainer);

        root.setVisibility(View.GONE);

        drawShadowIfNeeded(root, layoutParams);

        return root;
    }

    /**
     * Sizes the panel from frameParams and aligns it to the root's right edge. A width above zero
     * adds a shadow: elevation on API 21 and later, or a gradient strip before that. MATCH_PARENT
     * (-1) and WRAP_CONTENT (-2) are negative, so they get no shadow and clear any elevation.
     */
    private void drawShadowIfNeeded(ViewGroup rootContainer, FrameLayout.LayoutParams frameParams) {
        FrameLayout paddingContainer = rootContainer.findViewById(R.id.documentPaddedContainer);
        // A strip left by an earlier layout of the same view goes before a new one is added.
        rootContainer.removeView(rootContainer.findViewWithTag(shadowTag));

        if (frameParams.width > 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                /// API level 21
                PPTheme theme = PPTheme.currentTheme();

                paddingContainer.setClipToPadding(false);

                DeprecatedUtils.setOutlineProviderBounds(paddingContainer);
                // 10 is scaled by display density, so the elevation is the same physical size on
                // every screen.
                paddingContainer.setElevation(theme.scaleToDisplayDensity(10));

            } else {
                // The strip is 60 px wide, left of the panel, and fades from transparent to black
                // at 0x33 alpha, about 20%.
                RelativeLayout shadow = new RelativeLayout(activity);
                shadow.setBackgroundColor(0x00000000);

                // Gradient shadow to the left of the popover
                GradientDrawable gradient = new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{0x00000000, 0x33000000});
                DeprecatedUtils.setBackground(shadow, gradient);

                RelativeLayout.LayoutParams layoutPopoverShadow = new RelativeLayout.LayoutParams(
                        60,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                layoutPopoverShadow.addRule(RelativeLayout.LEFT_OF, paddingContainer.getId());

                shadow.setLayoutParams(layoutPopoverShadow);
                shadow.setTag(shadowTag);

                // Add shadow to the container
                rootContainer.addView(shadow);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Clear any shadow on the padding container
                paddingContainer.setClipToPadding(true);
                paddingContainer.setOutlineProvider(null);
                paddingContainer.setElevation(0);
            }

        }
        RelativeLayout.LayoutParams layoutParamsFragment = new RelativeLayout.LayoutParams(
                frameParams.width,
                frameParams.height
        );
        // On API 21 and later, a fixed-width panel with no left margin gets a 30 px left margin.
        // For example, width 320 and leftMargin 0 give a margin of 30 on API 21, but 0 on API 19.
        boolean makeNarrowPadding = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                frameParams.leftMargin == 0 &&
                frameParams.width > 0);
        layoutParamsFragment.setMargins(
                (makeNarrowPadding)? 30 : frameParams.leftMargin,
                frameParams.topMargin,
                frameParams.rightMargin,
                frameParams.bottomMargin
        );
        // Only the width, height and margins of frameParams are used. Its gravity is ignored,
        // since the panel is always right-aligned.
        layoutParamsFragment.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        paddingContainer.setLayoutParams(layoutParamsFragment);

    }

    /**
     * Returns bare tags in back-stack order, bottom entry first. Entries whose names lack the
     * prefix are skipped, so other back-stack users are not affected.
     */
    private List<String> fragmentTags() {
        List<String> tags = new ArrayList<String>();
        FragmentManager manager = activity.getFragmentManager();
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            String tag = manager.getBackStackEntryAt(i).getName();

            String transformedTag = getTagFromPrefixed(tag);
            if (transformedTag != null) {
                tags.add(transformedTag);
            }
        }
        return tags;
    }

    /**
     * Maps each bare tag to its fragment. Tags whose fragment cannot be found are left out, and a
     * tag repeated on the stack collapses to one key.
     */
    private Map<String, Fragment> fragments() {
        Map<String, Fragment> fragments = new HashMap<String, Fragment>();
        FragmentManager manager = activity.getFragmentManager();
        for (String tag : fragmentTags()) {
            Fragment fragment = manager.findFragmentByTag(tagPrefix + tag);
            if (fragment != null) {
                fragments.put(tag, fragment);
            }
        }
        return fragments;
    }

    private Fragment getFragmentByTag(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tagPrefix + tag);
    }

    /**
     * Given null, the default is the popover_width dimension wide, full height, with right
     * gravity.
     */
    private FrameLayout.LayoutParams getLayoutParams(FrameLayout.LayoutParams layoutParams) {
        if (layoutParams == null) {
            return new FrameLayout.LayoutParams(Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.RIGHT);
        } else {
            return layoutParams;
        }
    }

    /**
     * Returns null for a null or unprefixed name; for example, "PP_POPOVER_x" gives "x".
     */
    private String getTagFromPrefixed(String tag) {
        String transformedTag = null;
        if (tag != null && tag.startsWith(tagPrefix)) {
            transformedTag = tag.substring(tagPrefix.length());
        }
        return transformedTag;
    }

    /**
     * A linear scan of the container's direct children only; a null tag returns null.
     */
    private View getView(String tag) {
        if (tag != null) {
            String searchTag = tagPrefix + tag;
            for (int i = 0, n = container.getChildCount(); i < n; i++) {
                View view = container.getChildAt(i);
                if (searchTag.equals(view.getTag())) {
                    return view;
                }
            }
        }
        return null;
    }

    // Public methods

    public String add(@NonNull Fragment fragment, FrameLayout.LayoutParams layoutParams, String tag) {
        // A blank tag becomes a random UUID, so callers must use the returned tag to address the
        // popover later.
        if (tag == null || tag.isEmpty()) {
            tag = UUID.randomUUID().toString();
        }

        Fragment existingFragment = getFragmentByTag(tag);
        // If a live fragment already holds this tag, nothing is committed and the tag is returned
        // as is. In that case the passed fragment is not added and gets no delegate. A fragment
        // that is being removed may be replaced.
        if (existingFragment == null || existingFragment.isRemoving()) {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.add(fragment, tagPrefix + tag);
            transaction.addToBackStack(tagPrefix + tag);
            // The commit runs asynchronously; the root view is created later, by the back-stack
            // listener.
            transaction.commitAllowingStateLoss();

            // The params must be stored before the listener runs, since createPopoverView reads
            // them from the map.
            tagLayoutParams.put(tag, getLayoutParams(layoutParams));

            if (fragment instanceof PPPopover) {
                // The delegate holds the tag, so the popover can show, hide, resize or close
                // itself without knowing it.
                final String tagFinal = tag;
                ((PPPopover)fragment).setDelegate(new PPPopoverDelegate() {
                    public void destroy() {
                        PPPopoverManager.this.destroy(tagFinal);
                    }

                    public void hide() {
                        PPPopoverManager.this.hide(tagFinal);
                    }

                    public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
                        PPPopoverManager.this.setLayoutParams(tagFinal, layoutParams);
                    }

                    public void show() {
                        PPPopoverManager.this.show(tagFinal);
                    }
                });
            }
        }

        return tag;
    }

    /**
     * Hides the popover, pops its back-stack entry together with every entry above it, then
     * removes the root view and the fragment.
     */
    public void destroy(String tag) {
        hide(tag);

        // The FragmentManager is used only while the activity is alive. isDestroyed exists from
        // API 17, so earlier versions assume the activity is alive.
        FragmentManager manager =
                (activity != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ||
                        !activity.isDestroyed()))?
                activity.getFragmentManager() : null;
        if (manager != null) {
            // Popping can throw IllegalStateException, for example after the state has been saved.
            // It is swallowed so the view cleanup below still runs.
            try {
                manager.popBackStack(tagPrefix + tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                // Ignored
            }
        }

        // If the listener already removed the root, the fragment remove transaction is skipped as
        // well.
        View view = getView(tag);
        if (view != null) {
            container.removeView(view);

            Fragment fragment = getFragmentByTag(tag);
            if (fragment != null) {
                if (manager != null) {
                    manager.beginTransaction()
                            .remove(fragment)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * The tags are read once before any destroy() pops the stack, so each popover seen at the
     * start gets a destroy call.
     */
    public void destroyAll() {
        for (String tag : fragmentTags()) {
            destroy(tag);
        }
    }

    /**
     * The root goes GONE at once, animated by the transition. The fragment is hidden only after
     * the disappearing duration has passed.
     */
    public void hide(String tag) {
        View view = getView(tag);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        final Fragment fragment = getFragmentByTag(tag);
        if (fragment != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check is repeated because this runs later, when the activity may already
                    // be destroyed.
                    if (activity != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ||
                            !activity.isDestroyed())) {
                        activity.getFragmentManager().beginTransaction()
                                .hide(fragment)
                                .commitAllowingStateLoss();
                    }
                }
            }, container.getLayoutTransition().getDuration(LayoutTransition.DISAPPEARING));
        }

    }

    public String present(@NonNull Fragment fragment, FrameLayout.LayoutParams layoutParams, String tag) {
        final String finalTag = add(fragment, layoutParams, tag);
        // show() is posted to the current thread's handler, so it runs after add() has returned.
        // If the fragment's view still does not exist then, only the root's visibility is touched,
        // and only if the root exists.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                show(finalTag);
            }
        });

        return finalTag;
    }

    /**
     * Only fragments that implement PPPopover receive the document; the others are skipped.
     */
    public void setDocument(Document document) {
        for (String tag : fragmentTags()) {
            Fragment fragment = getFragmentByTag(tag);
            if (fragment instanceof PPPopover) {
                ((PPPopover)fragment).setDocument(document);
            }
        }
    }

    /**
     * A null value becomes the default params. They are stored so that a root created later picks
     * them up.
     */
    public void setLayoutParams(String tag, FrameLayout.LayoutParams layoutParams) {
        layoutParams = getLayoutParams(layoutParams);

        tagLayoutParams.put(tag, layoutParams);

        View view = getView(tag);
        if (view != null) {
            // The root keeps filling the container to catch outside touches; the params size the
            // panel inside it.
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            drawShadowIfNeeded((ViewGroup)view, layoutParams);
        }
    }

    public void setPageToken(PPUniquePageToken pageToken) {
        for (String tag : fragmentTags()) {
            Fragment fragment = getFragmentByTag(tag);
            if (fragment instanceof PPPopover) {
                ((PPPopover)fragment).setPageToken(pageToken);
            }
        }
    }

    /**
     * The fragment is shown only once its view exists, while the root is made VISIBLE whenever it
     * is present.
     */
    public void show(String tag) {
        Fragment fragment = getFragmentByTag(tag);
        if (fragment != null && fragment.getView() != null) {
            activity.getFragmentManager().beginTransaction()
                    .show(fragment)
                    .commitAllowingStateLoss();
        }

        View view = getView(tag);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
