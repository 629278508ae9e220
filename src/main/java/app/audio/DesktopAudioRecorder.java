/*
 * Captures microphone audio as 16-bit mono PCM and passes fixed-size frames to the native layer.
 * The public start, stop, pause and restart calls only record the desktop's request in state and
 * post messages to a dedicated audio-priority HandlerThread, so startRecording and stopRecording
 * run one at a time there. startRecording checks the microphone permission, opens an AudioRecord
 * with optional effects, starts a reader thread that loops while the volatile recording flag is
 * true, and broadcasts a pause request. A receiver stops this recorder when that broadcast comes
 * from another process. getInstance returns null until create has run.
 */
package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;

public class DesktopAudioRecorder {
    /**
     * Assigned only by create; each create call replaces it.
     */
    private static DesktopAudioRecorder instance;
    private Context context;

    private AudioRecord audioRecord;
    /**
     * Computed once in the constructor from sampleRate and used as the AudioRecord buffer size on
     * every start.
     */
    private int minBufferSize;
    private int sampleRate;
    /**
     * Bytes per read and per array handed to the native layer; with 16-bit mono, 320 bytes hold
     * 160 samples, which is 20 ms at 8000 Hz.
     */
    private int frameSize;
    /**
     * Written on the handler thread and read in the reader thread's loop, so it is volatile;
     * clearing it is what ends the loop.
     */
    private volatile boolean recording;
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler echoCanceler;
    private AutomaticGainControl gainControl;
    private PermissionHelper permissionHelper;
    /**
     * Holds what the desktop asked for, not whether capture is running; pause leaves it as it is,
     * so restartIfOngoing can resume.
     */
    private DesktopAudioState state;
    /**
     * Every start and stop runs on this thread's looper through handler, which keeps them from
     * overlapping.
     */
    protected HandlerThread recordingThread;

    protected Handler handler;

    /**
     * Values of Message.what that the handler dispatches on.
     */
    private static final int REQUEST_START_RECORDING = 1001;
    private static final int REQUEST_STOP_RECORDING = 1002;

    private static final String ACTION_PAUSE_RECORDING = "ACTION_PAUSE_RECORDING";
    /**
     * Carries the sender's process id so a recorder can ignore its own pause broadcast.
     */
    private static final String EXTRA_PID = "EXTRA_PID";

    public enum DesktopAudioState {
        DesktopAudioInOnGoing,
        DesktopAudioInStopped,
    }

    private DesktopAudioRecorder(Context context, int sampleRate, int frameSize) {
        this.sampleRate = sampleRate;
        this.frameSize = frameSize;
        this.minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.context = context;
        this.state = DesktopAudioState.DesktopAudioInStopped;
        permissionHelper = PermissionHelper.getInstance();
        // pauseReceiver is a field initializer, so it is already assigned when this body runs; the
        // permission argument limits who may send to it, and it is not exported.
        this.context.registerReceiver(pauseReceiver,
            new IntentFilter(ACTION_PAUSE_RECORDING),
            "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST",
            null,
            Context.RECEIVER_NOT_EXPORTED);
        recordingThread = new HandlerThread("AudioRecordThread", android.os.Process.THREAD_PRIORITY_AUDIO);
        recordingThread.start();
        // Bound to the recording thread's looper, so handleMessage and the recorder calls it makes
        // run on that thread.
        handler = new Handler(recordingThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REQUEST_START_RECORDING:
                        startRecording();
                        break;
                    case REQUEST_STOP_RECORDING:
                        stopRecording();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    // Stops recording when another process announces that it started recording.
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // A broadcast without the extra gets -1, which never equals a real pid, so it also
            // stops recording.
            int callingPid = i.getIntExtra(EXTRA_PID, -1);
            // startRecording broadcasts with this process's pid, so this check keeps a recorder
            // from stopping itself.
            if (ACTION_PAUSE_RECORDING.equals(i.getAction()) && callingPid != android.os.Process.myPid()) {
                // Only capture stops; state is unchanged, so restartIfOngoing can start it again.
                requestStopRecording();
            }
        }
    };

    @Override
    protected void finalize() throws Throwable {
        if (recordingThread != null && recordingThread.isAlive()) {
            // quitSafely lets messages already due run before the looper ends.
            recordingThread.quitSafely();
        }
        super.finalize();
    }

    public boolean isOngoing() {
        return state == DesktopAudioState.DesktopAudioInOnGoing;
    }

    public void onCleanup() {
    }

    /**
     * Posts a start only when the desktop still wants audio; startRecording returns early if
     * capture is already running.
     */
    public void restartIfOngoing() {
        if (isOngoing()) {
            requestStartRecording();
        }
    }

    private void enableEchoCanceler(int sessionId) {
        // The field check stops a second effect from being created on a session; create may return
        // null when the effect cannot attach.
        if (AcousticEchoCanceler.isAvailable() && echoCanceler == null) {
            echoCanceler = AcousticEchoCanceler.create(sessionId);
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
            }
        }
    }

    private void enableGainControl(int sessionId) {
        if (AutomaticGainControl.isAvailable() && gainControl == null) {
            gainControl = AutomaticGainControl.create(sessionId);
            if (gainControl != null) {
                gainControl.setEnabled(true);
            }
        }
    }

    private void enableNoiseSuppressor(int sessionId) {
        if (NoiseSuppressor.isAvailable() && noiseSuppressor == null) {
            noiseSuppressor = NoiseSuppressor.create(sessionId);
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        }
    }

    /**
     * Each call builds a new recorder with its own thread and registered receiver; the previous
     * instance is not stopped here.
     */
    public static DesktopAudioRecorder create(Context context, int sampleRate, int FrameSize) {
        instance =  new DesktopAudioRecorder(context, sampleRate, FrameSize);
        return instance;
    }

    // Noise suppression and echo cancellation are not used on these devices.
    private boolean shouldEnableEffects() {
        return !Build.MODEL.equals("Nexus 9") && !Build.MODEL.equals("Pixel C");
    }

    public static DesktopAudioRecorder getInstance() {
        return instance;
    }

    /**
     * Probes capture at 8000 Hz mono 16-bit; returns false when the minimum buffer size is an
     * error code, the recorder does not initialize, or construction throws.
     */
    public static boolean isMicSupported() {
        int minBufferSize =
            AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return false;
        }
        AudioRecord recorder = null;
        boolean status = false;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize);
            status = (recorder.getState() == AudioRecord.STATE_INITIALIZED);
        } catch (Exception e) {
            // do nothing.. just return false
        } finally {
            if (recorder != null) {
                // The probe recorder was never started, so stop may throw IllegalStateException;
                // that is logged and release still runs.
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        Logger.error("AudioRecorder", "Failed to stop AudioRecorder in isMicSupported exception: " + e);
                    }
                }
                recorder.release();
            }
        }
        return status;
    }

    private void releaseEchoCanceler() {
        if (echoCanceler == null) {
            return;
        }
        echoCanceler.setEnabled(false);
        echoCanceler.release();
        echoCanceler = null;
    }

    private void releaseGainControl() {
        if (gainControl == null) {
            return;
        }
        gainControl.setEnabled(false);
        gainControl.release();
        gainControl = null;
    }

    private void releaseNoiseSuppressor() {
        if (noiseSuppressor == null) {
            return;
        }
        noiseSuppressor.setEnabled(false);
        noiseSuppressor.release();
        noiseSuppressor = null;
    }

    private void startRecording() {
        // Guards against a second start while capture runs, e.g. a restart after a start that
        // already succeeded.
        if (recording) {
            return;
        }
        // True means the permission is missing; capture does not start and is not retried here, so
        // a later start request is needed after the grant.
        if (permissionHelper.requestMicrophonePermission(context)) {
            Logger.info("AudioRecorder", "Need to require microphone permission.");
            return;
        }

        // Set before the reader thread exists so its loop sees true on its first check.
        recording = true;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            minBufferSize);
        // The reader thread takes this same lock for its whole loop, so stopRecording cannot tear
        // down the recorder while a read is in progress.
        synchronized (audioRecord) {
            // On failure the flag is reset and the recorder released so a later start can try
            // again.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.info("AudioRecorder", "AudioRecord initialized fail");
                recording = false;
                audioRecord.release();
                audioRecord = null;
                return;
            }

            // Effects attach to the session id before capture starts; noise suppression and echo
            // cancellation are skipped where shouldEnableEffects is false.
            enableGainControl(audioRecord.getAudioSessionId());
            if (shouldEnableEffects()) {
                enableNoiseSuppressor(audioRecord.getAudioSessionId());
                enableEchoCanceler(audioRecord.getAudioSessionId());
            }
            audioRecord.startRecording();

            // Reads audio frames and hands them to the native layer until recording stops.
            new Thread() {
                public void run() {
                    // stopRecording may have cleared the field before this thread ran; then there
                    // is nothing to read.
                    if (audioRecord == null) {
                        return;
                    }
                    synchronized (audioRecord) {
                        while (recording) {
                            // The returned byte count is not used; the whole frameSize array is
                            // handed on unless read reports ERROR_INVALID_OPERATION.
                            byte[] recvBytes = new byte[frameSize];
                            if (AudioRecord.ERROR_INVALID_OPERATION != audioRecord.read(recvBytes, 0, frameSize)) {
                                Native.getInstance().nativeGetAudioData(recvBytes);
                            }
                        }
                    }
                }
            }.start();

            // Ask recorders in other processes to pause.
            Intent intent = new Intent(ACTION_PAUSE_RECORDING);
            intent.putExtra(EXTRA_PID, android.os.Process.myPid());
            // Only receivers holding this permission get the broadcast, and this process's own
            // receiver ignores it by pid.
            context.sendBroadcast(intent,"com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
        }
    }

    private void requestStartRecording() {
        // Dropping a queued start means repeated calls leave at most one pending start; queued
        // stops are left in place, so their order is kept.
        handler.removeMessages(REQUEST_START_RECORDING);
        Message msg = handler.obtainMessage(REQUEST_START_RECORDING);
        handler.sendMessage(msg);
    }

    private void stopRecording() {
        // No recorder means capture is not running, so there is nothing to release.
        if (audioRecord == null) {
            return;
        }
        // Cleared before taking the lock: the reader thread holds the lock until its loop sees
        // false, so locking first would wait forever.
        recording = false;
        synchronized (audioRecord) {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }
            // Order matters: the recorder is stopped and released first, then the effects on its
            // session are released.
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            releaseGainControl();
            // Uses the same check as start, so only effects that could have been created are
            // released.
            if (shouldEnableEffects()) {
                releaseNoiseSuppressor();
                releaseEchoCanceler();
            }
        }
    }

    private void requestStopRecording() {
        handler.removeMessages(REQUEST_STOP_RECORDING);
        Message msg = handler.obtainMessage(REQUEST_STOP_RECORDING);
        handler.sendMessage(msg);
    }

    public void startDesktopAudio() {
        // Set before posting so isOngoing is already true when the start runs.
        state = DesktopAudioState.DesktopAudioInOnGoing;
        requestStartRecording();
    }

    public void stopDesktopAudio() {
        // Recorded as stopped, so a later restartIfOngoing does nothing until startDesktopAudio is
        // called.
        state = DesktopAudioState.DesktopAudioInStopped;
        requestStopRecording();
    }

    // members DesktopHelper calls
    /**
     * The session went to the background: capture stops, and the desktop's request is kept, so
     * restartIfOngoing resumes it.
     */
    public void pause() {
        requestStopRecording();
    }
}
