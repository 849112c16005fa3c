/*
 * Base fragment that keeps a context and a DeviceApi and forwards runOnUiThread and
 * startActivityForResult to the activity in mCxt, so results reach that activity's
 * onActivityResult. Only the two-argument constructor sets mCxt; after the no-argument constructor
 * or newInstance it stays null.
 */
package kr.co.milaro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import kr.co.milaro.api.DeviceApi;

public class BaseFragment extends Fragment {

    public ResDataParser mParser = new ResDataParser();
    public Context mCxt;
    public DeviceApi deviceApi;


    public BaseFragment() {
    }

    public BaseFragment(Context cxt, DeviceApi api) {
        mCxt = cxt;
        this.deviceApi = api;
        ViewReSize.reSizeView(cxt, null);
    }

    // newInstance constructor for creating fragment with arguments
    public static BaseFragment newInstance(int page) {
        BaseFragment fragmentFirst = new BaseFragment();
        Bundle args = new Bundle();
        // The page number is stored in the arguments under "index".
        args.putInt("index", page);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    public void runOnUiThread(Runnable r) {
        ((Activity) mCxt).runOnUiThread(r);

    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) mCxt).startActivityForResult(intent, requestCode);
    }
}
