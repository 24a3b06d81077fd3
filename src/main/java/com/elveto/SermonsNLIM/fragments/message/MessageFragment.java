/*
 * Shows a text message. A factory packs the Message into the fragment arguments. onCreateView lets
 * the base class inflate the layout named by layoutToInflate and then looks up the title and body
 * views. onRefresh copies the inherited contentItem's name and subtitle into those views, so it
 * must run only after onCreateView has stored both fields.
 */
package com.elveto.SermonsNLIM.fragments.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.dao.Message;

public class MessageFragment extends BaseMessageFragment {

    // ------------------------------------------------------------------------------------------
    // -- Private Constants
    // ------------------------------------------------------------------------------------------

    private static final String TAG = "MessageFragment";


    // ------------------------------------------------------------------------------------------
    // -- Private Instance Variables
    // ------------------------------------------------------------------------------------------

    private TextView mMessageTitle;
    private TextView mMessageBody;


    // ------------------------------------------------------------------------------------------
    // -- Factory Methods
    // ------------------------------------------------------------------------------------------

    public static MessageFragment newInstance(Message message) {
        // The argument key is the same "CONTENT_ITEM" string used by the PDF and video factories.
        // The Message is stored as a Parcelable, so it stays in the arguments the framework keeps
        // when it re-creates the fragment.
        Bundle b = new Bundle();
        b.putParcelable("CONTENT_ITEM", message);
        MessageFragment f = new MessageFragment();
        f.setArguments(b);
        return f;
    }

    // ------------------------------------------------------------------------------------------
    // -- Fragment Methods
    // ------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base class does the inflation, so the lookups below search the view it returns, and
        // the layout it uses must contain both ids.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mMessageTitle = (TextView) rootView.findViewById(R.id.message_title);
        mMessageBody = (TextView) rootView.findViewById(R.id.message_body);

        return rootView;
    }

    @Override
    protected int layoutToInflate() {
        return R.layout.v3_message_view;
    }

    @Override
    protected void onRefresh() {
        mMessageTitle.setText(contentItem.getName());
        mMessageBody.setText(contentItem.getSubtitle());
    }
}
