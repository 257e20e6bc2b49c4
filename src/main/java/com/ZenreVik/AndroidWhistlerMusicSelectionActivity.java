/*
 * Shows a fixed list of 21 preloaded notification sounds, lets the user preview one by tapping it
 * and save it by long-pressing it. onCreate builds the rows once through updateSongList, which
 * binds them to the list through a SimpleAdapter, so a row's list position is its index in
 * albumsList. A tap releases the shared MediaPlayer field mp and creates a new one for raw
 * resource audio(position+1). A long press writes the choice to default shared preferences under
 * selectAudio, selectAudioPath and selectAudioName. The exit button, the long press and onDestroy
 * also act on mp, so at most one preview player is held at a time.
 */
package com.ZenreVik;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class AndroidWhistlerMusicSelectionActivity extends ListActivity {
	
	/**
	 * Keys of each row map; SimpleAdapter shows the id, name and songs_count values, while path is
	 * only read back when a long press stores the selection.
	 */
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "name";
	private static final String TAG_PATH = "path";
	private static final String TAG_SONGS_COUNT = "songs_count";
	/**
	 * Working row map; updateSongList assigns a fresh HashMap before every row after the first,
	 * because adding the same map object again would make every row show the last values written.
	 */
	private HashMap<String, String> map;
 
    /**
     * Rows in display order; index i is list position i, which both click handlers use to look up
     * the row.
     */
    ArrayList<HashMap<String, String>> albumsList;
    /**
     * Starts as an unprepared player so the reset and release calls in the handlers have an object
     * to act on before any row has been tapped.
     */
    private MediaPlayer mp = new MediaPlayer();
    
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_list);
               
        // Hashmap for ListView
        albumsList = new ArrayList<HashMap<String, String>>();
        // The first row is written into this map, so it must exist before updateSongList runs;
        // calling updateSongList a second time would append another 21 rows.
        map = new HashMap<String, String>();
        
        updateSongList();
 
        // Long press stores the chosen notification sound
        getListView().setLongClickable(true);
        
        // A long press picks the row as the notification sound instead of previewing it.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            	// Stops any preview that is playing before the choice is saved.
            	mp.reset();
            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AndroidWhistlerMusicSelectionActivity.this);
    			// Stored 1-based, so position 0 is saved as "1", matching the "Sound 1:" label of
    			// that row.
    			settings.edit().putString("selectAudio", Integer.toString(position+1)).apply();
    			// Every preloaded row has the path "none", so that is the value saved here for any
    			// row of this list.
    			settings.edit().putString("selectAudioPath", albumsList.get(position).get(TAG_PATH)).apply();
    			settings.edit().putString("selectAudioName", albumsList.get(position).get(TAG_NAME)).apply();
    			
    			Toast.makeText(AndroidWhistlerMusicSelectionActivity.this,"Selected Notification Sound:\n"+albumsList.get(position).get(TAG_NAME), Toast.LENGTH_LONG).show();
    			
                // Returning true consumes the long press, so onListItemClick does not also fire
                // and start a preview.
                return true;
            }
        });
        
        //exit MusicList
		final Button exitButton = findViewById(R.id.exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Resets the player first so a running preview stops when the screen closes.
				mp.reset();				
				finish();
			}
		});
    }
    
    /**
     * Appends the 21 preloaded rows, each with a "Sound N:" label, a quoted title, the path "none"
     * and the count text "PRELOADED", then installs a new adapter over albumsList.
     */
    public void updateSongList(){
    	
    	// Concatenation gives "Sound 1:"; the number here is the 1-based position that the long
    	// press later stores.
    	map.put(TAG_ID, "Sound " + 1 + ":");
    	map.put(TAG_NAME, "\"Classic Whistle Key Fob Beep\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		// New map for the next row; without it the previous row's map would be overwritten.
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 2 + ":");
    	map.put(TAG_NAME, "\"Nice Human Whistling\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 3 + ":");
    	map.put(TAG_NAME, "\"The Bridge on the River Kwai\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 4 + ":");
    	map.put(TAG_NAME, "\"The Good, the Bad, and the Ugly\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 5 + ":");
    	map.put(TAG_NAME, "\"Don't Worry be Happy\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 6 + ":");
    	map.put(TAG_NAME, "\"Whistle!\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 7 + ":");
    	map.put(TAG_NAME, "\"Tarzan Boy\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 8 + ":");
    	map.put(TAG_NAME, "\"Walk Like an Egyptian\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 9 + ":");
    	map.put(TAG_NAME, "\"Axel Foley Theme\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 10 + ":");
    	map.put(TAG_NAME, "\"Bitter Sweet Symphony\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 11 + ":");
    	map.put(TAG_NAME, "\"Africa\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 12 + ":");
    	map.put(TAG_NAME, "\"Drifting Away\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 13 + ":");
    	map.put(TAG_NAME, "\"All Around the World\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 14 + ":");
    	map.put(TAG_NAME, "\"Ecuador\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 15 + ":");
    	map.put(TAG_NAME, "\"Call on Me\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 16 + ":");
    	map.put(TAG_NAME, "\"Levels\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 17 + ":");
    	map.put(TAG_NAME, "\"Better off Alone\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 18 + ":");
    	map.put(TAG_NAME, "\"Short Whistle Key Fob Beeps\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 19 + ":");
    	map.put(TAG_NAME, "\"And We Danced\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 20 + ":");
    	map.put(TAG_NAME, "\"Whistleblowers\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);
		
		map = new HashMap<String, String>();
    	map.put(TAG_ID, "Sound " + 21 + ":");
    	map.put(TAG_NAME, "\"Lovers On The Sun\"");
		map.put(TAG_PATH, "none");
		map.put(TAG_SONGS_COUNT, "PRELOADED");
		albumsList.add(map);		
		
        // The from-keys and to-view IDs pair by array order: id goes to album_id, name to
        // album_name and songs_count to songs_count in music_list_item.
        ListAdapter adapter = new SimpleAdapter(this, albumsList,
                R.layout.music_list_item,
                new String[] { TAG_ID, TAG_NAME, TAG_SONGS_COUNT},
                new int[] { R.id.album_id, R.id.album_name, R.id.songs_count });
 
        setListAdapter(adapter);
    }
 
    /**
     * Previews the tapped row; nothing is saved here.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	// The list has 21 rows, positions 0 to 20; any other position gets the "no longer exists"
    	// toast instead of playback.
    	if(position < 21){
    		Toast.makeText(AndroidWhistlerMusicSelectionActivity.this,"Play:\n"+albumsList.get(position).get(TAG_NAME), Toast.LENGTH_LONG).show();
        	
        	// Stops and frees the current preview before mp is replaced, so two sounds never
        	// overlap from this screen.
        	mp.release();
        	// Position p plays R.raw.audio(p+1), for example position 4 plays audio5, the row
        	// labelled "Sound 5:"; a new row needs a branch here and a higher bound in the check
        	// above.
        	if(position == 0){
        		mp = MediaPlayer.create(this, R.raw.audio1);
        	}else if(position == 1){
        		mp = MediaPlayer.create(this, R.raw.audio2);
        	}else if(position == 2){
        		mp = MediaPlayer.create(this, R.raw.audio3);
        	}else if(position == 3){
        		mp = MediaPlayer.create(this, R.raw.audio4);
        	}else if(position == 4){
        		mp = MediaPlayer.create(this, R.raw.audio5);
        	}else if(position == 5){
        		mp = MediaPlayer.create(this, R.raw.audio6);
        	}else if(position == 6){
        		mp = MediaPlayer.create(this, R.raw.audio7);
        	}else if(position == 7){
        		mp = MediaPlayer.create(this, R.raw.audio8);
        	}else if(position == 8){
        		mp = MediaPlayer.create(this, R.raw.audio9);
        	}else if(position == 9){
        		mp = MediaPlayer.create(this, R.raw.audio10);
        	}else if(position == 10){
        		mp = MediaPlayer.create(this, R.raw.audio11);
        	}else if(position == 11){
        		mp = MediaPlayer.create(this, R.raw.audio12);
        	}else if(position == 12){
        		mp = MediaPlayer.create(this, R.raw.audio13);
        	}else if(position == 13){
        		mp = MediaPlayer.create(this, R.raw.audio14);
        	}else if(position == 14){
        		mp = MediaPlayer.create(this, R.raw.audio15);
        	}else if(position == 15){
        		mp = MediaPlayer.create(this, R.raw.audio16);
        	}else if(position == 16){
        		mp = MediaPlayer.create(this, R.raw.audio17);
        	}else if(position == 17){
        		mp = MediaPlayer.create(this, R.raw.audio18);
        	}else if(position == 18){
        		mp = MediaPlayer.create(this, R.raw.audio19);
        	}else if(position == 19){
        		mp = MediaPlayer.create(this, R.raw.audio20);
        	}else if(position == 20){
        		mp = MediaPlayer.create(this, R.raw.audio21);
        	}
        	
		            // MediaPlayer.create returns an already prepared player, so start can follow
		            // directly.
		            mp.start(); 
    	}else{
    		Toast.makeText(AndroidWhistlerMusicSelectionActivity.this,"Oops.. Selected notification sound no longer exists!\nPlease select new sound!", Toast.LENGTH_LONG).show();
    	}
    	
        
    }
    @Override
    public void onDestroy() {
    	// Stops any preview and frees its player when the activity is torn down.
    	mp.release();
    	super.onDestroy();
    }
    
    /**
     * Nothing here touches mp, so a preview started on this screen keeps playing while the
     * activity is paused.
     */
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
}
