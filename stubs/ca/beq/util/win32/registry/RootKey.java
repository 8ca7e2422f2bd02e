/*
 * Stand-in for the Windows registry library ca.beq.util.win32.registry,
 * which no registry serves: the root keys, each a folder of the registry
 * kept as plain files (see RegistryKey).
 */
package ca.beq.util.win32.registry;

public class RootKey
{
    /**
     * Only this root key is defined in this stub, unlike the real library.
     */
    public static final RootKey HKEY_LOCAL_MACHINE = new RootKey("HKEY_LOCAL_MACHINE");

    private String name;

    private RootKey(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
