/*
 * Carries a batch of messages: a size count and a list of MessagesBean entries, each holding ids,
 * a template type, a read marker, a creation time string, a title and content. Both classes are
 * Parcelable. MsgMode writes its list with writeList, which parcels each MessagesBean through its
 * own CREATOR, so the outer and inner field orders must each match their readers. size is stored
 * as given and is not checked against the list's length.
 */
package com.dorletix.android.mapcentral.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MsgMode implements Parcelable {
    private int size;
    private List<MessagesBean> messages;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<MessagesBean> getMessages() {
        return messages;
    }

    public void setMessages(List<MessagesBean> messages) {
        this.messages = messages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeList records each element together with its class, so the reader needs a class loader
     * that can find MessagesBean.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size);
        dest.writeList(this.messages);
    }

    public MsgMode() {}

    /**
     * Reads size and then the list, in write order; messages always ends up as a fresh ArrayList
     * filled from the parcel.
     */
    protected MsgMode(Parcel in) {
        this.size = in.readInt();
        this.messages = new ArrayList<MessagesBean>();
        in.readList(this.messages, MessagesBean.class.getClassLoader());
    }

    public static final Creator<MsgMode> CREATOR = new Creator<MsgMode>() {
        @Override
        public MsgMode createFromParcel(Parcel source) {
            return new MsgMode(source);
        }

        @Override
        public MsgMode[] newArray(int size) {
            return new MsgMode[size];
        }
    };

    /**
     * One message; every field is private and reached only through the accessors below.
     */
    public static class MessagesBean implements Parcelable {
        private String schema;
        private int templateType;
        private String createTime;
        private int bizId;
        private int hasRead;
        private int id;
        private String title;
        private String content;

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }

        public int getTemplateType() {
            return templateType;
        }

        public void setTemplateType(int templateType) {
            this.templateType = templateType;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public int getBizId() {
            return bizId;
        }

        public void setBizId(int bizId) {
            this.bizId = bizId;
        }

        public int getHasRead() {
            return hasRead;
        }

        public void setHasRead(int hasRead) {
            this.hasRead = hasRead;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Eight fields in fixed order with strings and ints interleaved, so moving any one line
         * here or in the constructor shifts every later read.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.schema);
            dest.writeInt(this.templateType);
            dest.writeString(this.createTime);
            dest.writeInt(this.bizId);
            dest.writeInt(this.hasRead);
            dest.writeInt(this.id);
            dest.writeString(this.title);
            dest.writeString(this.content);
        }

        public MessagesBean() {
        }

        /**
         * Mirror of writeToParcel; each read must stay at the same position as its write.
         */
        protected MessagesBean(Parcel in) {
            this.schema = in.readString();
            this.templateType = in.readInt();
            this.createTime = in.readString();
            this.bizId = in.readInt();
            this.hasRead = in.readInt();
            this.id = in.readInt();
            this.title = in.readString();
            this.content = in.readString();
        }

        /**
         * Used both by Android directly and by MsgMode's readList when it unparcels each list
         * element.
         */
        public static final Creator<MessagesBean> CREATOR = new Creator<MessagesBean>() {
            @Override
            public MessagesBean createFromParcel(Parcel source) {
                return new MessagesBean(source);
            }

            @Override
            public MessagesBean[] newArray(int size) {
                return new MessagesBean[size];
            }
        };
    }
}
