/*
 * Shows upload progress as a dialog and receives the StatusMonitor callbacks. start records the
 * totals, startFile advances the file count and shows the dialog on its first call, and
 * updateStatus accumulates bytes and refreshes the bar and time estimate about once per percent.
 * end hands completion back to the UploadController. start, startFile and updateStatus each check
 * the controller's abort flag and throw to unwind the upload once Cancel has been confirmed.
 */
package com.calnera.fcs.applet;

import com.calnera.client.fcs.StatusMonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog implements StatusMonitor {

	private static final long	serialVersionUID		= 1L;

	UploadController _upload;

	private JLabel _fileLabel;
	private JLabel _timeLabel;
	private JProgressBar _progressBar;
	/**
	 * Bytes received since the bar was last refreshed; it is reset to zero each time a refresh
	 * happens.
	 */
	private int _lastProgress;	
	/**
	 * One hundredth of the total bytes, used as the refresh threshold; totals under 100 bytes give
	 * 0, so every update then refreshes.
	 */
	private long _onePercent;				
	private Locale _locale;
	private long _totalTransferBytes = 0;
	private long _startTime = 0;	
	private int _totalFiles;
	private int _transferFileCount;
	private long _totalBytes;

	/**
	 * Set when the total exceeds the int range that JProgressBar accepts, so makeInt then scales
	 * all bar values down by 1000.
	 */
	private boolean _reduceSize = false;
	
	public ProgressDialog(UploadController upload, Locale locale) {
		_upload = upload;
		_locale = locale;
		setTitle(UploadDialogStringResource.getString("ProgressDialogTitle", _locale)); //$NON-NLS-1$
		getContentPane().setLayout(new BorderLayout(10, 10));
		// An empty label fills the centre so the label, bar and button panel sits at the bottom.
		getContentPane().add("Center", new JLabel()); //$NON-NLS-1$
		// Make a panel to hold the label and the progress bar
		JPanel p = new JPanel();
		GridBagLayout lay = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2); // Add a little padding around the
											// rows
		p.setLayout(lay);
		getContentPane().add("South", p); //$NON-NLS-1$

		// Construct a label that goes right above the progress bar
		_fileLabel = new JLabel(UploadDialogStringResource.getString("FileNameAndCount", _locale)); //$NON-NLS-1$
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		lay.setConstraints(_fileLabel, c);
		c.fill = GridBagConstraints.NONE; // Components will not fill dialog
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		p.add(_fileLabel);

		_progressBar = new JProgressBar();
		_progressBar.setStringPainted(true);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		lay.setConstraints(_progressBar, c);
		c.fill = GridBagConstraints.NONE; // Components will not fill dialog
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		p.add(_progressBar);

		_timeLabel = new JLabel(UploadDialogStringResource.getString("TimeRemainingSeconds", _locale)); //$NON-NLS-1$
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		lay.setConstraints(_timeLabel, c);
		c.fill = GridBagConstraints.NONE; // Components will not fill dialog
		c.weightx = 0;
		p.add(_timeLabel);

		JButton cancelButton = new JButton(UploadDialogStringResource.getString("CancelButton", _locale)); //$NON-NLS-1$
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				Object options[] = new Object[] {
						UploadDialogStringResource.getString("YesButton", _locale),
						UploadDialogStringResource.getString("NoButton", _locale) };
				// Only the first option, Yes, aborts the upload; choosing No or closing the prompt
				// leaves the upload running.
				if (JOptionPane.showOptionDialog(ProgressDialog.this,
						UploadDialogStringResource.getString("CancelMessage", _locale),
						UploadDialogStringResource.getString("CancelTitle", _locale),
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE, null,
						options, options[0]) == 0)
					_upload.abort();
			}
		});
		c.gridwidth = GridBagConstraints.REMAINDER;
		lay.setConstraints(cancelButton, c);
		p.add(cancelButton);
	}

	/**
	 * For example, 5,000,000,000 bytes exceeds Integer.MAX_VALUE, so the bar maximum becomes
	 * 5,000,000 and one percent is 50,000,000 bytes.
	 */
	public void start(long total_bytes, int total_files) {
		checkForCancel();
		_totalFiles = total_files;
		_totalBytes = total_bytes;
		_onePercent = _totalBytes / 100;
		if (total_bytes > Integer.MAX_VALUE) {
			_reduceSize = true;
		}
		_progressBar.setMinimum(0);
		_progressBar.setMaximum(makeInt(total_bytes));
		_totalTransferBytes = 0;
		_startTime = System.currentTimeMillis();
		_transferFileCount = 0;
	}

	public void startFile(String file_name, long file_size) {
		checkForCancel();
		_transferFileCount++;
		if (_fileLabel != null) {
			_fileLabel.setText(
					UploadDialogStringResource.format(
							UploadDialogStringResource.getString("FileNameAndCount", _locale),
							"name", file_name, //$NON-NLS-1$
							"count", Integer.toString(_transferFileCount), //$NON-NLS-1$
							"total", Integer.toString(_totalFiles))); //$NON-NLS-1$
		}
		// The dialog appears only when the first file starts and is sized at least 250 by 125
		// before setVisible centres it.
		if (!isShowing()) {
			pack();
			doLayout();
			Dimension dim = this.getSize();
			if (dim.width < 250)
				dim.width = 250;
			if (dim.height < 125)
				dim.height = 125;
			setSize(dim);
			setVisible(true);
		}		
	}

	public void updateStatus(int bytes) {
		checkForCancel();
		_totalTransferBytes += bytes;
		_lastProgress += bytes;
		// With a total of 10,000 bytes the threshold is 100, so two updates of 60 bytes trigger a
		// refresh at 120. The estimate is elapsed/progress minus elapsed: 20,000 ms at 25% gives
		// 80,000 − 20,000 = 60,000 ms, which is 60 s, and that shows as 1 minute.
		if (_lastProgress > _onePercent) {
			_lastProgress = 0;
			_progressBar.setValue(makeInt(_totalTransferBytes));
			double progress = (double) (_totalTransferBytes)
					/ (double) (_totalBytes);
			_progressBar.setString(Math.round(progress * 100.0) + "%"); //$NON-NLS-1$
			long time = System.currentTimeMillis() - _startTime;
			long remainingSeconds = Math.round(time / progress - time) / 1000;
			long remainingHours = remainingSeconds / 3600;
			long remainingMinutes = remainingSeconds / 60;
			// The increment comes after hours and minutes are derived, so it only affects the
			// seconds display, where an estimate of 0 shows as 1.
			remainingSeconds++;
			String timeString;
			if (remainingHours > 0) { // show the hours
				timeString = UploadDialogStringResource.format(
						UploadDialogStringResource.getString("TimeRemainingHours", _locale), "hours", //$NON-NLS-1$
						Long.toString(remainingHours));
			} else if (remainingMinutes > 0) { // show the minutes time
				timeString = UploadDialogStringResource.format(
						UploadDialogStringResource.getString("TimeRemainingMinutes", _locale), "minutes", //$NON-NLS-1$
						Long.toString(remainingMinutes));
			} else { // show the seconds time
				timeString = UploadDialogStringResource.format(
						UploadDialogStringResource.getString("TimeRemainingSeconds", _locale), "seconds", //$NON-NLS-1$
						Long.toString(remainingSeconds));
			}
			_timeLabel.setText(timeString);
		}
	}

	/**
	 * The unchecked exception carries no message and stops the upload by propagating out of
	 * whichever callback the upload code is running.
	 */
	private void checkForCancel() {
		if (_upload.isAborted()) { // The Cancel button was clicked
			throw new RuntimeException(); // Force the upload to stop.
		}
	}

	public void endFile() {		
	}
	
	/**
	 * Completion is delegated to the controller; this method does not hide the dialog itself.
	 */
	public void end() {
		_upload.uploadComplete();
	}	
	
	/**
	 * Scales a byte count to a bar value; with the reduced scale, 5,000,000,000 becomes 5,000,000.
	 */
	private int makeInt(long llong) {
		return (int) (llong / (_reduceSize ? 1000 : 1));
	}
	
	/**
	 * Centring uses the current size, so startFile sets the size before calling this.
	 */
	@Override
	public void setVisible(boolean flag) {
		if (flag) {
			// Center the window
			Dimension dScreen = this.getToolkit().getScreenSize();
			Dimension dWindow = this.getSize();
			setLocation((dScreen.width - dWindow.width) / 2, (dScreen.height - dWindow.height) / 2);
		}
		super.setVisible(flag);
	}
	
}
