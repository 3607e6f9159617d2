package com.altero.pugpig.ui;

import android.view.View;

public class Animation {
    /**
     * Fades the view in or out over the duration in seconds, sliding it by its height: downwards
     * where the edge flags hold 16 or 32, upwards where they hold 8 alone.
     */
    public static void setHidden(final View view, final boolean hidden, int edges, float duration) {
        float offset = (edges & 16) != 0 || (edges & 32) != 0 ? view.getHeight() : (edges & 8) != 0 ? -view.getHeight() : 0;
        view.animate().cancel();
        if (!hidden) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0f);
            view.setTranslationY(offset);
        }
        view.animate()
                .alpha(hidden ? 0f : 1f)
                .translationY(hidden ? offset : 0f)
                .setDuration((long) (duration * 1000))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (hidden) {
                            view.setVisibility(View.GONE);
                        }
                    }
                });
    }
}
