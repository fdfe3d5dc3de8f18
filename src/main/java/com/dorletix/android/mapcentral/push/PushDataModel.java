/*
 * Carries one push message through Intent extras as a tree of Parcelable objects: the top level
 * holds an action string, an ApsEntity with alert text, badge, sound, content_available and
 * category, and an ExtraEntity with the alwaysAlert flag, message id and type, and a list of
 * schema entries. Each class writes its fields in a fixed order in writeToParcel and reads them
 * back in the same order in its Parcel constructor, which its CREATOR calls. The receiver reads
 * alwaysAlert and the first entry's schema_url to decide where to send the user, and logs the tree
 * through the nested toString methods.
 */
package com.dorletix.android.mapcentral.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PushDataModel implements Parcelable {
    /**
     * The receiver reads only this entity's alert; badge, sound and the other fields are carried
     * along and appear in the log line.
     */
    private ApsEntity aps;
    private ExtraEntity extra;

    /**
     * First field in the parcel layout, ahead of aps and extra.
     */
    private String action;

    /**
     * Builds the log line the receiver prints; each nested entity adds its own toString output,
     * and a null field appears as the text null.
     */
    @Override
    public String toString() {
        return "PushDataModel{" +
                "action='" + action + '\'' +
                ", aps=" + aps +
                ", extra=" + extra +
                '}';
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAps(ApsEntity aps) {
        this.aps = aps;
    }

    public void setExtra(ExtraEntity extra) {
        this.extra = extra;
    }

    public String getAction() {
        return action;
    }

    public ApsEntity getAps() {
        return aps;
    }

    public ExtraEntity getExtra() {
        return extra;
    }




    /**
     * Leaves action, aps and extra null until the setters are called.
     */
    public PushDataModel() {
    }

    /**
     * Returns 0 since no field holds a file descriptor; the nested entities do the same.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is a contract with the Parcel constructor below: action, then aps, then
     * extra. Adding or moving a field means changing both in step, or every later field is read
     * from the wrong place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.action);
        // writeParcelable records the class name before the data, so a null aps or extra is
        // written as a null marker and readParcelable returns null for it.
        dest.writeParcelable(this.aps, 0);
        dest.writeParcelable(this.extra, 0);
    }

    protected PushDataModel(Parcel in) {
        this.action = in.readString();
        // The class loaders let readParcelable resolve the nested class names that writeParcelable
        // recorded.
        this.aps = in.readParcelable(ApsEntity.class.getClassLoader());
        this.extra = in.readParcelable(ExtraEntity.class.getClassLoader());
    }

    /**
     * Android finds this static field by name when it rebuilds the object; createFromParcel and
     * newArray only forward to the helper methods declared above them, which call the protected
     * Parcel constructor or allocate an empty array.
     */
    public static final Parcelable.Creator<PushDataModel> CREATOR = new Parcelable.Creator<PushDataModel>() {

        public PushDataModel[] newPushDataModelArray(int size) {
            return new PushDataModel[size];
        }

        public PushDataModel readPushDataModel(Parcel source) {
            return new PushDataModel(source);
        }

        @Override
        public PushDataModel createFromParcel(Parcel source) {
            return readPushDataModel(source);
        }

        @Override
        public PushDataModel[] newArray(int size) {
            return newPushDataModelArray(size);
        }
    };

    /**
     * Second level of the model; the receiver reaches it only to fetch the alert. Its two int
     * fields travel through writeInt, so unlike the strings they cannot come back null, and an
     * unset value arrives as 0.
     */
    public static class ApsEntity implements Parcelable {

        private AlertEntity alert;
        private int badge;
        private String sound;
        private int content_available;
        private String category;

        @Override
        public String toString() {
            return "ApsEntity{" +
                    "alert=" + alert +
                    ", badge=" + badge +
                    ", sound='" + sound + '\'' +
                    ", content_available=" + content_available +
                    ", category='" + category + '\'' +
                    '}';
        }

        public void setAlert(AlertEntity alert) {
            this.alert = alert;
        }

        public void setBadge(int badge) {
            this.badge = badge;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }

        public void setContent_available(int content_available) {
            this.content_available = content_available;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public AlertEntity getAlert() {
            return alert;
        }

        public int getBadge() {
            return badge;
        }

        public String getSound() {
            return sound;
        }

        public int getContent_available() {
            return content_available;
        }

        public String getCategory() {
            return category;
        }

        public ApsEntity() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Layout is alert, badge, sound, content_available, category, read back in the same order
         * by the Parcel constructor below; change both together.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.alert, 0);
            dest.writeInt(this.badge);
            dest.writeString(this.sound);
            dest.writeInt(this.content_available);
            dest.writeString(this.category);
        }

        protected ApsEntity(Parcel in) {
            this.alert = in.readParcelable(AlertEntity.class.getClassLoader());
            this.badge = in.readInt();
            this.sound = in.readString();
            this.content_available = in.readInt();
            this.category = in.readString();
        }

        public static final Parcelable.Creator<ApsEntity> CREATOR = new Parcelable.Creator<ApsEntity>() {

            public ApsEntity[] newApsEntityArray(int size) {
                return new ApsEntity[size];
            }

            public ApsEntity readApsEntity(Parcel source) {
                return new ApsEntity(source);
            }

            @Override
            public ApsEntity createFromParcel(Parcel source) {
                return readApsEntity(source);
            }

            @Override
            public ApsEntity[] newArray(int size) {
                return newApsEntityArray(size);
            }
        };

        /**
         * Three strings written and read in the order title, body, action_loc_key; writeString
         * carries null, so an unset field comes back null.
         */
        public static class AlertEntity implements Parcelable {

            private String title;
            private String body;
            private String action_loc_key;
            @Override
            public String toString() {
                return "AlertEntity{" +
                        "title='" + title + '\'' +
                        ", body='" + body + '\'' +
                        ", action_loc_key='" + action_loc_key + '\'' +
                        '}';
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setBody(String body) {
                this.body = body;
            }

            public void setAction_loc_key(String action_loc_key) {
                this.action_loc_key = action_loc_key;
            }

            public String getTitle() {
                return title;
            }

            public String getBody() {
                return body;
            }

            public String getAction_loc_key() {
                return action_loc_key;
            }



            public AlertEntity() {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.title);
                dest.writeString(this.body);
                dest.writeString(this.action_loc_key);
            }

            protected AlertEntity(Parcel in) {
                this.title = in.readString();
                this.body = in.readString();
                this.action_loc_key = in.readString();
            }

            public static final Parcelable.Creator<AlertEntity> CREATOR = new Parcelable.Creator<AlertEntity>() {

                public AlertEntity[] newAlertEntityArray(int size) {
                    return new AlertEntity[size];
                }

                public AlertEntity readAlertEntity(Parcel source) {
                    return new AlertEntity(source);
                }

                @Override
                public AlertEntity createFromParcel(Parcel source) {
                    return readAlertEntity(source);
                }

                @Override
                public AlertEntity[] newArray(int size) {
                    return newAlertEntityArray(size);
                }
            };
        }





    }

    /**
     * Routing part of a push: the receiver takes alwaysAlert and the first schema entry from here
     * to choose what to open.
     */
    public static class ExtraEntity implements Parcelable {

        /**
         * Stored and parcelled as an int; setAlwaysAlert takes the raw int while getAlwaysAlert
         * turns it into a boolean.
         */
        private int alwaysAlert;
        private String msgId;
        private String msgType;
        /**
         * Declared as List, but after unparcelling it is the ArrayList built by
         * createTypedArrayList, which matches the receiver's cast to ArrayList before it reads
         * element 0.
         */
        private List<SchemaArrayEntity> schema_array;

        public String getMsgId() {
            return msgId;
        }

        public String getMsgType() {
            return msgType;
        }

        @Override
        public String toString() {
            return "ExtraEntity{" +
                    "alwaysAlert=" + alwaysAlert +
                    ", msgId='" + msgId + '\'' +
                    ", msgType='" + msgType + '\'' +
                    ", schema_array=" + schema_array +
                    '}';
        }

        public void setAlwaysAlert(int alwaysAlert) {
            this.alwaysAlert = alwaysAlert;
        }

        public void setSchema_array(List<SchemaArrayEntity> schema_array) {
            this.schema_array = schema_array;
        }

        /**
         * True only for exactly 1, so 0, 2 or -1 all read as false. When true the receiver opens
         * MsgDialogActivity if the app is in the foreground or MainActivity if it is in the
         * background; when false it runs the schema action for the first entry's URL.
         */
        public boolean getAlwaysAlert() {
            return alwaysAlert==1;
        }

        public List<SchemaArrayEntity> getSchema_array() {
            return schema_array;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setMsgType(String msgType) {
            this.msgType = msgType;
        }

        /**
         * One target a push can open; the receiver passes the first entry's schema_url to
         * SchemaStateManager, which parses it with SchemaStateSeperator.
         */
        public static class SchemaArrayEntity implements Parcelable {

            private String identifier;
            private String title;
            private String schema_url;
            @Override
            public String toString() {
                return "SchemaArrayEntity{" +
                        "identifier='" + identifier + '\'' +
                        ", title='" + title + '\'' +
                        ", schema_url='" + schema_url + '\'' +
                        '}';
            }

            public void setIdentifier(String identifier) {
                this.identifier = identifier;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setSchema_url(String schema_url) {
                this.schema_url = schema_url;
            }

            public String getIdentifier() {
                return identifier;
            }

            public String getTitle() {
                return title;
            }

            public String getSchema_url() {
                return schema_url;
            }



            public SchemaArrayEntity() {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Order is identifier, title, schema_url, matched by the Parcel constructor below.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.identifier);
                dest.writeString(this.title);
                dest.writeString(this.schema_url);
            }

            protected SchemaArrayEntity(Parcel in) {
                this.identifier = in.readString();
                this.title = in.readString();
                this.schema_url = in.readString();
            }

            public static final Parcelable.Creator<SchemaArrayEntity> CREATOR = new Parcelable.Creator<SchemaArrayEntity>() {

                public SchemaArrayEntity[] newSchemaArrayEntityArray(int size) {
                    return new SchemaArrayEntity[size];
                }

                public SchemaArrayEntity readSchemaArrayEntity(Parcel source) {
                    return new SchemaArrayEntity(source);
                }

                @Override
                public SchemaArrayEntity createFromParcel(Parcel source) {
                    return readSchemaArrayEntity(source);
                }

                @Override
                public SchemaArrayEntity[] newArray(int size) {
                    return newSchemaArrayEntityArray(size);
                }
            };
        }

        public ExtraEntity() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * alwaysAlert, msgId and msgType come first, then the list; writeTypedList writes the size
         * and then each entry through its own writeToParcel, and writes -1 for a null list.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.alwaysAlert);
            dest.writeString(this.msgId);
            dest.writeString(this.msgType);
            dest.writeTypedList(this.schema_array);
        }

        protected ExtraEntity(Parcel in) {
            this.alwaysAlert = in.readInt();
            this.msgId = in.readString();
            this.msgType = in.readString();
            // Rebuilds the entries with SchemaArrayEntity.CREATOR; an empty list comes back empty
            // and a size of -1 comes back as null.
            this.schema_array = in.createTypedArrayList(SchemaArrayEntity.CREATOR);
        }

        public static final Parcelable.Creator<ExtraEntity> CREATOR = new Parcelable.Creator<ExtraEntity>() {

            public ExtraEntity[] newExtraEntityArray(int size) {
                return new ExtraEntity[size];
            }

            public ExtraEntity readExtraEntity(Parcel source) {
                return new ExtraEntity(source);
            }

            @Override
            public ExtraEntity createFromParcel(Parcel source) {
                return readExtraEntity(source);
            }

            @Override
            public ExtraEntity[] newArray(int size) {
                return newExtraEntityArray(size);
            }
        };
    }


}
