/*
 * Starts the app through main on a fresh AWT hierarchy before each test and closes it after. An
 * AssertJ Swing robot then drives the file chooser, spinners, "Seg" checkbox and buttons. Each
 * test checks the dialogs, the schedule list, which buttons are enabled, and whether the stubbed
 * device received the tone. The device file is AudioScheduleTest.PLAYED and is cleared before each
 * test. choose picks the wav, schedule fills in and submits the form, ok dismisses panes, and
 * within polls for results.
 */
import static org.assertj.swing.core.matcher.JButtonMatcher.withText;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.core.Robot;
import org.assertj.swing.core.TypeMatcher;
import org.assertj.swing.core.matcher.JLabelMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the window that main opens, under Xvfb, with ALSA_CONFIG_PATH=stubs/asound.conf.
 */
class AudioSchedulerAppTest {
    static final Path WAV = Path.of("src/test/resources/tone.wav").toAbsolutePath();
    /**
     * Every one of these must be disabled while a schedule is pending and enabled again after a
     * cancel.
     */
    static final String[] BUTTONS = { "Selecionar arquivo de áudio", "Adicionar Áudio", "Agendar Áudio" };

    FrameFixture window;

    @BeforeEach
    void start() throws Exception {
        // Clearing here keeps sound left over from an earlier test from satisfying tonePlayed.
        Files.deleteIfExists(AudioScheduleTest.PLAYED);
        // With a new AWT hierarchy the robot sees only windows created after this call, so the
        // frame main opens is the one found.
        Robot robot = BasicRobot.robotWithNewAwtHierarchy();
        AudioSchedulerApp.main(new String[0]);
        window = WindowFinder.findFrame(AudioSchedulerApp.class).using(robot);
    }

    @AfterEach
    void stop() {
        // Closes the frame and releases the robot, so the next test starts with only its own
        // window.
        window.cleanUp();
    }

    @Test
    void bothFileButtonsChooseAnAudioFile() throws Exception {
        window.requireTitle("Audio Scheduler App");
        window.label(JLabelMatcher.withText("Nenhum arquivo selecionado.")).requireVisible();
        for (String button : new String[] { "Selecionar arquivo de áudio", "Adicionar Áudio" }) {
            // Both buttons must open a chooser filtered to exactly these extensions, in this
            // order.
            assertArrayEquals(new String[] { "mp3", "wav", "m4a" }, choose(button));
        }
    }

    @Test
    void scheduledMomentPlaysTheChosenFile() throws Exception {
        choose("Selecionar arquivo de áudio");
        // Two seconds ahead leaves time to dismiss the pane and check the list before playback,
        // and the 10000 ms wait covers the delay plus the half-second tone.
        schedule(new Date(System.currentTimeMillis() + 2000), true);
        ok(window.optionPane().requireMessage("Áudio agendado para reprodução na data e hora especificadas."));
        // The entry starts with the absolute path because choose selects the absolute WAV.
        assertTrue(list().startsWith("Áudio 1: " + WAV));
        for (String button : BUTTONS) {
            window.button(withText(button)).requireDisabled();
        }
        assertTrue(within(10000, AudioScheduleTest::tonePlayed));
    }

    @Test
    void cancelStopsThePendingScheduleAndEmptiesTheList() throws Exception {
        Date moment = new Date(System.currentTimeMillis() + 5000);
        choose("Selecionar arquivo de áudio");
        schedule(moment, true);
        ok(window.optionPane());
        window.button(withText("Cancelar Agendamento")).click();
        ok(window.optionPane().requireMessage("Agendamento cancelado."));
        // Empty list text means the cancel removed every entry.
        assertEquals("", list());
        for (String button : BUTTONS) {
            window.button(withText(button)).requireEnabled();
        }
        // Sleeps until one second past the cancelled moment; for example, if 2000 of the 5000 ms
        // have passed, it sleeps about 4000 ms.
        Thread.sleep(moment.getTime() + 1000 - System.currentTimeMillis());
        assertFalse(AudioScheduleTest.tonePlayed());
    }

    @Test
    void cancelWhilePlayingLetsTheNextScheduleRun() throws Exception {
        choose("Selecionar arquivo de áudio");
        schedule(new Date(System.currentTimeMillis() + 2000), true);
        ok(window.optionPane());
        // The device's file appears when the line opens, so the cancel lands while the tone plays.
        assertTrue(within(10000, () -> Files.exists(AudioScheduleTest.PLAYED)));
        window.button(withText("Cancelar Agendamento")).click();
        ok(window.optionPane());
        // The pause and the delete leave the device file holding only what the second schedule
        // plays.
        Thread.sleep(1000);
        Files.deleteIfExists(AudioScheduleTest.PLAYED);
        choose("Selecionar arquivo de áudio");
        schedule(new Date(System.currentTimeMillis() + 2000), true);
        ok(window.optionPane());
        // Passing shows that a cancel during playback left the app able to play a new schedule.
        assertTrue(within(10000, AudioScheduleTest::tonePlayed));
    }

    @Test
    void noFileNoWeekdayOrAPastMomentSchedulesNothing() throws Exception {
        // No file has been chosen yet, so the missing-file message is the one expected.
        schedule(new Date(System.currentTimeMillis() + 60000), true);
        ok(window.optionPane().requireMessage("Selecione um arquivo de áudio."));
        choose("Selecionar arquivo de áudio");
        // With a file chosen but no weekday ticked, the weekday message comes next.
        schedule(new Date(System.currentTimeMillis() + 60000), false);
        ok(window.optionPane().requireMessage("Selecione pelo menos um dia da semana."));
        // One second in the past is refused even with a file and a weekday set.
        schedule(new Date(System.currentTimeMillis() - 1000), true);
        ok(window.optionPane().requireMessage("O horário de agendamento deve ser no futuro."));
        // After the three refusals nothing is listed and scheduling stays enabled.
        assertEquals("", list());
        window.button(withText("Agendar Áudio")).requireEnabled();
    }

    String list() {
        // findByType needs exactly one JTextArea in the frame, and its text is the schedule list.
        return window.robot().finder().findByType(window.target(), JTextArea.class).getText();
    }

    /** Chooses the wav in the chooser that the button opens; returns the chooser's extensions. */
    String[] choose(String button) throws Exception {
        window.button(withText(button)).click();
        JFileChooserFixture chooser = window.fileChooser();
        // The filter is read before selecting, and the cast requires the chooser to use a
        // FileNameExtensionFilter.
        String[] extensions = ((FileNameExtensionFilter) chooser.target().getFileFilter()).getExtensions();
        chooser.selectFile(WAV.toFile());
        // Approving on the event thread closes the chooser as if its approve button were pressed.
        GuiActionRunner.execute(() -> chooser.target().approveSelection());
        // Waits up to five seconds for the label showing the chosen path, so later steps see the
        // selection applied.
        assertTrue(within(5000, () -> !window.robot().finder()
                .findAll(window.target(), JLabelMatcher.withText("Arquivo selecionado: " + WAV)).isEmpty()));
        return extensions;
    }

    /** Presses the pane's OK on the event thread; a robot click on it sometimes misses under Xvfb. */
    static void ok(JOptionPaneFixture pane) {
        JButton button = pane.okButton().target();
        GuiActionRunner.execute(() -> button.doClick());
    }

    static boolean within(long millis, Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms until the condition holds or the deadline passes.
        for (long end = System.currentTimeMillis() + millis; !condition.call() && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        // Checks once more after the loop so the result reflects the state at the deadline.
        return condition.call();
    }

    /** Sets both spinners to the moment, ticks "Seg" or not, and schedules. */
    void schedule(Date moment, boolean monday) throws Exception {
        // Every JSpinner in the frame gets the same Date, so the date and time spinners both carry
        // the moment.
        for (Component spinner : window.robot().finder().findAll(window.target(), new TypeMatcher(JSpinner.class))) {
            GuiActionRunner.execute(() -> ((JSpinner) spinner).setValue(moment));
        }
        JCheckBox seg = (JCheckBox) window.robot().finder().find(window.target(),
                c -> c instanceof JCheckBox && ((JCheckBox) c).getText().equals("Seg"));
        GuiActionRunner.execute(() -> seg.setSelected(monday));
        window.button(withText("Agendar Áudio")).click();
    }
}
