/*
 * Feeds a FlipView with one page per verse, and unless MainActivity.purchased is set it puts a
 * native ad page at every fifth position. getItemViewType decides which positions are ads,
 * getCount widens the range to hold them, and getView either sends an ad request for that page or
 * maps the position back to a verse index and binds its image, header and text. Ad pages alternate
 * between app-install and content formats through a static flag shared by every instance. A failed
 * load shows a fallback image whose click opens a store listing.
 */
package com.zenlator.quranaya;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.zenlator.libquran.Cache1;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import se.emilsjolander.flipview.FlipView;

/**
 * The adapter is also the click listener for each ad page's fallback image, handled in onClick.
 */
class AyaAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Which native format the next ad page asks for. It is flipped after each ad request, so
     * consecutive ad pages alternate, and being static the alternation carries across adapter
     * instances.
     */
    private static volatile boolean useAppInstallAd = true;
    private Context context;
    private LayoutInflater inflater;
    private FlipView flipView;
    private final RequestManager imageLoader;

    AyaAdapter(Context context, FlipView flipview, RequestManager imageLoader) {

        this.context = context;
        this.flipView = flipview;


        // One inflater serves the ad, ad-asset and verse layouts built in getView and its ad
        // callbacks.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
        // The Mobile Ads SDK is initialised with the app id from resources each time an adapter is
        // built, before getView can send any ad request.
        MobileAds.initialize(context, context.getResources().getString(R.string.ADMOB_APP_ID));

    }

    /**
     * Hashes the bytes of s and writes the digest as a hexadecimal number; getView upper-cases the
     * result for its log line.
     */
    public static String md5(String s) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        //Update input string in message digest
        digest.update(s.getBytes(), 0, s.length());

        // Signum 1 makes the digest read as a positive number, and toString(16) drops leading
        // zeros, so the result can be shorter than 32 hex digits.
        return new BigInteger(1, digest.digest()).toString(16);
    }

    /**
     * Two types match the 0 (ad) and 1 (verse) values from getItemViewType; getView casts a
     * recycled view's tag to the holder of the current type, which depends on views being recycled
     * within their own type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public int getCount() {

        // Without ads the count is exactly the number of verse keys, so every position is a verse
        // index.
        int count = VerseKeys.verseKeys.length;
        if (!MainActivity.purchased)
            count = count + 1559;// extra positions taken by the ad items
        return count;
    }

    /**
     * The item is the boxed position itself; no verse object is handed out.
     */
    @Override
    public Object getItem(int position) {
        return position;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Ads fall on every fifth slot counted from one: positions 4, 9, 14 and so on, e.g. position 9
     * gives 10 % 5 == 0. After purchase every position is a verse.
     */
    @Override
    public int getItemViewType(int position) {
        int VIEW_TYPE_ITEM = 1;
        int VIEW_TYPE_AD = 0;
        int type =
                VIEW_TYPE_ITEM;
        int adAfter = 5;
        if (!MainActivity.purchased) {
            if ((position + 1) % adAfter == 0) {
                type = VIEW_TYPE_AD;
            }
        } else {
            type = VIEW_TYPE_ITEM;
        }


        return type;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // view stays the recycled view unless a new layout is inflated below.
        View view = convertView;
        int type = getItemViewType(position);
        if (type == 0) {
            final AdViewHolder holder;
            if (convertView == null) {
                holder = new AdViewHolder();
                // The holder caches the two child views so a recycled ad view skips the lookups.
                view = inflater.inflate(R.layout.ad, null);

                // Locate the ad placeholder and the fallback image in every ad item
                holder.adPlaceholder = (FrameLayout) view.findViewById(R.id.fl_adplaceholder);
                holder.adAltImage = (ImageView) view.findViewById(R.id.ad_alt);
                // Only the fallback image gets this click handler, so a tap on it opens the store
                // page in onClick.
                holder.adAltImage.setOnClickListener(this);
                view.setTag(holder);
            } else {
                holder = (AdViewHolder) view.getTag();
            }

            // create admob ad request
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // deviceId is the upper-cased MD5 of the ANDROID_ID and is only used in the log
            // message after the request is sent.
            String deviceId = md5(android_id).toUpperCase();
            // The builder is tied to the ad unit id from resources; exactly one format listener is
            // added below, chosen by useAppInstallAd.
            final AdLoader.Builder builder = new AdLoader.Builder(context, context.getResources().getString(R.string.ADMOB_AD_UNIT_ID));

            // The flag is read now to pick the format and written again at the end of this branch,
            // so the next ad item asks for the other format; the callbacks check the format asked
            // for here.
            final boolean requestedAppInstallAd = useAppInstallAd;
            if (useAppInstallAd) {

                builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {

                        if (requestedAppInstallAd) {
                            // The fallback is hidden and the placeholder shown because a failed
                            // load on this recycled view may have left them the other way round.
                            holder.adAltImage.setVisibility(View.GONE);
                            holder.adPlaceholder.setVisibility(View.VISIBLE);
                            NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) inflater
                                    .inflate(R.layout.ad_app_install, null);

                            // Populate the native ad view from the ad loader
                            populateAppInstallAd(appInstallAd, appInstallAdView);

                            // Clearing first keeps a recycled placeholder down to the newest ad
                            // view only.
                            holder.adPlaceholder.removeAllViews();
                            holder.adPlaceholder.addView(appInstallAdView);
                            Log.d("adlog", "onAdLoaded forAppInstallAd called" );

                        }


                    }

                    /**
                     * Populates an {@link NativeAppInstallAdView} object with data from a given
                     * {@link NativeAppInstallAd}.
                     *
                     * @param appInstallAd the object containing the ad's assets
                     * @param adView       the view to be populated
                     */

                    private void populateAppInstallAd(NativeAppInstallAd appInstallAd, NativeAppInstallAdView adView) {
                        appInstallAd.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                            @Override
                            public void onVideoEnd() {
                                super.onVideoEnd();


                            }

                        });
                        // Media content will be automatically populated in the media view once
                        // adView.setNativeAd() is called.


                        // Set other ad assets.
                        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
                        // Each asset view is registered with the ad view before its content is
                        // set; headline, body and call to action are filled without checks.
                        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
                        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
                        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
                        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
                        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
                        adView.setStoreView(adView.findViewById(R.id.appinstall_store));
                        adView.setMediaView((MediaView) adView.findViewById(R.id.appinstall_media));

                        // The headline is guaranteed to be in every NativeAppInstallAd.
                        ((TextView) adView.getHeadlineView()).setText(appInstallAd.getHeadline());

                        ((TextView) adView.getBodyView()).setText(appInstallAd.getBody());
                        ((Button) adView.getCallToActionView()).setText(appInstallAd.getCallToAction());

                        // These assets aren't guaranteed to be in every NativeAppInstallAd, so it's important to
                        // check before trying to display them.
                        if (appInstallAd.getPrice() == null) {
                            // INVISIBLE rather than GONE keeps the slot in the layout, so the
                            // other assets do not shift when an asset is absent.
                            adView.getPriceView().setVisibility(View.INVISIBLE);
                        } else {
                            adView.getPriceView().setVisibility(View.VISIBLE);
                            ((TextView) adView.getPriceView()).setText(appInstallAd.getPrice());
                        }

                        if (appInstallAd.getStore() == null) {
                            adView.getStoreView().setVisibility(View.INVISIBLE);
                        } else {
                            adView.getStoreView().setVisibility(View.VISIBLE);
                            ((TextView) adView.getStoreView()).setText(appInstallAd.getStore());
                        }

                        if (appInstallAd.getStarRating() == null) {
                            adView.getStarRatingView().setVisibility(View.INVISIBLE);
                        } else {
                            ((RatingBar) adView.getStarRatingView())
                                    .setRating(appInstallAd.getStarRating().floatValue());
                            // The rating is set before the bar is made visible, so an old value
                            // never shows.
                            adView.getStarRatingView().setVisibility(View.VISIBLE);
                        }


                        // This method tells the Google Mobile Ads SDK that you have finished populating your
                        // native ad view with this native ad.
                        adView.setNativeAd(appInstallAd);
                    }
                });
                // The flag is flipped right after this request is built, so the next ad page asks
                // for a content ad.
                useAppInstallAd = false;
                Log.d("adlog", "requestAppInstallAds false" );

            } else {
                builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        // Same check as the app install listener, with the opposite sense.
                        if (!requestedAppInstallAd) {


                            holder.adAltImage.setVisibility(View.GONE);
                            holder.adPlaceholder.setVisibility(View.VISIBLE);

                            NativeContentAdView contentAdView = (NativeContentAdView) inflater
                                    .inflate(R.layout.ad_content, null);

                            // Populate the native ad view from the ad loader
                            populateContentAd(contentAd, contentAdView);

                            holder.adPlaceholder.removeAllViews();
                            holder.adPlaceholder.addView(contentAdView);
                            Log.d("adlog", "onAdLoaded forContentAd called" );

                        }
                    }

                    /**
                     * Populates a {@link NativeContentAdView} object with data from a given
                     * {@link NativeContentAd}.
                     *
                     * @param contentAd the object containing the ad's assets
                     * @param adView    the view to be populated
                     */
                    private void populateContentAd(NativeContentAd contentAd, NativeContentAdView adView) {
                        // The content ad view is freshly inflated for each loaded ad, so its views
                        // start from their layout defaults.
                        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
                        adView.setImageView(adView.findViewById(R.id.contentad_image));
                        adView.setBodyView(adView.findViewById(R.id.contentad_body));
                        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
                        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
                        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

                        ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
                        ((TextView) adView.getBodyView()).setText(contentAd.getBody());
                        ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());
                        ((TextView) adView.getAdvertiserView()).setText(contentAd.getAdvertiser());
                        List<NativeAd.Image> images = contentAd.getImages();

                        // Only the first image is used; with none, the image view keeps its layout
                        // default.
                        if (images.size() > 0) {
                            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
                        }

                        // Some aren't guaranteed, however, and should be checked.
                        NativeAd.Image logoImage = contentAd.getLogo();

                        if (logoImage == null) {
                            adView.getLogoView().setVisibility(View.INVISIBLE);
                        } else {
                            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
                            adView.getLogoView().setVisibility(View.VISIBLE);
                        }

                        // Assign native ad object to the native view.
                        adView.setNativeAd(contentAd);
                    }
                });
                // The flag flips back so the next ad page asks for an app-install ad again.
                useAppInstallAd = true;
                Log.d("adlog", "requestAppInstallAds true" );
            }

            // Attach the video options to the native ad options.
            VideoOptions adOptions = new VideoOptions.Builder()
                    .setStartMuted(true).build();
            // Video starts muted for whichever format was requested.
            builder.withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(adOptions).build());
             final AdViewHolder finalHolder = holder;
            AdLoader adLoader =
                    builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Handle the failure by logging and showing the fallback image.
                            Log.d("adlog", "onAdFailedToLoad called "+errorCode );
                            // On failure the visibility swap is reversed: the placeholder is
                            // hidden and the fallback image, which links to the store, is shown.
                            finalHolder.adPlaceholder.setVisibility(View.GONE);
                            finalHolder.adAltImage.setVisibility(View.VISIBLE);
                            Log.d("adlog", "Failed to load native ad: " + errorCode);
                        }
                    }).build();

            // The request carries no extra settings, and the loader sends it at once; the result
            // arrives later through the listeners above.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adLoader.loadAd(adRequest);
            // isTestDevice and the hashed id are only logged here and do not change the request.
            Log.d("generallog", "Device Details:// " +
                    "isTest: " + adRequest.isTestDevice(context) +
                    " device id is: " + deviceId +
                    " & adid: " + context.getResources().getString(R.string.ADMOB_AD_UNIT_ID));


        } else if (type == 1) {

            final AyaViewHolder holder;
            if (convertView == null) {

                // The verse holder keeps the text views, image and layout pieces, plus the verse
                // index that the posted binding reads.
                holder = new AyaViewHolder();

                view = inflater.inflate(R.layout.item, null);
                holder.ayaImage = (ImageView) view.findViewById(R.id.aya_image);
                holder.headerText = (AutoResizeTextView) view.findViewById(R.id.aya_header);
                holder.bodyText = (AutoResizeTextView) view.findViewById(R.id.aya_body);
                holder.translateText = (AutoResizeTextView) view.findViewById(R.id.translateBody);
                holder.translateLayout = (LinearLayout) view.findViewById(R.id.translate_layout);
                holder.translateLabel = (AutoResizeTextView) view.findViewById(R.id.translate_label);
                holder.bottomLine = view.findViewById(R.id.bottom_line);


                // The font is loaded from assets once per inflated verse view and only applied to
                // the header; body and translation fonts come from MainActivity on each bind.
                Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Linux-Libertine-O.ttf");

                holder.headerText.setTypeface(font);
                holder.headerText.setMinTextSize(1);
                holder.bodyText.setMinTextSize(1);
                holder.translateText.setMinTextSize(1);

                holder.translateLabel.setMinTextSize(1);
                holder.translateLabel.setTextSize(30);

                view.setTag(holder);
            } else {
                holder = (AyaViewHolder) view.getTag();
            }
            if (!MainActivity.purchased) {
                // skip the ad positions that come before this one
                int cur_act_pos_8 = position / 5;

                // Worked: positions 0-3 map to verses 0-3, 4 is an ad, 5-8 map to 4-7, 9 is an ad,
                // and 10 gives 10 - 2 = 8. Integer division counts the ads before a verse position
                // because ad positions are exactly those where (position + 1) % 5 == 0.
                holder.position = position - cur_act_pos_8;
            } else {
                // After purchase there are no ad slots, so the position is the verse index
                // unchanged.
                holder.position = position;

            }
            Log.d("generallog", " holder.position is " + holder.position);
            final AyaViewHolder finalHolder1 = holder;
            // The Handler is bound to the looper of the thread calling getView, so the binding
            // runs after getView returns. The runnable reads holder.position when it runs, so a
            // holder bound again in the meantime is filled for its newest position.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The asset path is built from the verse key at that index. skipMemoryCache
                    // makes each bind decode the bitmap again, and the previous bitmap stays on
                    // screen until onResourceReady replaces it.
                    imageLoader.load(Uri.parse("file:///android_asset/images/" + VerseKeys.verseKeys[finalHolder1.position] + ".jpg"))
                            .asBitmap()
                            .skipMemoryCache(true)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> glideAnimation) {
                                    finalHolder1.ayaImage.setImageBitmap(loadedImage);


                                }
                            });
                    // Column 1 of ArrQuran is used as the sura number and column 5 as the aya
                    // number; e.g. sura 2, aya 5 gives a header of "2-Sura <name> Aya 5".
                    int suraNo = Cache1.ArrQuran(finalHolder1.position, 1);
                    String sura = Cache1.ArrSuraNameCstr(suraNo);
                    int ayaNumber = Cache1.ArrQuran(finalHolder1.position, 5);
                    finalHolder1.headerText.setText(suraNo + "-" + "Sura " + sura + " Aya " + ayaNumber);
                    // The body font is set on every bind, so a change to MainActivity.quranFont
                    // shows the next time a page is bound.
                    finalHolder1.bodyText.setTypeface(MainActivity.quranFont);
                    Log.d("generallog", "finalHolder1.position is " + finalHolder1.position);
                    // getAya1 with 0 gives the verse text and with 1 the translation used below;
                    // carriage returns become line feeds so the text view breaks lines there.
                    String ayaNo = Cache1.getAya1(0, finalHolder1.position).replaceAll("\r", "\n");

                    if (MainActivity.translateEnabled) {

                        // With the translation shown the body uses the base dimension, in pixels.
                        finalHolder1.bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.ayabody_text_size));

                        finalHolder1.bodyText.setText(ayaNo);
                        Log.d("textlog", finalHolder1.bodyText.getTextSize() + " ayafont size");
                        Log.d("textlog", finalHolder1.bodyText.length() + " ayachar size");

                        String ayaTranslate = Cache1.getAya1(1, finalHolder1.position).replaceAll("\r", "\n");
                        finalHolder1.translateText.setTypeface(MainActivity.translationFont);


                        // The nastaliq font gets the translation dimension plus 5 px; e.g. a 30 px
                        // dimension becomes 35 px.
                        if (MainActivity.nastaliqFont)
                            finalHolder1.translateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.translate_text_size) + 5);
                        else
                            finalHolder1.translateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.translate_text_size));
                        finalHolder1.translateText.setText(ayaTranslate);
                        Log.d("textlog", finalHolder1.translateText.getTextSize() + " tranfont size");
                        Log.d("textlog", finalHolder1.translateText.length() + " transchar size");

                        // Both branches set both visibilities because a recycled view may come
                        // from a page bound in the other mode.
                        finalHolder1.translateLayout.setVisibility(View.VISIBLE);
                        finalHolder1.bottomLine.setVisibility(View.GONE);
                    } else {

                        finalHolder1.translateLayout.setVisibility(View.GONE);
                        finalHolder1.bottomLine.setVisibility(View.VISIBLE);
                        // Without a translation the body gets twice the base dimension, e.g. 20 px
                        // becomes 40 px, filling the room the translation would take.
                        finalHolder1.bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.ayabody_text_size) * 2);
                        finalHolder1.bodyText.setText(ayaNo);
                        Log.d("textlog", finalHolder1.bodyText.getTextSize() + " ayafont size");
                        Log.d("textlog", finalHolder1.bodyText.length() + " ayachar size");
                    }


                }
            });


        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // The store listing shown is the package id from resources, not this app's own package.
        final String appPackageName = context.getString(R.string.quranMajeed_app_id);
        try {
            // The market URI opens the store app; if starting it throws, the catch opens the same
            // listing through its web address instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (Exception anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    /**
     * Per verse view cache; position holds the verse index, not the adapter position, and the
     * posted binding reads it.
     */
    private static class AyaViewHolder {

        AutoResizeTextView headerText;
        AutoResizeTextView bodyText;
        AutoResizeTextView translateText;
        AutoResizeTextView translateLabel;
        ImageView ayaImage;
        int position;


        LinearLayout translateLayout;
        View bottomLine;

    }

    /**
     * Per ad view cache: the placeholder receives the loaded ad view, and the fallback image is
     * shown when loading fails.
     */
    private static class AdViewHolder {


        FrameLayout adPlaceholder;
        ImageView adAltImage;
    }

}
