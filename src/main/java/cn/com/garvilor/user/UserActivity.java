/*
 * A user-center screen with a custom action-bar title, a tappable charge area that opens the
 * charge screen, and an expandable menu whose group clicks are handled by hand instead of the
 * list's default toggling. Results of async operations arrive through asyncInitDataResultListener,
 * which dismisses the loading dialog and then reacts by event type, for example clearing cached
 * user data and returning to login after a logout. onResume and onPause adjust a shared counter in
 * CacheObject, and onResume also leaves the screen when a global refresh flag is set.
 */
package cn.com.garvilor.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import cn.com.garvilor.asyncevent.InitDataResultListener;
import cn.com.garvilor.base.BaseAppCompatActivity;
import cn.com.garvilor.charge.ChargeActivity;
import cn.com.garvilor.dialog.LoadingDialog;
import cn.com.garvilor.login.LoginActivity;
import cn.com.garvilor.param.AstarConstants;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.param.ResultStatusCurrent;
import cn.com.garvilor.param.TempCacheObject;
import cn.com.garvilor.utils.ActivityUtils;
import cn.com.garvilor.utils.AstarUtility;

import com.garvilor.R;
import com.belvetec.ang.ui.PerAppProxyActivity;

public class UserActivity extends BaseAppCompatActivity implements
		InitDataResultListener {
	/********************** 全局变量 **********************************/
	private String TAG = "UserActivity";

	private ExpandableListView elv;

	private CustomELVAdapter customELVAdapter;

	private RelativeLayout chrageMessContent;

	/**
	 * One icon per group position, handed to the adapter, so the order must match the menu groups.
	 */
	private static final int[] groupIcons = { R.drawable.menu_ico1,
			R.drawable.menu_ico2, R.drawable.menu_ico2, R.drawable.menu_ico5,
			R.drawable.menu_ico4, R.drawable.menu_ico5, R.drawable.menu_ico5 };

	/**
	 * Position of the last group handled by the click listener; -1 means no group has been clicked
	 * yet, so the first click only expands.
	 */
	private int lastClick = -1;

	/********************* loading *******************************/
	private Dialog mLoadingDialog;

	public static Intent create(Context context) {
		return new Intent(context, UserActivity.class);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button returns RESULT_OK with an empty intent, the same result as backMain.
		case android.R.id.home:/* 返回上一页面 */
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected void backMain() {
		Intent resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void asyncInitDataResultListener(ResultStatusCurrent param) {
		dismissLoading();
		// A non-zero code is a failure: its message is shown and no type-specific branch runs.
		if (param.getCode().intValue() != 0) {
			Toast.makeText(this, param.getMsg(), Toast.LENGTH_SHORT).show();
		} else if (param.getType() == AstarConstants.ZERO_EVENT) {
			/** 退出清空数据 */
			CacheObject.getInstance().putString("userData", "");
			// Logout succeeded: both cached user entries are blanked, the activities tracked by
			// ActivityUtils are finished, and the login screen is started last.
			CacheObject.getInstance().putString("userDataInfo", "");
			ActivityUtils.finishAll();
			targetLoginActivity();
		} else if (param.getType() == AstarConstants.CHANGE_PASS
				|| param.getType() == AstarConstants.FEEDBACK) {
			// Password change and feedback both report success with the same string.
			Toast.makeText(this,
					R.string.user_data_pass_update_success, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void setActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Only the custom view is shown, so the title comes from display_title in
			// line_title_layout, not from the activity label.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.line_title_layout);
			TextView titleText = actionBar.getCustomView()
					.findViewById(R.id.display_title);
			titleText.setText(getString(R.string.user_center));
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	private void targetLoginActivity() {
		startActivity(new Intent(UserActivity.this, LoginActivity.class));
	}

	private void setChargeEvent() {
		chrageMessContent = findViewById(R.id.chrageMessContent);
		chrageMessContent.setOnClickListener((v) -> {
			startActivity(new Intent(this, ChargeActivity.class));
		});
	}

	protected void toPerAppProxy() {
		startActivity(new Intent(this, PerAppProxyActivity.class));
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.activity_astar_user);
		setActionBar();
		AstarUtility.forceDisableEdgeToEdge(getWindow(), this);
		setChargeEvent();
		elv = findViewById(R.id.lvExp1);
		elv.setFocusable(false);
		CustomELVAdapter mAdapter = new CustomELVAdapter(this, UserActivity.this,
				groupIcons);
		elv.setAdapter(mAdapter);
		elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Group 1 opens the per-app proxy screen instead of expanding
				if (groupPosition == 1) {
					// Group 1 is not recorded, so a later click on another group still collapses
					// the group that is open.
					toPerAppProxy();
					return true;
				}
				// Trace: the first click on group 0 expands it and records 0; a click on group 2
				// then collapses 0 and expands 2; a second click on group 2 collapses it.
				// Returning true stops the list from toggling the group itself.
				if(lastClick == -1){
					elv.expandGroup(groupPosition);
				}
				if ((lastClick != -1) && (lastClick != groupPosition)) {
					elv.collapseGroup(lastClick);
					elv.expandGroup(groupPosition);
				} else if (lastClick == groupPosition) {
					if (elv.isGroupExpanded(groupPosition)) {
						elv.collapseGroup(groupPosition);
					} else if (!elv.isGroupExpanded(groupPosition)) {
						elv.expandGroup(groupPosition);
					}
				}
				lastClick = groupPosition;
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Incremented here and decremented in onPause, so the shared value rises by one while this
		// screen is resumed.
		int showNumber = CacheObject.getInstance().getInt("currentActivityShowNumber",0);
		CacheObject.getInstance().putInt("currentActivityShowNumber",showNumber + 1);
		// The flag is cleared before leaving, so the next resume does not close the screen again.
		if(TempCacheObject.isRefreshUserPage){
			TempCacheObject.isRefreshUserPage = false;
			backMain();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		int showNumber = CacheObject.getInstance().getInt("currentActivityShowNumber",0);

		CacheObject.getInstance().putInt("currentActivityShowNumber",showNumber - 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/********************** loading ***********************************/
	protected void showLoading() {
		// The dialog is built once and reused; it cannot be cancelled by back or an outside touch,
		// so it stays until dismissLoading runs.
		if (null == mLoadingDialog) {
			mLoadingDialog = new LoadingDialog(mContext, "");
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.setCanceledOnTouchOutside(false);
		}
		mLoadingDialog.show();
	}

	protected void dismissLoading() {
		// The isShowing check makes a dismiss call harmless when no dialog was ever shown.
		if ((null != mLoadingDialog) && (mLoadingDialog.isShowing())) {
			mLoadingDialog.dismiss();
		}
	}
}
