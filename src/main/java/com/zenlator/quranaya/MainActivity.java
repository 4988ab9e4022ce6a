/*
 * Runs the main reading screen. Ayahs are shown one per page in a FlipView, and until a purchase
 * is recorded a locked page follows every four ayahs. At startup it copies bundled script and
 * translation files from assets into internal storage, loads fonts and the translation and reciter
 * lists, restores the saved page, and wires up the bottom toolbar buttons. AyahPlayer callbacks
 * flip pages and switch a ViewSwitcher between the audio button and a download progress bar, and
 * the audio button's tag ("playing" or "stopped") holds the shared playback state. Payment
 * callbacks persist purchase_key and call setPurchased. The static helpers rely on the static flip
 * view, adapter and paths that onCreate assigns, so they must not run before it.
 */
package com.zenlator.quranaya;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.zenlator.audio.AudioSettings;
import com.zenlator.audio.AyahPlayer;
import com.zenlator.audio.PlaybackControls;
import com.zenlator.audio.PlaybackListener;
import com.zenlator.audio.PlaybackState;
import com.zenlator.audio.util.AppUtils;
import com.zenlator.billing.PaymentResult;
import com.zenlator.easypayas.PaymentManager;
import com.zenlator.quranaya.CacheStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import io.fabric.sdk.android.Fabric;
import se.emilsjolander.flipview.FlipView;
import se.emilsjolander.flipview.OverFlipMode;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        PlaybackListener, PlaybackControls, PaymentManager.PaymentCallback,
        CacheStore.CacheListener, BookmarkDialog.BookmarkDialogListener,
        BookmarkListDialog.BookmarkListDialogListener, GoToDialogFragment.SelectSuraDialogListener,
        PlayerListener{

    /**
     * Holds two pairs of parallel lists built from the raw resources plist: index i of a keys list
     * matches index i of its names list.
     */
    public static class ResourceLists {
        ArrayList<String> translationKeys;
        ArrayList<String> translationNames;
        ArrayList<String> reciterKeys;
        ArrayList<String> reciterNames;
    }

    /**
     * Passed to PaymentManager together with productId in onCreate.
     */
    public final String publicKey = "BASE64_LICENSE_PUBLIC_KEY_PLACEHOLDER";
    private static Toolbar bottomToolbar;
    /**
     * Static and mutable, because onCreate may append a suffix to it before billing is created,
     * and every later checkPayment call reads it.
     */
    static String productId = "remove_ads";
    private final String removeAdsProductId = "com.zenlator.quranaya.remove_ads";
    public static Typeface quranFont;
    public static Typeface translationFont;
    public static String filesPath;
    /**
     * The flip view and adapter are static so that static methods such as setPurchased,
     * setTranslation and setScript can refresh pages; those methods dereference them without
     * checks.
     */
    private static FlipView flipView;
    private static AyaAdapter pageAdapter;
    /**
     * Loaded from the "purchase_key" preference in onCreate and set to true by the payment
     * callbacks. While false, page numbers are remapped to make room for locked pages.
     */
    public static boolean purchased = false;
    private SharedPreferences preferences;
    private PaymentManager billing;
    private PrefsHelper preferenceStore;
    private ImageView translateButton;
    private ImageView bookmarkButton;
    private ImageView bookmarkListButton;
    private ImageView gotoAyahButton;
    private ImageView shareButton;
    private ImageView settingButton;
    /**
     * True only when the loaded translation font is the Nastaliq one; set by loadTranslationFont.
     */
    public static boolean nastaliqFont = false;
    public static boolean translateEnabled;
    /**
     * Lazily filled, process-wide cache returned by loadResourceLists.
     */
    public static ResourceLists resourceLists = null;
    /**
     * Its tag string ("playing" or "stopped") is the play state tested across this class with
     * contains().
     */
    public static ImageView audioButton;
    private AyahPlayer audioPlayer;
    /**
     * Only one error dialog is kept. onMarkerSelected builds a new one only when this is null or
     * not showing.
     */
    private AlertDialog messageDialog;
    private ViewSwitcher viewSwitcher;
    private View currentView;
    private ProgressBar downloadProgressBar;
    private boolean overwrite = false;
    private String[] assetList = null;

    /**
     * Converts between flip positions and ayah indexes when the free layout puts a locked page
     * after every four ayahs. Going forward (opposite false), ayah 8 maps to 8 + 8/4 = 10. Going
     * back (opposite true), flip position 10 maps to 10 - 10/5 = 8, and locked position 4 gives 4
     * - 0 = 4. When purchased is true, both directions return the input unchanged.
     */
    public static int mapPageNumber(int page, boolean opposite) {
        int realPage = page;
        if (!MainActivity.purchased) {
            if (opposite) {
                realPage -= page / 5;
            } else {
                realPage += (page / 4);
            }
        }
        return realPage;
    }

    /**
     * Copies one asset into filesPath/path, creating parent directories first. It returns 2 when
     * the file already exists and overwrite is false, 1 after a successful copy, and 0 when
     * opening or writing fails. filesPath must already be set. When cache is true, the bytes go to
     * a new temp file in the cache directory, named from path, instead of the destination.
     */
    private int copyAsset(String path, String name, boolean overwrite, boolean cache) {
        int rc = 0;
        final File destinationFile = new File(filesPath+ "/"+ path);
        String parentPath = destinationFile.getParent();

        File parentFile = new File(parentPath);
        if(!parentFile.exists()){parentFile.mkdirs();}
        // An existing file is kept unless overwrite is true, which makes repeated launches cheap.
        if( destinationFile.exists()) {
            Log.i("qqq", "File Exists: " + path);
            if(!overwrite) {
                return 2;
            }else{
                destinationFile.delete();
            }
        }
        final AssetManager am = getAssets();
        try {
            assetList = am.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage()+"asset not found:"+name);
        }
        try {
            OutputStream out;
            final InputStream in = am.open(name);
            if (!cache){
                File root = getFilesDir();
                File f = new File(root,path);
                // getFilesDir() is the same directory as filesPath, so this writes to
                // destinationFile.
                out = new FileOutputStream(f);}
            else{
                File temp = File.createTempFile(path,null,getCacheDir());
                out = new FileOutputStream(temp);}
            copyStream(in, out);
            in.close();
            out.flush();
            out.close();
            rc = 1;
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
        return rc;
    }

    /**
     * Restarts playback at one ayah index with the given reciter. It sets the button tag to
     * "playing" and shows the stop icon before handing the ayah to the reset player.
     * AyahPlayer.reset returns the player to keep, so the field is replaced.
     */
    private void playAyah(int id,String reciter){
        PlaybackState.noAyah = -1;
        audioPlayer = audioPlayer.reset(this,this,this);
        audioButton.setTag("playing");
        AudioSettings.getInstance().playMode = 1;
        Log.d("sau2","id is " + id);
        audioButton.setImageResource(R.drawable.stop_button);
        audioPlayer.setAyah(id,reciter);
    }


    /**
     * Copies in 1 KB chunks until read returns -1. It closes neither stream, so the caller must
     * close them.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Once purchased, mapPageNumber stops skipping locked pages, so every flip position points to
     * a different ayah. The view is reset to page 0 and the adapter redrawn to match the new
     * numbering.
     */
    public static void setPurchased(boolean prd) {
        MainActivity.purchased = prd;
        MainActivity.flipView.flipTo(0);
        MainActivity.pageAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the selection in the cache, then loads the font named by the "fontFile" key of that
     * translation's info.plist under filesPath/Translation/<name>/. CacheStore.cache, filesPath
     * and pageAdapter must already be set.
     */
    public static void setTranslation(String translation) {
        CacheStore.cache.setTranslation1(translation, 0);
        String fileName = MainActivity.filesPath + "/Translation/" + translation + "/info.plist";
        loadTranslationFont(parsePlist(fileName).toString());
        MainActivity.pageAdapter.notifyDataSetChanged();
    }

    /**
     * Only the exact value "PDMS_IslamicFont" selects the Islamic font file; every other value,
     * including unknown ones, falls back to the Saleem font.
     */
    public static void setScript(String script) {
        CacheStore.cache.setScript1(script);
        if (script.equals("PDMS_IslamicFont")) {
            MainActivity.quranFont = Typeface.createFromAsset(AppUtils.appContext.getAssets(), "fonts/_PDMS_IslamicFont_Android_shipped.ttf");
        } else {
            MainActivity.quranFont = Typeface.createFromAsset(AppUtils.appContext.getAssets(), "fonts/PDMS_Saleem_ACQuranFont_shipped.ttf");
        }
        Log.d("sau", "script is " + script + " face is " + MainActivity.quranFont);
        MainActivity.pageAdapter.notifyDataSetChanged();
    }


    /**
     * Typeface.createFromAsset throws when the asset is missing. In that case the default typeface
     * is used and nastaliqFont keeps its previous value.
     */
    private static void loadTranslationFont(String name) {
        try {
            MainActivity.translationFont = Typeface.createFromAsset(AppUtils.appContext.getAssets(), "fonts/" + name + ".ttf");
            Log.d("generallog", "TypeFace found in asset " + MainActivity.translationFont);
            Log.d("generallog", name);
            if (name.equals("PDMS_NastaliqNafees_iphone")) {
                nastaliqFont = true;
            } else {
                nastaliqFont = false;
            }
        } catch (Exception e) {
            MainActivity.translationFont = Typeface.DEFAULT;
            Log.d("generallog", "TypeFace not found in asset so set it to deafult " + MainActivity.translationFont);
        }
    }

    /**
     * With the free layout, every fifth flip position (4, 9, 14, …) is locked, because (pageNo +
     * 1) % 5 is 0 there. Once purchased, every page is free.
     */
    public static boolean isPageFree(int pageNo) {
        boolean isFree = MainActivity.purchased || ((pageNo + 1) % 5 != 0);
        return isFree;
    }

    /**
     * Returns the "fontFile" entry of the plist at the given path. If the file is missing or
     * unreadable, the NSString created before parsing is returned unchanged. The cast fails if the
     * key holds a non-string value, and that exception is also caught.
     */
    private static NSString parsePlist(String name) {
        File file = new File(name);
        NSString fontName = new NSString("");
        try {
            NSDictionary root = (NSDictionary) PropertyListParser.parse(file);
            fontName = (NSString) root.objectForKey("fontFile");
            Log.d("generallog", "file  found name is " + fontName + " loc is " + name);
        } catch (FileNotFoundException e) {
            Log.d("generallog", "file not found at " + name);
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fontName;
    }

    /**
     * Resets shared audio settings to the first mode with playMode 0, clears the last played file,
     * and marks the button "stopped" with the play icon. play(), onBackPressed and the dialog
     * paths decide what to do from that tag.
     */
    public static void stopAudio(){
        final String stop_dir = "";
        PlaybackState.lastFile = stop_dir;
        audioButton.setTag("stopped");
        AudioSettings.getInstance().refresh();
        AudioSettings.getInstance().setMode(PlaybackState.modeFirst);
        AudioSettings.getInstance().playMode = 0;
        audioButton.setImageResource(R.drawable.play_button);

    }

    /**
     * The saved value is a flip position, not an ayah index; onFlippedToPage stores it only for
     * free pages. preferenceStore and the toolbar buttons must be initialised first.
     */
    private void restoreSavedPage(){
        int savedPage = preferenceStore.getInt("savedPageNumber");
        MainActivity.translateEnabled = preferenceStore.getBoolean("translate");
        setTranslateIcon(MainActivity.translateEnabled);
        MainActivity.flipView.flipTo(savedPage);
        updateBookmarkIcon(savedPage);

    }

    /**
     * Synchronized, so concurrent first calls build the lists once. After the first call the same
     * object is returned even if parsing failed; in that case its lists stay null and the error is
     * only logged.
     */
    private static synchronized ResourceLists loadResourceLists() {
        if (MainActivity.resourceLists != null) {
            return MainActivity.resourceLists;
        }
        MainActivity.resourceLists = new ResourceLists();
        ArrayList<String> translations = new ArrayList<>();
        ArrayList<String> translationsFiles = new ArrayList<>();
        ArrayList<String> reciters = new ArrayList<>();
        ArrayList<String> recitersFiles = new ArrayList<>();
        try {
            NSDictionary rootElement = (NSDictionary)PropertyListParser.parse(AppUtils.appContext.getResources().openRawResource(R.raw.resources));
            NSDictionary section = (NSDictionary)rootElement.objectForKey("Translations");
            NSDictionary item = (NSDictionary)section.objectForKey("Items");
            // Each key under Items is stored as a key and its "name" entry as the display name, so
            // both lists grow in step.
            for (String trimmedFileName : item.allKeys()) {
                NSDictionary translation = (NSDictionary)item.objectForKey(trimmedFileName);
                translationsFiles.add(trimmedFileName);
                translations.add(((NSString)translation.objectForKey("name")).toString());
            }
            section = (NSDictionary)rootElement.objectForKey("Reciters");
            item = (NSDictionary)section.objectForKey("Items");
            for (String trimmedFileName : item.allKeys()) {
                NSDictionary reciter = (NSDictionary)item.objectForKey(trimmedFileName);
                recitersFiles.add(trimmedFileName);
                reciters.add(((NSString)reciter.objectForKey("name")).toString());
            }
            MainActivity.resourceLists.translationKeys = translationsFiles;
            MainActivity.resourceLists.translationNames = translations;
            MainActivity.resourceLists.reciterNames = reciters;
            MainActivity.resourceLists.reciterKeys = recitersFiles;
        }
        catch (Exception e) {
            Log.e("generallog", e.getMessage());
        }
        return MainActivity.resourceLists;
    }
    private void showThankYou(){
        Toast.makeText(this,"Thank You For buying the Product",Toast.LENGTH_LONG).show();
    }

    /**
     * Renders a view into an ARGB_8888 bitmap of its current size. The view's background is drawn
     * first, or white if it has none, so the shared image is not transparent. The view must
     * already be laid out, since a zero width or height makes createBitmap throw.
     */
    public Bitmap captureView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_main);
        Fabric.with(this, new Crashlytics());
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if(android_id.equals("393f862ff40e8693")){
            productId = productId+"test4";
        }
        this.billing = new PaymentManager(publicKey,productId,this,this,true);
        // Must be set before the copyAsset calls and setTranslation, which both build paths from
        // it.
        MainActivity.filesPath = getApplicationContext().getFilesDir().getPath();
        copyAsset("Script/PDMS_IslamicFont/t.bin","Script/PDMS_IslamicFont/t.bin",overwrite,false);
        copyAsset("Script/PDMS_IslamicFont/i.bin","Script/PDMS_IslamicFont/i.bin",overwrite,false);
        copyAsset("Script/PDMS_Saleem_QuranFont/t.bin","Script/PDMS_Saleem_QuranFont/t.bin",overwrite,false);
        copyAsset("Script/PDMS_Saleem_QuranFont/i.bin","Script/PDMS_Saleem_QuranFont/i.bin",overwrite,false);
        copyAsset("Translation/English-Mahmood/t.bin","Translation/English-Mahmood/t.bin",overwrite,false);
        copyAsset("Translation/English-Mahmood/i.bin","Translation/English-Mahmood/i.bin",overwrite,false);
        copyAsset("Translation/English-Mahmood/info.plist","Translation/English-Mahmood/info.plist",overwrite,false);
        // CacheStore.cache has to exist before setTranslation and setScript below call into it.
        CacheStore.initialize(this);
        loadResourceLists();
        AppUtils.controller = this;
        this.audioPlayer = new AyahPlayer(this, this, this);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored purchase flag must be read before the adapter is created, so the first layout
        // already uses the right page mapping.
        MainActivity.purchased = preferences.getBoolean("purchase_key", false);
        Log.d("generallog","product is: "+MainActivity.purchased);
        MainActivity.flipView = (FlipView) findViewById(R.id.flip_view);
        MainActivity.flipView.setOverFlipMode(OverFlipMode.RUBBER_BAND);
        pageAdapter = new AyaAdapter(this, MainActivity.flipView,Glide.with(this));
        MainActivity.flipView.setAdapter(MainActivity.pageAdapter);
        // Shows the peek-next hint only on the first launch; the "peak" flag then suppresses it.
        if(!preferences.getBoolean("peak", false)) {
            MainActivity.flipView.peakNext(false);
            preferences.edit().putBoolean("peak", true).commit();
        }
        this.preferenceStore = new PrefsHelper(getApplicationContext());
        String savedTranslation = preferences.getString("translation_key", this.getString(R.string.translation_default_value));
        Log.d("generallog",savedTranslation+" name");
        // setTranslation and setScript call notifyDataSetChanged, so the adapter must be attached
        // above this point.
        MainActivity.setTranslation(savedTranslation);
        MainActivity.setScript(preferences.getString("quran_font_key", this.getString(R.string.quran_font_default_value)));
        this.translateButton = (ImageView)findViewById(R.id.translate_button);
        this.bookmarkButton = (ImageView)findViewById(R.id.bookmark_button);
        this.bookmarkListButton = (ImageView)findViewById(R.id.bookmarklist_button);
        this.gotoAyahButton = (ImageView)findViewById(R.id.gotoayah_button);
        this.shareButton = (ImageView)findViewById(R.id.share_button);
        this.settingButton = (ImageView)findViewById(R.id.setting_button);
        this.audioButton = (ImageView)findViewById(R.id.audio_button);
        this.viewSwitcher = (ViewSwitcher)findViewById(R.id.viewswitcher);
        this.downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress_bar);
        this.audioButton.setTag("stopped");
        MainActivity.flipView.setOnFlipListener(new FlipView.OnFlipListener() {
            @Override
            public void onFlippedToPage(FlipView flipView, int position,long id) {
                Log.d("fliplog","position is "+position);
                // Locked pages are never saved as the resume position and do not trigger a redraw,
                // but toolbar state and the bookmark icon are refreshed for every page.
                if(MainActivity.isPageFree(position)) {
                    MainActivity.this.preferenceStore.putInt("savedPageNumber", position);
                    MainActivity.pageAdapter.notifyDataSetChanged();
                }
                updatePageControls(position);
                updateBookmarkIcon(position);

            }
        });

        restoreSavedPage();
        this.bottomToolbar = (Toolbar)findViewById(R.id.toolbar_bottom);

    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }
    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        // Only a reciter change matters here. During playback the current ayah restarts with the
        // new reciter, taken from the saved flip position mapped back to an ayah index.
        if(key.equals("reciter_key")){
            Log.d("generallog","rec called");
            if(MainActivity.audioButton.getTag().toString().contains("playing")){
                playAyah(mapPageNumber(this.preferenceStore.getInt("savedPageNumber"),true),sharedPreferences.getString("reciter_key", this.getString(R.string.reciter_default_value)));
            }
        }
    }

    /**
     * Toggles playback on a free page using the button tag. Play starts from the saved flip
     * position, which onFlippedToPage keeps equal to the last free page shown, converted to an
     * ayah index. On a locked page nothing happens.
     */
    public void play(View view){
        if(MainActivity.isPageFree(MainActivity.flipView.getCurrentPage())) {

            if(MainActivity.audioButton.getTag().toString().contains("stopped")){
                playAyah(mapPageNumber(this.preferenceStore.getInt("savedPageNumber"),true),com.zenlator.audio.util.PrefsHelper.getStringPref("reciter_key", this.getString(R.string.reciter_default_value)));
            }else if(MainActivity.audioButton.getTag().toString().contains("playing")){
                stopAudio();
            }
        }
    }

    public void setting(View view){
        if(MainActivity.isPageFree(MainActivity.flipView.getCurrentPage())) {
            if (!isFinishing()) {
                Intent intent = new Intent(this, PreferenceActivity.class);
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * When enabled, the view gets the theme's selectableItemBackground press feedback; otherwise
     * its background is removed. updatePageControls uses this to make toolbar buttons look
     * inactive on locked pages.
     */
    public void setItemBackground(View v,boolean flag) {
        if (flag) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            v.setBackgroundResource(typedValue.resourceId);
        } else {
            v.setBackground(null);
        }

    }

    public void showBookmarkList(View view){
        if(MainActivity.isPageFree(MainActivity.flipView.getCurrentPage())) {
            if (!isFinishing()) {
                FragmentManager fm = getSupportFragmentManager();
                BookmarkListDialog bookmarkListFragment = new BookmarkListDialog();
                fm.beginTransaction().add(bookmarkListFragment, "bookmarkListFragment").commit();
            }
        }
    }

    /**
     * Flips the translation flag, updates the icon, persists the flag under "translate" and
     * redraws the pages so the change is visible at once.
     */
    public void translation(View view) {
        if(MainActivity.isPageFree(MainActivity.flipView.getCurrentPage())) {
            if (MainActivity.translateEnabled) {
                MainActivity.this.translateButton.setImageResource(R.drawable.translation_unactive);
                MainActivity.translateEnabled = false;
                MainActivity.this.preferenceStore.putBoolean("translate", translateEnabled);
                MainActivity.pageAdapter.notifyDataSetChanged();
            } else {
                MainActivity.this.translateButton.setImageResource(R.drawable.translation_active);
                MainActivity.translateEnabled = true;
                MainActivity.this.preferenceStore.putBoolean("translate", translateEnabled);
                MainActivity.pageAdapter.notifyDataSetChanged();
            }
        }
    }

    public void addBookmark(View view){
       if(MainActivity.isPageFree(MainActivity.flipView.getCurrentPage())) {
           if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            BookmarkDialog addBookmark = new BookmarkDialog();
            Bundle detail = new Bundle();
            // The dialog receives the ayah index, not the flip position, so bookmarks stay valid
            // after a purchase changes the page layout.
            detail.putInt("page", mapPageNumber(MainActivity.flipView.getCurrentPage(),true));
            addBookmark.setArguments(detail);
            fm.beginTransaction().add(addBookmark, "bookmarkFragment").commit();
           }
        }
    }

    public void goSura(View view){
        if(MainActivity.isPageFree(MainActivity.flipView.getCurrentPage())) {
            if (!isFinishing()) {
                FragmentManager fm = getSupportFragmentManager();
                GoToDialogFragment goSura = new GoToDialogFragment();
                Bundle detail = new Bundle();
                detail.putInt("page", mapPageNumber(MainActivity.flipView.getCurrentPage(), true));
                goSura.setArguments(detail);
                fm.beginTransaction().add(goSura, "goFragment").commit();
            }
        }
    }

    /**
     * All four payment callbacks persist purchase_key, call setPurchased and thank the user. The
     * !purchased guard keeps repeated callbacks from resetting the view to page 0 or thanking the
     * user twice.
     */
    @Override
    public void onPaymentResult(String purchasedProductId, PaymentResult details){
        Log.d("purchaselog","onProductPurchased called");
        if(!MainActivity.purchased){
            Log.d("purchaselog","onProductPurchased called inside");
            this.preferences.edit().putBoolean("purchase_key",true).commit();
            setPurchased(true);
            showThankYou();
        }
    }

    @Override
    public void onVerificationComplete(){
        Log.d("purchaselog","onBillingInitialized called");
        // Verification counts only when billing confirms a payment for the current productId.
        if(this.billing.checkPayment(productId,"")){
            Log.d("purchaselog","onBillingInitialized called inside if");
            if(!MainActivity.purchased){
                Log.d("purchaselog","onBillingInitialized called inside");
                this.preferences.edit().putBoolean("purchase_key",true).commit();
                setPurchased(true);
                showThankYou();
            }
        }
    }

    @Override
    public void onPaymentSuccess(){
        Log.d("purchaselog","onPurchaseHistoryRestored called");
        if(this.billing.checkPayment(productId,"")){
            Log.d("purchaselog","onPurchaseHistoryRestored called inside");
            if(!MainActivity.purchased){
                Log.d("purchaselog","onProductPurchased called inside");
                this.preferences.edit().putBoolean("purchase_key",true).commit();
                setPurchased(true);
                showThankYou();
            }
        }
    }

    @Override
    public void onPaymentChecked(Boolean success){
        Log.d("purchaselog","onEasyPayProductPurchased called");
        // Boolean.TRUE.equals treats a null result as not paid instead of throwing on unboxing.
        if(Boolean.TRUE.equals(success) && !MainActivity.purchased){
            Log.d("purchaselog","onEasyPayProductPurchased called inside");
            this.preferences.edit().putBoolean("purchase_key",true).commit();
            setPurchased(true);
            showThankYou();
        }
    }

    @Override
    public void onCacheInitialized(){}

    @Override
    public void onSeek(int amount){
        Log.d("audiolog","setProgressBar progress: "+amount);
        if(!AudioSettings.getInstance().isRepeatMode()&&MainActivity.this.audioButton.getTag().toString().contains("playing")) {
            currentView = viewSwitcher.getCurrentView();
            if(currentView.getId()!=R.id.download_progress_bar){viewSwitcher.showNext();}
            if (currentView.getId() == R.id.download_progress_bar) {
                ProgressBar tempBar = (ProgressBar) currentView;
                tempBar.setProgress(amount);
                Log.d("audiolog","setProgressBarinside progress: "+amount);
            }
        }
    }

    public void onProgress(int amount){
        Log.d("audiolog","setProgressBarState: "+amount);
    }

    @Override
    public void setRange(int start, int end){
    }

    // Called when an ayah finishes: stops after the last ayah (6236), otherwise plays the next one.
    @Override
    public void autoPlay(){
        if(AudioSettings.getInstance().getPlayIndex()==6236){
            Log.d("audiolog","autoPlay  id 6236 caaled: ");
            stopAudio();

        }else  if(AudioSettings.getInstance().isRepeatMode()) {

            // Plays the next ayah: the flip position after the current one is mapped back to an
            // ayah index. If that position is locked, for example position 4, the mapping still
            // gives the next ayah (4 - 0 = 4), and setCurrentAyat then flips past the locked page
            // to position 5.
            int page = MainActivity.flipView.getCurrentPage()+1;
            page = mapPageNumber(page,true);
            String reciterKey = com.zenlator.audio.util.PrefsHelper.getStringPref("reciter_key", this.getString(R.string.reciter_default_value));
            Log.d("audiolog", "autoPlay caaled: ayah is " + page);

            playAyah(page, reciterKey);
        }
    }

    @Override
    public void onDownloadStart(){
        Log.d("audiolog","onDownloadstart called: " );
        // Same gating as onSeek. The switcher is moved to the progress bar and the bar is reset to
        // 0 for the new download.
        if(!AudioSettings.getInstance().isRepeatMode()&&MainActivity.this.audioButton.getTag().toString().contains("playing")) {
            currentView = viewSwitcher.getCurrentView();
            if(currentView.getId()!=R.id.download_progress_bar){viewSwitcher.showNext();}
            downloadProgressBar.setProgress(0);
        }
    }

    @Override
    public void onPlay(){
        Log.d("audiolog","onDownloadComplete caaled: " );
        // Returns the switcher to the audio button once playback begins. The check keeps showNext
        // from toggling away from it if it is already shown.
        currentView = viewSwitcher.getCurrentView();
        if(currentView.getId()!=R.id.audio_button){viewSwitcher.showNext();}
    }

    @Override
    public void onError(String message){
        Log.d("audiolog","setDownloadFileName caaled: "+message );
    }

    /**
     * Always false.
     */
    @Override
    public boolean isReady(){
        return false;
    }

    @Override
    public void onMarkerSelected(String message){
        // In repeat mode the message appears only as a toast and playback is not stopped.
        // Otherwise an error dialog is shown, audio stops, and the switcher returns to the audio
        // button.
        if(AudioSettings.getInstance().isRepeatMode()) {
            Log.d("audiolog","showMessage caaled: but audi playing "+message );
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }else if (messageDialog == null) {
            Log.d("audiolog","showMessage caaled: and audi is not playing "+message );
            messageDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog)).create();
            LayoutInflater inflater = messageDialog.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.download_aya_dailog, null);
            final TextView warningMessage = (TextView) dialogView.findViewById(R.id.download_aya_text);
            Button ok = (Button) dialogView.findViewById(R.id.ok);

            messageDialog.setTitle("Error");
            warningMessage.setText(message);
            messageDialog.setView(dialogView);
            messageDialog.show();
            stopAudio();
            currentView = viewSwitcher.getCurrentView();
            if(currentView.getId()!=R.id.audio_button){viewSwitcher.showNext();}
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();
                }
            });

        } else if (messageDialog != null) {
            if (!messageDialog.isShowing()) {
                Log.d("audiolog", "showMessage caaled: and audi is not playing " + message);
                messageDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog)).create();
                LayoutInflater inflater = messageDialog.getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.download_aya_dailog, null);
                final TextView warningMessage = (TextView) dialogView.findViewById(R.id.download_aya_text);
                Button ok = (Button) dialogView.findViewById(R.id.ok);

                messageDialog.setTitle("Error");
                warningMessage.setText(message);
                messageDialog.setView(dialogView);
                messageDialog.show();
                stopAudio();
                currentView = viewSwitcher.getCurrentView();
                if(currentView.getId()!=R.id.audio_button){viewSwitcher.showNext();}
                messageDialog.setCanceledOnTouchOutside(false);
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    public void setCurrentAyat(String aya,int ayatDuration){
        Log.d("audiolog","setCurrentAyat caaled: aya: " + aya+" ayatDuration: "+ayatDuration );
        // aya must be a decimal integer string; Integer.parseInt throws NumberFormatException
        // otherwise. The ayah index is mapped forward so the view skips locked pages.
        MainActivity.flipView.flipTo(mapPageNumber(Integer.parseInt(aya),false));
    }

    @Override
    public void onAutoPause(){
        Log.d("audiolog","onautopause   caaled: id is "+AudioSettings.getInstance().getPlayIndex());
        // Outside repeat mode an automatic pause ends playback completely and restores the audio
        // button.
        if(!AudioSettings.getInstance().isRepeatMode()) {
            Log.d("sau2","onautopause error  caaled: ");
            stopAudio();
            currentView = viewSwitcher.getCurrentView();
            if(currentView.getId()!=R.id.audio_button){viewSwitcher.showNext();}

        }
    }


    @Override
    public void onBackPressed() {
        // Exits only on a second back press within 2000 ms. The first press sets the flag, shows a
        // toast and schedules a Handler on the main looper to clear the flag after the delay.
        // Playback is stopped on exit so audio state is reset.
        if (this.backPressedOnce) {
            super.onBackPressed();
            if (MainActivity.this.audioButton.getTag().toString().contains("playing")){
                stopAudio();
            }
            return;
        }
        this.backPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    private boolean backPressedOnce = false;




    /**
     * Locked pages dim the bottom toolbar to 20% opacity and remove press feedback from all seven
     * buttons. Free pages restore full opacity and feedback. The button actions themselves check
     * isPageFree separately.
     */
    public void updatePageControls(int pgNo){
        if(MainActivity.isPageFree(pgNo)){
            MainActivity.this.bottomToolbar.setAlpha(1.0f);
            setItemBackground(this.translateButton,true);
            setItemBackground(this.bookmarkButton,true);
            setItemBackground(this.bookmarkListButton,true);
            setItemBackground(this.gotoAyahButton,true);
            setItemBackground(this.shareButton,true);
            setItemBackground(this.settingButton,true);
            setItemBackground(this.audioButton,true);
        }else{
            MainActivity.this.bottomToolbar.setAlpha(0.2f);
            setItemBackground(this.translateButton,false);
            setItemBackground(this.bookmarkButton,false);
            setItemBackground(this.bookmarkListButton,false);
            setItemBackground(this.gotoAyahButton,false);
            setItemBackground(this.shareButton,false);
            setItemBackground(this.settingButton,false);
            setItemBackground(this.audioButton,false);
        }

    }


    @Override
    public void onError(int errorCode, Throwable error){
        Toast.makeText(this,error.getMessage(),Toast.LENGTH_LONG).show();

    }

    @Override
    public void onBookmarkSelected(int index) {
        if(MainActivity.this.audioButton.getTag().toString().contains("playing")){
            playAyah(index,com.zenlator.audio.util.PrefsHelper.getStringPref("reciter_key", this.getString(R.string.reciter_default_value)));
        }
        MainActivity.flipView.flipTo(mapPageNumber(index,false));
    }

    @Override
    public void saveBookmark(String title, int pageNo){
        this.bookmarkButton.setImageResource(R.drawable.bookmark_active);
        ArrayList<String> storedTitles = preferenceStore.getStringList("bookKey");
        final ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> storedPages = preferenceStore.getIntList("bookNo");
        ArrayList<Integer> pages = new ArrayList<>();
        if (storedTitles!=null){
            titles.addAll(storedTitles);
            pages.addAll(storedPages);
        }
        if (titles.contains(title)){
            int i = titles.indexOf(title);
            titles.remove(i);
            pages.remove(i);
        }
        titles.add(title);
        pages.add(pageNo);
        preferenceStore.putStringList("bookKey", titles);
        preferenceStore.putIntList("bookNo", pages);
    }

    public void setTranslateIcon(boolean flag) {
        if (flag) {
            this.translateButton.setImageResource(R.drawable.translation_active);
        } else {
            this.translateButton.setImageResource(R.drawable.translation_unactive);
        }
    }

    @Override
    public String getReciter(){return null;}

    @Override
    public void selectReciter(String itemName){}

    @Override
    public int getRepeatCount(){return 0;}

    @Override
    public int getCurrentRange(){return 0;}

    @Override
    public int getDelay(){return 0;}

    @Override
    public void selectSource(String itemName){}

    @Override
    public void selectAya(int id){
        if(MainActivity.this.audioButton.getTag().toString().contains("playing")){
            playAyah(id,com.zenlator.audio.util.PrefsHelper.getStringPref("reciter_key", this.getString(R.string.reciter_default_value)));
        }
        MainActivity.flipView.smoothFlipTo(mapPageNumber(id,false));
    }

    @Override
    public void selectTranslation(String name){}

    @Override
    public void onBookmarkDeleted(int position) {
        // position is converted to a flip position here, and updateBookmarkIcon converts it back
        // to an ayah index before checking the stored pages.
        MainActivity.this.updateBookmarkIcon(mapPageNumber(position,false));
    }

    @Override
    public void resetState(){
        Log.d("audiolog","onProductPurchased called");
    }

    public void share(View v){
        // Saves a JPEG snapshot of the flip view to cache/images/image.jpg at quality 100, then
        // shares it through the app's FileProvider with read permission granted to the receiver.
        // The subject and text are "<sura> - <ayah> <sura name>" built from the current ayah
        // index, for example "2 - 255 <name>"; the text also gets the share footer string.
        if(MainActivity.isPageFree(MainActivity.flipView.getCurrentPage())) {
            Bitmap bitmap = captureView(MainActivity.flipView);
            try {
                File file = new File(this.getApplicationContext().getCacheDir(), "images");
                file.mkdirs();
                FileOutputStream out = new FileOutputStream(file + "/image.jpg");
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            File imagePath = new File(this.getApplicationContext().getCacheDir(), "images");
            File newFile = new File(imagePath, "image.jpg");
            Uri contentUri = FileProvider.getUriForFile(this.getApplicationContext(), "com.zenlator.quranaya.fileprovider", newFile);

            if (contentUri != null) {


                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                int page = mapPageNumber(MainActivity.flipView.getCurrentPage(), true);
                // In the cached table, column 1 is used as the sura number, which also looks up
                // the sura name, and column 5 as the ayah number.
                int sura = CacheStore.cache.ArrQuran(page, 1);
                String title = CacheStore.cache.ArrSuraNameCstr(sura);
                int page_ = mapPageNumber(MainActivity.flipView.getCurrentPage(), true);
                int aya = CacheStore.cache.ArrQuran(page_, 5);
                String message = sura + " - " + aya + " " + title;
                String end = AppUtils.appContext.getResources().getString(R.string.share_footer);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, message);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message+"\n"+end);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType(this.getApplicationContext().getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, "Share"));
            }
        }
    }

    /**
     * pageNo is a flip position. On a free page the icon turns active if its ayah index is in
     * "bookNo". Otherwise it is cleared only when pageNo is the page on screen, so updates for
     * other pages never clear the current icon. On a locked page the icon is always inactive.
     */
    public void updateBookmarkIcon(int pageNo) {
        if (isPageFree(pageNo)) {
            int page = MainActivity.mapPageNumber(pageNo, true);
            ArrayList<Integer> storedPages = MainActivity.this.preferenceStore.getIntList("bookNo");
            if (storedPages.contains(page)) {
                bookmarkButton.setImageResource(R.drawable.bookmark_active);
            } else {
                int currPage = MainActivity.mapPageNumber(flipView.getCurrentPage(), true);
                if(page==currPage){
                    MainActivity.this.bookmarkButton.setImageResource(R.drawable.bookmark_unactive);
                }
            }
        }else{
            MainActivity.this.bookmarkButton.setImageResource(R.drawable.bookmark_unactive);
        }
    }

}
