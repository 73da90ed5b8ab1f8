/*
 * Stands in for the Android system in JVM tests. The constructor sets up mounted storage, a media
 * store provider and fake audio playback, then registers AudioService's binder, so every
 * bindService for it reaches one shared instance. run() alternates between draining the main
 * looper and the started-service queue, so chains of broadcasts and service starts finish before a
 * test checks results. Plain services live once per class in services, shared between binding and
 * starting. Each IntentService start gets a fresh instance instead.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the system's part for the app under Robolectric: binds the app's real services to the
 * screens that bind them and runs the intents the app starts its own services with. Tests and
 * the start (AppStart) run the app through it.
 */
final class AppHost {

    /**
     * The Robolectric application of the current test, used as the Context for starting services,
     * binding and file access.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per plain service class, kept for the host's lifetime so state carries across
     * starts and binds.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Rising start id, since the system gives every onStartCommand call a new one.
     */
    private int startId;

    /** The screens bind AudioService, the one service they bind. */
    AppHost() {
        // The device's storage is mounted, and its media store takes file paths as it does for an
        // app that targets API 28.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers LegacyMediaStore under the MediaStore authority, so resolver calls on
        // MediaStore URIs, such as SetRingtoneService's query and insert, reach it.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // The audio hooks must be in place before any MediaPlayer is given a data source.
        playAudio();
        // bindService for AudioService now returns this binder, whose service is the same instance
        // that service(AudioService.class) returns later.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /** The one running instance of a bound or started service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> serviceClass) {
        // The unchecked cast holds because each entry is stored under its own class.
        T service = (T) services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate exactly once, on first use; later calls return the stored
            // instance.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return service;
    }

    /**
     * Delivers what is pending on the main thread and runs every started service intent, each
     * intent service in a new instance, until nothing is left.
     */
    @SuppressWarnings("unchecked")
    AppHost run() {
        // The 1000-round cap guards against services that keep starting each other: such a loop
        // ends in IllegalStateException instead of hanging the test.
        for (int round = 0; round < 1000; round++) {
            // Idling first delivers posted messages and broadcasts, which may themselves start
            // more services.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the oldest pending start from the queue, so each
            // intent runs exactly once.
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return this;
            }
            final Class<?> serviceClass;
            try {
                // Every started intent must name its component class explicitly, since the class
                // is loaded by that name.
                serviceClass = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // The check is by type, so any IntentService subclass gets a one-shot instance.
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                // Each controller runs onCreate, onHandleIntent and onDestroy on this thread, so
                // the work is finished when the call returns.
                Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent)
                        .create().handleIntent().destroy();
            } else {
                // Other services reuse their shared instance and get a new start id each time.
                service((Class<? extends Service>) serviceClass).onStartCommand(intent, 0, ++startId);
            }
        }
        throw new IllegalStateException("The app keeps starting services");
    }

    /**
     * The audio device's part, for Robolectric's MediaPlayer: a file given by descriptor (an
     * asset) plays as long as its Ogg data lasts; a web address plays while its server answers, a
     * file for its length and a stream without end; what cannot be read cannot be opened.
     */
    private static void playAudio() {
        // Robolectric names a descriptor-based data source through this transform. The key joins
        // descriptor and offset, and media info is registered under it only when the bytes parse
        // as Ogg Vorbis.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(final FileDescriptor fd, final long offset) {
                // Using the offset as part of the key keeps two assets in one file from sharing
                // media info.
                final String key = fd + "@" + offset;
                try {
                    final InputStream in =
                            Channels.newInputStream(new FileInputStream(fd).getChannel().position(offset));
                    // The duration comes from oggMillis; the second argument is the preparation
                    // delay, 0 so prepare completes at once.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key),
                            new ShadowMediaPlayer.MediaInfo(oggMillis(in), 0));
                } catch (IOException e) {
                    // Not audio: no media info, so the player refuses it.
                }
                return key;
            }
        });
        // For sources without registered info, such as web addresses, Robolectric asks this
        // provider; returning null makes the player refuse the source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(final DataSource source) {
                try {
                    // DataSource keeps its string in a private field named dataSource, read here
                    // by reflection; a rename of that field would make every lookup return null.
                    final Field uri = DataSource.class.getDeclaredField("dataSource");
                    uri.setAccessible(true);
                    final HttpURLConnection http =
                            (HttpURLConnection) new URL((String) uri.get(source)).openConnection();
                    // Short 2 s timeouts keep a test from hanging on a dead server.
                    http.setConnectTimeout(2000);
                    http.setReadTimeout(2000);
                    try {
                        // Any non-200 status, such as 404, means the source cannot be opened.
                        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return null;
                        }
                        // An unknown length, reported as -1, counts as Integer.MAX_VALUE ms, so
                        // playback never reaches an end; a known length means the body is parsed
                        // for its real duration.
                        final int millis = http.getContentLength() < 0
                                ? Integer.MAX_VALUE : oggMillis(http.getInputStream());
                        return new ShadowMediaPlayer.MediaInfo(millis, 0);
                    } finally {
                        http.disconnect();
                    }
                } catch (IOException | ReflectiveOperationException e) {
                    return null;
                }
            }
        });
    }

    /** The length of Ogg Vorbis audio: its last granule position over its sample rate. */
    private static int oggMillis(final InputStream in) throws IOException {
        final DataInputStream data = new DataInputStream(in);
        // Ogg page headers are 27 bytes: capture pattern at 0 to 3, header-type flags at 5,
        // granule position at 6 to 13, segment count at 26.
        final byte[] header = new byte[27];
        long rate = 0;
        long granule = 0;
        try {
            do {
                // readFully throws EOFException at the end of data, which the catch below treats
                // as the end of the stream.
                data.readFully(header);
                if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
                    throw new IOException("Not Ogg data");
                }
                // The largest granule seen is kept, so the last page's position, the total sample
                // count, gives the length.
                granule = Math.max(granule,
                        ByteBuffer.wrap(header, 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
                // & 0xff reads the signed byte as 0 to 255 segments.
                final byte[] segments = new byte[header[26] & 0xff];
                data.readFully(segments);
                // The body size is the sum of the lacing values: segments 255, 255 and 10 give a
                // 520-byte body.
                int size = 0;
                for (byte segment : segments) {
                    size += segment & 0xff;
                }
                final byte[] body = new byte[size];
                data.readFully(body);
                // The Vorbis identification header: type 1, "vorbis", version, channels, rate.
                if (rate == 0 && size >= 16 && body[0] == 1) {
                    // Only the first identification packet sets the rate, read as the
                    // little-endian int at body bytes 12 to 15.
                    rate = ByteBuffer.wrap(body, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                }
            } while ((header[5] & 4) == 0);
        } catch (EOFException e) {
            // Data without an end-of-stream page ends here.
        }
        // Without an identification header there is no rate, so Ogg data that is not Vorbis, or is
        // cut short before that packet, is refused.
        if (rate <= 0) {
            throw new IOException("No Vorbis audio");
        }
        // Granule 88,200 at 44,100 Hz gives 2,000 ms. Multiplying before dividing keeps sub-second
        // precision in long arithmetic before the cast to int.
        return (int) (granule * 1000 / rate);
    }
}
