/*
 * Wraps one Android SoundPool kept in static fields so game code can play, loop and stop short
 * effects by the integer keys in SOUNDS. initSounds must run first to create the pool, the key map
 * and the audio service handle; loadSounds then maps each SOUNDS key to the sample id that
 * SoundPool.load returns. playSound looks up that sample id and returns a stream id that stopSound
 * accepts, and cleanup releases the pool and drops the singleton.
 */
package org.me.droidcraft;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager 
{
	public static class SOUNDS
	{
		public static final int BREAKMETAL = 0;
		public static final int BREAKWOOD = 1;
		public static final int CROCBEAST = 2;
		public static final int BOOM = 3;
		public static final int ACTION = 4;
		public static final int PUNCH = 5;
		public static final int DROIDHURT = 6;
		public static final int GHOST = 7;
		public static final int GODDESSEVIL = 8;
		public static final int GODDESSPOWER = 9;
		public static final int GROANER = 10;
		public static final int SHOVEL = 11;
		public static final int SWORD = 12;
		public static final int THUD = 13;
		public static final int DEATH = 14;
		public static final int SPLASH = 15;
	}
	
	//SINGLETON
	private static SoundManager _instance;

	private static SoundPool mSoundPool;
	private static HashMap mSoundPoolMap;
	private static AudioManager  mAudioManager;
	private static Context mContext;

	private SoundManager(){ }

	/**
	 * All state lives in static fields, so the returned instance carries none of it; the static
	 * methods work without ever calling this.
	 */
	public static synchronized SoundManager getInstance() {
	      if (_instance == null) 
	      	_instance = new SoundManager();   
	      return _instance;
    }

	public static  void initSounds(Context theContext) { 
		mContext = theContext;
		int maxstreams = 6;
		int srctype = AudioManager.STREAM_MUSIC;
		int srcqual = 0;
		// At most six streams sound at once on the music stream; further plays compete for those
		// slots by priority.
		mSoundPool = new SoundPool(maxstreams, srctype, srcqual);
		mSoundPoolMap = new HashMap();
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	} 

	public static  void loadSounds() {
		int prior = 1;
		// SoundPool loads samples in the background, so a sound played right after this call may
		// not be heard yet.
		mSoundPoolMap.put(SOUNDS.BREAKMETAL, mSoundPool.load(mContext, R.raw.breakmetal, prior) );
		mSoundPoolMap.put(SOUNDS.BREAKWOOD, mSoundPool.load(mContext, R.raw.breakwood, prior) );
		mSoundPoolMap.put(SOUNDS.CROCBEAST, mSoundPool.load(mContext, R.raw.crocbeast, prior) );
		mSoundPoolMap.put(SOUNDS.DROIDHURT, mSoundPool.load(mContext, R.raw.droidhurt, prior) );
		mSoundPoolMap.put(SOUNDS.GHOST, mSoundPool.load(mContext, R.raw.ghost, prior) );
		mSoundPoolMap.put(SOUNDS.GODDESSEVIL, mSoundPool.load(mContext, R.raw.goddessevil, prior) );
		mSoundPoolMap.put(SOUNDS.GODDESSPOWER, mSoundPool.load(mContext, R.raw.goddesspower, prior) );
		mSoundPoolMap.put(SOUNDS.GROANER, mSoundPool.load(mContext, R.raw.groaner, prior) );
		mSoundPoolMap.put(SOUNDS.PUNCH, mSoundPool.load(mContext, R.raw.punch, prior) );
		mSoundPoolMap.put(SOUNDS.SHOVEL, mSoundPool.load(mContext, R.raw.shovel, prior) );
		mSoundPoolMap.put(SOUNDS.SWORD, mSoundPool.load(mContext, R.raw.sword, prior) );
		mSoundPoolMap.put(SOUNDS.BOOM, mSoundPool.load(mContext, R.raw.boom, prior) );
		mSoundPoolMap.put(SOUNDS.ACTION, mSoundPool.load(mContext, R.raw.action, prior) );
		mSoundPoolMap.put(SOUNDS.THUD, mSoundPool.load(mContext, R.raw.thud, prior) );
		mSoundPoolMap.put(SOUNDS.DEATH, mSoundPool.load(mContext, R.raw.splode, prior) );
		mSoundPoolMap.put(SOUNDS.SPLASH, mSoundPool.load(mContext, R.raw.splash, prior) );
	}

	public static int playSound(int sound, float volume, float pitch, int loop) 
	{
		// Vary the pitch randomly between -0.1 and +0.1
		int rand_var =  MainActivity.rand.nextInt(9);
		// With pitch 1.0, rand_var 4 leaves it at 1.0 and rand_var 8 gives 1.0 - 0.1 + 0.2 = 1.1.
		pitch = pitch - 0.1f + 0.025f*rand_var;
		
		//Return the id of the instance of the sound to loop
		// Play the sound with the correct volume
		int id = mSoundPool.play((Integer)mSoundPoolMap.get(sound), volume, volume, 1, 0, pitch);
		mSoundPool.setLoop(id, loop);
		return id;
	}
	
	public static void stopSound(int snd_handle)
	{
		// Callers can keep -1 to mean no stream, and it is skipped here.
		if (snd_handle != -1)
			mSoundPool.stop(snd_handle);
	}

	public static void cleanup() 
	{
		if (mSoundPool != null)
		{
			mSoundPool.release();
			// Nulling the pool lets a repeated cleanup skip the release; initSounds must run again
			// before any further play.
			mSoundPool = null;
		}
		if (mSoundPoolMap != null)
			mSoundPoolMap.clear();
		if (mAudioManager != null)
			mAudioManager.unloadSoundEffects();

		_instance = null;
	}

}
