/*
 * A Swing window lets the user pick an audio file, a date and time, weekday boxes and a
 * weekly-repeat flag, and turns them into AudioSchedule entries that play on a background
 * scheduled executor. The browse and add buttons only write the chosen path into the file label;
 * the schedule button reads it back from there, checks the inputs, appends an entry and, for the
 * first entry, starts a chain in which each finished playback queues the next. The list, the
 * current index and the executor are shared between the Swing event thread and the executor thread
 * under the frame's monitor, and cancel replaces the executor and resets that state.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The constructor builds the layout, wires the listeners and shows the frame, so constructing one
 * instance is enough to start the application.
 */
public class AudioSchedulerApp extends JFrame {
    /**
     * Entries in the order they were scheduled; playback walks it through currentAudioIndex, and
     * cancel empties it.
     */
    private List<AudioSchedule> audioSchedules = new ArrayList<>();
    /**
     * One worker thread, so queued playbacks never overlap; the field is reassigned on cancel,
     * which is why each task keeps its own reference to the executor it was queued on.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Position in audioSchedules of the entry now queued or playing; it only grows until cancel
     * sets it back to 0.
     */
    private int currentAudioIndex = 0;

    private JLabel labelFile;
    /**
     * One box per label in daysOfWeek, in that order; the schedule records each selected box's
     * text, not its index.
     */
    private JCheckBox[] dayCheckBoxes;
    /**
     * Only the year, month and day of this spinner's value are used; its time of day is replaced
     * by timeSpinner's.
     */
    private JSpinner dateSpinner;
    /**
     * Only the hours, minutes and seconds of this value are used; its calendar day is ignored.
     */
    private JSpinner timeSpinner;
    private JButton buttonBrowse;
    private JButton buttonSchedule;
    private JButton buttonCancel;
    private JButton buttonAddAudio;
    private JTextArea audioListTextArea;
    private JCheckBox repeatCheckBox;

    public AudioSchedulerApp() {
        super("Audio Scheduler App");
        setSize(800, 600);
        // EXIT_ON_CLOSE ends the JVM, which also stops the executor's worker thread that would
        // otherwise keep it running.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        getContentPane().setBackground(new Color(230, 230, 230));

        JPanel filePanel = new JPanel(new BorderLayout());
        filePanel.setBackground(new Color(200, 200, 200));
        labelFile = new JLabel("Nenhum arquivo selecionado.");
        labelFile.setHorizontalAlignment(JLabel.CENTER);
        filePanel.add(labelFile, BorderLayout.CENTER);
        buttonBrowse = new JButton("Selecionar arquivo de áudio");
        buttonBrowse.setBackground(new Color(160, 160, 160));
        buttonBrowse.setForeground(Color.WHITE);
        filePanel.add(buttonBrowse, BorderLayout.SOUTH);

        // Zero rows means a single column that grows one row per child, here the four panels added
        // below.
        JPanel schedulePanel = new JPanel(new GridLayout(0, 1));
        schedulePanel.setBackground(new Color(230, 230, 230));
        schedulePanel.setBorder(BorderFactory.createTitledBorder("Agendamento de Áudio"));

        JPanel dateTimePanel = new JPanel(new FlowLayout());
        dateTimePanel.setBackground(new Color(230, 230, 230));
        dateSpinner = new JSpinner(new SpinnerDateModel());
        // The pattern only affects what is shown and typed; the model still holds a full Date.
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(dateSpinner, "dd/MM/yyyy");
        dateSpinner.setEditor(dateEditor);
        timeSpinner = new JSpinner(new SpinnerDateModel());
        JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(timeSpinner, "HH:mm:ss");
        timeSpinner.setEditor(timeEditor);
        dateTimePanel.add(dateSpinner);
        dateTimePanel.add(timeSpinner);

        JPanel daysOfWeekPanel = new JPanel(new FlowLayout());
        daysOfWeekPanel.setBackground(new Color(230, 230, 230));
        daysOfWeekPanel.add(new JLabel("Dias da semana:"));
        String[] daysOfWeek = { "Seg", "Ter", "Qua", "Qui", "Sex", "Sáb", "Dom" };
        dayCheckBoxes = new JCheckBox[daysOfWeek.length];
        for (int i = 0; i < daysOfWeek.length; i++) {
            dayCheckBoxes[i] = new JCheckBox(daysOfWeek[i]);
            daysOfWeekPanel.add(dayCheckBoxes[i]);
        }

        JPanel repeatPanel = new JPanel(new FlowLayout());
        repeatPanel.setBackground(new Color(230, 230, 230));
        repeatCheckBox = new JCheckBox("Repetir semanalmente");
        repeatPanel.add(repeatCheckBox);

        JPanel fileButtonsPanel = new JPanel(new FlowLayout());
        fileButtonsPanel.setBackground(new Color(230, 230, 230));
        buttonAddAudio = new JButton("Adicionar Áudio");
        buttonAddAudio.setBackground(new Color(160, 160, 160));
        buttonAddAudio.setForeground(Color.WHITE);
        buttonSchedule = new JButton("Agendar Áudio");
        buttonSchedule.setBackground(new Color(50, 120, 50));
        buttonSchedule.setForeground(Color.WHITE);
        buttonCancel = new JButton("Cancelar Agendamento");
        buttonCancel.setBackground(new Color(180, 50, 50));
        buttonCancel.setForeground(Color.WHITE);
        fileButtonsPanel.add(buttonAddAudio);
        fileButtonsPanel.add(buttonSchedule);
        fileButtonsPanel.add(buttonCancel);

        schedulePanel.add(dateTimePanel);
        schedulePanel.add(daysOfWeekPanel);
        schedulePanel.add(repeatPanel);
        schedulePanel.add(fileButtonsPanel);

        // Read-only; its text is rebuilt by updateAudioListTextArea after each schedule or cancel.
        audioListTextArea = new JTextArea(10, 40);
        audioListTextArea.setEditable(false);
        audioListTextArea.setBorder(BorderFactory.createTitledBorder("Áudios Agendados"));
        JScrollPane scrollPane = new JScrollPane(audioListTextArea);

        add(filePanel, BorderLayout.NORTH);
        add(schedulePanel, BorderLayout.CENTER);
        add(scrollPane, BorderLayout.SOUTH);

        configureButtonActions();

        // Shown last, so the frame only appears once its layout and listeners are complete.
        setVisible(true);
    }

    /**
     * The file label is the only place the chosen path is kept, so both file buttons write it and
     * the schedule handler parses it back out.
     */
    private void configureButtonActions() {
        buttonBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fileChooser = new JFileChooser();
                FileNameExtensionFilter filter = new FileNameExtensionFilter("Arquivos de Áudio", "mp3", "wav", "m4a");
                fileChooser.setFileFilter(filter);
                // Modal with a null parent, so the dialog is placed without reference to this
                // frame and the handler waits until it closes.
                int returnValue = fileChooser.showOpenDialog(null);
                // Cancelling the dialog leaves the label, and any path chosen earlier, unchanged.
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = fileChooser.getSelectedFile();
                    String audioFilePath = selectedFile.getAbsolutePath();
                    labelFile.setText("Arquivo selecionado: " + audioFilePath);
                }
            }
        });

        buttonAddAudio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same steps as the browse button: the chosen path only replaces the label text,
                // and nothing is added to audioSchedules here.
                JFileChooser fileChooser = new JFileChooser();
                FileNameExtensionFilter filter = new FileNameExtensionFilter("Arquivos de Áudio", "mp3", "wav", "m4a");
                fileChooser.setFileFilter(filter);
                int returnValue = fileChooser.showOpenDialog(null);
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = fileChooser.getSelectedFile();
                    String audioFilePath = selectedFile.getAbsolutePath();
                    labelFile.setText("Arquivo selecionado: " + audioFilePath);
                }
            }
        });

        buttonSchedule.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both casts hold because each spinner uses a SpinnerDateModel, whose values are
                // Date objects.
                Date selectedDate = (Date) dateSpinner.getValue();
                Date selectedTime = (Date) timeSpinner.getValue();
                // These deprecated getters read the time of day in the local time zone.
                int hour = selectedTime.getHours();
                int minute = selectedTime.getMinutes();
                int second = selectedTime.getSeconds();

                List<String> daysOfWeek = new ArrayList<>();
                for (int i = 0; i < dayCheckBoxes.length; i++) {
                    if (dayCheckBoxes[i].isSelected()) {
                        daysOfWeek.add(dayCheckBoxes[i].getText());
                    }
                }
                // With no weekday ticked the handler returns before reading the file or touching
                // any state.
                if (daysOfWeek.isEmpty()) {
                    JOptionPane.showMessageDialog(null, "Selecione pelo menos um dia da semana.");
                    return;
                }

                // The moment to play is the chosen date at the chosen time, and the delay is the
                // time in milliseconds from now until that moment.
                selectedDate = new Date(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDate(), hour, minute, second);
                // The deprecated Date constructor takes the year offset and zero-based month
                // exactly as getYear and getMonth return them, so the chosen day is rebuilt
                // unchanged in local time. Example: 14:30:15 on today's date with the clock at
                // 14:30:00 gives a delay of 15000 ms; at 14:30:20 it gives -5000 and is refused
                // below.
                long delay = selectedDate.getTime() - System.currentTimeMillis();
                // A moment that is not in the future is refused.
                if(delay <= 0) {
                    JOptionPane.showMessageDialog(null, "O horário de agendamento deve ser no futuro.");
                    return;
                }

                // The file path is recovered by stripping the label prefix, so the label text must
                // keep exactly the prefix set by the browse and add buttons; with no file chosen,
                // the label holds no path and nothing is scheduled.
                if (!labelFile.getText().startsWith("Arquivo selecionado: ")) {
                    JOptionPane.showMessageDialog(null, "Selecione um arquivo de áudio.");
                    return;
                }
                String audioFilePath = labelFile.getText().replace("Arquivo selecionado: ", "");
                // The delay is measured at this click; the entry is later queued with whatever its
                // getDelay returns, while the weekdays and repeat flag are only handed to
                // AudioSchedule.
                AudioSchedule audioSchedule = new AudioSchedule(selectedDate, delay, daysOfWeek, audioFilePath, repeatCheckBox.isSelected());
                audioSchedules.add(audioSchedule);
                updateAudioListTextArea();

                // Start the playback chain when this is the first schedule in the list
                if (audioSchedules.size() == 1) {
                    playNextAudio();
                }

                // With these three disabled, cancel is the only action left, and it is what
                // re-enables them.
                buttonBrowse.setEnabled(false);
                buttonAddAudio.setEnabled(false);
                buttonSchedule.setEnabled(false);

                // The playback has already been queued by this point, so the countdown runs while
                // this message is open.
                JOptionPane.showMessageDialog(null, "Áudio agendado para reprodução na data e hora especificadas.");
            }
        });

        buttonCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // shutdownNow stops pending tasks, but the old executor cannot accept new work, so
                // a fresh single-thread executor replaces it before anything else is scheduled.
                // Clearing the list and resetting the index must happen together, under the lock
                // that a playing task takes before it advances the index; a leftover index above
                // zero would make playNextAudio skip the first entries of a new list.
                synchronized (AudioSchedulerApp.this) {
                    scheduler.shutdownNow(); // Cancela todas as tarefas agendadas
                    scheduler = Executors.newScheduledThreadPool(1);
                    audioSchedules.clear(); // Limpa a lista de agendamentos
                    currentAudioIndex = 0; // Reinicia o índice de áudio atual
                }

                // Re-enabled outside the lock; this listener runs on the event thread like every
                // other Swing call here.
                buttonBrowse.setEnabled(true);
                buttonAddAudio.setEnabled(true);
                buttonSchedule.setEnabled(true);

                // The list is now empty, so this leaves the text area blank.
                updateAudioListTextArea();
                JOptionPane.showMessageDialog(null, "Agendamento cancelado.");
            }
        });
    }

    /**
     * Rebuilds the whole text from the list each time, numbering entries from 1 and using each
     * entry's toString; both callers are listeners, so it runs on the event thread.
     */
    private void updateAudioListTextArea() {
        audioListTextArea.setText("");
        for (int i = 0; i < audioSchedules.size(); i++) {
            AudioSchedule audioSchedule = audioSchedules.get(i);
            audioListTextArea.append("Áudio " + (i + 1) + ": " + audioSchedule.toString() + "\n");
        }
    }

    /**
     * Called from the event thread for the first entry and from the worker thread inside the
     * task's locked block; Java monitors are reentrant, so that nested call does not deadlock.
     * Once the index passes the end of the list nothing is queued and the chain stops.
     */
    private synchronized void playNextAudio() {
        if (currentAudioIndex < audioSchedules.size()) {
            AudioSchedule audioSchedule = audioSchedules.get(currentAudioIndex);
            long delay = audioSchedule.getDelay();
            // Cancel swaps the scheduler field under this same monitor, so the executor read here
            // is live, and the task keeps this reference to test later.
            ScheduledExecutorService executor = scheduler;
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Playback runs outside the lock, so a cancel on the event thread is not held
                    // up while audio plays.
                    audioSchedule.playAudio();
                    // The index is advanced only after playback returns, so the next schedule is
                    // never queued while the current one is still playing. Cancel resets
                    // currentAudioIndex and audioSchedules under the same lock; a cancel during
                    // playback has shut this executor down, so this chain ends here.
                    synchronized (AudioSchedulerApp.this) {
                        if (executor.isShutdown()) {
                            return;
                        }
                        currentAudioIndex++;
                        playNextAudio();
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * invokeLater builds the frame on the event thread, and main returns right away.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new AudioSchedulerApp();
            }
        });
    }
}
