/*
 * Holds the field keys of the decision entity as string constants.
 */
package kd.fi.fgptas.business.constant;

public class FGPTASDecision {
    public static final String ENTITY_NAME = "fgptas_decision";
    public static final String BILL_ID = "billid";
    public static final String MODIFIER = "modifier";
    public static final String MODIFYTIME = "modifytime";
    public static final String TRACEID = "traceid";
    public static final String SHOW_TEXT = "show_text";

    public static final String SHOW_TEXT_TAG = "show_text_tag";
    public static final String EXEC_STATUS = "exec_status";
    public static final String INPUT_TEXT_TAG = "input_text_tag";
    public static final String OUTPUT_TEXT_TAG = "output_text_tag";
    public static final String SCHEMA = "schema";
    public static final String DID = "did";
    public static final String RID = "rid";
    public static final String CHAT_SESSION = "chat_session";
    public static final String LLM = "llm";
    /**
     * Same field key as FGPTASModalPre.Entry.LLM_PARTICIPATES.
     */
    public static final String LLMPARTICIPATESTATUS="llmparticipatestatus";
}
