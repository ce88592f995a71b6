package com.calnera.fcs.applet;

import java.io.File;

/**
 * Holds what is known about one file: its original name, its File and name, title, comments,
 * description, and chosen and available formats. Every field starts null.
 */
public class FileInfo {

    /** The file name before giving to system. */
    String      _originalName   = null;

    /** The file name. */
    String      _fileName       = null;

    /** The file Title */
    String      _fileTitle      = null;

    /** The file. */
    File        _file           = null;

    /** The format of the file. */
    String      _format         = null;

    /** The comments to the file */
    String      _comments       = null;

    /** The Description */
    String      _description    = null;

    /** The list of formats available. */
    String[]    _formats        = null;

    /**
     * Constructor.
     *
     * @param name the name of the file.
     */
    public FileInfo(String name)
    {
        // Only the original name is set; getFileName and getFile stay null until setFile.
        _originalName = name;
    }

    /**
     * Constructor.
     *
     * @param file the file.
     */
    public FileInfo(File file)
    {
        _file = file;
        // The name is the last path element, so new File("dir/a.txt") gives "a.txt"; the original
        // name stays null. A null file throws NullPointerException.
        _fileName = file.getName();
    }

    /**
     * Get the original file name.
     *
     * @return the file name.
     */
    public String getOriginalFileName()
    {
        return _originalName;
    }

    /**
     * Get the file name.
     *
     * @return the file name.
     */
    public String getFileName()
    {
        return _fileName;
    }

    /**
     * Set the file title.
     *
     * @param title the file title.
     */
    public void setFileTitle(String title)
    {
        _fileTitle = title;
    }

    /**
     * Get the file Title.
     *
     * @return the file Title.
     */

    public String getFileTitle()
    {
        return _fileTitle;
    }

    /**
     * Set the file.
     *
     * @param file the file.
     */
    public void setFile(File file)
    {
        // Keeps the file name in step with the file, so both always come from the same argument.
        _file = file;
        _fileName = file.getName();
    }

    /**
     * Get the file.
     *
     * @return the file.
     */
    public File getFile()
    {
        return _file;
    }

    /**
     * Set the comments.
     *
     * @param comments the text.
     */
    public void setComments(String comments)
    {
        _comments = comments;
    }

    /**
     * Get the comments.
     *
     * @return the comments.
     */

    public String getComments()
    {
        return _comments;
    }

    /**
     * Set the Description.
     *
     * @param description the text.
     */
    public void setDescription(String description)
    {
        _description = description;
    }

    /**
     * Get the description.
     *
     * @return the description.
     */

    public String getDescription()
    {
        return _description;
    }

    /**
     * Set the format.
     *
     * @param format the format.
     */
    public void setFormat(String format)
    {
        _format = format;
    }

    /**
     * Get the format.
     *
     * @return the current format.
     */

    public String getFormat()
    {
        return _format;
    }

    /**
     * Set the list of available formats.
     *
     * @param formats the list of formats.
     */
    public void setFormats(String[] formats)
    {
        _formats = formats;
    }

    /**
     * Get the list of available formats.
     *
     * @return the list of formats.
     */
    public String[] getFormats()
    {
        return _formats;
    }

}
