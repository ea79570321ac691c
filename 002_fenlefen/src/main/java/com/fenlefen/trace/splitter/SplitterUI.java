/*
 * Shows a small window to pick a trace file and choose which splits to run. Pressing Run
 * optionally deletes the previous analysis output, then extracts sent and received message bodies,
 * then parses the file line by line for the level and thread splits. All work happens inside the
 * button handler on the event thread, so the window does not respond until it finishes. The
 * selected file is kept in defaultFileName, which every split reads.
 */
package com.fenlefen.trace.splitter;

import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SplitterUI extends JPanel {
	JCheckBox splitByLevelButton;
	JCheckBox splitByThreadButton;
	JCheckBox splitSentMsgsButton;
	JCheckBox splitRcvMsgsButton;
	JCheckBox cleanPreviousRun;
	JTextField fileName = new JTextField(15);
	JFileChooser fileChooser = new JFileChooser();
	/**
	 * Starts at trace/FenlefenGateway.trc under the VINSTDIR directory and is replaced by the
	 * chooser's selection.
	 */
	File defaultFileName = new File(new File(Config.getVDir("VINSTDIR"),
			"trace"), "FenlefenGateway.trc");

	public SplitterUI() {
		super(new BorderLayout());
		fileName.setText(defaultFileName.toString());
		fileName.setEditable(false);
		JButton openButton = new JButton("Open");
		openButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int retval = fileChooser.showOpenDialog(SplitterUI.this);
					if (retval == JFileChooser.APPROVE_OPTION) {
						File file = fileChooser.getSelectedFile();
						// The field shows only the file name after a choice, while the full path
						// is kept for processing.
						fileName.setText(file.getName());
						defaultFileName = file;
					}
				}
			});

		JPanel browsePanel = new JPanel(new GridLayout(0, 2));
		browsePanel.add(fileName);
		browsePanel.add(openButton);
		add(browsePanel, BorderLayout.BEFORE_LINE_BEGINS);

		splitByLevelButton = new JCheckBox("Split by level");
		splitByLevelButton.setSelected(true);
		splitByThreadButton = new JCheckBox("Split by thread");
		splitByThreadButton.setSelected(true);
		splitSentMsgsButton = new JCheckBox("Split by sent messages");
		splitSentMsgsButton.setSelected(true);
		splitRcvMsgsButton = new JCheckBox("Split by received messages");
		splitRcvMsgsButton.setSelected(true);
		cleanPreviousRun = new JCheckBox("Clean previous run");
		cleanPreviousRun.setSelected(true);
		JButton runButton = new JButton("Run");
		runButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cleaning first removes files left by earlier runs, for example threads that
					// no longer appear; the analysis directory is recreated when outputters next
					// ask for it.
					if (cleanPreviousRun.isSelected()) {
						cleanPreviousRun();
					}
					Trace.debug("Processing the file " + defaultFileName);

					if (splitSentMsgsButton.isSelected()) {
						splitSnd(defaultFileName);
					}
					if (splitRcvMsgsButton.isSelected()) {
						splitRcv(defaultFileName);
					}
					// The level and thread splits always parse the file, even with both boxes
					// cleared, though nothing is then written.
					splitDetails(defaultFileName,
							splitByLevelButton.isSelected(),
							splitByThreadButton.isSelected());
				}
			});

		JPanel checkPanel = new JPanel(new GridLayout(0, 1));
		checkPanel.add(splitByLevelButton);
		checkPanel.add(splitByThreadButton);
		checkPanel.add(splitSentMsgsButton);
		checkPanel.add(splitRcvMsgsButton);
		checkPanel.add(cleanPreviousRun);
		checkPanel.add(runButton);
		add(checkPanel, BorderLayout.LINE_END);
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

	}

	private void splitRcv(File file) {
		// Binds the received-header pattern and the rcv label, which is appended to each output
		// file name after the thread.
		SplitBySndRcv splitter = new SplitBySndRcv(defaultFileName) {
				public Pattern getRegEx() {
					return RegExLibrary.rcvPattern;
				}

				public String getType() {
					return "rcv";
				}
			};
		splitter.run();
	}

	private void splitSnd(File file) {
		SplitBySndRcv splitter = new SplitBySndRcv(file) {
				public Pattern getRegEx() {
					return RegExLibrary.sndPattern;
				}

				public String getType() {
					return "snd";
				}
			};
		splitter.run();
	}

	private void splitDetails(File file, boolean splitByLevel,
			boolean splitByThread) {
		try {
			FileInputStream fstream = new FileInputStream(file);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			// read all the lines.

			String line;
			FenlefenTraceParser parser = new FenlefenTraceParser(splitByLevel,
					splitByThread);
			// Each line goes to the parser in order, since unmatched lines inherit the preceding
			// entry.
			while ((line = br.readLine()) != null) {
				parser.parse(line);
			}
			in.close();
			// Closing the parser flushes the split files; without it buffered lines may never
			// reach disk.
			parser.close();
		} catch (Throwable t) {
			Trace.error(t);
		}
	}

	private void cleanPreviousRun() {
		deleteDirectory(TraceOutputter.getAnalysisDir());
	}

	/**
	 * Deletes files, recurses into subdirectories, then deletes the directory and returns that
	 * last result; a missing path gives false.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event-dispatching thread.
	 */
	private static void createAndShowGUI() {
		// Create and set up the window.
		JFrame.setDefaultLookAndFeelDecorated(true);
		JFrame frame = new JFrame("Split trace file");
		// Closing the window ends the whole program.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Create and set up the content pane.
		JComponent newContentPane = new SplitterUI();
		newContentPane.setOpaque(true);
		frame.setContentPane(newContentPane);

		// Display the window.
		frame.pack();
		frame.setVisible(true);
	}

	public static void main(String args[]) {
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					createAndShowGUI();
				}
			});
	}
}
