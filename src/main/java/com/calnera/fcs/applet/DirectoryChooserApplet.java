/*
 * An applet that shows a read-only text field holding a directory path, and public methods that
 * let a caller open a directories-only chooser, read the path or clear it. init reads the locale,
 * debug and initialDirectory applet parameters. browseDirectories queues work on the Swing event
 * thread that applies a look and feel and then runs FileChooserRunner through
 * AccessController.doPrivileged. The chosen absolute path is written back into the shared text
 * field, which getDirectory reads and resetDirectory clears, and the locale from init also becomes
 * the chooser's default locale.
 */
package com.calnera.fcs.applet;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

	public class DirectoryChooserApplet extends JApplet
	{
		private JTextField    _directory    = new JTextField();
	    private String        _dialogTitle  = null;
	    /**
	     * Starts null, so the first setLookAndFeel call stores a class name here, and later calls
	     * reuse it.
	     */
	    private String        _LAF          = null;    
	    
		private Locale _locale = Locale.getDefault();
	    
		/**
		 * Stays false until init reads the debug parameter.
		 */
		private boolean _debug = false;
		
		private static final long serialVersionUID = 1L;

	    
	    public DirectoryChooserApplet()
	    {
	    	if (_debug)
	    	{
	    		System.out.println("DirectoryChooserApplet constructor <<" + this + ">>");
	    	}
	    }

	    public void init()
	    {
	      super.init();
	     
	      String locale = getParameter("locale");
	      if (locale!=null)
	      {
	          // Splits on underscores, so "fr_CA" gives language fr, country CA and an empty
	          // variant; the tokenizer skips empty tokens, so "_CA" gives language CA.
	          StringTokenizer stringtokenizer = new StringTokenizer(locale, "_");
	          String language = "";
	          String country = "";
	          String variant = "";
	          
	          if (stringtokenizer.hasMoreTokens()) language = stringtokenizer.nextToken(); 
	          if (stringtokenizer.hasMoreTokens()) country = stringtokenizer.nextToken(); 
	          if (stringtokenizer.hasMoreTokens()) variant = stringtokenizer.nextToken();
	          
	          _locale = new Locale(language, country, variant);
	          
	      }
	      
	      String debug      = getParameter("debug");
	      _debug = "true".equalsIgnoreCase(debug);
	      
	      String initialDirectory = getParameter("initialDirectory");
	      if (initialDirectory!=null)
	      {
		      _directory.setText(initialDirectory);
		      // Putting the caret at 0 keeps the start of a long path in view.
		      _directory.setCaretPosition(0);
	      }
	      
	      // Read-only, so the chooser and resetDirectory are the only ways the path changes.
	      _directory.setEditable(false);
	      getContentPane().add(_directory);
	      getContentPane().validate();
	      
	  	if (_debug)
	  	{
	  		System.out.println("init <<" + this + ">>");
	  	}
	    }

	    public void start()
	    {
	      super.start();
	      if (_debug)
	      {
	    	  System.out.println("start <<" + this + ">>");
	      }
	    }

	    public void stop()
	    {
	      super.stop();
	      if (_debug)
	      {
	    	  System.out.println("stop <<" + this + ">>");
	      }
	    }

	    public void destroy()
	    {
	      super.destroy();
	      if (_debug)
	      {
	    	  System.out.println("destroy <<" + this + ">>");
	      }
	    }

	    public Locale getLocale()
	    {
	        return _locale;
	    }
	    
	    public String getDirectory()
	    {
	   	  if (_debug)
		  {
		      System.out.println("getDirectory <<" + _directory.getText() + ">>");
		  }
	    	  
	      return _directory.getText();
	    }
	    
		public void resetDirectory()
		{
		  if (_debug)
		  {
		      System.out.println("resetDirectory");
		  }
	    	  
		  _directory.setText("");
		}

	    protected void setLookAndFeel()
	    {
	        // A non-empty value is matched case-insensitively against installed look-and-feel
	        // display names and replaced by that entry's class name; if nothing matches, it is
	        // passed on unchanged, so a full class name also works.
	        if (_LAF!=null && _LAF.length()!=0 )
	        {
	              //normalize the look and feel
				UIManager.LookAndFeelInfo aLookAndFeelInfo[] = UIManager.getInstalledLookAndFeels();
				
				for (int i=0; i<aLookAndFeelInfo.length; i++)
				{
					if ( aLookAndFeelInfo[i].getName().equalsIgnoreCase(_LAF) )
					{
						_LAF = aLookAndFeelInfo[i].getClassName();
						break;
					}
				}
			}
	        else
	        {
	          _LAF = UIManager.getSystemLookAndFeelClassName();
	          // An empty system class name falls back to the cross-platform look and feel.
	          if (_LAF.length()==0)
	          {
	            _LAF = UIManager.getCrossPlatformLookAndFeelClassName();
	          }
	        }

	        // A failure only prints a message and leaves the current look and feel in place.
	        try 
	        {
	          UIManager.setLookAndFeel(_LAF);
	        } catch (Exception ex) 
	        {
	          System.err.println("Couldn't load look and feel");
	        }
	    }

	    public void browseDirectories()
	    {
	    	if (_debug)
			{
				System.out.println("browseDirectories");
			}
	    	
	        // invokeLater returns at once, so a getDirectory call made straight after this still
	        // sees the old path.
	        SwingUtilities.invokeLater(new Runnable()
	        {
				public void run()
				{
	                //Whatever happens we still need to set our look and feel
	                setLookAndFeel();
	                    // Open the chooser with the applet's privileges
	                AccessController.doPrivileged(new FileChooserRunner());
	           } 
	        });
	    }

	    // Custom internal class that allows access to the file system if privileges allow
	    class FileChooserRunner implements PrivilegedAction
	    {
	        public Object run()
	        {
	                //Put up the directory chooser and keep the selected directory
	            	JFileChooser.setDefaultLocale(_locale);
	                JFileChooser chooser = new JFileChooser();
	                
	                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

	                String initialDirectory = _directory.getText();
	                // With empty text, or with a path that is not an existing directory, the
	                // chooser opens at its default directory.
	                if (initialDirectory.length()>0)
	                {
	                  File focusDir = new File(initialDirectory);
	                  if (focusDir.isDirectory()) 
	                	  chooser.setCurrentDirectory(focusDir);
	                }
	                
	                if (_dialogTitle!=null) 
	                	chooser.setDialogTitle(_dialogTitle);
	                
	                
	                
	                // The dialog blocks until closed, and only an approval updates the field;
	                // cancelling keeps the previous path.
	                if (chooser.showOpenDialog(DirectoryChooserApplet.this) == JFileChooser.APPROVE_OPTION) 
	                {
	                  File newDir = chooser.getSelectedFile();
	                  _directory.setText(newDir.getAbsolutePath());
	                  _directory.setCaretPosition(0);
	                }

	            // browseDirectories does not use the result of doPrivileged, so null is enough
	            // here.
	            return(null);
	        }
	    }
}
