/*
 * Reads and writes optional values on a parcel, where a value is stored only if it was written and
 * each one is preceded by a per-index marker. Subclasses supply the marker bookkeeping through
 * writeHeader and hasFlag. The typed read and write methods cast this instance to
 * ParcelBackedHelper and use its parcel, so any subclass used with them must be that type or a
 * ClassCastException follows. Reads must come in the same order as the writes, because each
 * successful read consumes the next value in the parcel. The static loadParcelizer finds a
 * companion class by a naming rule.
 */
package app.parcel;

import android.os.Parcelable;

/**
 * This class provides another convenient layer for handling optional parameters which may not be
 * set when writing an object to a parcel.
 */
public abstract class ParcelHelper
{
    /**
     * Returns the given value if the given parameter index has not been set, 
     * or the int value of the given parameter otherwise.
     * 
     * @param orElse the value to return if the parameter has not been set 
     * @param parameterIndex the parameter index to return 
     * @return the saved or default value of the parameter
     */
    public int readIntOptional(int orElse, int parameterIndex)
    {
        // An unset index consumes nothing from the parcel, so the next read stays aligned with the
        // next written value.
        if (!hasFlag(parameterIndex))
        {
            return orElse;
        }
        
        return ((ParcelBackedHelper) this).parcel.readInt();
    }
    
    /**
     * Returns the given value if the given parameter index has not been set, 
     * or the Parcelable value of the given parameter otherwise.
     * 
     * @param orElse the value to return if the parameter has not been set 
     * @param parameterIndex the parameter index to return 
     * @return the saved or default value of the parameter
     */
    public <T extends Parcelable> T readParcelableOptional(T orElse, int parameterIndex)
    {
        if (!hasFlag(parameterIndex))
        {
            return orElse;
        }
        
        // The class loader of ParcelBackedHelper resolves the stored Parcelable's class, so that
        // class must be visible to it.
        return ((ParcelBackedHelper) this).parcel.readParcelable(ParcelBackedHelper.class.getClassLoader());
    }
    
    /**
     * Saves a parameter of type int at the given parameter index.
     *  
     * @param value the value to save
     * @param parameterIndex the parameter index to save the value at
     */
    public void writeIntOptional(int value, int parameterIndex)
    {
        // The header goes before the value so that hasFlag can report this index as set before the
        // int is read back.
        writeHeader(parameterIndex);
        ((ParcelBackedHelper) this).parcel.writeInt(value);
    }
    
    /**
     * Completes the current operation on the underlying parcel.
     */
    public abstract void finish();
    
    /**
     * Returns whether a value was written for the given parameter index.
     * 
     * @param parameterIndex the index of the parameter to be checked
     * @return true if this parameter value was written
     * @see #writeHeader(int)
     */
    public abstract boolean hasFlag(int parameterIndex);
    
    /**
     * Marks the current data position with the given parameter index.
     * 
     * @param parameterIndex the index of the parameter to mark
     */
    public abstract void writeHeader(int parameterIndex);
    
    /**
     * Looks up the parcelizer class named after the given class, in the same package.
     */
    public static Class loadParcelizer(Class<? extends Parcelizable> parcelizable)
        throws ClassNotFoundException
    {
        // For a class Bar in package app.foo this yields app.foo.BarParcelizer.
        String parcelizerName = String.format("%s.%sParcelizer", 
            parcelizable.getPackage().getName(), parcelizable.getSimpleName());
        // Passing false loads the class without running its static initializers, and the
        // Parcelizable's own loader is used for the lookup.
        return Class.forName(parcelizerName, false, parcelizable.getClassLoader());
    }
}
