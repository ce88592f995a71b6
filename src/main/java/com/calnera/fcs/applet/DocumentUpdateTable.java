/*
 * Sets up a document table in which each row's new file can be replaced by dragging a single file
 * from outside and dropping it on that row. init must run after construction: it adds the "file"
 * column with its renderer, editor and header, fixes the width of the selection-checkbox column,
 * and copies the format settings from the config. During a drag, allowDrop accepts only a
 * one-entry file list over a row while no upload runs. dragOver paints a highlight over the
 * hovered row directly onto the table and remembers that rectangle, and dragFeedback repaints it
 * away when the row changes, the drag exits or the drop happens. drop gives each non-directory
 * dropped file to the row's FileInfo and fires an update for that row.
 */
package com.calnera.fcs.applet;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class DocumentUpdateTable extends DocumentTable
{
    private static final long serialVersionUID = 1L;

    /**
     * -1 means no row is highlighted, matching what rowAtPoint returns outside all rows.
     */
    private int _dragHighLightedRow = -1;
    /**
     * Area painted by hand during a drag; it stays on screen until repainted, so it is kept in
     * order to erase it.
     */
    private Rectangle _dragDirtyRegion = null;

    public DocumentUpdateTable( UploadController controller )
    {
        super( controller );
    }

    public void init( DocumentConfigInfo info )
    {
        super.init( true );

        String header = UploadDialogStringResource.getString( "FileHeader", info.getLocale() );

        FileModel model = getModel();
        model.setHasSelectionColumn( true );
        // The column is added under the header text, and the next lookup finds it by that same
        // text.
        model.addColumn( "file", header );

        JTable table = getTable();
        TableColumn column = table.getColumn( header );
        column.setCellRenderer( new DocumentUpdateCellRenderer( info ) );
        column.setCellEditor( new DocumentUpdateCellEditor( new JCheckBox(), this, info ) );
        column.setHeaderRenderer( new LeftJustifiedHeaderRenderer() );

        // Normal row selection is off; the selection column in the model drives the highlight that
        // the renderer draws.
        table.setRowSelectionAllowed( false );
        table.setColumnSelectionAllowed( false );
        table.setShowVerticalLines( true );
        table.setAutoResizeMode( JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS );
        table.getTableHeader().setReorderingAllowed( false );
        table.getTableHeader().setResizingAllowed( false );

        validate();

        // The selection column, looked up by the identifier " ", is fixed to the checkbox's
        // preferred width plus 6 pixels by setting both min and max; for example, a 21-pixel
        // checkbox gives a 27-pixel column. JTable.getColumn throws IllegalArgumentException if no
        // such column exists.
        int checkBoxWidth = new JCheckBox().getPreferredSize().width;
        table.getColumn( " " ).setMaxWidth( checkBoxWidth + 6 );
        table.getColumn( " " ).setMinWidth( checkBoxWidth + 6 );
        table.getColumn( " " ).setHeaderRenderer( new CheckboxHeaderRenderer( this ) );

        _formats = info.getFormats();
        _defaultFormat = info.getDefaultFormat();
    }

    /* this is called to check if the drop action should be allowed
    */
    public void dragEnter( DropTargetDragEvent event )
    {
        // Only the copy action is offered to the drag source.
        if ( allowDrop( event ) )
            event.acceptDrag( DnDConstants.ACTION_COPY );
        else
            event.rejectDrag();
    }

    public void dragExit( DropTargetEvent primaryEvent )
    {
        dragFeedback( null );
    }

    public void dragOver( DropTargetDragEvent primaryEvent )
    {
        if ( allowDrop( primaryEvent ) )
        {
            Point point = primaryEvent.getLocation();
            dragFeedback( point );
        }
    }

    public void dropActionChanged( DropTargetDragEvent primaryEvent )
    {
    }

    public synchronized void drop( DropTargetDropEvent primaryEvent )
    {
        Point point = primaryEvent.getLocation();
        int row = getTable().rowAtPoint( point );
        // The highlight is cleared first, so it disappears whether the drop is then accepted or
        // rejected.
        dragFeedback( null );

        // A drop outside every row is rejected.
        if ( row == -1 )
        {
            primaryEvent.rejectDrop();
            return;
        }

        FileInfo file = getModel().getFile( row );

        try
        {
            Transferable transferable = primaryEvent.getTransferable();

            if ( transferable.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) )
            {
                // The drop is accepted before the transfer data is read, as the Java drag-and-drop
                // API expects.
                primaryEvent.acceptDrop( DnDConstants.ACTION_COPY );

                List fileList = (List)transferable.getTransferData( DataFlavor.javaFileListFlavor );

                Iterator iterator = fileList.iterator();
                // Directories are skipped, and each remaining file replaces the previous one, so
                // with several files the last one wins; for example, a list holding a folder and
                // a.txt sets a.txt.
                while ( iterator.hasNext() )
                {
                    File tmpFile = (File)iterator.next();

                    if ( !tmpFile.isDirectory() )
                    {
                        // Editing on this row is stopped before setFile, so any value the editor
                        // commits lands first and the dropped file is set after it.
                        if ( getTable().getEditingRow() == row
                            &&
                            getTable().getCellEditor() != null )
                        {
                            getTable().getCellEditor().stopCellEditing();
                        }

                        file.setFile( tmpFile );
                        getModel().fireTableRowsUpdated( row, row );
                    }
                }

                DropTargetContext context = primaryEvent.getDropTargetContext();
                // Success is reported even when every dropped entry was a directory and nothing
                // changed.
                context.dropComplete( true );
            }

            else
                primaryEvent.rejectDrop();
        }

        catch ( IOException exception )
        {
            exception.printStackTrace();
            // A failed read reports the drop as unsuccessful to the drag source.
            primaryEvent.getDropTargetContext().dropComplete( false );
        }

        catch ( UnsupportedFlavorException ufException )
        {
            ufException.printStackTrace();
            primaryEvent.getDropTargetContext().dropComplete( false );
        }
    }

    private void dragFeedback( Point point )
    {
        // A null point clears the highlight without setting a new one.
        int row = point == null ? -1 : getTable().rowAtPoint( point );

        // dragOver fires repeatedly while the pointer moves, so painting happens only when the
        // hovered row changes.
        if ( _dragHighLightedRow != row )
        {
            _dragHighLightedRow = row;

            if ( null != _dragDirtyRegion )
            {
                // paintImmediately redraws the old rectangle from the table's normal painting,
                // which erases the previous highlight.
                getTable().paintImmediately( _dragDirtyRegion );
                _dragDirtyRegion = null;
            }

            if ( row != -1 )
            {
                Graphics g = getTable().getGraphics();
                // The union of the first and last column cells covers the whole row; for example,
                // cells spanning x 0 to 27 and 27 to 400 give one rectangle from 0 to 400 at the
                // row's y and height.
                _dragDirtyRegion = getTable().getCellRect( row, 0, false ).union( getTable().getCellRect( row, getTable().getColumnCount() - 1, false ) );
                // Drawn straight through getGraphics rather than in paint, so any normal repaint
                // of that area also removes it.
                g.setColor( DROP_FEEDBACK_COLOR );
                g.fillRect( (int)_dragDirtyRegion.getX(), (int)_dragDirtyRegion.getY(), (int)_dragDirtyRegion.getWidth(), (int)_dragDirtyRegion.getHeight() );
                g.dispose();
            }
        }
    }

    protected boolean allowDrop( DropTargetDragEvent event )
    {
        boolean allow = false;

        try
        {
            // No drop is offered while an upload is running.
            if ( !isUploading() )
            {
                Transferable transferable = event.getTransferable();

                if ( transferable.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) )
                {
                    List list = (List)transferable.getTransferData( DataFlavor.javaFileListFlavor );
                    // Exactly one entry is required; a single directory still passes here but is
                    // then skipped in drop.
                    allow = list.size() == 1;
                }

                // only allow drop if it is on top of a row
                if ( allow )
                    allow = getTable().rowAtPoint( event.getLocation() ) != -1;
            }
        }

        catch ( IOException exception )
        {
            // A failure to read the dragged data denies the drop instead of propagating.
            allow = false;
            exception.printStackTrace();
        }

        catch ( UnsupportedFlavorException ufException )
        {
            allow = false;
            ufException.printStackTrace();
        }

        return allow;
    }
}
