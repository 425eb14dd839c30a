package app.bundle;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import health.data.ipc.CipherUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A DataBundle is a collection of key/value pairs, where the keys
 * are always Strings.
 *
 * Byte array values are kept in memory beside the ContentValues, which only
 * hold a randomly generated UUID for each of them.  Input stream values are
 * kept in memory as well.  Only the UUID, the label and the ContentValues
 * are written to a Parcel.
 */
public final class DataBundle implements android.os.Parcelable {

    /**
     * The byte array and input stream maps are not written to a Parcel, so a
     * DataBundle read from a Parcel does not have them.
     */
    private final ContentValues values;
    private Map<String, byte[]> byteValues;
    private Map<String, InputStream> streamValues;
    private String uuid;
    private String label;
    private Object userData;
    private String cipherKey;

    public DataBundle() {
        this(false);
    }

    DataBundle(boolean labeled) {
        this.values = new ContentValues();
        this.byteValues = new HashMap<String, byte[]>();
        this.streamValues = new HashMap<String, InputStream>();
        // Labeled bundles start with a null uuid, which writeToParcel writes as a null string.
        if (labeled) {
            this.uuid = null;
        } else {
            this.generateUuid();
        }
    }

    private void generateUuid() {
        do {
            // Regenerate while the high bits are zero and the low bits are below 100.
            final java.util.UUID uuid = java.util.UUID.randomUUID();
            // A UUID is rejected only when its high 64 bits are zero and its low bits are below
            // 100. UUID.randomUUID sets version bits in the high half, so that half is never zero
            // and the loop returns on its first pass.
            if ((uuid.getMostSignificantBits() != 0L) ||
                (uuid.getLeastSignificantBits() >= 100L)) {
                this.uuid = uuid.toString();
                return;
            }
        } while (true);
    }

    /**
     * Transient user data that is not written to a Parcel.
     */
    final void setUserData(final Object object) {
        // The object is held only in memory and is never written to a Parcel.
        this.userData = object;
    }

    final void setCipherKey(final String key) {
        this.cipherKey = key;
    }

    /**
     * Get a single value by key.
     *
     * @param key The key string.
     * @return The single value stored under the key.
     */
    public final Object getValue(final String key) {
        return this.values.get(key);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Get a long byte array value by key.
     *
     * @param key The key of the byte array.
     * @return The value associated with the key.
     */
    public final byte[] getBytes2(final String key) {
        // The in-memory array wins over anything in values. It is returned as a clone, so callers
        // cannot change the stored array.
        byte[] bytes = this.byteValues.get(key);
        if (bytes == null) {
            // Without a cipher key, only in-memory arrays are returned. Whatever values holds for
            // the key is not exposed.
            if (this.cipherKey == null) {
                bytes = null;
            } else {
                if (this.values.containsKey(key)) {
                    final Object obj = this.values.get(key);
                    if (obj instanceof String) {
                        // A String value is treated as encrypted text. If decryption yields null,
                        // the raw value read as a byte array is returned instead.
                        bytes = CipherUtil.decryptBytes(this.cipherKey,
                                this.values.getAsString(key));
                        if (bytes == null) {
                            bytes = this.values.getAsByteArray(key);
                        }
                    } else {
                        bytes = this.values.getAsByteArray(key);
                    }
                } else {
                    bytes = null;
                }
            }
        } else {
            bytes = bytes.clone();
        }
        return bytes;
    }

    /**
     * Get all keys associated with long byte arrays.
     *
     * @return All keys associated with byte arrays.
     */
    public final Set<String> getByteKeys() {
        // This is the HashMap's live key view. Later puts and removals show through it, and
        // removing from it removes the entry.
        return this.byteValues.keySet();
    }

    /**
     * Get the long input stream value associated with a key.
     *
     * @param key The key of the input stream.
     * @return The value associated with the key.
     */
    public final InputStream getStream(final String key) {
        // Lookup order: the stored stream, then a new stream over a copy of the byte array, then
        // the decrypted String when a cipher key is set. Otherwise the result is null.
        InputStream is = this.streamValues.get(key);
        if (is == null) {
            final byte[] bytes = this.byteValues.get(key);
            if (bytes != null) {
                is = new ByteArrayInputStream(bytes.clone());
            } else {
                if (this.cipherKey == null) {
                    is = null;
                } else {
                    if (this.values.containsKey(key)) {
                        final Object obj = this.values.get(key);
                        if (obj instanceof String) {
                            is = CipherUtil.decryptStream(this.cipherKey,
                                    this.values.getAsString(key));
                        }
                    }
                }
            }
        }
        return is;
    }

    /**
     * Get all keys associated with long input streams.
     *
     * @return All keys associated with long input streams.
     */
    public final Set<String> getStreamKeys() {
        return this.streamValues.keySet();
    }

    /**
     * Get the label of this DataBundle.
     *
     * @return The label.
     */
    public final String getLabel() {
        return this.label;
    }

    /**
     * Set a long byte array value for a key.
     *
     * @param key The key of the long byte array.
     * @param value The long byte array value to store.
     */
    public final void putBytes(final String key, final byte[] value) {
        if (value == null) {
            // A null array still records the key in values, with a null value.
            this.values.put(key, (byte[])null);
        } else {
            // ContentValues gets the UTF-8 bytes of a fresh random UUID rather than the array. The
            // key still shows up in values and in the Parcel, but the real bytes stay in
            // byteValues.
            this.values.put(key, java.util.UUID.randomUUID().toString().
                    getBytes(java.nio.charset.Charset.forName("UTF-8")));
        }
        // A key holds a byte array or a stream, not both. getStream checks streamValues first, so
        // an old stream left here would hide the new bytes.
        this.streamValues.remove(key);
        this.byteValues.put(key, value);
    }

    /**
     * Set a primitive double value associated with a key.
     *
     * @param key The key string.
     * @param value A primitive double value to associate with the key.
     */
    public final void putDouble(final String key, final double value) {
        this.values.put(key, value);
    }

    /**
     * Set a primitive float value associated with a key.
     *
     * @param key The key string.
     * @param value A primitive float value to associate with the key.
     */
    public final void putFloat(final String key, final float value) {
        this.values.put(key, value);
    }

    /**
     * Set a primitive int value associated with a key.
     *
     * @param key The key string.
     * @param value A primitive int value to associate with the key.
     */
    public final void putInt(final String key, final int value) {
        this.values.put(key, value);
    }

    /**
     * Set a primitive long value associated with a key.
     *
     * @param key The key string.
     * @param value A primitive long value to associate with the key.
     */
    public final void putLong(final String key, final long value) {
        this.values.put(key, value);
    }

    /**
     * Set a String value associated with a key.
     *
     * @param key The key string.
     * @param value A String value to associate with the key.
     */
    public final void putString(final String key, final String value) {
        this.values.put(key, value);
        // A String replaces any in-memory bytes or stream for the key, so getBytes2 and getStream
        // do not return a stale value.
        this.byteValues.remove(key);
        this.streamValues.remove(key);
    }

    /**
     * Set the label of this DataBundle.
     */
    public final void setLabel(final String label) {
        this.label = label;
    }

    public static final Parcelable.Creator<DataBundle> CREATOR =
        new Parcelable.Creator<DataBundle>() {

        @Override
        public final DataBundle createFromParcel(final Parcel parcel) {
            return new DataBundle(parcel);
        }

        @Override
        public final DataBundle[] newArray(final int size) {
            return new DataBundle[size];
        }
    };

    /**
     * This private constructor is used to create DataBundles from Parcels.
     *
     * @param parcel The parcel from which this Bundle should be read.
     */
    private DataBundle(final Parcel parcel) {
        // Fields are read in the same order writeToParcel writes them: uuid, label, then the
        // ContentValues. Changing one side without the other misreads the Parcel.
        this.uuid = parcel.readString();
        this.label = parcel.readString();
        this.values = android.content.ContentValues.CREATOR.
                createFromParcel(parcel);
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        // The write order must match the Parcel constructor. Only these three items are written;
        // byteValues, streamValues, userData and cipherKey stay behind.
        parcel.writeString(this.uuid);
        parcel.writeString(this.label);
        this.values.writeToParcel(parcel, 0);
    }

}
