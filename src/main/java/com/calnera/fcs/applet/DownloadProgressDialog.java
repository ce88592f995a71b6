/*
 * Shows a dialog with a file-name label and a Cancel button while a download runs, driven by
 * StatusMonitor callbacks. updateStatus first asks the applet whether it was aborted and throws if
 * so; its first call records the start time, and later calls queue the dialog to appear once more
 * than 1.2 seconds have passed. setFileName updates the label and, while the dialog is hidden,
 * packs it to at least 250 by 125 pixels. setVisible centres the dialog on screen before showing
 * it, and Cancel aborts the applet and hides the dialog.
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
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The DownloadProgressDialog is a Swing dialog that presents download progress to the user.
 **/
public class DownloadProgressDialog extends JDialog implements StatusMonitor
{
    private static final long serialVersionUID = 1L;
    
    //main part of the applet
    FileDownloadApplet _applet;
    private JLabel _fileLabel;
    private int _lastProgress;
    private long _onePercent;
    private Locale _locale;
    private long _totalTransferBytes = 0;
    private long _startTime = 0;
    private int _totalFiles;
    private int _transferFileCount;
    private long _totalBytes;
    private boolean _reduceSize = false;
    
   /**
    * Constructor
    *
    **/
    public DownloadProgressDialog(FileDownloadApplet applet, Locale locale)
    {
        super();
        
        _applet = applet;
	_locale = locale;
                
        setTitle(DownloadDialogStringResource.getString( DownloadDialogStringResource.ProgressDialogTitle, locale));                  
        
	getContentPane().setLayout(new BorderLayout(10, 10));
	
	// An empty label fills the centre region, so the visible controls sit in the South panel below
	// it.
	getContentPane().add("Center", new JLabel());
	
        //create JPanel
        
        JPanel overallPanel = new JPanel();
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2,2,2,2);

        
        overallPanel.setLayout(gridBag);
        
        getContentPane().add("South", overallPanel);

        //add file label
        
        _fileLabel = new JLabel(DownloadDialogStringResource.getString( DownloadDialogStringResource.FileNameAndCount, locale));
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // GridBagLayout.setConstraints stores a copy, so c can be reset and reused for the next
        // component.
        gridBag.setConstraints(_fileLabel, c);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        overallPanel.add(_fileLabel);       

        //add seconds label
        JLabel secondsLabel = new JLabel(" ");
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(secondsLabel, c);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        overallPanel.add(secondsLabel);  

        //add cancel button
        
        
        JButton button = new JButton(DownloadDialogStringResource.getString( DownloadDialogStringResource.CancelButton, locale));
        button.addActionListener(new ActionListener()
            {
                public void actionPerformed( ActionEvent ev)
                {
                    // The transfer itself is not interrupted here; checkForCancel reads the
                    // applet's wasAborted on each later updateStatus call.
                    _applet.abort();
		    setVisible( false);
                }
            }
        );              
        // REMAINDER puts the button on its own row, and fill NONE keeps it at its preferred width,
        // centred by the default anchor.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(button, c);
        overallPanel.add(button);
                
        //done creating JPanel
                
    }
    
    public void start( long length, int files)
    {
    }

    public void startFile( String filename, long length)
    {
    }

    public void updateStatus( int transferBytes)
    {
	checkForCancel();
	// A start time of zero means no update has arrived yet, so the first call only records the
	// time and can never show the dialog.
	if ( _startTime == 0)
	{
	    _startTime  =System.currentTimeMillis();
	}
	else if ( !isShowing())
	{
	    // only show the dialog once the transfer has taken longer than 1.2 seconds
	    if ( System.currentTimeMillis() - _startTime > 1200) 
	    {
		// Swing components are changed on the event dispatch thread, so showing is queued there
		// instead of done on the calling thread.
		SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
					    setVisible( true);
					}
				}
			);
	    }
	}
    }

    private void checkForCancel()
    {
	if ( _applet.wasAborted())
	{
	    System.out.println( "progress applet was aborted");
	    // The unchecked exception unwinds through whatever code called updateStatus, ending the
	    // download at that point.
	    throw new RuntimeException();
	}
    }

    public void endFile()
    {
    }

    public void end()
    {
    }

    /**
     * Sets the filename text in the dialog.
     */
    public void setFileName(String fileName)
    {
        // Guards against a label that has not been created.
        if (_fileLabel != null)
        {
            _fileLabel.setText(fileName);
        }
        
        //if the dialog is not yet visible, fix its size
        
        if ( ! isShowing())
        {
            //make sure we have correct sizing
            pack();
            
            //make sure we have correct layout
            doLayout();
            
            // The packed size is raised to the minimums: for example 180x90 becomes 250x125, while
            // 300x90 becomes 300x125.
            Dimension dimension = getSize();
            
            if ( dimension.width < 250)
                dimension.width = 250;
            
            if ( dimension.height < 125)
                dimension.height = 125;
                
            setSize( dimension);
            
        }
            
    }    
		

    private int makeInt(long value)
    {
	// Divides by 1000 only when _reduceSize is set, so 5,000,000 becomes 5000; otherwise the value
	// is only narrowed to int.
	return (int) (value / (_reduceSize ? 1000 : 1));
    }
    
    /**
     * Sets if the transfer dialog is visible or not. The dialog is centered
     * in the screen before being made visible.
     */
    public void setVisible(boolean flag)
    {
        // The top-left corner is half the leftover screen space: a 250x125 dialog on a 1920x1080
        // screen goes to (835, 477), with integer division dropping the half pixel.
        if (flag == true)
        {
            //Get the screen dimension
            Dimension screen = getToolkit().getScreenSize();
            Dimension mySize = getSize();
    
            setLocation((screen.width - mySize.width)/2,
            (screen.height - mySize.height)/2 );
        }
        super.setVisible(flag);
    }
}
