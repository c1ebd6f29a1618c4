/*
 * Checks ParcelBackedHelper's flags int inside a parcel that has data before and after it. Also
 * checks that ParcelHelper.loadParcelizer finds the class named after the parcelizable plus
 * "Parcelizer".
 */
package app.parcel;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelHelperTest
{
    /** Has no parcelizer beside it. */
    static class Lone implements Parcelizable {}

    @Test
    public void optionalValuesComeBackAndUnwrittenOnesGiveTheDefault()
    {
        Bundle bundle = new Bundle();
        bundle.putString("key", "value");
        Parcel parcel = Parcel.obtain();
        // Data ahead of the helper shows that the flags int is placed at the current position, not
        // at 0.
        parcel.writeString("before");

        ParcelBackedHelper writer = new ParcelBackedHelper(parcel, true);
        writer.writeIntOptional(42, 0);
        // Parameter 2 is marked by hand and its value written straight to the parcel; parameter 1
        // is never written.
        writer.writeHeader(2);
        writer.parcel.writeParcelable(bundle, 0);
        writer.finish();
        parcel.writeString("after");

        parcel.setDataPosition(0);
        assertEquals("before", parcel.readString());
        ParcelBackedHelper reader = new ParcelBackedHelper(parcel, false);
        assertEquals(42, reader.readIntOptional(-1, 0));
        // Bit 1 is clear, so the default -1 comes back and nothing is read, which leaves the
        // bundle next in the parcel.
        assertEquals(-1, reader.readIntOptional(-1, 1));
        Bundle read = reader.readParcelableOptional(null, 2);
        reader.finish();
        assertEquals("value", read.getString("key"));
        // This passes only if finish() returned to the end after patching the flags.
        assertEquals("after", parcel.readString());
        parcel.recycle();
    }

    @Test
    public void loadParcelizerFindsTheClassNamedAfterTheParcelizable() throws Exception
    {
        assertEquals(SampleParcelizer.class, ParcelHelper.loadParcelizer(Sample.class));
        try
        {
            ParcelHelper.loadParcelizer(Lone.class);
            throw new AssertionError("no LoneParcelizer exists");
        } catch (ClassNotFoundException expected) {}
    }
}

/**
 * Top-level in app.parcel, so SampleParcelizer sits in the same package as Sample.
 */
class Sample implements Parcelizable {}

class SampleParcelizer {}
