/*
 * Records which optional parameters were written as bits of one int that sits in a Parcel ahead of
 * their values. For writing, the constructor reserves that int as 0 at the current position,
 * writeHeader sets a bit per parameter, and finish goes back to store the bits. For reading, the
 * constructor reads the int at once and hasFlag tests it, so reader and writer must start at the
 * same position.
 */
package app.parcel;

import android.os.Parcel;

/**
 * A ParcelHelper over a parcel. The flags of the written parameters are kept in one int that
 * stands before the values.
 */
public class ParcelBackedHelper extends ParcelHelper
{
    public final Parcel parcel;
    public final boolean writing;
    public final int flagsPosition;
    public int flags;

    /**
     * @param parcel the parcel to write to or read from, at its current position
     * @param writing true to write parameters, false to read them
     */
    public ParcelBackedHelper(Parcel parcel, boolean writing)
    {
        this.parcel = parcel;
        this.writing = writing;
        flagsPosition = parcel.dataPosition();
        if (writing)
        {
            parcel.writeInt(0);
        }
        else
        {
            flags = parcel.readInt();
        }
    }

    @Override
    public void finish()
    {
        if (writing)
        {
            int end = parcel.dataPosition();
            // Must be called after the last value: it overwrites the placeholder at flagsPosition,
            // then returns to the end so later writes follow the values.
            parcel.setDataPosition(flagsPosition);
            parcel.writeInt(flags);
            parcel.setDataPosition(end);
        }
    }

    @Override
    public boolean hasFlag(int parameterIndex)
    {
        // Parameter i is bit i, so only indexes 0 to 31 are distinct; Java takes an int shift
        // modulo 32, so index 32 tests bit 0 again.
        return (flags & (1 << parameterIndex)) != 0;
    }

    @Override
    public void writeHeader(int parameterIndex)
    {
        flags |= 1 << parameterIndex;
    }
}
