/*
 * Swaps BaseFragment screens in one container, keeps a title view in step with whichever fragment
 * is showing, and runs the location permission dialogs. Subclasses supply the container ID, title
 * view and fragment manager through setFragmentView. replaceFragment calls it on first use and
 * then registers a back stack listener, so popStack does nothing before the first replacement.
 * mPermissionPromptDialog and mIsPermissionDialogShowing are shared between the prompt, the deny
 * prompt and a subclass's permission result handling, which resets the flag on a grant.
 */
package com.dd.catablackcardriver;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dd.catablackcardriver.controllers.ActionBarSetUp;
import com.dd.catablackcardriver.controllers.CustomToast;
import com.dd.catablackcardriver.fragment.BaseFragment;
import com.dd.catablackcardriver.fragment.MyRidesFragment;
import com.dd.catablackcardriver.fragment.Thankyou;
import com.dd.catablackcardriver.utility.Permissions;
import com.dd.catablackcardriver.utility.UiHelpers;

public abstract class BaseClass extends AppCompatActivity {


    /**
     * Set by the subclass in setFragmentView; replaceFragment and the back stack listener write
     * each fragment's name into it, so it must be non-null before the first replacement.
     */
    TextView mActionBarTitleView;


    ActionBarSetUp actionBarSetUp;

    public CustomToast mCustomToast;
    /**
     * With mIsPermissionDialogShowing it keeps a second prompt from opening while one is up; the
     * flag is cleared by the cancel, settings and close buttons or by a subclass after a grant.
     */
    public AlertDialog mPermissionPromptDialog;


    //Container ID of the fragment
    int mContainerID;
    //Fragment Manager
    FragmentManager mFragmentManager;

    /**
     * Must be set by the subclass before the first replaceFragment, because the keyboard is hidden
     * against this activity.
     */
    protected Activity mCurrentActivity;

    public boolean mIsPermissionDialogShowing;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCustomToast = new CustomToast(getBaseContext());
    }


    /**
     * Replace the Fragment inside container
     *
     * @param fragment       Fragment to replace
     * @param addToBackStack Add the current fragment in stack or not
     */
    public void replaceFragment(BaseFragment fragment, boolean addToBackStack) {
        // Runs only on the first call: the subclass fills in the container ID, title view and
        // manager, then the title listener is registered once, since later calls find
        // mFragmentManager already set.
        if (mFragmentManager == null) {
            setFragmentView();
            setBackStackListener();
        }
        UiHelpers.hideKeyboard(mCurrentActivity);
        mActionBarTitleView.setText(fragment.getNameID());
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        // Replacing removes whatever fragment sits in the container; with addToBackStack false the
        // previous screen cannot be reached again with back.
        transaction.replace(mContainerID, fragment, "KK");
        if (addToBackStack) {
            transaction.addToBackStack(null);

        }

        // Allows committing after the activity has saved its state instead of throwing, at the
        // cost that this change may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns null when the container is empty or holds a fragment that is not a BaseFragment;
     * callers test with instanceof, which is false for null.
     */
    public BaseFragment getCurrentFragment() {
        BaseFragment baseFragment = null;
        Fragment fragment = getSupportFragmentManager().findFragmentById(mContainerID);
        if (fragment instanceof BaseFragment) {
            baseFragment = (BaseFragment) fragment;
        }
        return baseFragment;
    }

    private void setBackStackListener() {
        // Popping the stack bypasses replaceFragment, so this restores the title of whichever
        // fragment the pop revealed.
        mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(mContainerID);
                if (fragment != null) {
                    if (fragment instanceof BaseFragment) {
                        mActionBarTitleView.setText(((BaseFragment) fragment).getNameID());
                    }
                }
            }
        });
    }

    public void popStack() {
        if (mFragmentManager != null) {
            mFragmentManager.popBackStack();

        }
    }

    public abstract void setActionBar();

    public abstract void setFragmentView();

    public void showPermissionPrompt(final Activity activity, final int requestId) {
        // Opens a new dialog when none has been made yet or the last one was closed; while the
        // flag is true, repeated calls, such as one on every resume, are ignored.
        if (mPermissionPromptDialog == null || !mIsPermissionDialogShowing) {
            mIsPermissionDialogShowing = true;
            mPermissionPromptDialog = UiHelpers.showGenricDialog(activity, getString(R.string.location_permission_title), getString(R.string.location_permission_msg), false, getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions;
                    // From Android 10 background location is a separate permission, so it is
                    // requested together with fine location; older versions need only the fine
                    // one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        permissions = new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        };
                    }else{
                        permissions = new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                        };
                    }
                    Permissions.showPermissionsDialogForActivity(activity, permissions, requestId);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPermissionPromptDialog.dismiss();
                    mIsPermissionDialogShowing = false;

                    // The splash screen is closed when location is declined there.
                    if (activity instanceof Splash) {
                        activity.finish();
                    }
                }
            });
        }
    }

    public void showDenyPrompt(final Activity activity) {
        // The dialog is built on this activity; the passed activity is used only for the Splash
        // check.
        UiHelpers.showGenricDialog(this, "", getString(R.string.permission_dialog_desc), false, getString(R.string.settings), getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system details page for this package, where the user can grant
                // location by hand.
                Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:com.dd.catablackcardriver"));
                startActivity(myAppSettings);
                mIsPermissionDialogShowing = false;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mPermissionPromptDialog.dismiss();
                mIsPermissionDialogShowing = false;

                if (activity instanceof Splash) {
                    activity.finish();
                }


            }
        });
    }

    /**
     * From the thank-you screen go back to the rides list instead of the previous screen
     */
    @Override
    public void onBackPressed() {
        // From the thank-you screen, back clears every stacked entry and shows the rides list with
        // no back stack entry beneath it, so back does not return to the finished ride.
        if (getCurrentFragment() instanceof Thankyou) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragment(new MyRidesFragment(), false);
        } else {
            super.onBackPressed();
        }

    }

}
