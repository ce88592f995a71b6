package com.calnera.fcs.applet;

// the main program for the drop files applet
public class DocumentUploadApplet extends DocumentApplet
{
    private static final long serialVersionUID = 1L;

    public void init()
    {
        setLookAndFeel();
        super.init( new DocumentUploadTable( this ), true );
    }

    public void setSize( int w, int h )
    {
        super.setSize( w, h );
        // Re-lays out the content pane so it follows the new size.
        getContentPane().validate();
    }

}
