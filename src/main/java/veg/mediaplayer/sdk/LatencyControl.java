/*
 * Adjusts a MediaPlayer's playback rate from a background loop so that it keeps either a target
 * amount of buffered video or alignment with an external clock. run polls every
 * mMeasurementInterval ms while the player is opening, open, started or paused. Depending on
 * sync_mode, it either averages the frames queued before the renderer and steps mSpeed between
 * four rates with hysteresis, or compares the render position with external_pts. A new rate
 * reaches the player through setFFRate, with mSpeedNormal (1000) as the normal rate. SetSyncMode
 * and SetExternalClock write volatile fields, so changes made on another thread are seen by the
 * loop.
 */
package veg.mediaplayer.sdk;

import android.util.Log;

public class LatencyControl implements Runnable {

    private static final String TAG = "LatecnyControl";
    private MediaPlayer mPlayer;
    /**
     * Sleep in milliseconds between two samples in run.
     */
    private int mMeasurementInterval = 100;
    /**
     * Rate currently applied; ControlByNumberVideoFrames treats it as the state of its switch, and
     * each branch fires only from particular current rates.
     */
    private int mSpeed = 1000;
    private int mSpeedNormal = 1000;
    /**
     * Last rate sent by ControlByExternalClock, which lets that method call setFFRate only when
     * the rate changes; the frame-count path does not read it.
     */
    private int mSpeedLast = 0;
    /**
     * Rates for a buffer that is too full (mSpeedOver), very full (mSpeedOver1) and too empty
     * (mSpeedDown).
     */
    private int mSpeedOver = 1050;
    private int mSpeedOver1 = 1500;
    private int mSpeedDown = 950;
    /**
     * Frame thresholds; the defaults equal column 0 of the C_ tables below.
     */
    private int mUpperMaxFrames1 = 100;
    private int mUpperMaxFrames = 60;
    private int mUpperNormalFrames = 50;
    private int mLowerMinFrames = 30;
    private int mLowerNormalFrames = 40;
    /**
     * Running average of queued video frames; 0 means no sample yet, so the next sample is taken
     * as is.
     */
    private int mVideoFrames = 0;
    private int CASE = 2;


    /**
     * One column per control case: ItitControlCase(c) copies column c from each table, e.g. case 2
     * gives 40, 20, 10, 4 and 10 frames.
     */
    private static int []C_mUpperMaxFrames1 = {100,60,40,20};
    private static int []C_mUpperMaxFrames = {60,30,20,5};
    private static int []C_mUpperNormalFrames = {50,20,10,1};
    private static int []C_mLowerMinFrames = {30,10,4,0};
    private static int []C_mLowerNormalFrames = {40,30,10,1};

    private int debug_log = 0;

    public static int        SYNC_MODE_LATENCY_CONTROL  = 1;
    public static int        SYNC_MODE_EXTERNAL_CLOCK   = 2;
    /**
     * Read on each loop pass; any value other than the two constants leaves the rate untouched and
     * the loop only sleeps.
     */
    private volatile int     sync_mode                  = SYNC_MODE_LATENCY_CONTROL;
    /**
     * Clock position set by SetExternalClock; 0 counts as not yet set and turns off external-clock
     * control.
     */
    private volatile long    external_pts               = 0;

    /**
     * Dead band: an offset over 500 switches to mSpeedDown when the local position is ahead and to
     * mSpeedOver when it is behind, and one under 100 returns to normal; between 100 and 500 the
     * rate is kept. E.g. local 12800 and external 12000 give an offset of 800, so the rate drops
     * to 950.
     */
    private void ControlByExternalClock(long local_pts, long ext_pts)
    {
        long pts_offset = local_pts-ext_pts;
        long abs_offset = Math.abs(pts_offset);
        if (abs_offset > 500)
        {
            if (local_pts > ext_pts )
                mSpeed = mSpeedDown;
            else
                mSpeed = mSpeedOver;
            if (DebugGuard.LOG)
            {
                Log.d(TAG, "LControl Threshold reached, setting playback c_speed to " + mSpeed + " " + local_pts + "-" + ext_pts + "=" + pts_offset );
            }
            if(mSpeedLast!=mSpeed)
            {
                mPlayer.setFFRate(mSpeed);
                mSpeedLast = mSpeed;
            }
        }
        else if ( abs_offset < 100 )
        {
            {
                mSpeed = mSpeedNormal;
                if (DebugGuard.LOG)
                {
                    Log.d(TAG, "LControl Threshold reached, normal speed " + mSpeed + " " + local_pts + "-" + ext_pts + "=" + pts_offset);
                }
                if(mSpeedLast!=mSpeed)
                {
                    mPlayer.setFFRate(mSpeed);
                    mSpeedLast = mSpeed;
                }

            }
        }
    }

    /**
     * Adds the frames between source and video decoder to those between decoder and renderer,
     * averages the sum with the previous average, and moves mSpeed through a switch whose exits
     * lie at other thresholds than its entries. With case 2: at normal speed an average of 20 or
     * more gives 1050 and 40 or more gives 1500; the raised rate holds until the average is 10 or
     * less, normal drops to 950 at 4 or less, and 950 returns to normal at 10 or more.
     */
    private void ControlByNumberVideoFrames(MediaPlayer.BuffersState bufferState)
    {
        int current_v_frames = 0;
        // Skips the whole update when there is no state or either upper threshold is 0 or below.
        if (bufferState != null && mUpperMaxFrames > 0 && mUpperNormalFrames > 0) {
            current_v_frames = bufferState.getBufferFramesSourceAndVideoDecoder() + bufferState.getBufferFramesBetweenVideoDecoderAndVideoRenderer();

            if (mVideoFrames == 0)
            {
                mVideoFrames = current_v_frames;
            }
            else
            {
                mVideoFrames += current_v_frames;
                // Integer halving, e.g. a previous 40 and a new 61 give 50.
                mVideoFrames = mVideoFrames/2;
            }
            if(debug_log!=0)
            {
                Log.d(TAG, "LControl Current v_frames: " + current_v_frames + " m:" + mVideoFrames);
            }
            // An average of 0 leads to no decision, and the next sample then restarts the average.
            if (mVideoFrames != 0) {

                // Branches are tried in order and at most one fires per sample.
                if(mVideoFrames >= mUpperMaxFrames1 && mSpeedOver1!=mSpeed )
                {
                    mSpeed = mSpeedOver1;
                    if (DebugGuard.LOG) {
                        Log.d(TAG, "LControl Threshold reached, setting playback c_speed to " + mSpeed + " v:" + current_v_frames + ":" + mVideoFrames);
                    }
                    mPlayer.setFFRate(mSpeed);
                }
                else if (mVideoFrames >= mUpperMaxFrames && mSpeedNormal == mSpeed )
                {
                    mSpeed = mSpeedOver;
                    if (DebugGuard.LOG) {
                        Log.d(TAG, "LControl Threshold reached, setting playback c_speed to " + mSpeed + " v:" + current_v_frames + ":" + mVideoFrames);
                    }
                    mPlayer.setFFRate(mSpeed);
                }
                else if (mVideoFrames <= mUpperNormalFrames && (mSpeedOver == mSpeed || mSpeedOver1 == mSpeed))
                {
                    mSpeed = mSpeedNormal;
                    if (DebugGuard.LOG) {
                        Log.d(TAG, "LControl Threshold reached setting playback c_speed " + mSpeed + " v:" + current_v_frames  + ":" + mVideoFrames);
                    }
                    mPlayer.setFFRate(mSpeed);
                }
                else if (mVideoFrames <= mLowerMinFrames && mSpeedNormal == mSpeed)
                {
                    mSpeed = mSpeedDown;
                    if (DebugGuard.LOG) {
                        Log.d(TAG, "LControl Threshold reached setting playback c_speed " + mSpeed + " v:" + current_v_frames  + ":" + mVideoFrames);
                    }
                    mPlayer.setFFRate(mSpeed);
                }
                else if (mVideoFrames >= mLowerNormalFrames && mSpeedDown == mSpeed) {

                    mSpeed = mSpeedNormal;
                    if (DebugGuard.LOG) {
                        Log.d(TAG, "LControl Threshold reached setting playback c_speed " + mSpeed + " v:" + current_v_frames  + ":" + mVideoFrames);
                    }
                    mPlayer.setFFRate(mSpeed);
                }
            }
        }
    }

    /**
     * Only c from 1 to 3 is applied; 0 or any other value keeps the current thresholds, which by
     * default are the column-0 values.
     */
    private void ItitControlCase(int c)
    {
       if(c>0&&c<=3)
       {
           mUpperMaxFrames1    = C_mUpperMaxFrames1[    c];
           mUpperMaxFrames     = C_mUpperMaxFrames[     c];
           mUpperNormalFrames  = C_mUpperNormalFrames[  c];
           mLowerMinFrames     = C_mLowerMinFrames[     c];
           mLowerNormalFrames  = C_mLowerNormalFrames[  c];
       }

    }


    /**
     * mSpeed starts at mSpeedNormal (1000), which no argument changes; the three rates and five
     * thresholds come straight from the arguments.
     */
    LatencyControl(MediaPlayer player,int speed,int speed1,int speed_down,int MaxFrames1,int MaxFrames,int Normalframes,int LowerMin,int LowerNormalframes) {
        this.mPlayer = player;
        this.mSpeed = this.mSpeedNormal;
        this.mSpeedOver = speed;
        this.mSpeedOver1= speed1;
        this.mSpeedDown = speed_down;
        this.mUpperMaxFrames1 = MaxFrames1;
        this.mUpperMaxFrames = MaxFrames;
        this.mUpperNormalFrames  = Normalframes;
        this.mLowerMinFrames     = LowerMin;
        this.mLowerNormalFrames  = LowerNormalframes;
        if (DebugGuard.LOG)
        {
            Log.e(TAG, "LControl mSpeedOver:"+mSpeedOver +" mSpeedOver1:"+mSpeedOver1+ " mSpeedDown:"+ mSpeedDown+
                    " mUpperMaxFrames1:" +  mUpperMaxFrames1 +  " mUpperMaxFrames:" +  mUpperMaxFrames +
                    " mUpperNormalFrames:" +  mUpperNormalFrames +  " mLowerMinFrames:" +  mLowerMinFrames +
                    " mLowerNormalFrames:" + mLowerNormalFrames);
        }

    }
    /**
     * Uses control case 2.
     */
    LatencyControl(MediaPlayer player) {
        this.mPlayer = player;
        ItitControlCase(2);
    }
    LatencyControl(MediaPlayer player,int case_) {
        this.mPlayer = player;
        ItitControlCase(case_);
    }

    @Override
    public void run() {
        long local_pts = 0;

        if (debug_log != 0)
        {
            Log.d(TAG, "LControl Start State:" + mPlayer.getState());
        }

        // Ends once the player leaves these four states; an interrupted sleep is only printed and
        // the loop goes on.
        while(mPlayer.getState()== MediaPlayer.PlayerState.Opened ||
                mPlayer.getState()==MediaPlayer.PlayerState.Opening ||
                mPlayer.getState()==MediaPlayer.PlayerState.Started ||
                mPlayer.getState()==MediaPlayer.PlayerState.Paused)
        {
            if (this.sync_mode == SYNC_MODE_LATENCY_CONTROL)
            {
                MediaPlayer.BuffersState bufferStateObj = mPlayer.getInternalBuffersState();

                if (debug_log != 0)
                {
                    Log.d(TAG, "LControl Frames:" + bufferStateObj.getBufferFramesSourceAndVideoDecoder() + "/" + bufferStateObj.getBufferFramesBetweenVideoDecoderAndVideoRenderer()+
                                                                            "  V_L:" +  bufferStateObj.getBufferVideoLatency() +
                                                                            "  A_L:" +  bufferStateObj.getBufferAudioLatency() );
                }

                ControlByNumberVideoFrames(bufferStateObj);
            }
            else if (this.sync_mode == SYNC_MODE_EXTERNAL_CLOCK)
            {
                local_pts  = mPlayer.getRenderPosition();
                if(debug_log!=0)
                {
                    Log.d(TAG, "LControl FPTS:local_pts:" + local_pts+ "  external_pts:" + external_pts );
                }
                // A position of 0 on either side is taken as not yet known, so no rate change is
                // made.
                if ((local_pts != 0) && (external_pts != 0))
                {
                    ControlByExternalClock(local_pts, external_pts);
                }
            }
            try {
                Thread.sleep(mMeasurementInterval );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (DebugGuard.LOG) {
            Log.d(TAG, "LControl finished. Player state: " + mPlayer.getState());
        }

    }

    public void SetExternalClock(long ext_pts)
    {
        this.external_pts = ext_pts;

    }

    /**
     * Expects one of the SYNC_MODE_ constants; the loop checks it on its next pass.
     */
    public void SetSyncMode(int aSync_mode)
    {
        this.sync_mode = aSync_mode;
    }

}
