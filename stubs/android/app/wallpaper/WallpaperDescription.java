// Stand-in: the empty Android 16 class that the host's (Robolectric's) WallpaperManager shadow names.
package android.app.wallpaper;

public final class WallpaperDescription {
}
