package com.prinedex.opendoor.base;

/**
 * 带Fragment的界面的基类; 帮助方法与BaseActivity相同
 */
public class BaseFragmentActivity extends BaseActivity {
}
