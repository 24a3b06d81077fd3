/*
 * Inflates the bonus layout and shows it with no data binding; onActivityCreated only defers to
 * the base class.
 */
package com.elveto.SermonsNLIM.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elveto.SermonsNLIM.R;

public class BonusFragment extends Fragment {
    //---------------------------------------------------------------------------------------
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        // Passing false leaves attaching the view to the container to the fragment framework.
        return inflater.inflate(R.layout.v3_home_bonus_fragment, container, false);
    }
    //---------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
    //---------------------------------------------------------------------------------------

}
