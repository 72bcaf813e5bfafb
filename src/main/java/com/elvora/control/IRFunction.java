/*
 * Models one infrared remote function with an id, a display name, a learned flag and a 16-bit
 * learned code, and moves it between XML and Android parcels. read and write map the fields to the
 * attributes N, ID, LRN and TG of an FI element. writeToParcel and readFromParcel, which CREATOR
 * reaches through the parcel constructor, exchange the same fields as int, string, int, int in
 * that order. On both paths, ids below 256 take their name from KeyLabelTable instead of a stored
 * value.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvora.control.core.KeyLabelTable;
import com.elvora.util.AppLogger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class IRFunction implements Parcelable {
    /**
     * Rebuilds instances from a parcel written by writeToParcel and creates correctly typed arrays
     * for typed-array readers.
     */
    public static final Parcelable.Creator CREATOR;
    public int Id;
    public boolean IsLearned;
    public Short LearnedCode;
    public String Name;

    static {
        CREATOR = new Parcelable.Creator() {
            @Override
            public IRFunction createFromParcel(Parcel parcel) {
                return new IRFunction(parcel);
            }

            @Override
            public IRFunction[] newArray(int size) {
                return new IRFunction[size];
            }
        };
    }

    public IRFunction() {
        super();
        Name = "";
        Id = 0;
        IsLearned = false;
        LearnedCode = 0;
    }

    /**
     * Fields get their defaults first, so LearnedCode is 0 and not null for instances built here.
     */
    public IRFunction(int id, String name, boolean isLearned) {
        super();
        Name = "";
        Id = 0;
        IsLearned = false;
        LearnedCode = 0;
        this.Id = id;
        this.Name = name;
        this.IsLearned = isLearned;
    }

    IRFunction(Parcel parcel) {
        super();
        Name = "";
        Id = 0;
        IsLearned = false;
        LearnedCode = 0;
        this.readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads attributes of the parser's current start tag into this object. A malformed number is
     * logged and leaves that field unchanged, and false is returned only when something outside
     * those inner parses throws.
     */
    public boolean read(XmlPullParser parser) {
        boolean success = true;
        AppLogger logger = AppLogger.getInstance();
        try {
            this.Name = parser.getAttributeValue(null, "N");
            String idValue = parser.getAttributeValue(null, "ID");
            if(idValue != null) {
                try {
                    this.Id = Integer.parseInt(idValue);
                }
                catch(Exception e) {
                    logger.error("Invalid function Id: " + idValue);
                    logger.logException(e);
                }
            }

            // Ids below 256 take their name from the key label table
            if(this.Id < 256) {
                // Example: ID="12" replaces any N attribute with the label for 12, while ID="300"
                // with no N attribute leaves an empty name.
                this.Name = KeyLabelTable.getLabel(this.Id);
            }
            else if(this.Name == null) {
                this.Name = "";
            }

            String learnedValue = parser.getAttributeValue(null, "LRN");
            if(learnedValue != null) {
                try {
                    // Only the value 1 sets the flag; "0" keeps whatever IsLearned already held
                    // instead of clearing it.
                    if(Integer.parseInt(learnedValue) == 1) {
                        this.IsLearned = true;
                    }
                }
                catch(Exception e) {
                    logger.error("Invalid IsLearned flag: " + learnedValue);
                    logger.logException(e);
                }
            }

            String tagValue = parser.getAttributeValue(null, "TG");
            if(tagValue != null) {
                try {
                    // Out-of-range values such as "40000" throw here and keep the previous code.
                    this.LearnedCode = Short.valueOf(Short.parseShort(tagValue));
                }
                catch(Exception e) {
                    logger.error("Invalid LearnedCode Tag: " + tagValue);
                    logger.logException(e);
                }
            }
        }
        catch(Exception e) {
            logger.logException(e);
            success = false;
        }

        return success;
    }

    public void readFromParcel(Parcel parcel) {
        try {
            this.Id = parcel.readInt();
            this.Name = parcel.readString();
            int learned = parcel.readInt();
            boolean isLearned = true;
            if(learned != 1) {
                isLearned = false;
            }

            this.IsLearned = isLearned;
            // Reading back the int that was written from shortValue restores the original short,
            // since the cast keeps only the low 16 bits.
            this.LearnedCode = Short.valueOf(((short)parcel.readInt()));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override public String toString() {
        return this.Name;
    }

    public boolean write(XmlSerializer serializer) {
        boolean success;
        if(serializer == null) {
            success = false;
        }
        else {
            String tag = "FI";
            try {
                serializer.startTag(null, tag);
                // Names of ids below 256 come from the key label table and are not stored
                String name = this.Name;
                if((this.Name == null) || (this.Id < 256)) {
                    name = "";
                }

                // Leaving out an empty name means read sees null for N and, for ids of 256 and up,
                // stores an empty string.
                if(name.length() > 0) {
                    serializer.attribute(null, "N", name);
                }

                serializer.attribute(null, "ID", Integer.toString(this.Id));
                // The flag is written as 1 or 0, which matches the equality check in read.
                String learned = this.IsLearned ? Integer.toString(1) : Integer.toString(0);
                serializer.attribute(null, "LRN", learned);
                serializer.attribute(null, "TG", Short.toString(this.LearnedCode.shortValue()));
                serializer.endTag(null, tag);
                success = true;
            }
            catch(IOException e) {
                AppLogger.getInstance().logException(e);
                success = false;
            }
            catch(Exception e) {
                AppLogger.getInstance().logException(e);
                success = false;
            }
        }

        return success;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        try {
            parcel.writeInt(this.Id);
            if(this.Name == null) {
                this.Name = "";
            }

            if(this.Id <= 255) {
                this.Name = KeyLabelTable.getLabel(this.Id);
            }

            parcel.writeString(this.Name);
            parcel.writeInt(this.IsLearned ? 1 : 0);
            parcel.writeInt(this.LearnedCode.shortValue());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
