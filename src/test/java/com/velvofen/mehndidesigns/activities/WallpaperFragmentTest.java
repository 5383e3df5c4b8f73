/*
 * Drives the wallpaper page's three buttons through MainActivity under Robolectric and checks what
 * each leaves behind: the wallpaper bitmap, MediaStore rows or a file, the share chooser, toasts
 * and the ad field. Each test calls start first, which fills the controller and activity fields
 * that the helpers read. Set-as finishes off the main thread and the Android 9 path after a delay,
 * so those tests wait on the main looper before asserting.
 */
package com.velvofen.mehndidesigns.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import com.velvofen.mehndidesigns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WallpaperFragmentTest {

    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * totalMem 1000 turns availMem into thousandths: 500 is half of memory, and 99 is 9.9%, just
     * under the ten percent that the refusal test names.
     */
    private WallpaperFragment start(long availMem) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = availMem;
        memoryInfo.totalMem = 1000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        return MainActivityTest.showPage(activity, 0);
    }

    private static void click(WallpaperFragment page, int button) {
        page.getView().findViewById(button).performClick();
    }

    private static Object ad(WallpaperFragment page) {
        // Read by reflection, so renaming mInterstitialAd breaks these tests at run time rather
        // than at compile time.
        return ReflectionHelpers.getField(page, "mInterstitialAd");
    }

    /** The SetWallpaperTask works on a background thread: waits for its toast on the main looper. */
    private static String waitForToast() throws InterruptedException {
        // 500 tries of 10 ms give up after about five seconds. Each pass idles the main looper so
        // that a result posted back from the background thread can show its toast. Returns null if
        // no toast came.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The MediaStore row that the app names after the design, or null when there is none. */
    private Uri row(int design, int index) {
        // Matches on display name only. The name joins the drawable id and the page index with
        // nothing between them, so index 0 gives Image-<id>0.jpg.
        try (Cursor cursor = activity.getContentResolver().query(IMAGES,
                new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.RELATIVE_PATH},
                MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ?", new String[]{"Image-" + design + index + ".jpg"}, null)) {
            if (!cursor.moveToFirst()) return null;
            // A second match fails here, which is how the double-save test shows that no duplicate
            // row was added.
            assertEquals(1, cursor.getCount());
            assertEquals("Pictures/Mehndi Designs", cursor.getString(1));
            return ContentUris.withAppendedId(IMAGES, cursor.getLong(0));
        }
    }

    private int widthOf(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in).getWidth();
        }
    }

    private Intent sharedIntent() {
        // getNextStartedActivity removes the intent it returns, so successive calls check the
        // shares in order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_text)));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    @Test
    public void setAsWallpaperScalesTheDesignToTheDisplayWhenMemoryAllows() throws Exception {
        WallpaperFragment page = start(500);
        Object firstAd = ad(page);
        click(page, R.id.set_as);

        assertEquals("Set Wallpaper successfully!", waitForToast());
        assertEquals(View.GONE, page.getView().findViewById(R.id.setting_load).getVisibility());
        // A new object in the ad field after the click is taken as proof that the ad was replaced.
        assertNotSame(firstAd, ad(page));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, wallpaper.getWidth());
        assertEquals(metrics.heightPixels, wallpaper.getHeight());
        assertEquals(0xFFE65100, wallpaper.getPixel(0, 0));
    }

    @Test
    public void setAsWallpaperRefusesBelowTenPercentOfMemory() throws Exception {
        WallpaperFragment page = start(99);
        click(page, R.id.set_as);

        assertEquals("Memory Low! Try clearing cache", waitForToast());
        // With no system bitmap, the refusal must have come before any wallpaper was set.
        assertNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void saveToGalleryWritesOneMediaStoreRow() throws Exception {
        WallpaperFragment page = start(500);
        Object firstAd = ad(page);
        click(page, R.id.download_button);

        // Read without waiting: on this SDK the save and its toast finish within the click.
        assertEquals("Saved to Gallery", ShadowToast.getTextOfLatestToast());
        assertNotSame(firstAd, ad(page));
        // 100 is design_1's own width, so the saved image keeps the design's size rather than the
        // display's.
        assertEquals(100, widthOf(row(R.drawable.design_1, 0)));

        click(page, R.id.download_button);
        assertNotNull(row(R.drawable.design_1, 0));
    }

    @Test
    public void shareSendsTheSavedRowOrInsertsThePagesDesign() throws Exception {
        WallpaperFragment page = start(500);
        click(page, R.id.download_button);
        Uri saved = row(R.drawable.design_1, 0);
        click(page, R.id.share_to_whatsapp);
        // After a save, sharing must send that same row instead of inserting another one.
        assertEquals(saved, sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM));

        // Page 1 was never saved, so sharing it must insert a row named after design_2 and index 1
        // that holds the 120-pixel-wide design.
        click(MainActivityTest.showPage(activity, 1), R.id.share_to_whatsapp);
        Uri shared = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(row(R.drawable.design_2, 1), shared);
        assertEquals(120, widthOf(shared));
    }

    @Test
    public void androidNineSavesAndSharesAFileAfterTheDelay() throws Exception {
        // Forces the Android 9 path. It is set before start so that the activity and the fragment
        // see it from creation.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        WallpaperFragment page = start(500);
        File file = new File(Environment.getExternalStorageDirectory(), "Mehndi Designs/Image-" + R.drawable.design_1 + "0.jpg");

        click(page, R.id.download_button);
        // The save runs after a delay, so the looper clock moves 500 ms before the toast and the
        // file are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Saved to Gallery", ShadowToast.getTextOfLatestToast());
        assertEquals(100, BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));

        click(page, R.id.share_to_whatsapp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Uri shared = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, shared.getScheme());
        // On this path the file is shared as a content Uri from the app's provider, not as a file
        // Uri.
        assertEquals("com.velvofen.mehndidesigns.provider", shared.getAuthority());
    }

    @Test
    public void leavingTheScreenBeforeAnActionEndsDoesNotCrash() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        WallpaperFragment page = start(99);
        click(page, R.id.set_as);
        click(page, R.id.download_button);
        click(page, R.id.share_to_whatsapp);
        // Tears the activity down while the clicks' work is still pending. The test passes if the
        // delayed and background work then runs without throwing.
        controller.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Memory Low! Try clearing cache", waitForToast());
    }
}
