/*
 * Checks FocusImageView's focus indicator under Robolectric. showAt centres the 80x80 view on a
 * point and shows the focusing drawable. showSucceed switches to the success drawable, and
 * resetToDefault switches to the default one. After either call the view is expected to be GONE
 * once the main looper has run for a second.
 */
package com.example.cj.videoeditor.widget;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import in.duideren.singledog.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FocusImageViewTest {

    @Test
    public void showsAtThePointThenSucceedsOrResetsAndHides() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FocusImageView view = new FocusImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.focus_default, "@drawable/focus_default")
                .addAttribute(R.attr.focus_focusing, "@drawable/focus_focusing")
                .addAttribute(R.attr.focus_success, "@drawable/focus_success").build());
        RelativeLayout parent = new RelativeLayout(activity);
        parent.addView(view, new RelativeLayout.LayoutParams(80, 80));
        // The view gets its 80x80 size before showAt, which the expected margins are centred by.
        view.layout(0, 0, 80, 80);

        view.showAt(new Point(300, 500));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The margins are the point minus half the size: 500 - 40 = 460 on top and 300 - 40 = 260
        // on the left.
        assertEquals(460, params.topMargin);
        assertEquals(260, params.leftMargin);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(R.drawable.focus_focusing, shadowOf(view.getDrawable()).getCreatedFromResId());

        view.showSucceed();
        assertEquals(R.drawable.focus_success, shadowOf(view.getDrawable()).getCreatedFromResId());
        // Advancing the paused main looper by 1000 ms runs the delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, view.getVisibility());

        // The view is made visible again so that the hide which follows resetToDefault can be seen
        // on its own.
        view.setVisibility(View.VISIBLE);
        view.resetToDefault();
        assertEquals(R.drawable.focus_default, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, view.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, view.getVisibility());
    }
}
