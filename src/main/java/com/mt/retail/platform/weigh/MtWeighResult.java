/*
 * Carries the result of a maintenance read across the binder as a return code and a message
 * string. Parcel order matters: writeToParcel writes the int then the string, and both the Parcel
 * constructor and readFromParcel read them back in that order. A field added to one of these three
 * must be added to all of them.
 */
package com.mt.retail.platform.weigh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 读操作返回
 */
public class MtWeighResult implements Parcelable
{
    private int mReturnCode;
    private String mMsg;

    public MtWeighResult(){}

    protected MtWeighResult(Parcel in)
    {
        this.mReturnCode = in.readInt();
        this.mMsg = in.readString();

    }

    public void readFromParcel(Parcel in)
    {
        mReturnCode = in.readInt();
        mMsg = in.readString();
    }

    /**
     * Required by Parcelable so the receiving side can rebuild the object through the Parcel
     * constructor.
     */
    public static final Creator<MtWeighResult> CREATOR = new Creator<MtWeighResult>()
    {
        @Override
        public MtWeighResult createFromParcel(Parcel source)
        {
            return new MtWeighResult(source);
        }

        @Override
        public MtWeighResult[] newArray(int size)
        {
            return new MtWeighResult[size];
        }
    };

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mReturnCode);
        dest.writeString(mMsg);
    }

    public int getReturnCode()
    {
        return mReturnCode;
    }

    public void setReturnCode(int returnCode)
    {
        this.mReturnCode = returnCode;
    }

    public String getMsg()
    {
        return mMsg;
    }

    public void setMsg(String msg)
    {
        this.mMsg = msg;
    }
}
