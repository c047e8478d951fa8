/*
 * Models one server entry that Gson fills from JSON and Android passes between components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and Creator.createFromParcel reads
 * them back positionally in that same order. Any field added or reordered must change in both
 * places at once. Every nullable Int crosses the parcel as a 0/1 presence flag, followed by its
 * value only when present.
 */
package com.galdalio.clash.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Node(
    @SerializedName("nationalFlag")
    val nationalFlag: String? = null,
    @SerializedName("country")
    var country: String = "",
    @SerializedName("password")
    val password: String? = null,
    @SerializedName("protocol")
    val protocol: String? = null,
    @SerializedName("delay")
    val delay: Int? = null,
    @SerializedName("city")
    var city: String? = null,
    @SerializedName("confuseMode")
    val confuseMode: String? = null,
    @SerializedName("encryptMode")
    val encryptMode: String? = null,
    @SerializedName("serverIp")
    val serverIp: String? = null,
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("serverPort")
    val serverPort: Int? = null,
    @SerializedName("tokenVerify")
    val tokenVerify: Int? = null,
    var pingTime: Int? = null
) : Parcelable {

    /**
     * Lists every property except pingTime.
     */
    override fun toString(): String {
        return "Node(nationalFlag=$nationalFlag, country=$country, password=$password, protocol=$protocol, delay=$delay, city=$city, confuseMode=$confuseMode, encryptMode=$encryptMode, serverIp=$serverIp, id=$id, serverPort=$serverPort, tokenVerify=$tokenVerify)"
    }

    /**
     * Each nullable Int is encoded as a presence flag. For example, delay = 120 writes 1 then 120,
     * while delay = null writes only 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(nationalFlag)
        // country is non-null, so this slot always holds a string; the reader relies on that
        // through readString()!!.
        writeString(country)
        writeString(password)
        writeString(protocol)
        delay?.let {
            writeInt(1)
            writeInt(it)
        } ?: run {
            writeInt(0)
        }
        writeString(city)
        writeString(confuseMode)
        writeString(encryptMode)
        writeString(serverIp)
        id?.let {
            writeInt(1)
            writeInt(it)
        } ?: run {
            writeInt(0)
        }
        serverPort?.let {
            writeInt(1)
            writeInt(it)
        } ?: run {
            writeInt(0)
        }
        tokenVerify?.let {
            writeInt(1)
            writeInt(it)
        } ?: run {
            writeInt(0)
        }
        // pingTime comes last, so it matches the reader's final flag-guarded read.
        pingTime?.let {
            writeInt(1)
            writeInt(it)
        } ?: run {
            writeInt(0)
        }
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<Node> {
        /**
         * Constructor arguments are filled strictly in write order: four strings, delay, four
         * strings, then id, serverPort, tokenVerify and pingTime.
         */
        override fun createFromParcel(parcel: Parcel): Node = with(parcel) {
            Node(
                readString(),
                readString()!!,
                readString(),
                readString(),
                if (readInt() == 0) {
                    // A zero flag means the writer stored no value, so no int is read here and the
                    // property stays null.
                    null
                } else {
                    readInt()
                },
                readString(),
                readString(),
                readString(),
                readString(),

                if (readInt() == 0) {
                    // This flag begins the trailing four ints, which are read in the order id,
                    // serverPort, tokenVerify, pingTime.
                    null
                } else {
                    readInt()
                },
                if (readInt() == 0) {
                    null
                } else {
                    readInt()
                },
                if (readInt() == 0) {
                    null
                } else {
                    readInt()
                },
                if (readInt() == 0) {
                    null
                } else {
                    readInt()
                }

            )
        }

        override fun newArray(size: Int): Array<Node?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Node> = Creator()
    }
}
