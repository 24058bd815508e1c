/*
 * Shows the management menu and turns each row tap into an action chosen by view id. The notice,
 * maintenance, device-access and service-phone rows open their own activities, and the complaint
 * row only shows a toast.
 */
package com.prinedex.opendoor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prinedex.opendoor.EquipmentActivity;
import com.prinedex.opendoor.R;
import com.prinedex.opendoor.ServicePhoneActivity;
import com.prinedex.opendoor.TenementMaintainActivity;
import com.prinedex.opendoor.TenementNoticeActivity;
import com.prinedex.opendoor.base.BaseFragment;

/**
 * 管理fg
 */
public class ManageFragment extends BaseFragment implements View.OnClickListener {
    private View view_manage;
    private RelativeLayout mTenNotice; //租户通知
    private RelativeLayout mTenMaintain;//租户维保
    private RelativeLayout mTenComplain;//租户投诉
    private RelativeLayout mTenAccess;//设备权限
    private RelativeLayout mTenPhone;//服务电话

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated each time the view is created; initView needs this root to find the rows.
        view_manage = inflater.inflate(R.layout.fragment_manage, null, false);
        initView();
        return view_manage;
    }

    private void initView() {
        mTenNotice = (RelativeLayout) view_manage.findViewById(R.id.rl_tenement_notice);
        mTenMaintain = (RelativeLayout) view_manage.findViewById(R.id.rl_tenement_maintain);
        mTenComplain = (RelativeLayout) view_manage.findViewById(R.id.rl_tenement_complain);
        mTenAccess = (RelativeLayout) view_manage.findViewById(R.id.rl_tenement_access);
        mTenPhone = (RelativeLayout) view_manage.findViewById(R.id.rl_tenement_phone);

        // All five rows share this fragment as their listener, so onClick tells them apart by id.
        // A new row needs both a listener here and a case there.
        mTenNotice.setOnClickListener(this);
        mTenMaintain.setOnClickListener(this);
        mTenComplain.setOnClickListener(this);
        mTenAccess.setOnClickListener(this);
        mTenPhone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A view id with no case does nothing.
        switch (v.getId()) {
            case R.id.rl_tenement_notice:
                //租户通知,提示
                openActivity(TenementNoticeActivity.class);
                break;
            case R.id.rl_tenement_maintain:
                //租户维保
                openActivity(TenementMaintainActivity.class);
                break;
            case R.id.rl_tenement_complain:
                //租户投诉
                showToast("此功能尚未开放,敬请期待!");
                break;
            case R.id.rl_tenement_access:
                //设备权限
                openActivity(EquipmentActivity.class);
                break;
            case R.id.rl_tenement_phone:
                //服务电话
                openActivity(ServicePhoneActivity.class);
                break;
        }
    }



}
