/*
 * Placeholder page for when there is nothing to show. It inflates a layout chosen by the locale's
 * country and cycles through three images, showing one at a time. When it starts, it moves the
 * activity's location-permission step forward. If no meter is paired or nearby, it switches once
 * to the settings tab.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.cyrobex.tdlink.mp.MainActivity;
import com.cyrobex.tdlink.mp.R;

import java.util.Locale;

public class NoDataFragment extends Fragment {

    private ImageView noDataImage1, noDataImage2, noDataImage3, currentImage;

    public NoDataFragment() {
    }

    /**
     * A one-millisecond animation with an 800 ms start offset works only as a timer. When it ends,
     * all three images are hidden, iv is shown, and the timer is restarted on the next image,
     * looping iv1 to iv2 to iv3 and back to iv1. An unknown view id returns without rescheduling,
     * which ends the loop.
     */
    private void cycleImages(final ImageView iv) {
        AlphaAnimation a = new AlphaAnimation(0, 0);
        a.setDuration(1);
        a.setStartOffset(800);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                noDataImage1.setVisibility(View.INVISIBLE);
                noDataImage2.setVisibility(View.INVISIBLE);
                noDataImage3.setVisibility(View.INVISIBLE);

                ImageView nextImage = null;
                switch (iv.getId()) {
                    case R.id.iv1:
                        noDataImage1.setVisibility(View.VISIBLE);
                        currentImage = noDataImage1;
                        nextImage = noDataImage2;
                        break;
                    case R.id.iv2:
                        noDataImage2.setVisibility(View.VISIBLE);
                        currentImage = noDataImage2;
                        nextImage = noDataImage3;
                        break;
                    case R.id.iv3:
                        noDataImage3.setVisibility(View.VISIBLE);
                        currentImage = noDataImage3;
                        nextImage = noDataImage1;
                        break;
                    default:
                        return;
                }
                cycleImages(nextImage);
            }
        });
        iv.startAnimation(a);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((MainActivity)getActivity()).showEulaDialog();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        MainActivity activity = (MainActivity)getActivity();
        // Step 0 means permissions have not yet been checked. It becomes 2 if they are already
        // granted, or 1 with a permission request otherwise. Any non-zero step, or an API level
        // below 23, skips this block.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.locationPermissionStep == 0)
        {
            activity.locationPermissionStep = activity.hasLocationPermissions() ? 2 : 1;
            if(activity.locationPermissionStep == 1)
                activity.requestLocationPermissions();
        }
        // Setting helpState to 1 stops this jump from repeating while it stays 1. The tab switch
        // is posted so that it runs after onStart has returned.
        if(activity.pendingSettingsTab && SettingFragment.helpState == 0 && MeterSettingFragment.countPairedMeters(activity) == 0 && MeterSettingFragment.countNearbyMeters(getActivity()) == 0)
        {
            SettingFragment.helpState = 1;
            new Handler().post(new Runnable(){

                @Override
                public void run() {
                    activity.selectTab("TAB_SETTING");
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Locale locale = getResources().getConfiguration().locale;
        String code = locale.getCountry(); // ISO 3166 alpha-2 country code

        // The country code picks the layout: TW gives no_data_zh_tw, CN, HK, MO or SG give
        // no_data_cn, and any other country, such as US or GB, gives no_data_us.
        int resId = code.equals(Locale.TAIWAN.getCountry()) ? R.layout.no_data_zh_tw :
                    (code.equals("CN") || code.equals("HK") || code.equals("MO") || code.equals("SG")) ? R.layout.no_data_cn :
                    R.layout.no_data_us;
        View rootView = inflater.inflate(resId, container, false);
        noDataImage1 = rootView.findViewById(R.id.iv1);
        noDataImage2 = rootView.findViewById(R.id.iv2);
        noDataImage3 = rootView.findViewById(R.id.iv3);

        // The image fields are looked up from the inflated layout, and the cycle starts only when
        // they are found.
        if (noDataImage1 != null)
            cycleImages(noDataImage1);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Only the first image is checked, on the basis that a layout containing it also contains
        // the other two.
        if(noDataImage1 != null) {
            noDataImage1.clearAnimation();
            noDataImage2.clearAnimation();
            noDataImage3.clearAnimation();
        }
        super.onDestroyView();
    }
}
