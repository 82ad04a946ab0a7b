package cn.brivovia.gamemanagerhd.share.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import cn.brivovia.gamemanagerhd.share.core.ShareCallback;
import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;
import cn.brivovia.gamemanagerhd.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares through Android's send chooser: ACTION_SEND with the text, and the picture as a stream
 * that PictureProvider serves to the app the user picks.
 */
public class SystemShare extends ShareChannel
{
	/**
	 * Fixed name, so each share overwrites the previous picture file and yields the same URI.
	 */
	private static final String PICTURE_NAME = "picture.png";

	public SystemShare(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void startShare(ShareParams params, ShareCallback callback)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, params.getGameName());
		intent.putExtra(Intent.EXTRA_TEXT, params.getText());

		Uri picture = savePicture(params.getPicture());
		if (picture != null)
		{
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, picture);
			// The grant travels with the clip data, so the picked app may read the picture.
			intent.setClipData(ClipData.newRawUri(null, picture));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		else
		{
			intent.setType("text/plain");
		}

		// The bitmap is freed right after the chooser starts. The picked app reads the file
		// written above, not the bitmap.
		activity.startActivity(Intent.createChooser(intent, "分享到"));

		shareDone(params, callback);
	}

	/**
	 * Writes the picture where PictureProvider serves it; null when there is none or it can't be
	 * written, and the share goes as text alone.
	 */
	private Uri savePicture(Bitmap picture)
	{
		if (picture == null)
		{
			return null;
		}

		File file = new File(pictureDir(activity), PICTURE_NAME);
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			Logger.e("SystemShare", "save picture failed: " + e);
			// The finally block still closes the stream before this returns.
			return null;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		// The last path segment is the file name PictureProvider looks up in the same directory.
		// The authority must match the one this provider is registered under.
		return new Uri.Builder().scheme("content").authority(authority(activity)).appendPath(PICTURE_NAME).build();
	}

	private static File pictureDir(Context context)
	{
		// Under the cache directory, which the system may clear when storage runs low.
		File dir = new File(context.getCacheDir(), "share");
		// If the directory can't be made, FileOutputStream throws FileNotFoundException, and the
		// share goes as text.
		dir.mkdirs();
		return dir;
	}

	private static String authority(Context context)
	{
		return context.getPackageName() + ".share";
	}

	/**
	 * Serves the shared picture, read-only, to the app the user picked in the chooser.
	 */
	public static class PictureProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			// Nothing to set up; each call resolves its file on demand.
			return true;
		}

		private File fileOf(Uri uri)
		{
			// Resolves to a file in the share cache directory, named by the URI's last segment.
			return new File(pictureDir(getContext()), uri.getLastPathSegment());
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// The requested mode is ignored; the file always opens read-only.
			return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri)
		{
			return "image/png";
		}

		/**
		 * The name and size, which receiving apps ask for before they read the stream.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			File file = fileOf(uri);
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
			// File.length() is 0 when the file does not exist.
			cursor.addRow(new Object[] { file.getName(), file.length() });
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// Writes are refused; the file changes only through savePicture.
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			throw new UnsupportedOperationException("read-only");
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			throw new UnsupportedOperationException("read-only");
		}
	}
}
