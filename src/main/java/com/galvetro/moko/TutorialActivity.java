/*
 * Shows the onboarding images in a full-screen pager, then records that the tutorial was seen and
 * moves on once the last page is reached. onCreate builds one TutorialImageFragment per numbered
 * drawable, hands them to TutorialPagerAdapter, and listens for page changes. Reaching the last
 * page starts a delayed hand-off to the next activity.
 */
package com.galvetro.moko;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvetro.yoho.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {

  private ViewPager viewPager;
  /**
   * Created along with the activity on the UI thread, so the delayed hand-off runs on that thread.
   */
  private final Handler handler = new Handler();

  /**
   * Serves a fixed list of prebuilt pages, copied at construction so later changes to the caller's
   * list do not affect it.
   */
  private class TutorialPagerAdapter extends FragmentPagerAdapter {

    List<TutorialImageFragment> pages;

    public TutorialPagerAdapter(FragmentManager fm, List<TutorialImageFragment> fragments) {
      super(fm);
      this.pages = new ArrayList<TutorialImageFragment>();
      this.pages.addAll(fragments);
    }

    @Override
    public int getCount() {
      return this.pages.size();
    }

    @Override
    public Fragment getItem(int position) {
      return this.pages.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // The pager shows no page titles.
      return null;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tutorial);
    this.viewPager = findViewById(R.id.tutorial_viewpager);

    final List<TutorialImageFragment> pageFragments = new ArrayList<TutorialImageFragment>();
    // The page count comes from a resource. With a count of 3, the drawables tutorial_page_1 to
    // tutorial_page_3 are looked up by name.
    final int pageCount = getResources().getInteger(R.integer.tutorial_page_count);

    for (int i = 1; i <= pageCount; ++i) {

      pageFragments.add(
        TutorialImageFragment.newInstance(
          Integer.valueOf(getResources().getIdentifier("tutorial_page_" + String.valueOf(i), "drawable", getPackageName()))
        )
      );
    }

    final TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), pageFragments);
    // Hides the status and navigation bars. Sticky immersive mode brings them back only briefly
    // after a swipe from the screen edge.
    this.viewPager.setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LOW_PROFILE
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    );
    this.viewPager.setAdapter(pagerAdapter);

    this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) { }

      @Override
      public void onPageSelected(final int position) {

        // The last page is index pageCount - 1, for example 2 when there are three pages.
        if (position == pageCount - 1) {

          // Waits 500 ms on the last page before leaving; a return to it within that time
          // replaces the pending wait.
          handler.removeCallbacksAndMessages(null);
          handler.postDelayed(() -> {

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this);
            // commit writes the flag synchronously, so SplashActivity sees it on the next launch
            // even though this activity is about to finish.
            sharedPreferences
              .edit()
              .putBoolean("guide.showTutorial", false)
              .commit();

            Intent intent;
            // Routes the same way SplashActivity does once the tutorial is done: the main screen
            // if the guide is hidden, otherwise the location guide.
            boolean hideActivity = sharedPreferences.getBoolean("guideActivity.shouldBeHidden", false);

            if (hideActivity) {
              intent = new Intent(TutorialActivity.this, MainActivity.class);
            }
            else {
              intent = new Intent(TutorialActivity.this, FindLocationGuideActivity.class);
            }

            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
          }, 500);
        }
      }

      @Override
      public void onPageScrollStateChanged(final int state) { }
    });
  }
}
