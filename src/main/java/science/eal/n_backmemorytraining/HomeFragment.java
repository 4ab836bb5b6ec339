/*
 * Home screen fragment that shows the version label, themed with HomeScreen's colour settings,
 * and, outside premium mode, a banner ad. onAttach keeps the application context. onCreateView
 * inflates the layout and finds the banner container. onStart applies the chosen background and,
 * when not premium, builds an AdRequest from HomeScreen.admobType and loads a fresh banner into
 * the container. Pause and resume are passed on to both AdViews. onDestroyView and
 * removeHomeAdViews tear the ads down, and the latter also relabels the version as premium.
 */
package science.eal.n_backmemorytraining;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class HomeFragment extends Fragment {

    /**
     * Stays null until initializeAds recognises admobType, and destroyAds nulls it again; loadAds
     * adds nothing while it is null.
     */
    private AdRequest adRequest;
    private WeakReference<Context> contextRef;
    private AdView mAdViewHomeBanner;
    /**
     * An AdView from the layout used as the parent of the banner; null in premium mode and after
     * destroyAds.
     */
    private AdView bannerContainer;

    /**
     * Lets onStart and removeHomeAdViews reach the root view without keeping it alive on its own.
     */
    private WeakReference<View> viewRef;

    /**
     * Each call builds a new banner AdView in place of the one before, which is removed from
     * bannerContainer and destroyed. Nothing is added unless initializeAds has built adRequest and
     * onCreateView has set the container.
     */
    private void loadAds(){

        if (!HomeScreen.premiumMode) {

            if (contextRef != null) {

                if (bannerContainer != null)  {
                    if (mAdViewHomeBanner != null) {
                        // The old banner must go before a new one is built, or each call would add
                        // another AdView to the container.
                        bannerContainer.removeView(mAdViewHomeBanner);
                        mAdViewHomeBanner.destroy();
                    }
                    mAdViewHomeBanner = new AdView(contextRef.get());
                    // An anchored adaptive banner spanning the full width, sized for the current
                    // orientation.
                    mAdViewHomeBanner.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(contextRef.get(), AdSize.FULL_WIDTH));
                    mAdViewHomeBanner.setAdUnitId(contextRef.get().getString(R.string.home_banner_id));

                    if (mAdViewHomeBanner.getVisibility() == View.GONE)
                        mAdViewHomeBanner.setVisibility(View.VISIBLE);

                    if (adRequest != null) {
                        // The request starts before the view is attached, and the container is
                        // made visible only once a banner is in it.
                        mAdViewHomeBanner.loadAd(adRequest);

                        bannerContainer.addView(mAdViewHomeBanner);

                        if (bannerContainer.getVisibility() == View.GONE)
                            bannerContainer.setVisibility(View.VISIBLE);

                    }
                }
            }
        }
    }

    /**
     * Clears the container first, then the banner, and drops adRequest. Until onCreateView sets
     * bannerContainer again, loadAds adds nothing.
     */
    public void destroyAds() {

        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            bannerContainer.setAdListener(null);
            bannerContainer.destroyDrawingCache();
            bannerContainer.invalidate();
            bannerContainer.setVisibility(View.GONE);

            bannerContainer.destroy();
            bannerContainer = null;
        }

        if (mAdViewHomeBanner != null) {
            mAdViewHomeBanner.removeAllViews();
            mAdViewHomeBanner.setAdListener(null);
            mAdViewHomeBanner.destroyDrawingCache();
            mAdViewHomeBanner.invalidate();

            mAdViewHomeBanner.destroy();
            mAdViewHomeBanner = null;
        }

        adRequest = null;
    }

    /**
     * "personalized" builds a plain request, and "non-personalized" adds the npa=1 extra for the
     * AdMob adapter to ask for non-personalized ads. Any other value keeps the previous adRequest,
     * and loadAds still runs.
     */
    public void initializeAds(){
        if (HomeScreen.admobType.equals("personalized")) {
            Log.w("PersonalizedAds", "adrequest for personalized");
            adRequest = new AdRequest.Builder().build();

        } else if (HomeScreen.admobType.equals("non-personalized")) {
            Log.w("PersonalizedAds", "adrequest for non-personalized");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

        } else {
            Log.w("PersonalizedAds", "aw shucks.." + HomeScreen.admobType);
        }
        loadAds();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The application context is kept rather than the activity, so this field does not hold
        // the activity.
        contextRef = new WeakReference<>(context.getApplicationContext());
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view.
        View view = inflater.inflate(R.layout.content_home_screen, container, false);
        viewRef = new WeakReference<>(view);

        final TextView titleText =  view.findViewById(R.id.version_text);

        titleText.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));

        // The container is looked up only outside premium mode, so in premium mode bannerContainer
        // stays null.
        if (!HomeScreen.premiumMode) {
            // The label is the version string resource followed by " (7.0)".
            titleText.setText(getResources().getString(R.string.version_free) + " (7.0)");
            bannerContainer = view.findViewById(R.id.adView_banner);
        } else {
            titleText.setText(getResources().getString(R.string.version_premium) + " (7.0)");
        }

        try{
            TextView textViewButtonPlay =  view.findViewById(R.id.play_button_2);
            textViewButtonPlay.setShadowLayer(5, 0, 0, Color.parseColor(HomeScreen.config_accent_color));
            titleText.setShadowLayer(1, 0, 0, Color.parseColor(HomeScreen.config_accent_color));
        }catch(Error e){
            Log.w("Error: (HomeFrag 63)","setShadowLayer");
        }

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ads are torn down with the view, so the container reference does not outlive the layout
        // it came from.
        destroyAds();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both AdViews are paused here and resumed in onResume, so ad activity follows the
        // fragment's lifecycle.
        if (mAdViewHomeBanner != null)
            mAdViewHomeBanner.pause();

        if (bannerContainer != null)
            bannerContainer.pause();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdViewHomeBanner != null)
            mAdViewHomeBanner.resume();

        if (bannerContainer != null)
            bannerContainer.resume();

    }

    @Override
    public void onStart() {
        super.onStart();



        // Type 1 uses the drawable when the colour setting is "old" and a solid colour otherwise.
        // Type 2 builds a gradient from HomeScreen's direction and two colours, and any other type
        // leaves the layout's background.
        switch(HomeScreen.backgroundType){
            case 1:
                try {
                    if (HomeScreen.config_background_color.equals("old"))
                        viewRef.get().setBackground(getResources().getDrawable(R.drawable.neural_network_background));
                    else
                        viewRef.get().setBackgroundColor(Color.parseColor(HomeScreen.config_background_color));

                }catch (Error e){
                    Log.e("HomeFrag 86", "setBackground");
                }
                break;
            case 2:
                    if (viewRef != null) {
                        viewRef.get().setBackground(HomeScreen.getGradient(HomeScreen.gradientDirection, HomeScreen.backgroundColor1, HomeScreen.backgroundColor2));
                    }
                break;
            default:
                break;
        }
        // Reset on every start, whichever case ran.
        HomeScreen.backgroundTypeChangedHomeFrag = false;
        // This runs on every start, and each successful pass replaces the banner AdView in the
        // container.
        if (!HomeScreen.premiumMode) {
            initializeAds();
        }
    }

    /**
     * Switches the screen to premium: removes the ads and relabels the version. If viewRef or its
     * view is null it looks the label up in the activity.
     */
    public void removeHomeAdViews(){
        destroyAds();

        TextView versionText = null;

        // If the root view is no longer held, the label is looked up in the activity instead.
        if (viewRef != null && viewRef.get() != null) {
            View v = viewRef.get().findViewById(R.id.version_text);

            if (v != null)
                versionText = (TextView) v;
        }else{
            if (getActivity() != null) {
               View v = getActivity().findViewById(R.id.version_text);

               if (v != null)
                   versionText = (TextView) v;
            }
        }

        if (versionText != null) {
            versionText.setText(R.string.version_premium);
            versionText.setText(getResources().getString(R.string.version_premium) + " (7.0)");
        } else { Log.w("versionText", "wasNull"); }
    }
}
