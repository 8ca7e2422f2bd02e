/*
 * Stand-in for the Windows registry library ca.beq.util.win32.registry,
 * which no registry serves. It reads a registry kept as plain files: the
 * root folder is the system property registry.root (default "registry" in
 * the working directory); a key is the folder <root>/<root key>/<path, '\'
 * as '/'>, its subkeys are its subfolders and its values are the entries of
 * the file values.properties in that folder (value name = data).
 */
package ca.beq.util.win32.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class RegistryKey
{
    private File folder;

    public RegistryKey(RootKey root, String path)
    {
        this(new File(new File(System.getProperty("registry.root", "registry"),
            root.toString()), path.replace('\\', '/')));
    }

    private RegistryKey(File folder)
    {
        this.folder = folder;
    }

    public boolean hasSubkeys()
    {
        return subkeys().hasNext();
    }

    public Iterator subkeys()
    {
        File[] files = existingFolder().listFiles();
        Vector keys = new Vector();

        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
                keys.add(new RegistryKey(files[i]));
        }
        return keys.iterator();
    }

    public boolean hasValues()
    {
        return values().hasNext();
    }

    public Iterator values()
    {
        Properties props = loadValues();
        Vector values = new Vector();

        for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            values.add(new RegistryValue(name, props.getProperty(name)));
        }
        return values.iterator();
    }

    public RegistryValue getValue(String name)
    {
        String data = loadValues().getProperty(name);

        if (data == null)
            throw new RegistryException("Registry value not found: " + name);
        return new RegistryValue(name, data);
    }

    private File existingFolder()
    {
        if (!folder.isDirectory())
            throw new RegistryException("Registry key not found: " + folder);
        return folder;
    }

    private Properties loadValues()
    {
        File file = new File(existingFolder(), "values.properties");
        Properties props = new Properties();

        if (file.exists())
        {
            try
            {
                InputStream is = new FileInputStream(file);
                props.load(is);
                is.close();
            }
            catch (IOException e)
            {
                throw new RegistryException(e.getMessage());
            }
        }
        return props;
    }
}
