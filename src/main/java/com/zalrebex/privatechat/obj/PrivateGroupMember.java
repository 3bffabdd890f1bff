/*
 * Records one member's link to a room in a ContentValues map keyed by phone and roomId. The
 * two-argument constructor fills only those keys, and the setters add status, creator flag and
 * join date afterwards; getContent exposes the live map.
 */
package com.zalrebex.privatechat.obj;

import android.content.ContentValues;

public final class PrivateGroupMember{
	
	ContentValues cv = new ContentValues();
	
	public PrivateGroupMember( String phone,String groupId,String status,boolean isCreator,long joinDate)
	{
		cv.put( "phone" , phone);
		cv.put( "roomId" , groupId );
  		cv.put( "status" , status );
  		cv.put( "isCreator" , isCreator?1:0 );
  		cv.put( "joinDate" , joinDate );
		}
	
	public PrivateGroupMember( String phone,String groupId )
	{
		cv.put( "phone" , phone);
		cv.put( "roomId" , groupId );
		}
	
	public final String getPhone(){
		return cv.getAsString( "phone");	
	 }
	public final String getMemberPhone(){
		return cv.getAsString( "phone");
	 }
	public final void setMemberPhone( String phone ){
		cv.put( "phone" , phone);
	}
	public final String getGroupId(){
		return cv.getAsString( "roomId" );	
	}
	public final void setCreator( boolean isCreator ){
		
		// The flag is stored as 1 or 0 rather than as a boolean, matching the full constructor.
		cv.put( "isCreator" , isCreator ? 1 : 0 );
		
	}
	public final void setJoinDate( long joinDate ){
		
		cv.put( "joinDate" , joinDate );
		
	}
	public final void setStatus( String status ){
		
		cv.put( "status" , status );
		
	}
	public final ContentValues getContent(){
		return cv;
	}

	
}
