/*
 * Portrait host, with the screen kept on, for a Panel showing the sora named by the intent's
 * "sora" extra. It also owns the MediaPlayer that the panel drives through playSound, pauseSound,
 * resumeSound, stopSound and getCurrentPosition. Leaving the screen stops the player and resets
 * the panel to the start of the sora, and destroy releases the player.
 */
package osa.ora.quran;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;

public class PanelActivity extends Activity {
	Panel myPanel;
	/**
	 * Whether the player should be running, so that onResume knows to restart it.
	 */
	boolean playingSound = false;
	MediaPlayer mainPlayer;
	boolean mediaFound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		String name = getIntent().getStringExtra("sora");
		// The panel keeps this activity to call back into for audio.
		myPanel = new Panel(getBaseContext(),null, name, this);
		setContentView(myPanel);
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(mainPlayer!=null && playingSound){
			mainPlayer.start();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Stopping rather than pausing goes with stopSoundButton resetting the panel, so a return
		// starts the sora over.
		if (mainPlayer != null) {
			mainPlayer.stop();
		}
		if (myPanel!= null) {
			myPanel.stopSoundButton();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		if (mainPlayer != null) {
			mainPlayer.stop();
		}
		if (myPanel!= null) {
			myPanel.stopSoundButton();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mainPlayer != null) {
			mainPlayer.release();
		}
	}
	
	/*
	 * Sound start here
	 */

	public boolean playSoundFile(String fileName, int seekValue){
		// Plays sound/<fileName> from the assets starting seekValue milliseconds in, releasing any
		// earlier player first so only one exists.
		try{
			AssetFileDescriptor afd = getApplicationContext().getAssets().openFd("sound/"+fileName);
			if(mainPlayer==null)
				mainPlayer = new MediaPlayer();
			else{
				mainPlayer.release();
				mainPlayer = new MediaPlayer();
			}
			mainPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
			// prepare must finish before seekTo and start are valid on the player.
			mainPlayer.prepare();
			mainPlayer.seekTo(seekValue);
			mainPlayer.start();
		} catch(Exception e){
			e.printStackTrace();
			return true;
		}
		return true;
	}

	public boolean playSound(String index, int seekValue) {
		mediaFound = playSoundFile(index+".mp3", seekValue);
		playingSound = true;
		return mediaFound;
	}

	public void stopSound() {
		if(mainPlayer!=null){
			try{
				mainPlayer.stop();
			}
			catch(Throwable t){}
		}
		playingSound = false;
	}
	
	public boolean getSoundStatus(){
		if(mainPlayer!=null)
			return mainPlayer.isPlaying();
		else
			return false;
	}
	
	/**
	 * -1 stands for no player or not playing, and Panel's onDraw treats it as a cue to advance.
	 */
	public int getCurrentPosition(){
		if(mainPlayer!=null && mainPlayer.isPlaying())
			return mainPlayer.getCurrentPosition();
		else
			return -1;
	}
	
	public void pauseSound() {
		if (mainPlayer != null) {
			if(mainPlayer.isPlaying())
				mainPlayer.pause();
		}
		playingSound = false;
	}

	public void resumeSound() {
		if (mainPlayer != null) {
			if(!mainPlayer.isPlaying())
				mainPlayer.start();
		}
		playingSound = true;
	}

}
