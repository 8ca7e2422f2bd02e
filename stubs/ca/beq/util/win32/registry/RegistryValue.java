/*
 * Stand-in for the Windows registry library ca.beq.util.win32.registry,
 * which no registry serves: a named value of a key.
 */
package ca.beq.util.win32.registry;

public class RegistryValue
{
    private String name;
    private Object data;

    public RegistryValue(String name, Object data)
    {
        this.name = name;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public Object getData()
    {
        return data;
    }
}
