/*
 * Runs the Unity player and forwards Android audio events to the SoundEnvInterface object. A
 * headset-plug receiver tracks whether headphones are out and reports each change while the window
 * has focus. The volume keys move the alarm stream one step from the music volume and notify
 * Unity. A blocking three-button dialog returns the pressed button as a code. onCreate fetches the
 * AudioManager and registers the receiver, onResume resyncs the plug flag, and onDestroy
 * unregisters the receiver.
 */
package jp.co.melvinor.android.mistrain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

//UnityのAndroidActivity継承クラス
public class AndroidInterfaceCapTsukuren1407
	extends UnityPlayerActivity
{
	private static AndroidInterfaceCapTsukuren1407 mInstans = null;			//自身のインスタンス
	/**
	 * Every audio call below uses this, and it is set only in onCreate after the parent has been
	 * created.
	 */
	private AudioManager mAudioManager;
	public BroadcastReceiver mReceiver;
	/**
	 * Compared with each broadcast so that a repeated state, such as the sticky broadcast, sends
	 * nothing to Unity.
	 */
	private boolean isHeadPhonePluggedOut = false;								//HeadPhoneが外されているかどうか
	/**
	 * Time of the previous plug broadcast, handled or dropped. It is initialised when the activity
	 * object is constructed.
	 */
	private long oldTime = System.currentTimeMillis();
	
    /*
     * 起動時
     */
	public void onCreate(Bundle savedInstanceState)
    {
		mInstans = this;
        super.onCreate(savedInstanceState);
        mAudioManager = (AudioManager) super.getSystemService(AUDIO_SERVICE);
        initializeBroadCastReceiver();
        // The receiver runs on the main thread and cannot handle anything until onCreate returns,
        // so the starting value comes from the audio manager instead.
        isHeadPhonePluggedOut = ! mAudioManager.isWiredHeadsetOn();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
        // Broadcasts that arrive without window focus are not passed to Unity, so the flag is
        // re-read from the device on every resume without sending any message.
        initHeadPhonePluggedOut();
    }
    
    /*
     * オーディオフォーカスを取得
     */
    public void setAudioFocus()
    {
    	// AUDIOFOCUS_GAIN requests focus for an unknown length of time. With a null listener, no
    	// focus change is delivered back here.
    	mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    
    /*
     * オーディオフォーカスを開放
     */
    public void restoreAudioFocus()
    {
    	mAudioManager.abandonAudioFocus(null);//フォーカス開放
    }
    
    /*
     * ヘッドホンの接続状態から初期化
     */
    public void initHeadPhonePluggedOut()
    {
    	 isHeadPhonePluggedOut = ! mAudioManager.isWiredHeadsetOn();
    }
    
    /*
     * プラグが刺された時の挙動を登録
     */
    private void initializeBroadCastReceiver() {
        mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A gap of under 50 ms since the previous broadcast drops this one but still moves
				// oldTime. For example, broadcasts at 0, 40 and 80 ms after a handled one are all
				// dropped, since each gap is 40 ms.
				long now = System.currentTimeMillis();
				
				//50ms以内の連続通知は無視
				if(now - oldTime < 50){
					oldTime = now;
				}
				else {
					oldTime = now;
					
					// The flag follows the intent's state (0 when unplugged); a broadcast that repeats
					// the state, as the sticky one on registration does, changes nothing. Unity hears
					// of the change only while the window has focus.
					boolean pluggedOut = intent.getIntExtra("state", 0) == 0;
					if(UnityPlayer.currentActivity.hasWindowFocus() && isHeadPhonePluggedOut == false && pluggedOut){
						isHeadPhonePluggedOut = true;
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedOut", "");
					}
					else if (UnityPlayer.currentActivity.hasWindowFocus() && isHeadPhonePluggedOut == true && !pluggedOut){
						isHeadPhonePluggedOut = false;
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnHeadPhonePluggedIn", "");
					}else {
						// Without focus the flag still follows the intent, so it stays in step with
						// later broadcasts. onResume also re-reads the real headset state.
						isHeadPhonePluggedOut = pluggedOut;
		        	}
					
				}
					
				}//onRecive end
        };
        // The filter matches only ACTION_HEADSET_PLUG. The registration also delivers the current
        // sticky plug broadcast, which the state comparison above turns into a no-op.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        super.registerReceiver(mReceiver, filter);
    }
	
	// Unregister the plug receiver that onCreate registered.
	@Override
	protected void onDestroy()
	{
		super.unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	public void SetMuteOFF(){
		// Clears the mute on the music stream only; other streams are untouched.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
	
	  /**
     * キー押下処理
     * @param keyCode キーコード
     * @param event イベント
     * @return 処理実行有無
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean result;
        // Only the volume keys are intercepted; every other key goes straight to the parent.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            //音量調節
            int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // One step up or down from the music volume, where the parent then moves the music stream.
            int step = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? -1 : 1;
            // The cap applies only upward. With max 7 and volume 7, pressing up sets nowVolIndex
            // to 6, so the alarm stream receives 7.
            if(nowVolIndex + step > maxVolIndex){
            	nowVolIndex = maxVolIndex - step;
            }
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, nowVolIndex + step, 0);
            
            // This message is sent on every volume key press before the parent's own handling,
            // whose result is then returned.
            UnityPlayer.UnitySendMessage("SoundEnvInterface", "OnVolumeButtonPressed", "");
                                       
            result = super.onKeyDown(keyCode, event);
        }
        else
        {
            //その他は、親を呼ぶ
            result = super.onKeyDown(keyCode, event);
        }
        //処理結果         
        return result;
    }
    
    /*
     * Pop生成
     */
    public void GeneratePop(final String title , final String mess , final String Yes , final String No , final String NextNo){
    	// Android views must be built on the UI thread, so the dialog is constructed inside
    	// runOnUiThread on Unity's current activity.
    	final Activity activity = UnityPlayer.currentActivity;

    	activity.runOnUiThread(new Runnable()
        {
    		
            public void run()
            {
            	// The result codes are 0 for the positive Yes button, 1 for the neutral No button,
            	// and 2 for the negative NextNo button. Each click also dismisses the dialog.
            	final DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener()
            	{            		
					public void onClick(DialogInterface dialog, int which){
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "0");
					}            		
            	};
            	final DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener()
            	{            		
					public void onClick(DialogInterface dialog, int which)
					{
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "1");
					}            		
            	};
            	final DialogInterface.OnClickListener nextNoAction = new DialogInterface.OnClickListener()
            	{            		
					public void onClick(DialogInterface dialog, int which)
					{
						UnityPlayer.UnitySendMessage("SoundEnvInterface", "SetResult", "2");
					}            		
            	};
            	                
                AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(title)
            	.setMessage(mess)
				.setPositiveButton(Yes,yesAction)
				.setNeutralButton(No,noAction)
				.setNegativeButton(NextNo,nextNoAction)
            	.show();	
                
                // Disabling both cancel paths means the dialog closes only through a button, and
                // every button sends a code to Unity.
                dlg.setCanceledOnTouchOutside(false);
                dlg.setCancelable(false);
            }
        });
    	
    }
    
}
