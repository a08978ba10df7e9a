/*
 * Shows a swipeable sequence of animation pages in a ViewPager, with page indicators and Next/Done
 * buttons. The intent extra "ANIMTYPE" chooses the set: 0 gives three intro pages, and any other
 * value gives two welcome pages and hides the third indicator. Each page selection updates
 * currentPage and the indicator tints, starts only the selected page's animation, and swaps Next
 * for Done on the last page. onResume starts the first page's animation itself. The fragments are
 * saved and restored under fixed bundle keys, and opening the screen sets two preferences to "no".
 */
package com.evvonix.scanwritr.introanim;

import com.evvonix.scanwritr.R;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvonix.scanwritr.AppUtils;

import anim.AnimFragment;

public class MainActivity extends FragmentActivity
{
	/**
	 * Set again in onCreate, to 3 for animType 0 and to 2 otherwise. The adapter's page count
	 * reads it.
	 */
	public int     pageCount	                    = 3;
    public int     animType                        = 1; // default value, but will be given as extra for this activity
	/**
	 * Changed only in onPageSelected. The Next button reads it to find the page after it.
	 */
	public int		currentPage						= 0;
	public int		selectedColor					= 0;
	public int		unselectedColor					= 0;

	public ViewPager		pager;
	public Button			nextButton, doneButton;

	public IntroPagerAdapter   pagerAdapter    = null;
    public AnimFragment        animFragment1   = null;
    public AnimFragment        animFragment2   = null;
	public AnimFragment        animFragment3   = null;
	/**
	 * One indicator per page. The third is hidden when only two pages exist.
	 */
	public AppCompatImageView	pageIndicators[] = new AppCompatImageView[]{null,null,null};

    //-------------------------------------

    public final void loadAnimType()
    {
        try
        {
            Intent i = getIntent();
            if (i == null) return;
            // When the extra is missing, the current value (1) is kept, which gives the two-page
            // welcome set.
            animType = i.getIntExtra("ANIMTYPE", animType);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        try
        {
            super.onCreate(savedInstanceState);

            // Must run before the fragments are made, because animType decides whether a third
            // fragment exists at all.
            loadAnimType();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                final Window window = getWindow();
                // Window.setDecorFitsSystemWindows is only available from API 30, hence the
                // version check.
                window.setDecorFitsSystemWindows(true);
            }

            // Fragments come back under the keys written in onSaveInstanceState. animType is read
            // from the intent again first; "mAnim3" was saved only once the pager had added it.
            if (savedInstanceState != null)   // restoring instance
            {
                animFragment1 = (AnimFragment)getSupportFragmentManager().getFragment(savedInstanceState, "mAnim1");
                animFragment2 = (AnimFragment)getSupportFragmentManager().getFragment(savedInstanceState, "mAnim2");
                if (animType == 0) animFragment3 = savedInstanceState.containsKey("mAnim3") ? (AnimFragment)getSupportFragmentManager().getFragment(savedInstanceState, "mAnim3") : new AnimFragment();
            }
            else
            {
                animFragment1 = new AnimFragment();
                animFragment2 = new AnimFragment();
                // For any animType other than 0, animFragment3 stays null. Later code either
                // checks animType or checks it for null before using it.
                if (animType == 0) animFragment3 = new AnimFragment();
            }

			if (animType == 0) // intro
            {
                // Layouts are assigned before the adapter can ask for the fragments. Welcome
                // reuses anim_layout_3 as its first page.
                animFragment1.setup(R.layout.anim_layout_1, animType);
                animFragment2.setup(R.layout.anim_layout_2, animType);
                animFragment3.setup(R.layout.anim_layout_3, animType);
                pageCount = 3;
            }
            else // WELCOME
            {
                animFragment1.setup(R.layout.anim_layout_3, animType);
                animFragment2.setup(R.layout.anim_layout_welcome_2, animType);
                pageCount = 2;
            }

			setContentView(R.layout.activity_intro_anim_main);

			nextButton = (Button)findViewById(R.id.btnGoNext);
			nextButton.setOnClickListener(nextClickListener);

			doneButton = (Button)findViewById(R.id.btnThankYou);
			doneButton.setOnClickListener(closeClickListener);

            pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());

            pager = (ViewPager)findViewById(R.id.introAnimPager);
			// Page changes arrive only through this listener. The first page is never reported,
			// which is why onResume starts it.
			pager.addOnPageChangeListener(pageChangeListener);
			pager.setAdapter(pagerAdapter);

			// Pager item
			pageIndicators[0] = (AppCompatImageView)findViewById(R.id.page1Circle);
			pageIndicators[1] = (AppCompatImageView)findViewById(R.id.page2Circle);
			pageIndicators[2] = (AppCompatImageView)findViewById(R.id.page3Circle);

            // hide 3rd option if welcome only
            pageIndicators[2].setVisibility(animType == 0 ? View.VISIBLE : View.GONE);

			// Used as colour filters on the indicators in onPageSelected.
			selectedColor	= ContextCompat.getColor(this, R.color.generalTint);
			unselectedColor	= ContextCompat.getColor(this, R.color.lightBlackNoAlpha);

            // so neither the introduction nor the what's new screen shows up again
            AppUtils.setStringPref("show_introduction", "no");
            // Both the introduction and the what's new preferences are set to "no", whichever set
            // of pages is shown.
            AppUtils.setStringPref("show_whatsnew", "no");

        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }


	@Override
	public void onResume()
	{
		super.onResume();
        try
        {
            // Start first animation, as the view pager does not report the selection of the first page
            if (pager.getCurrentItem() == 0)
            {
                animFragment1.startAnimation();
                animFragment2.stopAnimation();
                // Fragment 3 exists only for animType 0.
                if (animType == 0) animFragment3.stopAnimation();
            }
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }


	public View.OnClickListener nextClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
            {
                int pageNumber = getCurrentPage(MainActivity.this);
                // Moves one page on with a smooth scroll. onPageSelected then updates currentPage,
                // the animations and the buttons.
                if (pageNumber < getPageCount(MainActivity.this)) getPager(MainActivity.this).setCurrentItem(pageNumber + 1, true);
			}
			catch (Throwable e)
			{
				AppUtils.logException(e);
			}
		}
	};

	public View.OnClickListener closeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
                // The Done button only closes the activity.
                MainActivity.this.finish();
			}
			catch (Throwable e)
			{
				AppUtils.logException(e);
			}

		}
	};

	/**
	 * getItem maps positions 0 to 2 onto the three fragments. Any other position, or an exception,
	 * falls back to fragment 1.
	 */
	public class IntroPagerAdapter extends FragmentPagerAdapter
    {
		public IntroPagerAdapter(FragmentManager supportFragmentManager)
        {
			super(supportFragmentManager);
		}

        @Override
        public Fragment getItem(int position)
        {
            try
            {
                switch (position)
                {
                    case 1:
                        return getAnimFragment2(MainActivity.this);
                    case 2:
                        return getAnimFragment3(MainActivity.this);
                    case 0:
                    default:
                        return getAnimFragment1(MainActivity.this);
                }
            }
            catch (Throwable e)
            {
                AppUtils.logException(e);
                return getAnimFragment1(MainActivity.this);
            }
        }

        @Override
        public int getCount()
        {
            // Follows pageCount, so the welcome set offers only two pages.
            return MainActivity.getPageCount(MainActivity.this);
        }
    }

    // Text between '#' characters is highlighted and shown in bold
    public static SpannableStringBuilder highlightText(String s)
    {
        try
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Text with no '#' is returned as it is.
            if (!s.contains("#")) return builder.append(s.replace("#",""));
            // Yellow with alpha 100 out of 255, so it is semi-transparent.
            int color = Color.argb(100, 255, 255, 0); // take ARGB, with transparency
            boolean high = false;
            // The split pieces alternate between plain and highlighted, starting with plain.
            // Example "a #b# c" gives ["a ", "b", " c"]; "b" becomes " b " and gets the highlight
            // and bold over offsets 2 to 5.
            String[] words = s.split("#");
            int offset = 0;
            for (int i = 0; i < words.length; i++)
            {
                if (high)
                {
                    words[i] = " " + words[i] + " ";
                    builder.append(words[i]);
                    builder.setSpan(new BackgroundColorSpan(color), offset, offset + words[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), offset, offset + words[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else
                {
                    builder.append(words[i]);
                }
                high = !high;
                // The offset grows by the padded length, so span offsets keep matching the
                // builder's length.
                offset += words[i].length();
            }
            return builder;
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
        // Returns null if anything throws, for example when s is null.
        return null;
    }

	/**
	 * These static accessors read fields of the given activity. The listeners and the adapter go
	 * through them.
	 */
	public static AnimFragment getAnimFragment1(MainActivity f)
	{
		return f.animFragment1;
	}

	public static AnimFragment getAnimFragment2(MainActivity f)
	{
		return f.animFragment2;
	}

	public static AnimFragment getAnimFragment3(MainActivity f)
	{
		return f.animFragment3;
	}

	public static int getSelectedColor(MainActivity f)
	{
		return f.selectedColor;
	}

	public static int getUnselectedColor(MainActivity f)
	{
		return f.unselectedColor;
	}

	public static int getCurrentPage(MainActivity f)
	{
		return f.currentPage;
	}

	public static void setCurrentPage(MainActivity f, int pageNumber)
	{
		f.currentPage = pageNumber;
	}

	public static Button getNextButton(MainActivity f)
	{
		return f.nextButton;
	}

	public static ViewPager getPager(MainActivity f)
	{
		return f.pager;
	}

	public static AppCompatImageView[] getPageIndicators(MainActivity f)
	{
		return f.pageIndicators;
	}

	public static int getPageCount(MainActivity f)
	{
		return f.pageCount;
	}

	public static Button getDoneButton(MainActivity f)
	{
		return f.doneButton;
	}

	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		public int currentPosition = 0;

		@Override
		public void onPageScrolled(int newPosition, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(final int newPage)
		{
			try
			{
				// Saved so that the Next button moves on from this page.
				setCurrentPage(MainActivity.this, newPage);
				// All three indicators are tinted, including the hidden third one.
				for (int i = 0; i < getPageIndicators(MainActivity.this).length; i++)
				{
					getPageIndicators(MainActivity.this)[i].setColorFilter((i == newPage ? getSelectedColor(MainActivity.this) : getUnselectedColor(MainActivity.this)));
				}

				// start the animation of the selected page, stop the others
				if (getAnimFragment1(MainActivity.this) != null)
				{
					// Each fragment is started only when the selected page matches its index and
					// lies below pageCount. Every other fragment is stopped.
					if (newPage != 0 || newPage >= getPageCount(MainActivity.this) || getAnimFragment1(MainActivity.this) == null)
						getAnimFragment1(MainActivity.this).stopAnimation();
					else
						getAnimFragment1(MainActivity.this).startAnimation();
				}
				if (getAnimFragment2(MainActivity.this) != null)
				{
					if (newPage != 1 || newPage >= getPageCount(MainActivity.this) || getAnimFragment2(MainActivity.this) == null)
						getAnimFragment2(MainActivity.this).stopAnimation();
					else
						getAnimFragment2(MainActivity.this).startAnimation();
				}
				if (getAnimFragment3(MainActivity.this) != null)
				{
					if (newPage != 2 || newPage >= getPageCount(MainActivity.this))
						getAnimFragment3(MainActivity.this).stopAnimation();
					else
						getAnimFragment3(MainActivity.this).startAnimation();
				}

				// next/done button
				if (newPage < getPageCount(MainActivity.this) - 1)
				{
					// Every page but the last shows Next. The last one shows Done, which closes
					// the activity.
					getNextButton(MainActivity.this).setVisibility(View.VISIBLE);
					getDoneButton(MainActivity.this).setVisibility(View.GONE);
				}
				else
				{
					getNextButton(MainActivity.this).setVisibility(View.GONE);
					getDoneButton(MainActivity.this).setVisibility(View.VISIBLE);
				}
			}
			catch (Throwable e)
			{
				AppUtils.logException(e);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			// These are the states: SCROLL_STATE_DRAGGING (1), SCROLL_STATE_IDLE (0), SCROLL_STATE_SETTLING (2)
		}
	};

	/**
	 * Fragment 3 is saved only for animType 0 and once the pager has added it (before its page is
	 * near, onCreate makes a new one), mirroring the restore in onCreate. If saving fails, the
	 * activity is closed instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		try
		{
			super.onSaveInstanceState(outState);
			// These keys must match the ones onCreate reads when restoring.
			getSupportFragmentManager().putFragment(outState, "mAnim1", animFragment1);
            getSupportFragmentManager().putFragment(outState, "mAnim2", animFragment2);
            if (animType == 0 && animFragment3.isAdded()) getSupportFragmentManager().putFragment(outState, "mAnim3", animFragment3);
        }
		catch (Throwable e)
		{
			AppUtils.logException(e);
			try
            {
                finish(); // close the activity if its state could not be saved
            }
            catch (Throwable f)
            {
                AppUtils.logException(f);
            }
		}
	}

}
