/*
 * Shows one bundled drawable in a zoomable PhotoView and offers three actions: set it as the
 * wallpaper, save it to the gallery, or share it. The drawable id and an index arrive through the
 * arguments Bundle built by newInstance and are read in onCreate. They are joined into the name
 * "Image-" + id + index + ".jpg", so saving and sharing the same image look up and reuse one
 * gallery entry. Below Android Q the image is written as a plain file after a 500 ms delay; from Q
 * on it goes through MediaStore. Saving and setting the wallpaper finish by showing the preloaded
 * interstitial ad, which reloads itself each time it is dismissed.
 */
package com.velvofen.mehndidesigns.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.velvofen.mehndidesigns.R;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class WallpaperFragment extends Fragment {

    /**
     * Both keys are used only between newInstance and onCreate, so their string values matter only
     * in that they differ.
     */
    private static final String ARG_IMAGE_RES_ID = "param1";
    private static final String ARG_IMAGE_INDEX = "param2";

    private View rootView;
    private PhotoView wallImageView;

    /**
     * Package-private and bound in onCreateView; each one starts one of the three actions.
     */
    LinearLayout setAsButton,downloadButton,shareButton;

    /**
     * Both stay 0 when the fragment was created without an arguments Bundle.
     */
    private int imageResId;
    private int imageIndex;

    /**
     * Null until the first load succeeds; a later load replaces it only when that load succeeds,
     * and a failed load leaves the field as it was.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Loads an interstitial with the unit id from string resources. On success it stores the ad
     * and attaches a callback, so dismissing the ad starts the next load and a fresh ad can be
     * ready for the next save or wallpaper set.
     */
    private void loadInterstitialAd() {

        Log.d("msg2","");
        InterstitialAd.load(getContext(),getString(R.string.interstitial_Ad_id_save),new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                mInterstitialAd = interstitialAd;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        loadInterstitialAd();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        });
    }

    /**
     * The framework recreates fragments through the no-argument constructor but keeps the
     * arguments Bundle, so the values are passed that way rather than set on fields.
     */
    public static WallpaperFragment newInstance(int imgRes, int imgIndex) {
        WallpaperFragment fragment = new WallpaperFragment();
        // The values travel in the arguments Bundle under ARG_IMAGE_RES_ID and ARG_IMAGE_INDEX and
        // are read back in onCreate.
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE_RES_ID, imgRes);
        args.putInt(ARG_IMAGE_INDEX, imgIndex);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageResId = getArguments().getInt(ARG_IMAGE_RES_ID);
            imageIndex = getArguments().getInt(ARG_IMAGE_INDEX);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_wallpaper, container, false);
        wallImageView = rootView.findViewById(R.id.wall_img);
        setAsButton = rootView.findViewById(R.id.set_as);
        downloadButton = rootView.findViewById(R.id.download_button);
        shareButton = rootView.findViewById(R.id.share_to_whatsapp);

        // Loading starts as soon as the view exists, so an ad may already be loaded by the time
        // the user taps save or set.
        loadInterstitialAd();
        
        // Any failure here is swallowed, which leaves the image empty but still wires the buttons.
        try {
            wallImageView.setImageResource(imageResId);
        } catch (Exception e)
        {}

        setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setAsWallpaper();

             }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                saveToGallery(view);

            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareToWhatsapp(view);

            }
        });



        return rootView;
    }

    /**
     * Writes the bitmap as JPEG at quality 100. A null uri does nothing, which covers a failed
     * MediaStore insert. Before writing, it searches for a row that already has the same display
     * name and writes to that row instead. Opening in "rwt" mode truncates first, so a reused row
     * is overwritten rather than appended to.
     */
    private void saveBitmapToUri(Bitmap bitmap,Uri uri){

        if(uri != null) {

            String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME};
            String nameSelection = "Image-" + imageResId + imageIndex + ".jpg";
            String[] selectionArgs = new String[]{nameSelection};


            // VOLUME_EXTERNAL exists only from Android Q, and this method is called only from the
            // Q-and-later branches.
            Uri externalUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

            Cursor cursor = getActivity().getContentResolver().query(externalUri, projection,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME + " like ?", selectionArgs, null);


            // LIKE matches case-insensitively, so each row is checked again with equalsIgnoreCase.
            // When any row matches, the last match replaces the passed-in uri, which is then not
            // written.
            if(cursor.getCount()>0){
                Log.d("SEARCH",cursor.getCount()+" ");
                while (cursor.moveToNext()) {
                    int nameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);

                    //Use the necessary column values
                    String name = cursor.getString(nameColumn);
                    if(("Image-" + imageResId + imageIndex + ".jpg").equalsIgnoreCase(name)) {

                        int _id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        // Builds the row's content uri by appending its _id, for example id 57
                        // gives the Media uri followed by "/57".
                        uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _id);
                    }
                }
            }
            cursor.close();




            try{
                // Failures while opening or compressing are printed and otherwise ignored.
                OutputStream fos1 = getActivity().getContentResolver().openOutputStream(uri,"rwt");
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos1);
                fos1.close();}catch(Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * EXTRA_STREAM carries the image, and the read-grant flag lets the receiving app open a
     * MediaStore or FileProvider uri that it has no permission of its own for. The progress view
     * is hidden before the chooser opens.
     */
    private void shareImageUri(Uri imageUri){

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text)+"  Download & Review it.==> https://play.google.com/store/apps/details?id=com.velvofen.mehndidesigns");

        rootView.findViewById(R.id.setting_load).setVisibility(View.GONE);
        startActivity(Intent.createChooser(shareIntent, "share wallpaper using "));

    }


    /**
     * Shows the progress view, writes the image under the app-name folder, then hides the view,
     * shows a toast and shows the ad if one is loaded.
     */
    public void saveToGallery(View view){

        rootView.findViewById(R.id.setting_load).setVisibility(View.VISIBLE);

        // Below Q the file is written straight into a folder at the root of external storage; from
        // Q on it goes through MediaStore under Pictures.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            // A no-argument Handler posts to the current thread's looper, the main thread here.
            // The 500 ms delay lets the just-shown progress view draw before the decode and encode
            // block that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The user may have left the screen in the 500 ms; the fragment then has no
                    // context to read resources from.
                    if (!isAdded()) return;

                    // Save the bitmap to the gallery
                    String fileName = Environment.getExternalStorageDirectory().getAbsolutePath().concat("/" + getResources().getString(R.string.app_name));
                    File direct = new File(fileName);
                    // mkdir creates only the last path segment, which is enough because its parent
                    // is the external storage root.
                    if (!direct.exists()) {
                        if (direct.mkdir()) {
                            Log.d("msg", "directory created");
                        }
                    }
                    try {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResId);
                    File file = new File(fileName, "Image-" + imageResId + imageIndex + ".jpg");
                        // Deleting before creating means a second save of the same image replaces
                        // the old file.
                        if (file.exists()) file.delete();
                        file.createNewFile();

                    OutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    fos.flush();
                    fos.close();
                    // A scan adds the new file to the media store, so the gallery shows it.
                    MediaScannerConnection.scanFile(getContext(), new String[]{file.toString()}, null, null);
                    Log.d("msg", file.toString());

                    // The pixels are released here because nothing uses this bitmap after it has
                    // been compressed.
                    bitmap.recycle();

                    rootView.findViewById(R.id.setting_load).setVisibility(View.GONE);
                    Toast.makeText(getContext(), "Saved to Gallery", Toast.LENGTH_SHORT).show();

                    if(mInterstitialAd != null){
                        mInterstitialAd.show(getActivity());
                    }
                }catch (Exception e){}
            }
        },500);
        }
        else {

            // RELATIVE_PATH places the row in Pictures/<app name>. DATE_ADDED is in seconds and
            // DATE_TAKEN in milliseconds, which is why only the first one is divided by 1000.
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name));
            contentValues.put(MediaStore.Images.ImageColumns.TITLE, "Image-" + imageResId + imageIndex);
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, "Image-" + imageResId + imageIndex + ".jpg");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

            ContentResolver resolver = getActivity().getContentResolver();
            Uri externalUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            // Decoded even when the image is already in the gallery and the bitmap goes unused.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResId);

            Cursor cursor1 = resolver.query(externalUri,new String[]{MediaStore.Images.ImageColumns._ID},MediaStore.Images.ImageColumns.DISPLAY_NAME + " LIKE ?",
                    new String[]{"Image-" + imageResId + imageIndex + ".jpg"},null);
           // Only write the image when it is not in the gallery yet
           if(cursor1.getCount() <= 0){
               // insert returns the new row's uri, or null, and saveBitmapToUri then skips the
               // write.
               Uri uri = resolver.insert(externalUri, contentValues);
               saveBitmapToUri(bitmap,uri);
           }
           cursor1.close();


            // The toast and the ad follow whether the image was newly written or already present.
            rootView.findViewById(R.id.setting_load).setVisibility(View.GONE);
            Toast.makeText(getContext(), "Saved to Gallery",Toast.LENGTH_SHORT).show();

            if(mInterstitialAd != null){
                mInterstitialAd.show(getActivity());
            }
        }
    }



    /**
     * The task gets getContext(), which it later casts to Activity to read the display size.
     */
    public void setAsWallpaper(){

        new SetWallpaperTask(getContext(),this).execute();

    }

    /**
     * The intent names no target package, so the system chooser lists every app that accepts an
     * image. Below Q a fresh file is written and shared through FileProvider; from Q on an
     * existing gallery row with the same name is reused.
     */
    public void shareToWhatsapp(View view){

        rootView.findViewById(R.id.setting_load).setVisibility(View.VISIBLE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;

                    String fileName = Environment.getExternalStorageDirectory().getAbsolutePath().concat("/" + getResources().getString(R.string.app_name));
                    File direct = new File(fileName);
                    if (!direct.exists()) {
                        if (direct.mkdir()) {
                            Log.d("tag", "directory created");
                        }
                    }
                    try {

                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResId);

                        File file = new File(fileName, "Image-" + imageResId + imageIndex + ".jpg");
                        if (file.exists()) file.delete();
                        file.createNewFile();

                        OutputStream fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        fos.flush();
                        fos.close();
                        bitmap.recycle();

                        Log.e("msg", file.toString());

                        // The authority string has to match the authority of the FileProvider
                        // declared for the app, or getUriForFile throws and the catch below skips
                        // the share.
                        Uri shareUri = FileProvider.getUriForFile(getContext(), "com.velvofen.mehndidesigns.provider", file);

                        shareImageUri(shareUri);


                    } catch (Exception e) {}
                }
            },500);


        }else {

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name));
            contentValues.put(MediaStore.Images.ImageColumns.TITLE, "Image-" + imageResId + imageIndex + ".jpg");
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, "Image-" + imageResId + imageIndex + ".jpg");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

            ContentResolver resolver = getActivity().getContentResolver();
            Uri uri = null;
            Uri externalUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResId);

            Cursor cursor1 = resolver.query(externalUri, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DISPLAY_NAME + " LIKE ?",
                    new String[]{"Image-" + imageResId + imageIndex + ".jpg"}, null);
            // An existing row is shared as it is and not rewritten; only its first match is used.
            if (cursor1.getCount() > 0) {
                cursor1.moveToFirst();
                Log.d("COLUMNES",cursor1.getColumnNames().toString());
                int _id = cursor1.getInt(cursor1.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                // Gives the same form as ContentUris.withAppendedId: the volume uri, a slash and
                // the row id.
                uri = Uri.parse(externalUri + "/" + _id);
            } else {
                uri = resolver.insert(externalUri,contentValues);
                saveBitmapToUri(bitmap, uri);
            }
            cursor1.close();

                // Reached on both paths, so a null insert result is passed on to the share intent
                // unchanged.
                shareImageUri(uri);


                rootView.findViewById(R.id.setting_load).setVisibility(View.GONE);
            }
    }



    /**
     * A non-static inner class, so it reads imageResId, rootView and mInterstitialAd from the
     * enclosing fragment. onPreExecute and onPostExecute run on the main thread; doInBackground
     * runs on a worker thread.
     */
    class SetWallpaperTask extends AsyncTask<Void, Bitmap, Void> {
        /**
         * Only the low-memory branch clears this flag. A null ActivityManager, an exception, or
         * the isDetached() check skipping the set all still end in the success toast.
         */
        private boolean wallpaperSet = true;
        private final Context context;
        WallpaperFragment fragment;

        public SetWallpaperTask(Context context,WallpaperFragment fragment) {
            this.context = context;
            this.fragment = fragment;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {

                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                int height = 0;
                int width=0;
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                height = metrics.heightPixels ;
                width = metrics.widthPixels ;

                if (activityManager != null) {

                    activityManager.getMemoryInfo(memoryInfo);

                    // Despite its name, this is the share of memory still available. For example,
                    // 300 MB available of 4000 MB gives 7.5, which is below 10, so the wallpaper
                    // is not set and the low-memory toast follows.
                    double memoryUsage = (memoryInfo.availMem/(double) memoryInfo.totalMem)*100;

                    // Only set the wallpaper when at least 10% of the memory is available
                    if(memoryUsage >= 10) {

                        // Decoded on the worker thread with the enclosing fragment's resources.
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResId);

                        if(!fragment.isDetached()) {

                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

                            // Scaling to width by height stretches the image to the screen's
                            // proportions; passing false selects unfiltered nearest-pixel scaling.
                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,width,height,false);

                            try {
                                wallpaperManager.setBitmap(resizedBitmap);
                            } catch (Exception e) {
                               Log.d("WALL","error",e);
                            }
                        }
                    }else {
                        wallpaperSet = false;
                    }
                }

            } catch (Exception e) {
                Log.d("WALL","error",e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // rootView is the enclosing fragment's view, so this relies on the fragment still
            // holding it when the task ends.
            rootView.findViewById(R.id.setting_load).setVisibility(View.GONE);

            // Once the user has left the screen the fragment has no activity to show the ad on.
            if(mInterstitialAd != null && isAdded()){
                mInterstitialAd.show(getActivity());
            }


            if(wallpaperSet) {
                Toast.makeText(context, "Set Wallpaper successfully!", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(context,"Memory Low! Try clearing cache",Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute(){
           super.onPreExecute();

            // Shown on the main thread before the background work starts, and hidden again in
            // onPostExecute.
            rootView.findViewById(R.id.setting_load).setVisibility(View.VISIBLE);
        }
    }
}
