package app.parcel;

/**
 * Marker interface for classes whose parcelizer is looked up by name.
 */
public interface Parcelizable {}
