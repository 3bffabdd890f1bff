/*
 * Holds one chat group's fields in a single ContentValues map that the constructor fills once and
 * the typed getters read back. getContent returns the map itself, so a caller that edits it also
 * changes this group.
 */
package com.zalrebex.privatechat.obj;

import android.content.ContentValues;

public final class PrivateGroup{
	
	ContentValues cv = new ContentValues();
	
	public PrivateGroup( String id,long createDate,long clientCreateDate, 
			String membersUrl,String messagesUrl,long lastMsgTimeStamp,String groupName,int totalNoOfMessages,String type)
	{
		cv.put( "_id" , id );
  		cv.put( "createDate" , createDate );
  		cv.put( "clientCreateDate" , clientCreateDate );
  		cv.put( "membersUrl" , membersUrl );
  		cv.put( "messagesUrl" , messagesUrl );
  		cv.put( "lastMsgTimeStamp" , lastMsgTimeStamp );
  		cv.put( "groupName" , groupName );
  		cv.put( "totalMessages" , totalNoOfMessages );
  		cv.put( "type" , type );
		}
	
	public final boolean isP2P() {
      // A type of exactly "1" marks a one-to-one room. Comparing from the literal side means a
      // missing type gives false instead of throwing.
      return "1".equals(getType() );
	}

	public final boolean isGupshupRoom() {
      return "g".equals(getType() );
	}
	
	public final String getType(){
		return cv.getAsString( "type" );	
	 }
	
	public final String getName(){
		// The constructor always puts this key, so null also comes back when it was passed a null
		// name.
		if (cv.containsKey("groupName"))
            return cv.getAsString( "groupName" );
		else return null;
	}
	public final String getId(){
		return cv.getAsString( "_id" );
	}
	
	public final int getTotalNoOfMessages(){
		return cv.getAsInteger( "totalMessages" );
	}
	
	public final String getMembersUrl(){
		return cv.getAsString( "membersUrl" );
	}
	
	public final String getMessagesUrl(){
		return cv.getAsString( "messagesUrl" );
	}
	
	public final long getLastMsgTime(){
		return cv.getAsLong( "lastMsgTimeStamp" );
	}
	public final ContentValues getContent(){
		return cv;
	}

	
}
