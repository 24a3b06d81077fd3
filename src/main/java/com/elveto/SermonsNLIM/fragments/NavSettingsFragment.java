/*
 * Runs the settings screen. It shows cache usage and sets the cache limit with a seek bar whose
 * progress is read as a percentage of total memory, asking for confirmation before the limit is
 * lowered. It also holds switches for caching on 3G and auto-download on Wi-Fi, a
 * default-click-action picker, a language picker that restarts MainActivity in the chosen locale,
 * and sign-out and sync buttons. onActivityCreated binds views and listeners, onResume refreshes
 * the figures through updateData, and onStart/onStop register and remove a SyncManager handler
 * that keeps the sync button's state current. Analytics events are reported before a setting is
 * written so the stored previous value can still be read.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.SignoutManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.managers.TagManager;
import com.elveto.playanywhere_backend_v3.tags.ConsumerTag;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.FragmentsStateListener;
import com.elveto.playanywhere_guisupport_v3.views.Switch;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Widget fields are declared at the bottom of the class and are null until onActivityCreated has
 * looked them up.
 */
public class NavSettingsFragment extends Fragment {

	/**
	 * Used as the log tag when building a Locale from a stored language code fails.
	 */
	private static final String TAG = "NavSettingsFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.v3_settings_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Captured as final so the anonymous seek bar and dialog listeners below can use it.
		final Activity context = getActivity();
		
		View v = getView();
		// getView() is usable here because onActivityCreated runs after onCreateView has returned
		// the inflated layout.
		min = (TextView)v.findViewById(R.id.cache_min);
		diff = (TextView)v.findViewById(R.id.cache_diff);
		max = (TextView)v.findViewById(R.id.cache_max);
		current = (TextView)v.findViewById(R.id.current_cache_text);
		capacity = (TextView)v.findViewById(R.id.cache_capacity);
		version = (TextView)v.findViewById(R.id.version);
		seek = (SeekBar) v.findViewById(R.id.seek);
		
		mDiskManager = DiskManager.getInstance();
		// The lower bound label is fixed, matching a seek bar progress of zero.
		min.setText("0 MB");
		version.setText("v."+ Configuration.getApplicationVersionName());
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Acts only when the user releases the thumb, not on every step of a drag, and
                // compares the released value with the stored limit.
                final int currentMaxCacheLimit = PersistentConfiguration.getInstance().getCacheLimit();
                final int newValue = seekBar.getProgress();
                // Lowering needs confirmation. For example, with a stored limit of 50, releasing
                // at 30 opens the dialog, while releasing at 60 saves at once in the else branch.
                if (newValue < currentMaxCacheLimit) {
                    final String messageStr = context.getResources().getString(R.string.lowering_cache_warning);
                    String positiveBtnStr = context.getResources().getString(R.string.continue_lowering_cache);
                    String negativeBtnStr = context.getResources().getString(R.string.alert_dialog_cancel);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder
                        .setMessage(messageStr)
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling snaps the thumb back to the stored limit, which also
                                // refreshes the size label through onProgressChanged.
                                seek.setProgress(PersistentConfiguration.getInstance().getCacheLimit());
                            }
                        })
                        .setPositiveButton(positiveBtnStr, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendAppEventOnCacheChange(newValue); //Send the event before changing the setting, because we get both old and new values
                                // This handler does not write the limit itself; the new value and
                                // the activity are handed to CacheManager's purge task.
                                CacheManager.getInstance().startPurgingCacheAsyncTask(newValue, context);
                            }
                        })
                        .setNegativeButton(negativeBtnStr, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                seek.setProgress(PersistentConfiguration.getInstance().getCacheLimit());
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    sendAppEventOnCacheChange(newValue); //Send the event before changing the setting, because we get both old and new values
                    // Reached for raised or unchanged values; an unchanged value still reports an
                    // event with equal previous and new values.
                    PersistentConfiguration.getInstance().setCacheLimit(newValue);
                }
            }
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Fires for user drags and for programmatic setProgress calls alike, so the size
				// label follows both.
				updateTextDisplay();
			}
		});
		
		// Called after the listener is set, so moving from the initial progress to the stored
		// limit updates the size label.
		seek.setProgress(PersistentConfiguration.getInstance().getCacheLimit());
		
		butLogout = (Button) v.findViewById(R.id.buttonLogout);
		butLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()  {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        // Only the positive button signs out; the negative case does nothing
				        // beyond the dialog closing.
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	SignoutManager.getInstance().processSignOutBackend(true);
				            break;
				        case DialogInterface.BUTTON_NEGATIVE:
				            break;
				        }
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.signout_dialog_text)).
			        setPositiveButton(getString(R.string.yes), listener).setNegativeButton(getString(R.string.no), listener).
			        show();
			}			
		});
		// Any resource value other than "true" (case-insensitive) hides the sign-out button.
		boolean workWith = getResources().getString(R.string.sign_out_flag).equalsIgnoreCase("true");
		if (!workWith) {
			butLogout.setVisibility(View.GONE);//this is hiding the sign_out button
		}
		
		butSync = (Button) v.findViewById(R.id.buttonSync);
		butSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A sync is started only when the device is online; otherwise a short toast is
				// shown.
				if(Utils.isDeviceOnline())
					SyncManager.getInstance().syncIntent();
				else
					Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT).show();
			}
		});
		
		mSpinner = (Spinner) v.findViewById(R.id.default_click_action_picker);
		
		switchLoop = (Switch) v.findViewById(R.id.switchLoop);
		switchShuffle = (Switch) v.findViewById(R.id.switchShuffle);
		switch3GOnly = (Switch) v.findViewById(R.id.switch3GCache);
		switchAutoDnldWifi = (Switch) v.findViewById(R.id.switchAutoDnld);

        // Visibility comes from configuration, but the checked state is loaded from the stored
        // value either way.
        switch3GOnly.setVisibility(Configuration.shouldCacheOn3GBeVisible()? View.VISIBLE: View.GONE);
		switch3GOnly.setChecked(PersistentConfiguration.getInstance().getCacheOn3GValue());

		switchAutoDnldWifi.setChecked(PersistentConfiguration.getInstance().getAutoDownloadOnWifi());
		switchLoop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		switchShuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		switch3GOnly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new state is stored first, then CacheManager is told about the same state.
				PersistentConfiguration.getInstance().setCacheOn3GValue(switch3GOnly.isChecked());
				CacheManager.getInstance().onChangedCachingOn3gMode(switch3GOnly.isChecked());
			}
		});
		switchAutoDnldWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersistentConfiguration.getInstance().setAutoDownloadOnWifi(switchAutoDnldWifi.isChecked());
				CacheManager.getInstance().onChangedAutoDownloadOnWifiMode(switchAutoDnldWifi.isChecked());
			}
		});
		// The array order must match the indices kept by setDefaultClickAction, since the spinner
		// position is stored directly as the setting.
		clickActions = new String[] {getString(R.string.menuPopUp), getString(R.string.menuPlayNow), getString(R.string.menuPlayNext), getString(R.string.menuPlayLast), getString(R.string.menuReplaceQueue)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, clickActions);
		mSpinner.setAdapter(adapter);
		mSpinner.setSelection(PersistentConfiguration.getInstance().getDefaultClickAction());
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onNothingSelected(AdapterView<?> arg0) {}

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The event is reported only for positions inside the array, but the position is
				// stored either way.
				if (clickActions != null && arg2 >= 0 && arg2 < clickActions.length) {
					sendAppEventOnDefaultClickChange(arg2); //Send the event before changing the setting, because we get both old and new values
				}
				PersistentConfiguration.getInstance().setDefaultClickAction(arg2);
			}
		});

        llLang = (LinearLayout) v.findViewById(R.id.ll_language_setting);
        mSpinnerLang = (Spinner) v.findViewById(R.id.language_setting);
        // Position 0 stands for the OS default, and position n maps to the code at index n-1 of
        // the array that updateData keeps in the spinner's tag.
        mSpinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onNothingSelected(AdapterView<?> arg0) {}

            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
                Adapter adapter = parent.getAdapter();
                if (position < 0 || position >= adapter.getCount()) {
                    return;
                }

                // The tag is missing until updateData has filled the spinner, so selections before
                // then are ignored.
                Object tag = mSpinnerLang.getTag();
                if (!(tag instanceof String[])) {
                    return;
                }

                String[] languages = (String[]) tag;
                Locale locale = null;
                // Choosing the OS default when no language is saved returns early, so re-selecting
                // the current choice does not restart the activity.
                if (position == 0) {
                    if (TextUtils.isEmpty(PersistentConfiguration.getInstance().getAppThemeLangSelected())) {
                        return;
                    }
                    PersistentConfiguration.getInstance().setAppThemeLangSelected(null);
                    // Uses the system resources' locale, not the app resources whose locale may
                    // have been overridden.
                    locale = Resources.getSystem().getConfiguration().locale;
                    TagManager.getInstance().reportTag(new ConsumerTag("language", locale.getLanguage()));
                } else {
                    // Shifts past the OS-default entry: position 2 becomes index 1 of languages.
                    position--;
                    if (position < languages.length) {
                        String lang = languages[position];
                        // Selecting the already saved language returns early, for the same reason
                        // as the OS-default case.
                        if (lang.equals(PersistentConfiguration.getInstance().getAppThemeLangSelected())) {
                            return;
                        }
                        try {
                            locale = new Locale(lang);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            Logger.log(TAG, "spinner language", e);
                        }
                        if (locale != null) {
                            PersistentConfiguration.getInstance().setAppThemeLangSelected(lang);
                        }
                    }
                }

                // Reached with a non-null locale only when the selection differs from the saved
                // one.
                if (locale != null) {
                    onApplyLocale(locale);
                }
            }
        });
	}

    /**
     * The resources are updated before the activity restarts so the new MainActivity loads its
     * strings in the chosen locale.
     */
    private void onApplyLocale(final Locale locale) {
        Locale.setDefault(locale);
        // A new Configuration object is used with only its locale field set before it is applied
        // to the global context's resources.
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = locale;
        Configuration.GLOBALCONTEXT.getResources().updateConfiguration(config, Configuration.GLOBALCONTEXT.getResources().getDisplayMetrics());
        AppThemeManager.getInstance().loadAppThemeAsync();

        // The fragment is still attached when startActivity runs just after finish(), so the
        // launch goes through its activity.
        getActivity().finish();
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.putExtra("MainActivitykey_refresh_campaigns", false);
        intent.putExtra("MainActivitykey_refresh_theme", false);
        startActivity(intent);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "change_language");
        params.put("lang", locale.getLanguage());
        // The language-change event is reported after the restart has been requested.
        EventManager.getInstance().reportEvent(new AppEvent("app_action", params), true);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The button state is read from the service status because sync messages sent while the
		// fragment was stopped were not received.
		if(SyncManager.getInstance().isServiceRunning()) {
			butSync.setEnabled(false);
			butSync.setText(getResources().getString(R.string.syncing));
		} else {
			butSync.setEnabled(true);
			butSync.setText(getResources().getString(R.string.sync));
		}
		
		// Removing before adding keeps only one handler registered under SYNCNAME.
		SyncManager.getInstance().removeHandler(SYNCNAME);
		SyncManager.getInstance().addHandler(SYNCNAME, new SettingsListenerHandler(this));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Passing false also resets the seek bar to the stored limit each time the screen resumes.
		updateData(false);
	}
	
	/**
	 * The listener must be set before onAttach to be notified of attachment.
	 */
	public void setListeners(FragmentsStateListener mListener) {
		fragmentsStateListener = mListener;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Unregisters so the handler gets no sync messages while the fragment is stopped.
		SyncManager.getInstance().removeHandler(SYNCNAME);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (fragmentsStateListener != null) {
			fragmentsStateListener.onFragmentAttached(this);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		if (fragmentsStateListener != null) {
			fragmentsStateListener.onFragmentDetached(this);
		}
	}
	
	private void updateTextDisplay() {
		double progressed = seek.getProgress();
		// Progress is taken as a percent of total memory: progress 25 with 8,000,000,000 bytes
		// total passes 2,000,000,000 to formatSize.
		diff.setText(mDiskManager.formatSize((long)(progressed * 0.01 * (double)mDiskManager.totalMemory())));
	}
	
	@SuppressWarnings("deprecation")
	public void updateData(boolean refresh) {
		
		// Returns when the fragment is not attached, because getResources and getString need an
		// activity.
		if(!isAdded())
			return;

		final long maxCacheSpace = mDiskManager.totalMemory();
		long cacheSpaceUsed = mDiskManager.cachedSize();

		current.setText(getResources().getString(R.string.currently_cached) + mDiskManager.formatSize(cacheSpaceUsed));

        capacity.setText(getResources().getString(R.string.capacity) + mDiskManager.formatSize(maxCacheSpace));

		max.setText(mDiskManager.formatSize(maxCacheSpace));
		// With refresh true, the seek bar and size label are left as they are, and only the usage
		// texts and the language list are rebuilt.
		if (!refresh) {
			seek.setProgress(PersistentConfiguration.getInstance().getCacheLimit());
			updateTextDisplay();
		}

		Set<String> languages = PersistentConfiguration.getInstance().getAppThemeLanguages();
		if (languages != null && !languages.isEmpty()) {
            // langNames is one longer than langs because entry 0 is the OS-default label. Both
            // arrays follow the set's iteration order.
            String[] langs = new String[languages.size()];
            String[] langNames = new String[languages.size() + 1];
            langNames[0] = getString(R.string.language_setting_os_default);

            int pos = 0;
            int selection = 0;
            String selectedLang = PersistentConfiguration.getInstance().getAppThemeLangSelected();
            for (String lang : languages) {
                if (!TextUtils.isEmpty(selectedLang) && selectedLang.equals(lang))
                    selection = pos + 1;
                langs[pos] = lang;
                langNames[pos + 1] = new Locale(lang).getDisplayName();
                pos++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, langNames);
            mSpinnerLang.setAdapter(adapter);
            mSpinnerLang.setSelection(selection);
            // The tag holds the raw codes that the language listener maps spinner positions back
            // to.
            mSpinnerLang.setTag(langs);
        } else {
            // The whole language row is hidden when no languages are available.
            llLang.setVisibility(View.GONE);
        }

	}
	
	/**
	 * Holds the fragment only through a WeakReference, so its registration with SyncManager does
	 * not keep the fragment from being collected.
	 */
	private static class SettingsListenerHandler extends Handler {
		private WeakReference<NavSettingsFragment> fragment;
		public SettingsListenerHandler(NavSettingsFragment frg) {
			fragment = new WeakReference<NavSettingsFragment>(frg);
		}
		
		@Override
		public void handleMessage(Message msg) {
			NavSettingsFragment frg = fragment.get();
			
			if(frg == null)
				return;

			// Messages arriving after the fragment is detached are ignored, since getResources
			// would need an activity.
			if(!frg.isAdded())
				return;

			// msg.what is matched against the first element of each SyncMessages pair, and any
			// other message is ignored.
			if(msg.what == SyncManager.SyncMessages.ACTION_STARTED_SYNCING_INVENTORY.first) {
				frg.butSync.setEnabled(false);
				frg.butSync.setText(frg.getResources().getString(R.string.syncing));
			}
			else if(msg.what == SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.first) {
				frg.butSync.setEnabled(true);
				frg.butSync.setText(frg.getResources().getString(R.string.sync));
			}
		}
	}
	
	private void sendAppEventOnCacheChange(int newValue) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The previous value is read from storage, so this must run before setCacheLimit writes
		// the new one.
		params.put("prev_value", String.valueOf(PersistentConfiguration.getInstance().getCacheLimit()));
		params.put("new_value", String.valueOf(newValue));
		EventManager.getInstance().reportEvent(new AppEvent("setting_cache_size", "app_action", params), true);
	}
	
	private void sendAppEventOnDefaultClickChange(int newValue) {
		int previousValue = PersistentConfiguration.getInstance().getDefaultClickAction();
		// No event is sent if either index falls outside clickActions, or if clickActions is null.
		if (clickActions == null || previousValue < 0 || previousValue >= clickActions.length || newValue < 0 || newValue >= clickActions.length) {
			return;
		}
		// No event is sent when the selection is unchanged.
		if (newValue == previousValue) {
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("prev_value", clickActions[previousValue]);
		params.put("new_value", clickActions[newValue]);
		EventManager.getInstance().reportEvent(new AppEvent("setting_default_click", "app_action", params), true);
	}
	
	/**
	 * Key for this fragment's handler in SyncManager, used by both add and remove.
	 */
	private static final String SYNCNAME = "NavSettingsFragment";
	private FragmentsStateListener fragmentsStateListener;
	
	private TextView current;
	private TextView capacity;
	private TextView min;
	private TextView max;
	private TextView diff;
	private TextView version;
	private Button butLogout;

	private DiskManager mDiskManager;
	private Button butSync;
	
	private Spinner mSpinner;
	private Spinner mSpinnerLang;
	private Switch switchLoop;
	private Switch switchShuffle;
	private Switch switch3GOnly;
	private Switch switchAutoDnldWifi;
	/**
	 * Null until onActivityCreated fills it, which is why the spinner listener and the event
	 * method check for null.
	 */
	private String[] clickActions;
    private LinearLayout llLang;

	/**
	 * Its progress is stored as the cache limit and read as a percentage of total memory.
	 */
	private SeekBar seek;
	
}
