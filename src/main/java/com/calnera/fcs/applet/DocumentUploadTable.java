package com.calnera.fcs.applet;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * DocumentUploadTable is the table where the user can add and modify a list of files
 * to be uploaded to the server.
 */
public class DocumentUploadTable extends DocumentTable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Creates the table for the given upload controller.
     */
    public DocumentUploadTable(UploadController controller)
    {
	super(controller);
    }

    /**
     * Initializes the table columns, renderers and editors.
     */
    public void init(DocumentConfigInfo configInfo)
    {
	super.init(true);

        // The header text is also the column's lookup key in getColumn below, so both must come
        // from this one localized string.
        String fileHeader = UploadDialogStringResource.getString("FileHeader", configInfo.getLocale());

        FileModel model = getModel();

        // Add the new columns
        model.setHasSelectionColumn(true);
        model.addColumn("file", fileHeader);

        JTable myTable = getTable();

        // JTable.getColumn matches by identifier and throws IllegalArgumentException if no column
        // matches the header text.
        TableColumn column = myTable.getColumn(fileHeader);

        column.setCellRenderer(new DocumentUploadCellRenderer(configInfo));
        column.setCellEditor(new DocumentUploadCellEditor(new JCheckBox(), this, configInfo));
        column.setHeaderRenderer(new LeftJustifiedHeaderRenderer());

        myTable.setRowSelectionAllowed(false);
        myTable.setColumnSelectionAllowed(false);
        myTable.setShowVerticalLines(true);
        myTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        myTable.getTableHeader().setReorderingAllowed(false);
        myTable.getTableHeader().setResizingAllowed(false);

        validate();

        // The selection column enabled above is found by its " " header. Min and max width are
        // both set to the check box's preferred width plus 6 pixels, so the column cannot resize.
        // For example, 21 pixels gives 27.
        int checkBoxWidth = (new JCheckBox()).getPreferredSize().width;
        myTable.getColumn(" ").setMaxWidth(checkBoxWidth + 6);
        myTable.getColumn(" ").setMinWidth(checkBoxWidth + 6);
	myTable.getColumn(" ").setHeaderRenderer(new CheckboxHeaderRenderer(this));

        // Every dropped document gets these formats, with the default format preselected.
        _formats = configInfo.getFormats();
        _defaultFormat = configInfo.getDefaultFormat();
    }

    /**
     * @see java.awt.dnd.DropTargetListener#dragEnter(DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent event)
    {
        // The decision is made once, on entry. dragOver is empty, so the highlight painted here
        // stays until dragExit or drop clears it.
        boolean allowDrop = allowDrop(event);

        if (allowDrop)
        {
            event.acceptDrag(DnDConstants.ACTION_COPY);
        }
        else
        {
            event.rejectDrag();
        }

        dragFeedback(allowDrop);
    }

    /**
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    public void dragExit(DropTargetEvent event)
    {
        dragFeedback(false);
    }

    /**
     * @see java.awt.dnd.DropTargetListener#dragOver(DropTargetDragEvent)
     */
    public void dragOver(DropTargetDragEvent event)
    {
    }

    /**
     * @see java.awt.dnd.DropTargetListener#dropActionChanged(DropTargetDragEvent)
     */
    public void dropActionChanged(DropTargetDragEvent event)
    {
    }

    /**
     * @see java.awt.dnd.DropTargetListener#drop(DropTargetDropEvent)
     */
    public synchronized void drop(DropTargetDropEvent event)
    {
        try
        {
            Transferable transferable = event.getTransferable();

            // only file lists are accepted, anything else is rejected
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                // AWT requires acceptDrop before getTransferData may be called on a drop.
                event.acceptDrop(DnDConstants.ACTION_COPY);

                // get and cast to interpreted data (assume some files)
                List list = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);

                for (Iterator listCurs = list.iterator(); listCurs.hasNext();)
                {
                    File nextFile = (File)listCurs.next();
                    // Directories are skipped silently. Name clashes are only checked in dragEnter
                    // through allowDrop, so this loop adds every plain file it receives.
                    if (!nextFile.isDirectory())
                    {
                        DocumentInfo document = new DocumentInfo(nextFile);
                        document.setFormats(_formats);
                        document.setFormat(_defaultFormat);
                        getModel().addFile(document);
                    }
                }

                // Selection is cleared and any open edit is committed before the view scrolls, so
                // the scroll sees the final rows.
                clearSelectedItems();

                // Commit any active cell edit before going any further.
                stopCellEditing();

                // Make sure the last item added to the table is visible
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        scroll();
                    }
                });

                // mark the transfer complete
                event.getDropTargetContext().dropComplete(true);
            }
            else
            {
                event.rejectDrop();
            }
        }
        catch (IOException io)
        {
            io.printStackTrace();
            event.getDropTargetContext().dropComplete(false);
        }
        catch (UnsupportedFlavorException ufe)
        {
            ufe.printStackTrace();
            event.getDropTargetContext().dropComplete(false);
        }

        // This runs after every outcome, whether accepted, rejected or a caught read failure, so
        // the highlight never stays behind.
        dragFeedback(false);
    }

    /**
     * Provide visual feedback to the user during the drag and drop operation.
     * 
     * @param dropTargetOK
     *            The flag to indicate whether the drop target accepts any files
     */
    private void dragFeedback(boolean dropTargetOK)
    {
        Rectangle rect = getBounds();

        if (dropTargetOK)
        {
            // Drawing through getGraphics is not kept: the next repaint wipes it. The overlay is
            // only a transient highlight.
            Graphics g = getGraphics();
            g.setColor(DROP_FEEDBACK_COLOR);
            g.fillRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());
        }
        else
        {
            // Repaint the table
            paintImmediately(rect);
        }
    }

    /**
     * Allow the drop if the table is not uploading and none of the dropped files has the same name
     * as a file already in the table's list.
     */
    private boolean allowDrop(DropTargetDragEvent event)
    {
        // During an upload every drag is rejected without reading its data.
        boolean allowDrop = !isUploading();

        if (allowDrop)
        {
            try
            {
                Transferable transferable = event.getTransferable();

                if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                {
                    List list = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    FileInfo[] files = getModel().getFiles();

                    // if the table is not empty, check the dropped files with the existing files
                    if (files.length > 0)
                    {
                        // The "&& allowDrop" stops the outer loop at the first clash.
                        for (Iterator iter = list.iterator(); iter.hasNext() && allowDrop;)
                        {
                            File file = (File)iter.next();
                            String fileName = file.getName();

                            // if there's a file with the same name in the table, do not allow drop
                            for (int i = 0; i < files.length; i++)
                            {
                                File fileInTable = files[i].getFile();

                                // Only the name is compared, case-sensitively. Files in different
                                // folders with the same name clash, while "a.txt" and "A.TXT" do
                                // not. Directories are compared as well, even though drop skips
                                // them.
                                if (fileInTable.getName().equals(fileName))
                                {
                                    allowDrop = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // If the dragged data cannot be read, the drag is refused.
                allowDrop = false;
                e.printStackTrace();
            }
            catch (UnsupportedFlavorException e)
            {
                allowDrop = false;
                e.printStackTrace();
            }
        }

        return allowDrop;
    }
}
