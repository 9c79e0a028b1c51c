/*
 * Named group of members sharing one level and a bg value; addMember appends in call order.
 */
package com.selvolor.family;

import java.util.ArrayList;
import java.util.List;

public class MemberGroup {

	public int bg;
	public int level;
	public String name;
	public List<Member> memberList = new ArrayList<Member>();

	public void addMember(Member member) {
		memberList.add(member);
	}
}
