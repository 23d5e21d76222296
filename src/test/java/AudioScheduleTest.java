/*
 * Plays each bundled tone file through AudioSchedule.playAudio and judges the result by what the
 * sound device wrote to PLAYED. An unreadable path must write no nonsilent sound and must not
 * throw.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs with ALSA_CONFIG_PATH=stubs/asound.conf: what is played lands in target/played.raw.
 */
class AudioScheduleTest {
    static final Path PLAYED = Path.of("target/played.raw");

    static void play(String path) throws Exception {
        // Deleting first means that if the file is missing afterwards, this call wrote nothing.
        Files.deleteIfExists(PLAYED);
        new AudioSchedule(new Date(), 0, List.of("Seg"), path, false).playAudio();
    }

    /** At least 8000 bytes of sound (all of the wav's half second) reached the device, not silence. */
    static boolean tonePlayed() throws Exception {
        if (!Files.exists(PLAYED)) {
            return false;
        }
        byte[] sound = Files.readAllBytes(PLAYED);
        for (byte b : sound) {
            if (b != 0) {
                // Length is judged only once a nonzero byte is found, so an all-zero file of any
                // size counts as not played.
                return sound.length >= 8000;
            }
        }
        return false;
    }

    @ParameterizedTest
    @ValueSource(strings = { "tone.wav", "tone.mp3", "tone.m4a" })
    void playsTheWholeDecodedFileOnTheDevice(String name) throws Exception {
        play(Path.of("src/test/resources", name).toString());
        assertTrue(tonePlayed());
    }

    @Test
    void fileThatCannotBeReadPlaysNothingAndDoesNotThrow() throws Exception {
        play("Nenhum arquivo selecionado.");
        assertFalse(tonePlayed());
    }
}
