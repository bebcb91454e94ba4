package com.lordetor.android.activity.crm.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordetor.android.R;

/**
 * The attendance page: sign in, sign out, search the attendance records and set the reminders.
 */
public class SignFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_fragment, container, false);
        open(view, R.id.sign_fragment_sign_in, new Intent(getActivity(), SignFragmentSignInActivity.class).putExtra("signType", "signIn"));
        open(view, R.id.sign_fragment_sign_out, new Intent(getActivity(), SignFragmentSignInActivity.class).putExtra("signType", "signOut"));
        open(view, R.id.sign_fragment_search, new Intent(getActivity(), SignFragmentSearchActivity.class));
        open(view, R.id.sign_fragment_setting, new Intent(getActivity(), SignFragmentSignSettingActivity.class));
        return view;
    }

    private void open(View page, int id, final Intent intent) {
        page.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }
}
