/*
 * Supplies the rows for a file browser list. There is one row per non-hidden entry of the current
 * directory, folders first and then files by name ignoring case, with an Up row at the top that
 * leads to the parent. changePath rebuilds the rows and must be called again to move to another
 * directory. getFile maps a clicked position back to its File, since getItem always returns null.
 * Folders and non-PNG files get fixed icons, while PNG rows show a scaled thumbnail of the file
 * itself.
 */
package com.pellara.clocks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListAdapter extends BaseAdapter {

	private static final String PNG = ".png";
	private static final int ICON_SIZE = 80;
	private Context mContext;
	private File dir ;
	private ArrayList<FileInfo> mFiles;
	private final Drawable file;
	private final Drawable folder;
	private final Comparator<FileInfo> comparitor;
	private final LayoutInflater inflater;

	private class FileComparitor implements Comparator<FileInfo> {
		public int compare( FileInfo object1 , FileInfo object2 ) {
			File f1 = object1.file;
			File f2 = object2.file;
			if( f1.isDirectory() && !f2.isDirectory() ) {
				return -1;
			}
			else if( !f1.isDirectory() && f2.isDirectory() ) {
				return 1;
			}
			else {
				return f1.getName().compareToIgnoreCase( f2.getName() );
			}
		}
	}

	private class FileInfo {
		public Drawable icon;
		public File file;
	}

	public FileListAdapter( Context c , String dir ) {
		mContext = c;
		inflater = ( LayoutInflater ) mContext
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		comparitor = new FileComparitor();

		Resources res = c.getResources();
		file = res.getDrawable( R.drawable.file );
		folder = res.getDrawable( R.drawable.folder );

		changePath( dir );
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem( int arg0 ) {
		return null;
	}

	@Override
	public long getItemId( int arg0 ) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView( int position , View convertView , ViewGroup parent ) {
		View v = convertView;
		if( v == null ) {
			v = inflater.inflate( R.layout.file_item , null );
		}
		FileInfo info = mFiles.get( position );

		// Setting the image
		ImageView icon = ( ( ImageView ) v.findViewById( R.id.icon ) );

		// A null icon marks a PNG, and its thumbnail is decoded again on every call rather than
		// cached.
		if( info.icon != null ) {
			icon.setImageDrawable( info.icon );
		}
		else {
			icon.setImageBitmap( decodeFile( info.file.getAbsolutePath() , ICON_SIZE ) );
		}

		// Setting the text
		TextView title = ( ( TextView ) v.findViewById( R.id.title ) );
		// Position 0 is the Up row whenever the directory is not the root.
		if( position == 0 && !dir.getPath().contentEquals( "/" ) ) {
			title.setText( "Up (" + info.file.getAbsolutePath() + ")" );
		}
		else {
			title.setText( info.file.getName() );
		}
		return v;
	}

	public void changePath( String p ) {
		if( p == null ) {
			p = "/";
		}
		Log.i( "WIDGET", p );
		dir = new File( p );
		// listFiles gives null when the path is not a readable directory, and the list then holds
		// only the Up row.
		File[] files = dir.listFiles();

		if( mFiles == null ) {
			mFiles = new ArrayList<FileInfo>();
		}
		mFiles.clear();

		if( files != null ) {
			for( File file : files ) {
				if( !file.isHidden() ) {
					FileInfo fileInfo = new FileInfo();
					fileInfo.file = file;
					if( file.isDirectory() ) {
						fileInfo.icon = folder;
					}
					else {
						if( checkFileImageCompability( file.getName() ) ) {
							fileInfo.icon = null;
						}
						else {
							fileInfo.icon = this.file;
						}
					}
					mFiles.add( fileInfo );
				}
			}
		}
		// Sorting happens before the Up row is inserted, so the Up row stays first.
		Collections.sort( mFiles , comparitor );
		if( !p.contentEquals( "/" ) && !p.contentEquals( "/.." ) ) {
			FileInfo fileInfo = new FileInfo();
			// The parent is the text up to and including the last '/': '/sdcard/skins' gives
			// '/sdcard/', and '/sdcard' gives '/'.
			int id = p.lastIndexOf( "/" );
			String path = p.substring( 0 , id + 1 );
			fileInfo.file = new File( path );
			mFiles.add( 0 , fileInfo );
		}
	}

	public File getFile( int position ) {
		File file = null;
		try {
			// An out-of-range position throws inside the try and comes back as null.
			FileInfo info = mFiles.get( position );
			if( null != info ) {
				file = info.file;
			}
		}
		catch( Exception e ) {
		}
		return file;
	}

	public String getCurrentPath() {
		return dir.getAbsolutePath();
	}

	public static boolean checkFileImageCompability( String name ) {
		// True only for a .png extension in any case: 'Back.PNG' passes, and 'png' with no dot
		// fails.
		int position = name.lastIndexOf( '.' );
		if( position == -1 ) {
			return false;
		}
		return name.substring( position ).equalsIgnoreCase(
				PNG );
	}

	/**
	 * Decodes an image scaled down by a whole factor that keeps its shorter side at least size
	 * pixels, so a large file is never held at full size. Gives null where the file can't be read.
	 */
	public static Bitmap decodeFile( String path , int size ) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( path , opts );
		// A 1600 by 1200 image at size 80 gives 1200 / 80 = 15. An unreadable file gives a factor
		// of 0 or less, which max raises to 1.
		opts.inSampleSize = Math.max( 1 , Math.min( opts.outWidth , opts.outHeight ) / size );
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile( path , opts );
	}
}
