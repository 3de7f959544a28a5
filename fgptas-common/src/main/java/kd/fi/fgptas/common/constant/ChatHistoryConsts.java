/*
 * Field keys for a chat history record. Top-level constants name the header fields, and Entry
 * names the fields of each row in the ENTRYENTITY list.
 */
package kd.fi.fgptas.common.constant;

public class ChatHistoryConsts {
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String CHATUSER = "chatuser";
	public static final String CREATETIME = "createtime";
	public static final String MODIFYTIME = "modifytime";
	public static final String OPERATETIME = "operatetime";
	public static final String ENTRYENTITY = "entryentity";

	public static class Entry {
		public static final String TYPE = "type";
		/**
		 * The key is "content_tag", not the constant's own name.
		 */
		public static final String CONTENT = "content_tag";
		public static final String COMMENT = "comment";
		public static final String CHATCREATETIME = "chatcreatetime";
		public static final String AGENT_SESSION_ID = "agent_session_id";
	}
}
