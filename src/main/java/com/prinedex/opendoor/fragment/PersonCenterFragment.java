/*
 * Shows the user's name and community from the settings preferences, and routes taps on the
 * profile rows to rename, password, version, a service call or logout. initView fills both labels
 * once, from loginName and community. onResume runs after it and on every return to the fragment;
 * it re-reads the preferences and overwrites both labels, so changes made on other screens show up
 * here. Taps are told apart by view id in onClick.
 */
package com.prinedex.opendoor.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinedex.opendoor.LoginActivity;
import com.prinedex.opendoor.R;
import com.prinedex.opendoor.UpdateNickActivity;
import com.prinedex.opendoor.UpdatePassActivity;
import com.prinedex.opendoor.VersionActivity;
import com.prinedex.opendoor.base.BaseFragment;
import com.prinedex.opendoor.utils.Constants;
import com.prinedex.opendoor.utils.StringHelper;

/**
 * 个人中心的Fragment
 */
public class PersonCenterFragment extends BaseFragment implements View.OnClickListener {
    private View view_personcenter;
    private RelativeLayout mRlExit;
    private RelativeLayout mRlMsg; //资料
    private RelativeLayout mChangeName;//改名
    private RelativeLayout mChangePwd;//改密码
    private RelativeLayout mVersion;    //设备版本
    private RelativeLayout mService;    //客服热线
    private TextView mTvNickname;       //昵称
    private TextView mTvCommunity;       //详细地址
    /**
     * Read once in initView; username, read in onResume, replaces it on screen.
     */
    private String loginName; //local数据取出来的临时值
    private String community; //local数据取出来的临时值
    private String username;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view_personcenter = inflater.inflate(R.layout.fragment_personcenter, null, false);
        initView();
        return view_personcenter;
    }

    private void initView() {

        loginName = getStringSharePreferences("settings", "loginName");
        Log.i("code",loginName);
        community = getStringSharePreferences("settings", "community");
        mRlExit = (RelativeLayout) view_personcenter.findViewById(R.id.rl_person_exit);
        mRlMsg = (RelativeLayout) view_personcenter.findViewById(R.id.rl_user_message);
        mChangeName = (RelativeLayout) view_personcenter.findViewById(R.id.rl_user_changenickname);
        mChangePwd = (RelativeLayout) view_personcenter.findViewById(R.id.rl_user_changepwd);
        mVersion = (RelativeLayout) view_personcenter.findViewById(R.id.rl_about_version);
        mService = (RelativeLayout) view_personcenter.findViewById(R.id.rl_software_service);
        mTvNickname = (TextView) view_personcenter.findViewById(R.id.tv_user_nickname);
        mTvNickname.setText(loginName);
        mTvCommunity = (TextView) view_personcenter.findViewById(R.id.tv_user_community);
        mTvCommunity.setText(community);
        mRlMsg.setOnClickListener(this);
        mChangeName.setOnClickListener(this);
        mChangePwd.setOnClickListener(this);
        mVersion.setOnClickListener(this);
        mService.setOnClickListener(this);
        mRlExit.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_user_changenickname:
                openActivity(UpdateNickActivity.class);
                break;
            case R.id.rl_user_changepwd:
                openActivity(UpdatePassActivity.class);
                break;
            case R.id.rl_about_version:
                openActivity(VersionActivity.class);
                break;
            case R.id.rl_software_service:
                // ACTION_CALL dials the service number immediately and needs CALL_PHONE to be
                // granted, so without it the permission is requested instead.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Requested with code 1; the call is not placed on this tap, even if the user
                    // then grants the permission.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                    break;
                }
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:400-0000-000"));
                startActivity(intent);
                break;
            case R.id.rl_person_exit:
                // Finishes the host activity and opens the login screen; nothing stored in
                // preferences is cleared here.
                getActivity().finish();
                openActivity(LoginActivity.class);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Name and community are re-read on each resume, so values changed while the fragment was
        // hidden appear.
        username = getStringSharePreferences("settings","username");
        community = getStringSharePreferences("settings","community");
        mTvCommunity.setText(community);
        mTvNickname.setText(username);
        // A non-empty value stored under the username itself as its key becomes the shown
        // nickname, and Constants.isUpdateNick is then cleared. Example: with username u1 and a
        // value stored under u1, that value is shown instead of u1.
        if (!StringHelper.isNullOrEmpty(getStringSharePreferences("settings",username))) {
            mTvNickname.setText(getStringSharePreferences("settings",username));
            Constants.isUpdateNick = false;
        }
    }
}
