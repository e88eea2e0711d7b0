package com.hp.jcore.util;

/**
 * A class loader that defines classes from bytes its subclass holds. The parent is asked first,
 * as ClassLoader does.
 */
public abstract class MultiClassLoader extends ClassLoader
{
    // Separator of the class file names under which the bytes are stored, as in a jar entry name.
    protected char classNameReplacementChar = '/';

    public MultiClassLoader()
    {
        super(MultiClassLoader.class.getClassLoader());
    }

    /**
     * @return the bytes of the class, or null when this loader does not hold it
     */
    protected abstract byte[] loadClassBytes(String className);

    /**
     * Turns a class name such as com.x.A into the name its bytes are stored under, com/x/A.class.
     */
    protected String formatClassName(String className)
    {
        return className.replace('.', classNameReplacementChar) + ".class";
    }

    protected Class findClass(String className) throws ClassNotFoundException
    {
        byte[] bytes = loadClassBytes(className);
        if (bytes == null)
            throw new ClassNotFoundException(className);
        return defineClass(className, bytes, 0, bytes.length);
    }
}
