/*
 * Shows a five-page welcome tutorial in a ViewPager that uses one scroll duration factor for
 * timer-driven moves and another for user swipes. A Timer advances one page every seven seconds,
 * wrapping from the last page to the first. The timer is cancelled for good on the first user
 * interaction or on destroy. Page changes update the title and text views from the same PageObject
 * array that the adapter builds its page views from. The register button records that the tutorial
 * was seen and replaces this activity with SignupActivity.
 */
package com.elveto.SermonsNLIM.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.views.ViewPagerCustomDuration;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends AppCompatActivity {

	ViewPagerCustomDuration viewPager;
	CirclePageIndicator indicator;
	/**
	 * Shared by the adapter, the page listener and the timer task; index i is both a pager
	 * position and the source of that page's title and text.
	 */
	PageObject[] tutorialObjects;
	TextView instructionText;
	TextView instructionTitle;
	Timer timer;
	/**
	 * Passed to setScrollDurationFactor for timer-driven moves, while USER_SCROLL_FACTOR applies
	 * once a user releases a swipe.
	 */
	private static final double AUTO_SCROLL_FACTOR = 4;
	private static final double USER_SCROLL_FACTOR = 1;
	/**
	 * Last pager scroll state, compared with the new one in onPageScrollStateChanged; 0, 1 and 2
	 * are ViewPager's idle, dragging and settling states.
	 */
	int previousPagerState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcometutorial);
		// Page 0 has an empty title and color 0, which PageObject.getView treats as the
		// full-screen image page; the other pages carry a title and a background color resource.
		tutorialObjects = new PageObject[] {
				new PageObject("", R.string.welcomeString, R.drawable.bible_in_church, 0),
				new PageObject(getString(R.string.menuTutorialTitle), R.string.menuTutorial, R.drawable.drawerscreenshot_framed, R.color.blue),
				new PageObject(getString(R.string.queueTutorialTitle), R.string.queueTutorial, R.drawable.queuescreenshot_framed, R.color.pink),
				new PageObject(getString(R.string.addContentTutorialTitle), R.string.addContentTutorial, R.drawable.addcontentscreenshot_framed, R.color.green),
				new PageObject(getString(R.string.churchInfoTutorialTitle), R.string.churchInfoTutorial, R.drawable.player_framed, R.color.orange)

		};
		getSupportActionBar().hide();

		instructionText = (TextView) findViewById(R.id.instructionText);
		instructionTitle = (TextView) findViewById(R.id.instructionTitle);

		// Page 0's texts are set here because onPageSelected does not fire for the initial page.
		instructionTitle.setText(tutorialObjects[0].getTitle());
		instructionText.setText(tutorialObjects[0].getText());
		viewPager = (ViewPagerCustomDuration) findViewById(R.id.tutorialPager);
		viewPager.setScrollDurationFactor(AUTO_SCROLL_FACTOR);
		viewPager.setAdapter(new TutorialPagerAdapter());
		// Keeps one page on each side alive; pages further away are destroyed and rebuilt through
		// getView, which inflates again and reloads the image.
		viewPager.setOffscreenPageLimit(1);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);

		indicator.setFillColor(getResources().getColor(R.color.blue_grey));


		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				instructionText.setText(tutorialObjects[position].getText());
				instructionTitle.setText(tutorialObjects[position].getTitle());
				indicator.setCurrentItem(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				//when user's finger lifts from the pager, without the next page done scrolling
				if (previousPagerState == 1 && state == 2) {
					// Dragging followed by settling means the user released a swipe, so the rest
					// of that motion uses the user factor.
					viewPager.setScrollDurationFactor(USER_SCROLL_FACTOR);
					//when after auto scroll the page is settled
				} else if (previousPagerState == 2 && state == 0) {
					// Settling followed by idle ends a scroll and restores the auto factor for the
					// next timer move; for example, states 1→2→0 set factor 1, then 4.
					viewPager.setScrollDurationFactor(AUTO_SCROLL_FACTOR);
				}
				previousPagerState = state; //save previous state
			}
		});

		timer = new Timer();
		// First advance after 7000 ms, then every 7000 ms; the task runs on the timer's own
		// background thread.
		timer.schedule(new UpdateTimeTask(), 7000, 7000); //start autoscroll

		findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets the seen-tutorial flag before starting SignupActivity; finish removes this
				// screen, so back from signup does not return here.
				PersistentConfiguration.getInstance().setSeenTutorial(true);

				Intent signupActivity = new Intent(IntroActivity.this, SignupActivity.class);
				startActivity(signupActivity);
				finish();

			}
		});

	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Timer.cancel is permanent, so the pager does not auto-advance again for the rest of this
		// activity's life; the later cancel in onDestroy has no further effect.
		timer.cancel(); //stop autoscroll if the user touches the screen

	}

	private class TutorialPagerAdapter extends PagerAdapter {
		public TutorialPagerAdapter() {
		}

		@Override
		public int getCount() {
			return tutorialObjects.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Each instantiation builds a new view rather than reusing an earlier one.
			View view = tutorialObjects[position].getView();

			container.addView(view);

			return view;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The pager's page titles are the body texts, not the PageObject titles.
			return tutorialObjects[position].getText();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View) object);
		}
	}

	/**
	 * titleId holds the body text resource passed in as text, while title is an already resolved
	 * string.
	 */
	private class PageObject {

		public PageObject(String title, int text, int image, int color) {
			this.title = title;
			this.titleId = text;
			drawableId = image;
			this.color = color;
		}

		String title;
		int titleId;
		int drawableId;
		int color;

		public View getView() {

			View view = IntroActivity.this.getLayoutInflater().inflate(R.layout.tutorialscreenshot, null);
			ImageView tutorialScreenshot;
			//the first screen has no screenshot, just the verse
			if (color == 0) {
				// For color 0 the inflated layout is discarded and a standalone center-cropped
				// ImageView becomes the whole page.
				tutorialScreenshot = new ImageView(IntroActivity.this);
				// Loads drawableId asynchronously into the image view, with a target width of 500
				// dp converted to pixels.
				Utils.ResourceImageTask rit = new Utils.ResourceImageTask(tutorialScreenshot, IntroActivity.this,
						(int) dpiToPixel(IntroActivity.this, 500), view.getMeasuredHeight());
				rit.execute(drawableId);
				tutorialScreenshot.setScaleType(ImageView.ScaleType.CENTER_CROP);

				return tutorialScreenshot;

			} else {

				tutorialScreenshot = (ImageView) view.findViewById(R.id.tutorialScreenshot);

				Utils.ResourceImageTask rit = new Utils.ResourceImageTask(tutorialScreenshot, IntroActivity.this,
						(int) dpiToPixel(IntroActivity.this, 500), view.getMeasuredHeight());
				rit.execute(drawableId);

				// color is a color resource id, resolved here into the page background.
				view.setBackgroundColor(getResources().getColor(color));

			}

			return view;
		}

		public CharSequence getText() {
			return IntroActivity.this.getText(titleId);
		}

		public String getTitle() {
			return title;
		}

	}

	//conversion to px from dpi = dpidesired/160*resolution

	public static float dpiToPixel(Context c, int dpi) {
		// Scales by display density; for example, 500 dp at density 2.0 gives 1000 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, c.getResources().getDisplayMetrics());

	}

	class UpdateTimeTask extends TimerTask {

		@Override
		public void run() {

			// Next page index, wrapped: on page 4 of five it becomes 0.
			int moveToNumber = viewPager.getCurrentItem() + 1;
			//wrap around after the last page
			if (moveToNumber >= tutorialObjects.length) {
				moveToNumber = 0;
			}
			final int moveTo = moveToNumber;
			// The timer thread must not touch the pager, so the page change is posted to run on
			// the UI thread.
			viewPager.post(new Runnable() {

				@Override
				public void run() {
					viewPager.setCurrentItem(moveTo, true);

				}
			});

		}
	}
}
