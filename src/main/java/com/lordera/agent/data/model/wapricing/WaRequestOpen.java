/*
 * Request object with an id, a user id, a session type, channel details and a phone number. It is
 * built through chained setters that each return this, and Android components pass it to each
 * other as a Parcelable. Every field starts with a non-null default: zero, empty strings,
 * OPEN_SESSION, and true for the flag. writeToParcel writes the fields in a fixed order, and the
 * parcel constructor reads them back in that same order, so both must change together.
 */
package com.lordera.agent.data.model.wapricing;

import android.os.Parcel;
import android.os.Parcelable;

public class WaRequestOpen implements Parcelable {

  private long id = 0;
  private String waUserId = "";
  /**
   * writeToParcel calls name() on this field, so it must not be set to null.
   */
  private TypeSession typeSession = TypeSession.OPEN_SESSION;
  private int channelId = 0;
  private boolean waMessageTemplate24Enabled = true;
  private String channelName = "";
  private String phone = "";

  public WaRequestOpen() {
  }

  protected WaRequestOpen(Parcel in) {
    id = in.readLong();
    waUserId = in.readString();
    // The session type travels as its constant name, so renaming a constant breaks reading parcels
    // written under the old name. valueOf throws IllegalArgumentException for a name it does not
    // know.
    typeSession = WaRequestOpen.TypeSession.valueOf(in.readString());
    channelId = in.readInt();
    // The boolean is stored as one byte, 1 for true and 0 for false. Any nonzero byte reads back
    // as true.
    waMessageTemplate24Enabled = in.readByte() != 0;
    channelName = in.readString();
    phone = in.readString();
  }

  public static final Creator<WaRequestOpen> CREATOR = new Creator<WaRequestOpen>() {
    @Override
    public WaRequestOpen createFromParcel(Parcel in) {
      return new WaRequestOpen(in);
    }

    @Override
    public WaRequestOpen[] newArray(int size) {
      return new WaRequestOpen[size];
    }
  };

  public long getId() {
    return id;
  }

  public WaRequestOpen setId(long id) {
    this.id = id;
    return this;
  }

  public WaRequestOpen setWaUserId(String waUserId) {
    this.waUserId = waUserId;
    return this;
  }

  public String getWaUserId() {
    return waUserId;
  }

  /**
   * The getter and setter use the name TypeStartSession while the field is typeSession, but both
   * read and write that same field.
   */
  public TypeSession getTypeStartSession() {
    return typeSession;
  }

  public WaRequestOpen setTypeStartSession(TypeSession typeSession) {
    this.typeSession = typeSession;
    return this;
  }

  public int getChannelId() {
    return channelId;
  }

  public WaRequestOpen setChannelId(int channelId) {
    this.channelId = channelId;
    return this;
  }

  public boolean isWaMessageTemplate24Enabled() {
    return waMessageTemplate24Enabled;
  }

  public WaRequestOpen setWaMessageTemplate24Enabled(boolean waMessageTemplate24Enabled) {
    this.waMessageTemplate24Enabled = waMessageTemplate24Enabled;
    return this;
  }

  public String getChannelName() {
    return channelName;
  }

  public WaRequestOpen setChannelName(String channelName) {
    this.channelName = channelName;
    return this;
  }

  public String getPhone() {
    return phone;
  }

  public WaRequestOpen setPhone(String phone) {
    this.phone = phone;
    return this;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(waUserId);
    dest.writeString(typeSession.name());
    dest.writeInt(channelId);
    dest.writeByte((byte) (waMessageTemplate24Enabled ? 1 : 0));
    dest.writeString(channelName);
    dest.writeString(phone);
  }

  public enum TypeSession {
    OPEN_SESSION, FOLLOW_UP, CLOSE
  }
}
