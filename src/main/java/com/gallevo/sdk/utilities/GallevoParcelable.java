/*
 * Lets subclasses travel through Android Parcels by reflection instead of hand-written code.
 * writeToParcel records the concrete class name, then every public field of a supported type,
 * sorted by field name. CREATOR reads the name back, builds that class with its no-argument
 * constructor and passes the parcel to hydrate. hydrate walks the same sorted field list with the
 * same type branches. Both sides must keep identical field order and branches; otherwise every
 * value after the first mismatch is read from the wrong position.
 */
package com.gallevo.sdk.utilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;

public abstract class GallevoParcelable implements Parcelable {
    /**
     * Logs and returns null when the class named in the parcel cannot be found, cannot be
     * instantiated or has no accessible no-argument constructor.
     */
    public static final Creator<GallevoParcelable> CREATOR = new Creator<GallevoParcelable>() {
        public final GallevoParcelable createFromParcel(Parcel parcel) {
            try {
                GallevoParcelable instance = (GallevoParcelable) Class.forName(parcel.readString()).newInstance();
                GallevoParcelable.hydrate(instance, parcel);
                return instance;
            } catch (ClassNotFoundException e) {
                Logger.log(e.toString());
                return null;
            } catch (InstantiationException e) {
                Logger.log(e.toString());
                return null;
            } catch (IllegalAccessException e) {
                Logger.log(e.toString());
                return null;
            }
        }

        public final GallevoParcelable[] newArray(int size) {
            return new GallevoParcelable[size];
        }
    };
    /**
     * Sorting by name fixes the field order, because Class.getFields returns fields in no
     * particular order; reading and writing both depend on it.
     */
    private static Comparator<Field> compareMemberByName = new FieldNameComparator();

    private static final class FieldNameComparator implements Comparator<Field> {
        private FieldNameComparator() {
        }

        public final int compare(Field first, Field second) {
            return first.getName().compareTo(second.getName());
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getClass().getName());
        Field[] fields = getClass().getFields();
        Arrays.sort(fields, compareMemberByName);
        try {
            for (Field field : fields) {
                Class type = field.getType();
                if (String.class.isAssignableFrom(type)) {
                    parcel.writeString((String) field.get(this));
                } else if (type == Integer.TYPE) {
                    parcel.writeInt(field.getInt(this));
                } else if (type == Long.TYPE) {
                    parcel.writeLong(field.getLong(this));
                } else if (type == Boolean.TYPE) {
                    // A boolean goes as one byte, 1 for true and 0 for false; hydrate treats only
                    // 1 as true.
                    parcel.writeByte((byte) (field.getBoolean(this) ? 1 : 0));
                } else if (type == Double.TYPE) {
                    parcel.writeDouble(field.getDouble(this));
                } else if (type == Float.TYPE) {
                    parcel.writeFloat(field.getFloat(this));
                } else if (type.isEnum()) {
                    // An enum is stored by name(), so renaming a constant breaks parcels written
                    // before the rename. Fields of types not matched above are skipped here and in
                    // hydrate alike.
                    parcel.writeString(((Enum) field.get(this)).name());
                }
            }
        } catch (IllegalAccessException e) {
            Logger.log(e.toString());
        }
    }

    protected static void hydrate(GallevoParcelable gallevoParcelable, Parcel parcel) {
        try {
            Field[] fields = gallevoParcelable.getClass().getFields();
            Arrays.sort(fields, compareMemberByName);
            for (Field field : fields) {
                Class type = field.getType();
                if (String.class.isAssignableFrom(type)) {
                    field.set(gallevoParcelable, parcel.readString());
                } else if (type == Integer.TYPE) {
                    field.set(gallevoParcelable, parcel.readInt());
                } else if (type == Long.TYPE) {
                    field.set(gallevoParcelable, parcel.readLong());
                } else if (type == Boolean.TYPE) {
                    field.set(gallevoParcelable, parcel.readByte() == 1);
                } else if (type == Double.TYPE) {
                    field.set(gallevoParcelable, parcel.readDouble());
                } else if (type == Float.TYPE) {
                    field.set(gallevoParcelable, parcel.readFloat());
                } else if (type.isEnum()) {
                    // Enum.valueOf throws IllegalArgumentException if the stored name is not a
                    // constant of the field's enum type.
                    field.set(gallevoParcelable, Enum.valueOf(type, parcel.readString()));
                }
            }
        } catch (IllegalAccessException e) {
            Logger.log(e.toString());
        }
    }
}
