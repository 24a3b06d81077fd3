/*
 * Shows the organisation's profile screen from data held by the AppThemeManager singleton: title,
 * description, image, website, address, phone, pastor name and one row per weekly worship time.
 * The fragment reads its StateItemBean from its arguments in onAttach and caches view references
 * in onCreateView. refreshContents redraws everything on each onResume and from
 * notifyDataSetChanged, whose filter holds the theme init and refresh message actions. Tapping a
 * worship row builds a weekly calendar event intent, the address opens a geo search, and the
 * website opens a browser when online. The phone row may first request CALL_PHONE, so the number
 * waits in phoneCallNumber until the permission callback can dial it.
 */
package com.elveto.SermonsNLIM.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class HomeScreenAboutUsFragment extends LayoutBaseViewFragment {

	// =========================================================================
	// Constants
	// =========================================================================
	private static final String TAG = "HomeScreenAboutUsFragment";
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult to resume the pending
	 * phone call.
	 */
	private static final int REQUEST_CODE_CALL_PHONE = 50001;

	// =========================================================================
	// Private/Protected Members
	// =========================================================================
	private LayoutInflater layoutInflater;
	/**
	 * Its tag holds the URL of the last image loaded, so refreshContents can skip reloading the
	 * same URL.
	 */
	private ImageView imMain;
	private TextView txtTitle;
	private TextView txtAddr;
	private TextView txtPhone;
	private TextView txtWebsite;
	private TextView txtName;
	private TextView txtDescription;
	private LinearLayout llWorshipHours;
	private LinearLayout llWebsiteArea;
	private TextView txtLinkDocs;
	private LinearLayout llDocumentArea;
	/**
	 * Number chosen by the last phone tap; null until then, and makePhoneCall does nothing while
	 * it is empty.
	 */
	private String phoneCallNumber = null;

	// =========================================================================
	// Construction, Initialization and Setup
	// =========================================================================
	public static HomeScreenAboutUsFragment newInstance(StateItemBean stateItemBean) {
		// The bean is passed through the arguments Bundle under "StateItemBean_key", and onAttach
		// reads it back with the same key.
		Bundle arguments = new Bundle();
		arguments.putParcelable("StateItemBean_key", stateItemBean);

		HomeScreenAboutUsFragment r = new HomeScreenAboutUsFragment();
		r.setArguments(arguments);
		return r;
	}

	// =========================================================================
	// Lifecycle Management
	// =========================================================================
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Assumes the fragment was built by newInstance, since the arguments Bundle is read
		// without a null check.
		mStateItemBean = getArguments().getParcelable("StateItemBean_key");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are only looked up here; refreshContents fills them later and needs each of these
		// fields set.
		View v = inflater.inflate(R.layout.v3_home_about_us, container, false);

		txtTitle = (TextView) v.findViewById(R.id.aboutus_title);
		txtName = (TextView) v.findViewById(R.id.aboutus_name);
		txtAddr = (TextView) v.findViewById(R.id.aboutus_address);
		txtPhone = (TextView) v.findViewById(R.id.aboutus_phone);
		txtWebsite = (TextView) v.findViewById(R.id.aboutus_website);
		txtDescription = (TextView) v.findViewById(R.id.aboutus_text);
		llWorshipHours = (LinearLayout) v.findViewById(R.id.worship_hours);
		llWebsiteArea = (LinearLayout) v.findViewById(R.id.aboutus_website_area);
		txtLinkDocs = (TextView) v.findViewById(R.id.aboutus_documents);
		llDocumentArea = (LinearLayout) v.findViewById(R.id.aboutus_documents_area);
		imMain = (ImageView) v.findViewById(R.id.aboutus_image);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The inflater is needed by refreshContents to build worship rows, which first runs in
		// onResume, after this method.
		layoutInflater = LayoutInflater.from(getActivity());
		mUrlImageWorker.setImageFadeIn(false);
		// Reports the navigation analytics event each time the activity is created for this
		// fragment.
		EventManager.getInstance().reportEvent(new AppEvent("nav_aboutus", "app_action"), true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The title is changed only when a nav item exists and its default text is non-empty;
		// otherwise the current title stays.
		AppThemeManager.NavItem navItem = mStateItemBean != null ? mStateItemBean.getNavItem() : null;
		if(navItem != null && !TextUtils.isEmpty(navItem.text_default))
			listener.setTitle(navItem.text_default);

		// Content is rebuilt on every resume, so theme data that changed while the screen was away
		// is shown.
		refreshContents();
	}

	// =========================================================================
	// Broadcast Handling
	// =========================================================================
	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
		// A null filter is replaced with a new one before the two theme message actions are added.
		if(filter == null)
			filter = new IntentFilter();

		filter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_INIT.second);
		filter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_REFRESH.second);
		return filter;
	}

	@Override
	protected void notifyDataSetChanged() {
		refreshContents();
	}

	// =========================================================================
	// User Interface Control
	// =========================================================================
	private void refreshContents() {
		// Captured as final for the click listeners; the phone listener returns early if this was
		// null when the screen was drawn.
		final Context c = getActivity();
		// Both entries are fetched once per refresh and captured by the listeners, so a click uses
		// the data from the last redraw.
		final AppThemeManager.AboutUsEntry aboutUsEntry = AppThemeManager.getInstance().getAboutUsEntry();
		final AppThemeManager.AddressEntry addressEntry = AppThemeManager.getInstance().getAddressEntry();

		// With no about-us entry, the texts, image and worship rows are cleared; the address and
		// pastor parts below are handled regardless.
		if(aboutUsEntry != null) {
			if (!TextUtils.isEmpty(aboutUsEntry.website)) {
				llWebsiteArea.setVisibility(View.VISIBLE);
				txtWebsite.setText(aboutUsEntry.website);
			} else
				llWebsiteArea.setVisibility(View.GONE);

			txtDescription.setText(aboutUsEntry.description);
			txtTitle.setText(aboutUsEntry.name);

			// If the tag already equals imageUrl nothing reloads; a new URL clears the old
			// drawable, loads the new one and records it in the tag. A null URL shows the bundled
			// img_aboutus picture and clears the tag so any later URL loads again.
			if(aboutUsEntry.imageUrl != null) {
				if(!aboutUsEntry.imageUrl.equals(imMain.getTag())) {
					imMain.setImageDrawable(null);
					mUrlImageWorker.loadImage(aboutUsEntry.imageUrl, imMain);
					imMain.setTag(aboutUsEntry.imageUrl);
				}
			} else {
				imMain.setImageResource(R.drawable.img_aboutus);
				imMain.setTag(null);
			}

			// The listener is set even when the website is empty, but the website row is hidden
			// then; a tap checks connectivity first and passes the website through validateHttpUrl
			// before opening it.
			txtWebsite.setClickable(true);
			txtWebsite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!Utils.isDeviceOnline())
						ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
					else
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse(Utils.validateHttpUrl(aboutUsEntry.website))));
				}
			});

			// Old rows are removed first so repeated refreshes do not duplicate worship entries.
			llWorshipHours.removeAllViews();

			final ArrayList<AppThemeManager.WorshipHourEntry> whEntries = AppThemeManager.getInstance().getHourEntries();
			if (whEntries != null && !whEntries.isEmpty())
				for (final AppThemeManager.WorshipHourEntry entry : whEntries) {
					// The entry is captured final so each row's click handler uses its own day and
					// hour.
					View v = layoutInflater.inflate(R.layout.v3_worship_entry, null);
					((TextView) v.findViewById(R.id.aboutus_worshiphead)).setText(String.format(getString(R.string.worship_hours_format), entry.day));
					((TextView) v.findViewById(R.id.aboutus_worshiphours)).setText(entry.hour);

					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Day and hour are joined with a space and parsed with the
							// server_parse_format pattern; on ParseException the click returns
							// without opening a calendar or reporting the event.
							SimpleDateFormat localFormat = new SimpleDateFormat(getString(R.string.server_parse_format));
							Date localDate;
							try {
								localDate = localFormat.parse(entry.day + " " + entry.hour);
							} catch (ParseException e) {
								e.printStackTrace();
								localDate = null;
							}

							if (localDate == null)
								return;

							// Only weekday, hour, minute and second come from the parsed date and
							// are applied to the current week, so the start time may fall earlier
							// than now.
							Calendar cal = Calendar.getInstance();
							cal.setTimeZone(TimeZone.getDefault());
							// Date.getDay() is 0-based (Sunday = 0), Calendar.DAY_OF_WEEK is 1-based (Sunday = 1)
							cal.set(Calendar.DAY_OF_WEEK, localDate.getDay() + 1);
							cal.set(Calendar.HOUR_OF_DAY, localDate.getHours());
							cal.set(Calendar.MINUTE, localDate.getMinutes());
							cal.set(Calendar.SECOND, localDate.getSeconds());

							Intent calIntent = null;
							// ICE_CREAM_SANDWICH and later use the CalendarContract insert intent;
							// older releases use the generic event edit intent with plain extra
							// keys. Both set a weekly repeat and, when an address exists, its
							// first line as the location.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								calIntent = new Intent(Intent.ACTION_INSERT)
										.setData(CalendarContract.Events.CONTENT_URI)
										.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis())
										.putExtra(CalendarContract.Events.TITLE, getString(R.string.calender_event_title))
										.putExtra(CalendarContract.Events.DESCRIPTION, getString(R.string.calender_event_description))
										.putExtra(CalendarContract.Events.RRULE, "FREQ=WEEKLY");
								if (addressEntry != null)
									calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, addressEntry.address1);
							} else {
								calIntent = new Intent(Intent.ACTION_EDIT);
								calIntent.setType("vnd.android.cursor.item/event");
								calIntent.putExtra("title", getString(R.string.calender_event_title));
								calIntent.putExtra("description", getString(R.string.calender_event_description));
								if (addressEntry != null)
									calIntent.putExtra("eventLocation", addressEntry.address1);
								calIntent.putExtra("dtstart", cal.getTimeInMillis());
								calIntent.putExtra("rrule", "FREQ=WEEKLY");
							}

							// The user gets a toast instead of a crash when no app can take the
							// intent, and ActivityNotFoundException is still caught if starting
							// fails anyway.
							PackageManager packageManager = c.getPackageManager();
							List<ResolveInfo> list = packageManager.queryIntentActivities(calIntent, 0);
							if (list != null && !list.isEmpty())
								try {
									startActivity(calIntent);
								} catch (ActivityNotFoundException e) {
									Logger.log(TAG, "Starting calendar app by intent", e);
									ToastManager.getInstance().displayShortToastMessage(R.string.failed_to_add_calendar_event);
								}
							else
								ToastManager.getInstance().displayShortToastMessage(R.string.failed_to_add_calendar_event_no_app);

							// The analytics event is reported after the attempt whether or not a
							// calendar app was found.
							HashMap<String, String> eventData = new HashMap<String, String>();
							eventData.put("day", entry.day);
							eventData.put("time", entry.hour);
							EventManager.getInstance().reportEvent(new AppEvent("calendar_worship", "app_action", eventData), true);
						}
					});

					llWorshipHours.addView(v);
				}

			llDocumentArea.setVisibility(View.GONE);

		} else {
			txtWebsite.setText("");
			txtDescription.setText("");
			txtTitle.setText("");
			txtLinkDocs.setText("");
			llWorshipHours.removeAllViews();
			txtWebsite.setClickable(false);
			imMain.setImageDrawable(null);
			imMain.setTag(null);
		}

		if (addressEntry != null) {
			txtAddr.setText(addressEntry.address1 + " " + addressEntry.address2
					+ " " + addressEntry.city + " " + addressEntry.state + " "
					+ addressEntry.zipcode + " " + addressEntry.country);
			txtAddr.setClickable(true);
			txtAddr.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The map query uses the same parts as the displayed address but leaves out
					// the zip code, and is URI-encoded into a geo URI with 0,0 coordinates so the
					// map app searches by text.
					String query = addressEntry.address1 + " "
							+ addressEntry.address2 + " " + addressEntry.city
							+ " " + addressEntry.state + " "
							+ addressEntry.country;
					Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(query));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					c.startActivity(intent);
				}
			});

			// A null phone leaves the row blank and not clickable; any other value takes the call
			// path, where makePhoneCall stops if the number is empty.
			if (addressEntry.phone != null) {
				txtPhone.setText(Utils.formatPhoneNumber(addressEntry.phone));
				txtPhone.setClickable(true);
				txtPhone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(c == null)
							return;

						// remembered before asking, so the call can go on once permission is granted
						phoneCallNumber = addressEntry.phone;
						// Without the permission the request is made and the call continues in
						// onRequestPermissionsResult; with it the call is placed at once.
						if (ActivityCompat.checkSelfPermission(c, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
							requestPermissions(new String[]{ Manifest.permission.CALL_PHONE }, REQUEST_CODE_CALL_PHONE);
						else {
							makePhoneCall(c);
						}
					}
				});
			} else {
				txtPhone.setText("");
				txtPhone.setClickable(false);
			}

		} else {
			txtAddr.setText("");
			txtPhone.setText("");
			txtPhone.setClickable(false);
		}

		// Only the first "pastor" sub-entity is shown, as name and title through csv_format;
		// without one the row is hidden.
		final AppThemeManager.SubEntity se = AppThemeManager.getInstance().getSubEntityByTypeAndPosition("pastor", 0);
		if (se != null) {
			txtName.setVisibility(View.VISIBLE);
			txtName.setText(String.format(getString(R.string.csv_format),
					se.name, se.title));
		} else {
			txtName.setText("");
			txtName.setVisibility(View.GONE);
		}
	}

	private void makePhoneCall(Context c) {
		// The grant is checked again because this is also reached from the permission callback,
		// where the user may have refused; in that case nothing happens.
		if(TextUtils.isEmpty(phoneCallNumber))
			return;

		if (ActivityCompat.checkSelfPermission(c, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneCallNumber));
			if (phoneIntent.resolveActivity(c.getPackageManager()) != null)
				try {
					c.startActivity(phoneIntent);
				} catch (ActivityNotFoundException e) {
					ToastManager.getInstance().displayShortToastMessage(R.string.phone_call_na);
				}
			else
				ToastManager.getInstance().displayShortToastMessage(R.string.phone_call_na);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults is not read here, since makePhoneCall checks the permission itself.
		if(requestCode == REQUEST_CODE_CALL_PHONE)
			makePhoneCall(getActivity());
	}

	// =========================================================================
	// Implementation Of Abstract Methods From Base Class
	// =========================================================================
	@Override
	public boolean supportsSearch() {
		// The screen has no search, list adapter, parent item or download handling, so these
		// base-class hooks return false, null or nothing.
		return false;
	}

	@Override
	protected void notifyOnDownloadUpdate() {
		return;
	}

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable updateItem) {
		return false;
	}

	@Override
	public InventoryItemsBaseAdapter getAdapter() {
		return null;
	}

	@Override
	public Itemable getParentItem() {
		return null;
	}

	// =========================================================================
	// Miscellaneous Support Code
	// =========================================================================
	@Override
	protected String getTagString() {
		return TAG;
	}
}
