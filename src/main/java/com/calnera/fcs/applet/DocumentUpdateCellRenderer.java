/*
 * Draws each cell of the document-update file column with one of three reusable panels, picked by
 * the row's DocumentInfo status: an editing panel, a finished panel for ABORTED or COMPLETE, and
 * an upload panel with a progress bar for every other status. Each panel is built on first use and
 * then refilled on every call with the row's background, file icon, original-name text and new
 * file name, plus its status-specific parts. After a panel is chosen, the table row is resized to
 * the panel's preferred height, except for the row being edited. The localized texts are read once
 * in the constructor, and only when the config carries a locale.
 */
package com.calnera.fcs.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

final class DocumentUpdateCellRenderer implements TableCellRenderer
{
    private static final long serialVersionUID = 1L;
    /**
     * One border instance is shared by all three panels and several of their sub-panels, giving 3
     * pixels of padding on each side.
     */
    final static EmptyBorder _emptyBorder = new EmptyBorder( 3, 3, 3, 3 );
    /**
     * Text colour for the COMPLETE status message; ABORTED uses plain red instead.
     */
    final static Color _darkGreen = new Color( 0, 150, 0 );

    /**
     * Each panel is created on the first call that needs it and reused for every row after that,
     * so each render call overwrites everything the previous call set on the same panel.
     */
    EditPanel _panel = null;
    DonePanel _donePanel = null;
    UploadPanel _uploadPanel = null;

    DocumentConfigInfo _config = null;

    /**
     * These three texts stay null when the config has no locale.
     */
    String _uploadDoneMessage;
    String _uploadAbortedMessage;
    String _updateWith;

    public DocumentUpdateCellRenderer( DocumentConfigInfo info )
    {
        if ( info.getLocale() != null )
        {
            _updateWith = UploadDialogStringResource.getString( "UpdateWith", info.getLocale() ); 
            _uploadDoneMessage = UploadDialogStringResource.getString( "UploadDone", info.getLocale() );
            _uploadAbortedMessage = UploadDialogStringResource.getString( "UploadAborted", info.getLocale() );
        }
        _config = info;
    }

    /**
     * Dispatches on the row's status to one of the three panel builders, then makes the row
     * exactly as tall as the returned panel.
     */
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
    {
        Component c = null;

        // A null cell value yields a null component, and the row height is left untouched.
        if ( value != null )
        {
            // The cell value must be a DocumentInfo; any other type raises ClassCastException
            // here.
            DocumentInfo info = (DocumentInfo)value;
            DocumentInfo.Status status = info.getStatus();
    
            if ( status == DocumentInfo.Status.EDITING )
                c = getComponent( table, info, row, column );
    
            else if ( status == DocumentInfo.Status.ABORTED || status == DocumentInfo.Status.COMPLETE )
                c = getDoneComponent( table, info, row, column );
    
            else
                c = getUploadComponent( table, info, row, column );
        }

        // The row being edited is skipped, so its height is not reset from this renderer's panel
        // while the editor is shown there.
        if ( c != null
           &&
           table.getEditingRow() != row )
        {
            Dimension dim = c.getPreferredSize();
    
            // JTable.setRowHeight triggers a relayout and repaint, so it is called only when the
            // height differs; for example, a 70-pixel panel in a 16-pixel row sets 70 once, and
            // the next paint finds 70 and skips it.
            if ( table.getRowHeight( row ) != dim.height )
                table.setRowHeight( row, dim.height );
        }
    
        return c;
    }

    private Component getComponent( JTable table, DocumentInfo file, int row, int column )
    {
        if ( _panel == null )
            _panel = new EditPanel();

        Color color;
        // With a FileModel, the highlight follows the model's own per-row selection (the table
        // disables normal row selection); with any other model it falls back to the JTable's row
        // selection.
        if ( table.getModel() instanceof FileModel )
            color = ( (FileModel)table.getModel() ).isSelected( row ) ? table.getSelectionBackground() : table.getBackground();
        else
            color = table.isRowSelected( row ) ? table.getSelectionBackground() : table.getBackground();

        // The inner panels are opaque JPanels, so each needs the same colour or it would paint its
        // default background over the row colour.
        _panel.setBackground( color );
        _panel._panelCenter.setBackground( color );
        _panel._panelEast.setBackground( color );

        // The original file name is inserted into the "UpdateWith" text under the "file" key.
        _panel._originalNameLabel.setText( UploadDialogStringResource.format( _updateWith , "file", file.getOriginalFileName() ) );
        _panel._iconLabel.setIcon( ImageCache.getFileIcon(file.getOriginalFileName() ) );
        // The text field only shows the new name here; the renderer's panel is painted, not
        // interacted with.
        _panel._fileName.setText( file.getFileName() );

        return _panel;
    }

    private Component getDoneComponent( JTable table, DocumentInfo info, int row, int column )
    {
        if ( _donePanel == null )
            _donePanel = new DonePanel();

        Color color;
        if ( table.getModel() instanceof FileModel )
            color = ( (FileModel)table.getModel() ).isSelected( row ) ? table.getSelectionBackground() : table.getBackground();
        else
            color = table.isRowSelected( row ) ? table.getSelectionBackground() : table.getBackground();

        _donePanel.setBackground( color );
        _donePanel._panelCenter.setBackground( color );
        _donePanel._panelEast.setBackground( color );

        _donePanel._originalNameLabel.setText( UploadDialogStringResource.format( _updateWith , "file", info.getOriginalFileName() ) );
        _donePanel._iconLabel.setIcon( ImageCache.getFileIcon( info.getOriginalFileName() ) );

        _donePanel._fileName.setText( info.getFileName() );

        // Any status that reaches this branch and is not ABORTED is COMPLETE, given the dispatch
        // in getTableCellRendererComponent.
        if ( info.getStatus() == DocumentInfo.Status.ABORTED )
        {
            _donePanel._statusLabel.setForeground( Color.RED );
            _donePanel._statusLabel.setText( _uploadAbortedMessage );
            _donePanel._checkmarkIconLabel.setIcon( ImageCache.getUploadAbortedIcon() );
         }
        else
        {
            _donePanel._statusLabel.setForeground( _darkGreen );
            _donePanel._statusLabel.setText( _uploadDoneMessage );
            _donePanel._checkmarkIconLabel.setIcon( ImageCache.getUploadCompleteIcon() );
        }
        return _donePanel;
    }

    private Component getUploadComponent( JTable table, DocumentInfo info, int row, int column )
    {
        if ( _uploadPanel == null )
            _uploadPanel = new UploadPanel();

        Color color;
        if ( table.getModel() instanceof FileModel )
            color = ( (FileModel)table.getModel() ).isSelected( row ) ? table.getSelectionBackground() : table.getBackground();
        else
            color = table.isRowSelected( row ) ? table.getSelectionBackground() : table.getBackground();

        _uploadPanel.setBackground( color );
        _uploadPanel._panelCenter.setBackground( color );
        _uploadPanel._panelEast.setBackground( color );

        _uploadPanel._iconLabel.setIcon( ImageCache.getFileIcon( info.getOriginalFileName() ) );
        _uploadPanel._originalNameLabel.setText( UploadDialogStringResource.format( _updateWith , "file", info.getOriginalFileName() ) ); 
        _uploadPanel._fileName.setText( info.getFileName() );

        // The range and value are set again on every paint; for example, minimum 0, maximum 200
        // and count 50 draw the bar a quarter full.
        _uploadPanel._progressBar.setMinimum( info.getProgressMinimum() );
        _uploadPanel._progressBar.setMaximum( info.getProgressMaximum() );
        _uploadPanel._progressBar.setValue( info.getProgressCount() );
        return _uploadPanel;
    }

    /**
     * Layout: file icon on the left; in the centre, the original-name line across the full width,
     * then the file-name field with the browse icon to its right; on the right, the details icon
     * at the top.
     */
    private final class EditPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;
        JPanel _panelCenter = new JPanel();
        JPanel _panelEast = new JPanel();
        JLabel _originalNameLabel = new JLabel();
        JTextField _fileName = new JTextField();
        JLabel _showDetailsLabel = new JLabel();
        JLabel _iconLabel = new JLabel();
        JLabel _browseLabel = new JLabel();

        public EditPanel()
        {
            setBorder( _emptyBorder );
            setLayout( new BorderLayout() );

            add( _iconLabel, BorderLayout.WEST );
            _iconLabel.setBorder( _emptyBorder );

            _panelCenter.setLayout( new GridBagLayout() );
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets( 4, 4, 4, 4 );
            _panelCenter.add( _originalNameLabel, gbc );

            gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.CENTER;
            // RELATIVE makes the field the next-to-last cell of its grid row, so the browse label
            // added with REMAINDER ends that same row.
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets( 4, 4, 4, 4 );
            _panelCenter.add( _fileName, gbc );
             // The same constraints object is changed after the add, which is safe because
             // GridBagLayout stores its own copy of the constraints for each component.
             gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            _panelCenter.add( _browseLabel, gbc );
            _browseLabel.setIcon( ImageCache.getBrowseIcon() );
            _panelCenter.setBorder( new EmptyBorder( 1, 2, 1, 2 ) );
            add( _panelCenter, BorderLayout.CENTER );

            _panelEast.setBorder( _emptyBorder );
            _panelEast.setLayout( new BorderLayout() );
            _panelEast.add( _showDetailsLabel, BorderLayout.NORTH );
            // The empty label takes the leftover height, which keeps the details icon at the top.
            _panelEast.add( new JLabel(), BorderLayout.CENTER );
            _showDetailsLabel.setIcon( ImageCache.getDetailsIcon() );
            add( _panelEast, BorderLayout.EAST );
   
        }
    }

    /**
     * Layout: file icon on the left; original-name line, read-only file name and status text
     * stacked in the centre; the result icon at the bottom of the right column.
     */
    private final class DonePanel extends JPanel
    {
        private static final long serialVersionUID = 1L;
        JPanel _panelCenter = new JPanel();
        JPanel _panelEast = new JPanel();
        JLabel _originalNameLabel = new JLabel();
        JTextField _fileName = new JTextField();
        JLabel _statusLabel = new JLabel();
        JLabel _checkmarkIconLabel = new JLabel();
        JLabel _iconLabel = new JLabel();

        public DonePanel()
        {
            setBorder( _emptyBorder );
            setLayout( new BorderLayout() );

            add( _iconLabel, BorderLayout.WEST );
            _iconLabel.setBorder( _emptyBorder );

            _fileName.setEditable( false );

            _panelCenter.setLayout( new GridBagLayout() );
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets( 4, 4, 4, 4 );
            // Reusing one constraints object with REMAINDER puts each of the three components on
            // its own full-width grid row.
            _panelCenter.add( _originalNameLabel, gbc );
            _panelCenter.add( _fileName, gbc );
            _panelCenter.add( _statusLabel, gbc );
            _panelCenter.setBorder( _emptyBorder );
            add( _panelCenter, BorderLayout.CENTER );

            _panelEast.setBorder( _emptyBorder );
            _panelEast.setLayout( new BorderLayout() );
            _panelEast.add( _checkmarkIconLabel, BorderLayout.SOUTH );
            _panelEast.add( new JLabel(), BorderLayout.CENTER );

            add( _panelEast, BorderLayout.EAST );
        }
    }

    /**
     * Laid out like DonePanel, but with a progress bar in place of the status text and the
     * in-progress icon at the bottom right.
     */
    private final class UploadPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;
        JPanel _panelCenter = new JPanel();
        JPanel _panelEast = new JPanel();
        JLabel _originalNameLabel = new JLabel();
        JTextField _fileName = new JTextField();
        JLabel _abortLabel = new JLabel();
        JLabel _iconLabel = new JLabel();
        JProgressBar _progressBar = new JProgressBar();

        public UploadPanel()
        {
            setBorder( _emptyBorder );
            setLayout( new BorderLayout() );

            add( _iconLabel, BorderLayout.WEST );
            _iconLabel.setBorder( _emptyBorder );

            _fileName.setEditable( false );

            _panelCenter.setLayout( new GridBagLayout() );
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets( 4, 4, 4, 4 );
            _panelCenter.add( _originalNameLabel, gbc );
            _panelCenter.add( _fileName, gbc );
            _panelCenter.add( _progressBar, gbc );
            _panelCenter.setBorder( _emptyBorder );
            add( _panelCenter, BorderLayout.CENTER );

            _panelEast.setBorder( _emptyBorder );
            _panelEast.setLayout( new BorderLayout() );
            _panelEast.add( _abortLabel, BorderLayout.SOUTH );
            _panelEast.add( new JLabel(), BorderLayout.CENTER );
            // This icon is fixed when the panel is built; the renderer never changes it.
            _abortLabel.setIcon( ImageCache.getUploadInProgressIcon() );
            add( _panelEast, BorderLayout.EAST );
        }
    }

}
