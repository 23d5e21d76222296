import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * One queued audio: the file to play, when, on which weekdays, and the wait before it plays.
 */
public class AudioSchedule {
    /**
     * Used here only in toString; when the file plays depends on delay, not on this date.
     */
    private Date date;
    /**
     * Milliseconds to wait, counted from when the schedule is queued, before the file plays.
     */
    private long delay;
    private List<String> daysOfWeek;
    private String audioFilePath;
    private boolean repeat;

    public AudioSchedule(Date date, long delay, List<String> daysOfWeek, String audioFilePath, boolean repeat) {
        this.date = date;
        this.delay = delay;
        // The list is stored as given, so later changes to the caller's list show in toString.
        this.daysOfWeek = daysOfWeek;
        this.audioFilePath = audioFilePath;
        this.repeat = repeat;
    }

    public long getDelay() {
        return delay;
    }

    /**
     * Plays the whole file on the default sound device and returns when it is done. A file that
     * can't be read or played is reported on the console and nothing is thrown.
     */
    public void playAudio() {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(new File(audioFilePath))) {
            // wav, mp3 and m4a all convert to 16-bit signed big-endian PCM at the source's rate and
            // channels, the one form that every decoder installed here offers.
            AudioFormat sourceFormat = source.getFormat();
            // Frame size is 2 bytes per channel, and PCM frame rate equals the sample rate. For
            // stereo at 44100 Hz that is 4-byte frames and 176400 bytes a second.
            AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sourceFormat.getSampleRate(), 16,
                    sourceFormat.getChannels(), sourceFormat.getChannels() * 2, sourceFormat.getSampleRate(), true);
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(format, source);
                    SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                line.open(format);
                line.start();
                byte[] buffer = new byte[4096];
                int read;
                // Stops at end of stream (-1). AudioInputStream returns whole frames, and 4096
                // holds whole 2- or 4-byte frames.
                while ((read = pcm.read(buffer)) > 0) {
                    line.write(buffer, 0, read);
                }
                // Waits until the queued bytes have played. Without it, closing the line at the
                // end of the try would cut off the tail.
                line.drain();
            }
        } catch (Exception e) {
            System.err.println("Não foi possível reproduzir o áudio " + audioFilePath + ": " + e);
        }
    }

    @Override
    public String toString() {
        // A new formatter per call, since a SimpleDateFormat keeps state while formatting. date
        // and daysOfWeek must not be null here.
        return audioFilePath + " - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date)
                + " - " + String.join(", ", daysOfWeek) + (repeat ? " - repetir semanalmente" : " - sem repetição");
    }
}
