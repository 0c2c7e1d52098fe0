/*
 * Accepts directories and any file whose path ends in a dot followed by the given extension, with
 * case ignored unless caseSensitive is set, as a Swing file chooser filter.
 */
package mivivia;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter
{
    private String extension;
    private String description;
    private boolean caseSensitive;

    public ExtensionFileFilter(String description, String extension, boolean caseSensitive)
    {
        this.description = description;
        this.extension = extension;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public final boolean accept(File file)
    {
        if(file.isDirectory())
        {
            return true;
        }

        // Example: with extension "txt" and caseSensitive false, "notes.TXT" lowercases to
        // "notes.txt" and passes; "notestxt" passes the suffix test but fails the dot check below.
        String fileName = caseSensitive ? file.getAbsolutePath() : file.getAbsolutePath().toLowerCase();

        if(!fileName.endsWith(caseSensitive ? extension : extension.toLowerCase()))
        {
            return false;
        }

        if(fileName.charAt(fileName.length() - extension.length() - 1) != '.')
        {
            return false;
        }

        return true;
    }

    @Override
    public final String getDescription()
    {
        // Falls back to the bare extension when no description was given.
        if(description == null)
        {
            return extension;
        }
        else
        {
            return description;
        }
    }
}
