/*
 * Scrolls one line of news text across a container from right to left, repeating without end.
 * setArticles joins the article messages into text and calls startScroll. startScroll replaces the
 * old label with a fresh one at the right edge, cancels any running animation, and after layout
 * starts a linear, repeating translationX animation sized from the measured text width.
 */
package fm.wars.gomoku;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

public class ScrollingTicker {

    Context context;
    ViewGroup container;
    /**
     * Read once at construction, so a later rotation or resize does not change the scroll distance
     * or speed.
     */
    int screenWidth;
    String text;
    String separator;
    TextView label;

    public ScrollingTicker(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
        this.screenWidth = MainActivity.getScreenWidth(context);
        new TextView(context);
        separator = "            ";
    }

    private void createLabel() {
        // Removing the old label keeps only one ticker line in the container across repeated
        // setArticles calls.
        if (label != null) {
            container.removeView(label);
            label = null;
        }

        label = new TextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(layoutParams);

        label.setTextColor(Color.WHITE);
        label.setMaxLines(1);
        // A single line with no ellipsis keeps the whole text on one line, so the measured width
        // covers all of it.
        label.setEllipsize(null);
        label.setText(text);
    }

    private void attachLabel() {
        container.addView(label);
        // Starting at the screen width places the text just beyond the right edge.
        label.setX(screenWidth);
    }

    private void startScroll() {
        createLabel();
        attachLabel();

        if (animator != null) animator.cancel();
        // Posting defers the measurement until the label is laid out, since getWidth returns 0
        // before that.
        label.post(new Runnable() {
            @Override
            public void run() {
                int textWidth = label.getWidth();
                int max = screenWidth + textWidth;
                // With a single target value, the animator starts from the label's current
                // translationX and runs to -max, well past the left edge, then restarts.
                animator = ObjectAnimator.ofFloat(label, "translationX", -max);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.setDuration(scrollDuration(max));
                animator.start();
            }
        });
    }

    /**
     * Keeps a fixed speed of 11000 ms per screen width, with integer truncation: width 1080 and
     * text 2160 give max 3240 and 33000 ms.
     */
    private int scrollDuration(int width) {
        return 11000 * width / screenWidth;
    }

    ObjectAnimator animator;

    public void setArticles(UserSession.NewsResponse response) {
        text = "";
        // An empty article list leaves text as "" and still restarts the scroll with an empty
        // label.
        for (UserSession.NewsResponse.Article article : response.articles) {
            if (text.length() > 0) {
                text += separator;
            }
            text += article.m;
        }
        startScroll();
    }
}
