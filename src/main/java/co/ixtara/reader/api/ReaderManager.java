package co.ixtara.reader.api;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;

import audio.AmbientSoundBinder;
import audio.AudioPlayerBinder;

import book.BookInfoReader;

import font.FontManager;

/**
 * We should call this when the app is loaded for the first time.
 * The Application.onCreate is a good place.
 */
public class ReaderManager {
    public static final String CHANNEL_PLAYER_ID = "audio player";
    private static final String TAG = ReaderManager.class.getName();
    /**
     * Created only by initialize; getInstance throws until then.
     */
    private static ReaderManager instance;
    private final Application application;
    private AmbientSoundService mBoundService;
    private AudioPlayerService mAudioSyncService;

    private ReaderManager(Application application) {
        this.application = application;
        init();
    }

    /**
     * Call this method once per application to create a ReaderManager.
     */
    public synchronized static void initialize(Application application) {
        // Synchronized so concurrent callers create one manager; later calls ignore the
        // application they pass.
        if (instance == null) {
            instance = new ReaderManager(application);
        }
    }

    public static ReaderManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("ReaderManager is not initialized, call initialize() method first.");
        }
    }

    /**
     * Binding is asynchronous: both service getters return null until onServiceConnected runs and
     * again after a disconnect, so early callers such as ReaderBuilder can receive null.
     */
    private void init() {
        //Bind the ambient sound and audio sync services
        doBindAmbientSoundService();
        doBindAudioSyncService();

        if (FontManager.instance == null) {
            FontManager.instance = new FontManager(application);
        }

        // Fails at startup when BookInfoReader.maxCacheSize is zero or negative.
        int maxSize = BookInfoReader.maxCacheSize;
        //Cache size must be positive
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }

        // Creating a channel whose id already exists only updates its name and description.
        createNotificationChannels();
    }

    private void doBindAmbientSoundService() {
        Intent i = new Intent(application, AmbientSoundService.class);
        // BIND_AUTO_CREATE starts the service if needed; binding through the application ties it
        // to the process, not to a screen.
        application.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doBindAudioSyncService() {
        Intent i = new Intent(application, AudioPlayerService.class);
        application.bindService(i, mSyncConnection, Context.BIND_AUTO_CREATE);
    }

    private void createNotificationChannels() {
        NotificationChannel downloadChannel = new NotificationChannel(
                "CHANNEL_DOWNLOAD_ID",
                "channel download",
                NotificationManager.IMPORTANCE_HIGH);
        downloadChannel.setDescription("Book download");

        NotificationChannel playerChannel = new NotificationChannel(
                CHANNEL_PLAYER_ID,
                "channel player",
                NotificationManager.IMPORTANCE_LOW);
        playerChannel.setDescription("Audio book");

        NotificationManager manager = application.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(downloadChannel);
        manager.createNotificationChannel(playerChannel);
    }

    public AmbientSoundService getAmbientSoundService() {
        return mBoundService;
    }

    public AudioPlayerService getAudioSyncService() {
        return mAudioSyncService;
    }


    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = ((AmbientSoundBinder) service).service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so getAmbientSoundService returns null instead of a disconnected service.
            mBoundService = null;
        }
    };

    private final ServiceConnection mSyncConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            AudioPlayerBinder audioBinder = (AudioPlayerBinder) binder;
            mAudioSyncService = audioBinder.service;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mAudioSyncService = null;
        }
    };
}
