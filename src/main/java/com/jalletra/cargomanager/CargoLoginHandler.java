/*
 * After login, starts a FragmentContainerActivity from the login fragment's activity with
 * HomeFragment under "key.FragmentClass", the same key CMReceiver uses.
 */
package com.jalletra.cargomanager;

import android.content.Intent;

import com.alverel.ui.FragmentContainerActivity;
import com.jalletra.cargomanager.fragment.HomeFragment;
import com.jalletra.common.fragment.LoginFragment;
import com.jalletra.common.user.UserModel;

public class CargoLoginHandler implements LoginFragment.LoginHandler {
    @Override
    public void onUserLogin(LoginFragment fragment, UserModel user) {
        Intent intent = new Intent(fragment.getActivity(), FragmentContainerActivity.class);
        intent.putExtra("key.FragmentClass", HomeFragment.class);
        fragment.startActivity(intent);
    }
}
