/*
 * Inflates the page layout, walks it to highlight the marked words in every TextView, and animates
 * the root's direct children with a fade plus an upward slide. running records whether the page
 * should be animating. This lets onViewCreated start an animation that was asked for earlier, and
 * lets stopAnimation clear it.
 */
package anim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvonix.scanwritr.introanim.MainActivity;

/**
 * A page of the intro or of "what's new" (introanim.MainActivity): its layout, whose texts show
 * their #marked# words highlighted. While the page is selected its views come in one after the
 * other (intro, animType 0) or all together ("what's new"). startAnimation may come before the
 * page's view exists; the animation then starts with the view.
 */
public class AnimFragment extends Fragment {
    /**
     * Must be set through setup before the fragment's view is created, since onCreateView inflates
     * it.
     */
    public int layoutId;
    public int animType;
    public boolean running;

    public void setup(int layoutId, int animType) {
        this.layoutId = layoutId;
        this.animType = animType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(layoutId, container, false);
        highlightTexts(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (running) {
            startAnimation();
        }
    }

    /**
     * Works recursively. TextViews are rewritten only when MainActivity.highlightText returns
     * non-null, and groups are descended into, so nested texts are reached too.
     */
    public void highlightTexts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence highlighted = MainActivity.highlightText(text.getText().toString());
            if (highlighted != null) {
                text.setText(highlighted);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                highlightTexts(group.getChildAt(i));
            }
        }
    }

    public void startAnimation() {
        // Set before the view check, so a call made before onCreateView is replayed by
        // onViewCreated.
        running = true;
        View root = getView();
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) root;
        // Only the root's direct children animate; deeper views move with their parent.
        for (int i = 0; i < group.getChildCount(); i++) {
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(new AlphaAnimation(0f, 1f));
            // Each child starts 30% of its own height below its place and slides up into it while
            // fading in.
            set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF, 0f));
            set.setDuration(500);
            // Intro pages stagger the children by 400 ms each. With 500 ms per child, the third
            // child starts at 800 ms and ends at 1300 ms. Every other animType starts all children
            // at once.
            set.setStartOffset(animType == 0 ? i * 400L : 0L);
            group.getChildAt(i).startAnimation(set);
        }
    }

    public void stopAnimation() {
        // Cleared first, so a view created later does not start animating.
        running = false;
        View root = getView();
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).clearAnimation();
        }
    }
}
