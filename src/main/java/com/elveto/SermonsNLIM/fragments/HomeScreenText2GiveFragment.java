/*
 * Lets the user choose an optional main code, an optional sub code and an amount from spinners
 * built from the nav item's Text2Give extra data, then confirms and sends them as one SMS. The
 * StateItemBean given to newInstance is read back in onAttach, onCreateView finds the views, and
 * onActivityCreated fills the spinners through refreshContents and wires the send button;
 * refreshContents runs again on every onResume. Each spinner choice and each custom-amount edit
 * calls checkSubmitButton, which makes the button clickable only when every visible choice is
 * made. A click opens a confirmation dialog in sendAmount whose positive button calls
 * doSendAmount, which builds the SMS text, reports an event and hands the text to SmsManager.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.managers.social.SmsManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.views.NoDefaultSpinner;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeScreenText2GiveFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the StateItemBean and onAttach reads it back.
     */
    protected static final String KEY_NAVIGATION_BEAN = "StateItemBean_key";

    private static final String TAG = "HomeScreenText2GiveFragment";

    /**
     * Null until onAttach runs; getNavItem then returns null, and every screen step checks for
     * that.
     */
    protected StateItemBean mStateItemBean;

    /**
     * Left unset if the activity does not implement the interface, because onAttach only logs the
     * failed cast.
     */
    protected OnInventoryItemViewClickListener listener;

    public static HomeScreenText2GiveFragment newInstance(StateItemBean stateItemBean) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_NAVIGATION_BEAN, stateItemBean);

        HomeScreenText2GiveFragment fragment = new HomeScreenText2GiveFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private ViewGroup vgMainCode, vgSubCode, vgCustomAmount;
    private NoDefaultSpinner spinnerMainCode, spinnerSubCode, spinnerAmount;
    private Button butSend;
    private EditText editCustomAmount;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Arguments are read here, so a fragment made without newInstance has no arguments bundle
        // to read.
        mStateItemBean = getArguments().getParcelable(KEY_NAVIGATION_BEAN);

        try {
            listener = (OnInventoryItemViewClickListener) activity;
        }
        catch (ClassCastException e) {
            e.printStackTrace();
            Logger.log(TAG, "onAttach", e);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v3_text2give, container, false);

        vgMainCode = (ViewGroup) root.findViewById(R.id.main_code_layout);
        vgSubCode = (ViewGroup) root.findViewById(R.id.sub_code_layout);
        vgCustomAmount = (ViewGroup) root.findViewById(R.id.custom_amount_layout);

        spinnerMainCode = (NoDefaultSpinner) root.findViewById(R.id.main_code_picker);
        spinnerSubCode = (NoDefaultSpinner) root.findViewById(R.id.sub_code_picker);
        spinnerAmount = (NoDefaultSpinner) root.findViewById(R.id.amount_picker);

        butSend = (Button) root.findViewById(R.id.butSend);
        editCustomAmount = (EditText) root.findViewById(R.id.custom_amount);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshContents();

        // Report that the Text2Give screen was opened
        if (getNavItem().typeId == 34)
            EventManager.getInstance().reportEvent(new AppEvent("nav_text2give", "app_action"), true);

        applyThemeColorToSpinner(spinnerMainCode);
        applyThemeColorToSpinner(spinnerSubCode);
        applyThemeColorToSpinner(spinnerAmount);

        butSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppThemeManager.NavItem navItem = getNavItem();
                if (navItem != null && navItem.extraData instanceof AppThemeManager.NavItemExtraData_Text2Give) {

                    AppThemeManager.NavItemExtraData_Text2Give extraData = (AppThemeManager.NavItemExtraData_Text2Give) navItem.extraData;

                    // The amount spinner's last entry is always the "other" entry added in
                    // refreshContents. For example, defAmounts [10, 25] gives three entries, and
                    // position 2 means the user types the amount.
                    if (spinnerAmount.getSelectedItemPosition() == spinnerAmount.getCount() - 1) {

                        String customAmountStr = editCustomAmount.getText().toString().trim();
                        if (TextUtils.isEmpty(customAmountStr))
                            ToastManager.getInstance().displayShortToastMessage(R.string.donate_custom_empty);
                        else
                            sendAmount(extraData, customAmountStr);
                    }
                    else {
                        // Preset positions line up with defAmounts indexes because refreshContents
                        // adds them in list order. A position of -1 (nothing chosen) fails this
                        // range check and sends nothing.
                        int pos = spinnerAmount.getSelectedItemPosition();
                        if (pos >= 0 && pos < extraData.defAmounts.size())
                            sendAmount(extraData, String.valueOf(extraData.defAmounts.get(pos)));
                    }

                }
            }
        });

        // setOnClickListener marks the view clickable, so this call must come after it. It keeps
        // the button inert until checkSubmitButton finds all visible choices made.
        butSend.setClickable(false);
    }

    protected void applyThemeColorToSpinner(Spinner spinner) {
        // The spinner's background is copied from its constant state and the copy is tinted, so
        // the tint is applied to the copy rather than to the drawable the spinner already holds.
        Drawable mDrawable = spinner.getBackground().getConstantState().newDrawable();
        mDrawable.setColorFilter(getResources().getColor(R.color.default_app_button_color), PorterDuff.Mode.SRC_ATOP);
        GuiUtil.setBackground(spinner, mDrawable);
    }

    /**
     * Returns null when no bean was supplied.
     */
    protected AppThemeManager.NavItem getNavItem() {
        return mStateItemBean != null ? mStateItemBean.getNavItem() : null;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppThemeManager.NavItem navItem = getNavItem();
        if(navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
            // The title is pushed on each resume, so it is set again when the user comes back to
            // this screen.
            listener.setTitle(navItem.text_default);
        }

        refreshContents();
    }

    @Override
    public void onStop() {
        // The keyboard may be open for the custom amount, so it is hidden before the screen stops.
        GuiUtil.hideKeyboard(getActivity());

        super.onStop();
    }

    /**
     * Does nothing unless the nav item carries Text2Give extra data. Because onResume calls it
     * again, every adapter and listener it sets is replaced each time.
     */
    protected void refreshContents() {
        AppThemeManager.NavItem navItem = getNavItem();
        if (navItem != null && navItem.extraData instanceof AppThemeManager.NavItemExtraData_Text2Give) {
            final AppThemeManager.NavItemExtraData_Text2Give extraData = (AppThemeManager.NavItemExtraData_Text2Give) navItem.extraData;

            AdapterView.OnItemSelectedListener selectItemListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    checkSubmitButton();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };

            // A single main code needs no choice, so its row is hidden, and doSendAmount uses that
            // one code directly.
            if (extraData.mainCodes != null && extraData.mainCodes.size() > 1) {
                vgMainCode.setVisibility(View.VISIBLE);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, extraData.mainCodes);
                spinnerMainCode.setAdapter(adapter);
                spinnerMainCode.setOnItemSelectedListener(selectItemListener);
            }
            else {
                vgMainCode.setVisibility(View.GONE);
            }

            // Unlike main codes, the sub code row appears for a list of any non-zero size.
            if (extraData.subCodes != null && !extraData.subCodes.isEmpty()) {
                vgSubCode.setVisibility(View.VISIBLE);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, extraData.subCodes);
                spinnerSubCode.setAdapter(adapter);
                spinnerSubCode.setOnItemSelectedListener(selectItemListener);
            }
            else {
                vgSubCode.setVisibility(View.GONE);
            }

            // Each preset becomes the currency label followed by the number, and the "other" entry
            // always comes last. With null or empty defAmounts the list is just the "other" entry.
            ArrayList<String> amounts = new ArrayList<>();
            if (extraData.defAmounts != null) {
                for (Long l : extraData.defAmounts)
                    amounts.add(getString(R.string.donate_amount_currency) + l);
            }
            amounts.add(getString(R.string.donate_amount_other));

            spinnerAmount.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, amounts));

            // With only the "other" entry there is nothing to pick, so the custom field is shown
            // at once and cleared.
            if (amounts.size() == 1) {
                vgCustomAmount.setVisibility(View.VISIBLE);
                editCustomAmount.setText("");
            }
            else {
                vgCustomAmount.setVisibility(View.GONE);
            }

            spinnerAmount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing "other" clears the field each time, so any amount typed earlier is
                    // dropped.
                    if (position == parent.getCount() - 1) {
                        vgCustomAmount.setVisibility(View.VISIBLE);
                        editCustomAmount.setText("");
                    }
                    else {
                        vgCustomAmount.setVisibility(View.GONE);
                    }
                    checkSubmitButton();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Removing the watcher first stops repeated refreshContents calls from adding the same
            // watcher again. Otherwise each edit would call checkSubmitButton once per earlier
            // call.
            editCustomAmount.removeTextChangedListener(customAmountTextWatcher);
            editCustomAmount.addTextChangedListener(customAmountTextWatcher);
        }
    }

    protected void checkSubmitButton() {
        // Spinner and text callbacks can fire while the fragment is not attached, and getResources
        // would throw then.
        if(!isAdded())
            return;

        boolean enabled = true;

        // Hidden rows are skipped. A NoDefaultSpinner reports -1 until the user picks something,
        // so -1 means that choice is still missing.
        if (vgMainCode.getVisibility() == View.VISIBLE)
            enabled = spinnerMainCode.getSelectedItemPosition() >= 0;

        if (enabled && vgSubCode.getVisibility() == View.VISIBLE)
            enabled = spinnerSubCode.getSelectedItemPosition() >= 0;

        if (enabled)
            enabled = spinnerAmount.getSelectedItemPosition() >= 0;

        // Any typed text enables sending when "other" is chosen; onClick later trims it and
        // rejects it if only blanks remain.
        if (enabled && spinnerAmount.getSelectedItemPosition() == spinnerAmount.getCount() - 1)
            enabled = editCustomAmount.getText().toString().length() > 0;

        if (enabled) {
            butSend.setClickable(true);
            GuiUtil.setBackground(butSend, getResources().getDrawable(R.drawable.rounded_empty));
        } else {
            butSend.setClickable(false);
            GuiUtil.setBackground(butSend, getResources().getDrawable(R.drawable.rounded_empty_gray));
        }
    }

    protected void sendAmount(final AppThemeManager.NavItemExtraData_Text2Give extraData, final String totalAmount) {
        FragmentActivity activity = getActivity();

        // The amount is put into the approval string. Cancel has no handler, so it only closes the
        // dialog, and setCancelable(false) means back cannot close it.
        final String message = String.format(getString(R.string.donate_approval), totalAmount);
        final String donatePositiveString = getString(R.string.donate_via_text_button);
        final String donateNegativeString = getString(R.string.alert_dialog_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(donateNegativeString, null)
                .setPositiveButton(donatePositiveString, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        doSendAmount(extraData, totalAmount);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected TextWatcher customAmountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            checkSubmitButton();
        }
    };

    /**
     * Builds the SMS text as the chosen main code, the sub code and the amount, joined by spaces.
     * For example, mainCodes ["A","B"] with position 1, subCodes ["X"] with position 0 and amount
     * "25" give "B X 25". Any exception is logged and swallowed, so the user sees nothing when it
     * fails.
     */
    protected void doSendAmount(AppThemeManager.NavItemExtraData_Text2Give extraData, String totalAmount) {
        try {
            final StringBuilder messageBuilder = new StringBuilder();
            String mainCode = "";
            String subCode = "";

            if (extraData.mainCodes != null) {
                if (extraData.mainCodes.size() > 1) {
                    int pos = spinnerMainCode.getSelectedItemPosition();
                    if (pos >= 0 && pos < extraData.mainCodes.size()) {
                        mainCode = extraData.mainCodes.get(pos);
                        messageBuilder.append(mainCode).append(" ");
                    }
                }
                else if (extraData.mainCodes.size() == 1) {
                    mainCode = extraData.mainCodes.get(0);
                    messageBuilder.append(mainCode).append(" ");
                }
            }

            if (extraData.subCodes != null) {
                // A sub code is added only when a valid position is chosen, so an empty list or no
                // choice leaves it out.
                int pos = spinnerSubCode.getSelectedItemPosition();
                if (pos >= 0 && pos < extraData.subCodes.size()) {
                    subCode = extraData.subCodes.get(pos);
                    messageBuilder.append(subCode).append(" ");
                }
            }

            messageBuilder.append(totalAmount);

            Logger.log(TAG, "doSendAmount: " + extraData.phoneNumber + ":" + messageBuilder.toString());

            // Codes not chosen are reported as empty strings rather than left out of the map.
            HashMap<String, String> additionalInfo = new HashMap<>();
            additionalInfo.put("main_code", mainCode);
            additionalInfo.put("sub_code", subCode);
            additionalInfo.put("amount", totalAmount);

            // Report the donation event
            EventManager.getInstance().reportEvent(new AppEvent("text2give", "app_action", additionalInfo), true);

            SmsManager.getInstance().share(getActivity(), extraData.phoneNumber, messageBuilder.toString());
        }
        catch (Exception e) {
            Logger.log(TAG, "doSendAmount", e);
        }
    }
}
