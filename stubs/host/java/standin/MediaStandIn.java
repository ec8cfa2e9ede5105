package standin;

import com.zlm.hp.audio.utils.AudioUtil;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Host-side stand-in for the phone's media decoder. Robolectric's MediaPlayer plays nothing and
 * only knows the media it is told about: this tells it, for each file the app opens, the duration
 * found in the file's WAV header (prepared at once). Files that are not WAV are left unknown, which
 * Robolectric's player refuses as a real one refuses an unreadable file.
 * Call {@link #install()} in each test before the app opens media (Robolectric resets it between
 * tests).
 */
public final class MediaStandIn {

    private MediaStandIn() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                String source = ReflectionHelpers.getField(dataSource, "dataSource");
                if (source == null) {
                    return null;
                }
                if (source.startsWith("file://")) {
                    source = source.substring("file://".length());
                }
                File file = new File(source);
                if (!isWav(file)) {
                    return null;
                }
                long duration = AudioUtil.getAudioFileReaderByFilePath(file.getPath()).read(file).getDuration();
                return new ShadowMediaPlayer.MediaInfo((int) duration, 0);
            }
        });
    }

    private static boolean isWav(File file) {
        if (!file.isFile()) {
            return false;
        }
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(head) != head.length) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return Arrays.equals(Arrays.copyOfRange(head, 0, 4), "RIFF".getBytes())
                && Arrays.equals(Arrays.copyOfRange(head, 8, 12), "WAVE".getBytes());
    }
}
