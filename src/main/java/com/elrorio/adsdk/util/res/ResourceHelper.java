package com.elrorio.adsdk.util.res;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.elrorio.adsdk.util.ads.Close;
import com.elrorio.adsdk.util.ads.D;
import com.elrorio.adsdk.util.ads.FileCacheUtils;
import com.elrorio.adsdk.util.ads.MeasurmentUtils;
import com.elrorio.adsdk.util.ads.StreamUtils;
import com.elrorio.adsdk.util.widget.RoundedRectDrawable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link ResourceHelper} provides access to library resources.
 * <p>
 * This class uses singleton pattern to prevent resources from being loaded
 * several times.
 * <p>
 * Resources are read from the jar file, falling back to the file cache.
 */
public class ResourceHelper {

    /**
     * A singleton reference. A volatile field is need to be used since there
     * are reads without locking.
     */
    private static volatile ResourceHelper instance;

    /** Unix separator character. */
    private static final char UNIX_SEPARATOR = '/';

    /** Windows separator character. */
    private static final char WINDOWS_SEPARATOR = '\\';

    /** The extension separator character. */
    private static final char EXTENSION_SEPARATOR = '.';

    private String mraidAndOrma;

    /**
     * Returns a singleton reference to {@link ResourceHelper}.
     * <p>
     * The class is initialized using double lock pattern.
     * 
     * @return a singleton reference to {@link ResourceHelper}.
     */
    public static ResourceHelper getInstance()
    {
        ResourceHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (ResourceHelper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ResourceHelper();
                }
            }
        }
        return localInstance;
    }

    /** Private constructor to prevent instantiation. */
    private ResourceHelper()
    {
    }

    /**
     * Get an identifier for a drawable or layout resource.
     * 
     * @param name the drawable or layout name
     * @param def_type either "drawable" or "layout" or some "id"
     * @param context the context
     * @return the resource id
     */
    public int getResource(final String name, final String def_type, final Context context)
    {
        final Resources res = context.getResources();
        return res.getIdentifier(name, def_type, context.getPackageName());
    }

    /**
     * Opens the jar input stream.
     * 
     * @param fileName Resource's file name.
     * @return the jar input stream.
     */
    public InputStream openJarInputStream(final String fileName)
    {
    	return ResourceHelper.class.getResourceAsStream("/com/elrorio/adsdk/searchbox/res/"
        			+ fileName);
    }

    /**
     * calculating String html with content of ormma.js and mraid.js.
     * 
     * @param context the context
     * @return html_string html string which has ormma.js and mraid.js content
     */
    public String mraidAndOrma(final Context context)
    {
        if (mraidAndOrma == null) {
            final StringBuilder data = new StringBuilder();
            data.append("<script language=\"javascript\">");
            try {
				String js = getInstance().fileToString("ormma.js", context);
				data.append(js);
				js = getInstance().fileToString("mraid.js", context);
				data.append(js);
            } catch (FileNotFoundException e) {
                D.e("ResourceHelper", e.getLocalizedMessage());
                return data.append("</script>").toString();
            } catch (IOException e) {
                e.printStackTrace();
                return data.append("</script>").toString();
			}
            data.append("</script>");
            mraidAndOrma = data.toString();
        }
        return mraidAndOrma;
    }

    /**
     * Retrieves drawable from the specified file name.
     * 
     * @param name drawable name
     * @return drawable
     */
    public Drawable getDrawable(final String name, final Context context)
    {
        InputStream is = openJarInputStream(name);

        try {
			if (is == null) {
				FileCacheUtils.loadCommonFiles(context);
                try {
                    is = new FileInputStream(FileCacheUtils.getFile(name, context));
                } catch (IOException e) {
                    e.printStackTrace();
                }
			}

			final Bitmap bmp = BitmapFactory.decodeStream(is);
			if (bmp == null) {
				return null;
			}
			final float density = context.getResources().getDisplayMetrics().density;
			final float demoScreenDendsity = 1.5f;
			final int height = Math.max(1, Math.round(bmp.getHeight() * density / demoScreenDendsity));
			final int width = Math.max(1, Math.round(bmp.getWidth() * density / demoScreenDendsity));

			final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			final float scaleX = (float) width / bmp.getWidth();
			final float scaleY = (float) height / bmp.getHeight();

			final float x = width / 2f;
			final float y = height / 2f;

			final Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY, x, y);

			final Canvas canvas = new Canvas(bitmap);
			canvas.setMatrix(matrix);
			canvas.drawBitmap(bmp, x - bmp.getWidth() / 2f, y - bmp.getHeight() / 2f,
					new Paint(Paint.FILTER_BITMAP_FLAG));

			return new BitmapDrawable(context.getResources(), bitmap);
		} finally {
			Close.safeClose(is);
		}
    }

    /**
     * Returns StateList drawable for buttons.
     * 
     * @param context the context of application's {@link Activity}
     * @param normal name of normal drawable
     * @param pressed name of pressed drawable
     * @return StateList drawable for buttons
     */
    public Drawable getButtonDrawable(final Context context, final String normal, final String pressed)
    {
        final StateListDrawable result = new StateListDrawable();
        result.addState(new int[] {
                android.R.attr.state_enabled, android.R.attr.state_pressed
        }, getDrawable(pressed, context));
        result.addState(new int[] {
            android.R.attr.state_enabled
        }, getDrawable(normal, context));
        return result;
    }

    /**
     * Transforms input density-independent pixels to pixels.
     * 
     * @param context the context of application's {@link Activity}
     * @param dipValue input density-independent pixels
     * @return pixels
     */
    public int px(final Context context, final float dipValue)
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, metrics));
    }

    /**
     * Takes the input stream and return the result as a string.
     * 
     * @param path the specified path
     * @param context the context of application's {@link Activity}
     * @return html string which contents all strings from file specified by
     *         fileName
     * @throws IOException
     */
    public String fileToString(final String path, final Context context) throws IOException {
		FileCacheUtils.loadCommonFiles(context);
		InputStream inputStream = openJarInputStream(path);
		if (inputStream == null) {
			FileCacheUtils.loadCommonFiles(context);
			try {
				inputStream = new FileInputStream(FileCacheUtils.getFile(path, context));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			return StreamUtils.streamToString(inputStream);
		} finally {
			Close.safeClose(inputStream);
		}
	}

    /**
     * Retrieves drawable from the resources.
     * 
     * @param context the context of application's {@link Activity}
     * @param name drawable name
     * @return drawable from the resources
     */
    public Drawable getDrawableFromResources(final String name, final Context context)
    {
        final Resources res = context.getResources();
        return res.getDrawable(getResource(removeExtension(name), "drawable", context));
    }

    /**
     * Retrieves drawable id from the resources.
     * 
     * @param context the context of application's {@link Activity}
     * @param name drawable name
     * @return drawable id from the resources
     */
    public int getDrawableIDFromResources(final String name, final Context context)
    {
        return getResource(name, "drawable", context);
    }

    
    /**
     * Returns StateList drawable for buttons.
     * 
     * @param context the context
     * @return StateList drawable for buttons
     */
    public Drawable getPanelButton(final Context context) {
    	final StateListDrawable result = new StateListDrawable();
		final float radius = MeasurmentUtils.dip2pixel(9, context);

    	result.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
    			new RoundedRectDrawable(Color.parseColor("#EAE5E5"), Color.TRANSPARENT, radius));
    	result.addState(new int[] { android.R.attr.state_enabled },
    			new RoundedRectDrawable(Color.WHITE, Color.TRANSPARENT, radius));
    	return result;
    }
    
    /**
     * Retrieves id for a view by specified name.
     * 
     * @param name the specified view name
     * @param context the context of application's {@link Activity}
     * @return the view id
     */
    public int getViewID(final String name, final Context context )
    {
        return getResource(name, "id", context);
    }

    /**
     * Retrieves layout by specified name.
     * 
     * @param name the specified layout name
     * @param context the context of application's {@link Activity}
     * @return the layout id
     */
    public int getLayoutFromResources(final String name, final Context context)
    {
        return getResource(name, "layout", context);
    }

    /**
     * Retrieves animation by specified name.
     * 
     * @param name the specified animation name
     * @param context the context of application's {@link Activity}
     * @return the animation id
     */
    public int getAnimFromResources(final String name, final Context context)
    {
        return getResource(name, "anim", context);
    }

    /**
     * Removes the extension from a filename. <br>
     * This method removes everything after the last dot in a filename. This
     * operation might return the filename if the filename is invalid.
     * 
     * @param filename the filename to query, {@code null} returns {@code null}
     * @return the filename minus the extension
     */
    private String removeExtension(final String filename)
    {
        if (filename == null) {
            return null;
        }
        final int index = indexOfExtension(filename);
        if (index == -1) {
            return filename;
        } else {
            return filename.substring(0, index);
        }
    }

    /**
     * Returns the index of the last extension separator character.
     * <p>
     * This method iterates over the specified string and returns the index of
     * the last dot.
     * 
     * @param filename the filename to find the last extension separator in
     * @return the index of the last extension separator character, or -1 if
     *         there is no such character
     */
    private int indexOfExtension(final String filename)
    {
        if (filename == null) {
            return -1;
        }
        final int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        final int lastSeparator = indexOfLastSeparator(filename);
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    /**
     * Returns the index of the last directory separator character.
     * <p>
     * This method iterates over the specified string and returns the index of
     * the last directory separator character if exists.
     * 
     * @param filename the filename to find the last extension separator in
     * @return the index of the last extension separator character, or -1 if
     *         there is no such character
     */
    private int indexOfLastSeparator(final String filename)
    {
        if (filename == null) {
            return -1;
        }
        final int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        final int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    public String retreiveMetaData(final Context context, final String key) {
        ApplicationInfo ai;
        String metaResult = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("ResourceHelper", "Application meta-data is missing. Please add " + key + " to meta-data.");
            return metaResult;
        }

        if (ai.metaData == null) {
            Log.d("ResourceHelper", "Application meta-data is missing. Please add " + key + " to meta-data.");
            return metaResult;
        } else if (!ai.metaData.containsKey(key)) {
            Log.d("ResourceHelper", "Application meta-data is missing. Please add " + key + " to meta-data.");
            return metaResult;
        }
        metaResult = ai.metaData.get(key).toString();
        return metaResult;
    }
}
