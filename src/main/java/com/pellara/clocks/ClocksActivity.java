/*
 * Shows the grid of built-in clock faces and records the pick in the static Config state for the
 * widget being set up. A tap or keyboard selection stores the grid position in Config.clockIndex,
 * and a tap also enables the Set button. Set hands control to ConfigActivity.setWidget and closes
 * the screen. The other buttons open the options, skin-loading or online-gallery screens, and the
 * last two close this one. onResume replays a stored pick, and Back closes this screen and the
 * ConfigActivity beneath it.
 */
package com.pellara.clocks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

public class ClocksActivity extends Activity {
	/**
	 * Key for the Saver flag that decides whether the one-time announcement dialog appears in
	 * onCreate.
	 */
	private static final int SHOW_ADD_TO_SNOW = 1;
	private GridView gridview;
	private Activity activity;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.clocks );
		activity = this;
		// Set starts disabled on each creation, and only an item click enables it.
		Config.setEnable = false;
		Config.canShowSeconds = true;
		
		gridview = ( GridView ) findViewById( R.id.clocks );
		gridview.setAdapter( new ImageAdapter( this ) );

		// Taps come through here, and so does performItemClick in onResume; each enables Set,
		// because a face is now chosen.
		gridview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent , View v , int position , long id ) {
				ImageAdapter ia = ( ImageAdapter ) gridview.getAdapter();
				ia.setSelected( position , ( ImageView ) v );
				Config.clockIndex = position;
				Config.setEnable = true;
				Button btn = ( Button ) findViewById( R.id.setButton );
				btn.setEnabled( Config.setEnable );
			}
		} );

		// Keyboard or trackball selection only moves the highlight and the index, and leaves Set
		// as it was.
		gridview.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected( AdapterView<?> parent , View v , int position ,
					long id ) {
				ImageAdapter ia = ( ImageAdapter ) gridview.getAdapter();
				ia.setSelected( position , ( ImageView ) v );
				Config.clockIndex = position;
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent ) {
			}
		} );

		Button btn = ( Button ) findViewById( R.id.optionsButton );
		btn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( activity , OptionsActivity.class );
				activity.startActivity( intent );
				ClocksActivity.this.overridePendingTransition( R.anim.fade_in ,
						R.anim.fade_out );
			}
		} );

		btn = ( Button ) findViewById( R.id.setButton );
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				ConfigActivity.setWidget();
				finish();
			}
		} );

		btn = ( Button ) findViewById( R.id.loadSkin );
		btn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( activity , LoadSkinActivity.class );
				activity.startActivity( intent );
				// Finishing here takes this grid off the back stack, so Back from the skin screen
				// does not return to it.
				finish();
				overridePendingTransition( R.anim.translate_from_right , R.anim.shrink_left );
			}
		} );

		btn = ( Button ) findViewById( R.id.onlineGallery );
		btn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( activity , OnlineGalleryActivity.class );
				activity.startActivity( intent );
				finish();
				overridePendingTransition( R.anim.translate_from_left ,
						R.anim.shrink_right );
			}
		} );

		Saver saver = Saver.getInstance( this );
		if( saver.getMod( SHOW_ADD_TO_SNOW , true ) ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( "Check it out!" );
			builder
					.setMessage( "We have just released new awesome looking clocks pack for winter!\n" +
							"Would you like to check it out?" );
			builder.setPositiveButton( "Yes" , new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog , int which ) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW ,
							Uri.parse( "https://market.android.com/details?id=com.pellara.clocky.snowflakes" ) );
					startActivity( intent );
				}
			} );
			builder.setNegativeButton( "No" , null );
			builder.create().show();
			// The flag is cleared right after the dialog is shown, so later launches skip the
			// dialog while Saver holds it false.
			saver.setMod( SHOW_ADD_TO_SNOW , false );
		}
	}

	@Override
	protected void onResume() {
		// Only a NORMAL source replays the pick. For example, a widget restored with saved clock 4
		// gets item 4 selected and Set enabled on its first resume.
		if( Config.source == Config.NORMAL ) {
			if( Config.clockIndex != Config.NONE ) {
				gridview.setSelection( Config.clockIndex );
				gridview.performItemClick( gridview.getSelectedView() ,
						Config.clockIndex , Config.clockIndex );
			}
		}
		// Forced to NORMAL afterwards so any later resume, such as returning from options, replays
		// the current clockIndex.
		Config.source = Config.NORMAL;
		Config.lastGallery = this;
		super.onResume();
	}

	@Override
	public boolean onKeyDown( int keyCode , KeyEvent event ) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// The configuring activity underneath is finished first, so Back leaves the whole
			// setup flow and not just this grid.
			ConfigActivity.finishActivity();
			finish();
			return true;
		}
		return super.onKeyDown( keyCode , event );
	}
}
