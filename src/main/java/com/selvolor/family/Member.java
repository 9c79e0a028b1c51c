/*
 * Holds one family member or contact as public fields, and is Parcelable so it can travel in
 * Intent extras, alone or in lists. writeToParcel and CREATOR must handle the fields in the same
 * order, because the parcel carries no field names. The K_ constants are the extra keys the member
 * screens use.
 */
package com.selvolor.family;

import android.os.Parcel;
import android.os.Parcelable;

public class Member implements Parcelable {

	public static final String K_ADMIN = "k_admin";
	public static final String K_PHONE = "k_phone";
	public static final String K_NUM = "k_num";
	public static final String K_LIST = "k_list";
	public static final String K_RELATION = "k_relation";
	public static final String K_MEMBER = "k_member";
	/**
	 * Levels count up from -2, so LEVEL_ADMIN is -1, LEVEL_FAMILY 0, LEVEL_FRIEND 1 and LEVEL_CALL
	 * 2.
	 */
	public static final int LEVEL_FIRST = -2;
	public static final int LEVEL_ADMIN = LEVEL_FIRST + 1;
	public static final int LEVEL_FAMILY = LEVEL_ADMIN + 1;
	public static final int LEVEL_FRIEND = LEVEL_FAMILY + 1;
	public static final int LEVEL_CALL = LEVEL_FRIEND + 1;

	public String uid;
	public String name = "";
	public String head;
	public String phone;
	public int weight;
	public int level;
	public int first;
	public boolean owner;

	public Member() {

	}

	/**
	 * A null head becomes an empty string, but a null name is kept as given.
	 */
	public Member(String id, String uName, String head) {
		this.head = head == null ? "" : head;
		this.uid = id;
		this.name = uName;
	}

	public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {

		@Override
		public Member createFromParcel(Parcel p) {
			Member mem = new Member();
			mem.uid = p.readString();
			mem.name = p.readString();
			mem.head = p.readString();
			mem.phone = p.readString();
			mem.level = p.readInt();
			mem.first = p.readInt();
			// owner travels as an int, and only 1 reads back as true.
			mem.owner = p.readInt() == 1;
			mem.weight = p.readInt();
			return mem;
		}

		@Override
		public Member[] newArray(int size) {
			return new Member[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flag) {
		p.writeString(uid);
		p.writeString(name);
		p.writeString(head);
		p.writeString(phone);
		p.writeInt(level);
		p.writeInt(first);
		p.writeInt(owner ? 1 : 0);
		p.writeInt(weight);
	}

	@Override
	public String toString() {
		return "uid=" + uid + ", name=" + name + ", phone=" + phone
				+ ", weight=" + weight + ", level=" + level + ", head=" + head;
	}
}
